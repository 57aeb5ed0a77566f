// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/**
 * Fired for each chat message; a denied result drops the message.
 */
public final class PlayerChatEvent {

    private final Player player;
    private final String message;
    private ChatResult result = ChatResult.allowed();

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public ChatResult getResult() {
        return result;
    }

    public void setResult(ChatResult result) {
        this.result = result;
    }

    public static final class ChatResult {

        private final boolean allowed;

        private ChatResult(boolean allowed) {
            this.allowed = allowed;
        }

        public static ChatResult allowed() {
            return new ChatResult(true);
        }

        public static ChatResult denied() {
            return new ChatResult(false);
        }

        public boolean isAllowed() {
            return allowed;
        }
    }
}
