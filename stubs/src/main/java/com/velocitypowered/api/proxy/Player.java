// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {

    UUID getUniqueId();

    String getUsername();

    void disconnect(Component reason);
}
