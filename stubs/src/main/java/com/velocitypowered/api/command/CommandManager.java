// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, SimpleCommand command);
}
