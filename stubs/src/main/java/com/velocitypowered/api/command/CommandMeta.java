// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    /**
     * The primary name and every alias; read by the proxy when the command is registered.
     */
    Collection<String> getAliases();

    interface Builder {

        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
