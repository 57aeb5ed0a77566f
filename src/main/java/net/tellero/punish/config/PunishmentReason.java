/*
 * Holds one configured punishment reason: its key as written, display name, type, base duration in
 * milliseconds and escalation durations. All values are set once in the constructor, and the
 * escalation list is stored as given rather than copied.
 */
package net.tellero.punish.config;

import java.util.List;

import net.tellero.punish.model.PunishmentType;

public class PunishmentReason {
    private final String key;
    private final String displayName;
    private final PunishmentType type;
    private final long duration; // -1 for permanent
    private final List<Long> escalation;

    public PunishmentReason(String key, String displayName, PunishmentType type, long duration, List<Long> escalation) {
        this.key = key;
        this.displayName = displayName;
        this.type = type;
        this.duration = duration;
        this.escalation = escalation;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public PunishmentType getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    public List<Long> getEscalation() {
        return escalation;
    }

    public boolean hasEscalation() {
        return escalation != null && !escalation.isEmpty();
    }

    /**
     * Any negative duration counts, matching the -1 that parseDuration returns.
     */
    public boolean isPermanent() {
        return duration < 0;
    }
}
