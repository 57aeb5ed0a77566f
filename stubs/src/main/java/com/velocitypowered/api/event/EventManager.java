// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.event;

public interface EventManager {

    /**
     * Every public method of the listener marked with @Subscribe receives the events of its
     * parameter type.
     */
    void register(Object plugin, Object listener);
}
