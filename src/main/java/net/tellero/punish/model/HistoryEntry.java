/*
 * Immutable record of one logged punishment action against a player. It holds the player, the
 * action text, the reason key and display text, a duration, the staff member and a creation time.
 * Every field is final, set once in the constructor and read only through getters.
 */
package net.tellero.punish.model;

import java.time.Instant;
import java.util.UUID;

/**
 * Represents a punishment history entry.
 */
public class HistoryEntry {

    private final long id;
    private final UUID playerUuid;
    private final String playerName;
    /**
     * Free-form action text; PunishmentService writes values such as UNBAN or UNMUTE here when it
     * lifts a punishment.
     */
    private final String action;
    private final String reasonKey;
    private final String reasonDisplay;
    /**
     * Manual lifting entries are written with 0 here by PunishmentService.
     */
    private final long duration;
    private final UUID staffUuid;
    private final String staffName;
    private final Instant createdAt;

    public HistoryEntry(long id, UUID playerUuid, String playerName, String action,
                        String reasonKey, String reasonDisplay, long duration,
                        UUID staffUuid, String staffName, Instant createdAt) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.action = action;
        this.reasonKey = reasonKey;
        this.reasonDisplay = reasonDisplay;
        this.duration = duration;
        this.staffUuid = staffUuid;
        this.staffName = staffName;
        this.createdAt = createdAt;
    }

    public long getId() {
        return id;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getAction() {
        return action;
    }

    public String getReasonKey() {
        return reasonKey;
    }

    public String getReasonDisplay() {
        return reasonDisplay;
    }

    public long getDuration() {
        return duration;
    }

    public UUID getStaffUuid() {
        return staffUuid;
    }

    public String getStaffName() {
        return staffName;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
}
