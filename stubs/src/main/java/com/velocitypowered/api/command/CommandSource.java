// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

public interface CommandSource {

    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
