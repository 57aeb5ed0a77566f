// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/**
 * Fired before a player is let onto the proxy; a denied result keeps them out.
 */
public final class LoginEvent {

    private final Player player;
    private ResultedEvent.ComponentResult result = ResultedEvent.ComponentResult.allowed();

    public LoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public ResultedEvent.ComponentResult getResult() {
        return result;
    }

    public void setResult(ResultedEvent.ComponentResult result) {
        this.result = result;
    }
}
