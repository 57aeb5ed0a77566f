// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent {

    /**
     * Allowed, or denied with the reason shown to the player.
     */
    final class ComponentResult {

        private final Component reason;

        private ComponentResult(Component reason) {
            this.reason = reason;
        }

        public static ComponentResult allowed() {
            return new ComponentResult(null);
        }

        public static ComponentResult denied(Component reason) {
            return new ComponentResult(reason);
        }

        /**
         * Empty while the result is allowed.
         */
        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }
    }
}
