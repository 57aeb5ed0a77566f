package net.tellero.punish.model;

/**
 * Enum representing different types of punishments.
 */
public enum PunishmentType {
    BAN,
    MUTE,
    WARN,
    KICK,
    SICHERHEITSBAN,
    HAUSVERBOT;

    /**
     * Check if this punishment type uses active tracking.
     */
    public boolean isActiveTracking() {
        // WARN and KICK are not tracked, so they are neither blocked as duplicates nor able to be
        // lifted.
        return this == BAN || this == MUTE || this == SICHERHEITSBAN || this == HAUSVERBOT;
    }

    /**
     * Check if this punishment type is a ban in any form.
     */
    public boolean isBan() {
        return this == BAN || this == SICHERHEITSBAN || this == HAUSVERBOT;
    }

    /**
     * Check if this punishment type is permanent by default.
     */
    public boolean isPermanent() {
        // Only a type default. The listeners read the entry's own flag instead.
        return this == SICHERHEITSBAN || this == HAUSVERBOT;
    }
}
