/*
 * Holds one stored punishment as an immutable record: the constructor sets all twelve final fields
 * once, getters hand back eight of them, and isPermanent is the only derived value. A permanent
 * entry is marked two ways, a negative duration and a null expiry. Nothing here ties the two
 * together, so whoever builds an entry has to keep them consistent.
 */
package net.tellero.punish.model;

import java.time.Instant;
import java.util.UUID;

/**
 * Represents one stored punishment.
 */
public class PunishmentEntry {

    private final long id;
    private final UUID playerUuid;
    private final String playerName;
    private final PunishmentType type;
    private final String reasonKey;
    private final String reasonDisplay;
    /**
     * Milliseconds; negative for a permanent punishment.
     */
    private final long duration;
    private final UUID staffUuid;
    private final String staffName;
    private final Instant createdAt;
    /**
     * Null for a permanent punishment.
     */
    private final Instant expiresAt;
    private final boolean active;

    /**
     * Only stores the given values; there are no checks, so nulls are kept as passed.
     */
    public PunishmentEntry(long id, UUID playerUuid, String playerName, PunishmentType type,
                           String reasonKey, String reasonDisplay, long duration,
                           UUID staffUuid, String staffName, Instant createdAt,
                           Instant expiresAt, boolean active) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.type = type;
        this.reasonKey = reasonKey;
        this.reasonDisplay = reasonDisplay;
        this.duration = duration;
        this.staffUuid = staffUuid;
        this.staffName = staffName;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.active = active;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public PunishmentType getType() {
        return type;
    }

    public String getReasonDisplay() {
        return reasonDisplay;
    }

    public long getDuration() {
        return duration;
    }

    public String getStaffName() {
        return staffName;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getExpiresAt() {
        // Callers get null here for a permanent entry, so they should test isPermanent before
        // using the value.
        return expiresAt;
    }

    /**
     * Any negative duration counts as permanent, like PunishmentReason.isPermanent.
     */
    public boolean isPermanent() {
        // Reads only duration and never expiresAt. An entry built with duration -1 and a non-null
        // expiry still reports permanent, and one with duration 0 reports timed.
        return duration < 0;
    }
}
