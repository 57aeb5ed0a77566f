/*
 * Immutable snapshot of what a staff lookup shows for one player. It covers join and presence
 * times, the current server, the active ban and mute, per-type punishment counts, who last
 * punished or lifted punishments, and the history list. LookupService builds it in one constructor
 * call once all its queries have finished. The class only stores and returns these values; it
 * never recomputes or checks them.
 */
package net.tellero.punish.model;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Represents complete player info for lookup display.
 */
public class PlayerInfo {

    private final UUID uuid;
    private final String playerName;
    private final Instant firstJoin;
    private final Instant lastJoin;
    private final Instant lastSeen;
    private final String currentServer;

    // Active punishments
    private final PunishmentEntry activeBan;
    /**
     * Null when no mute is active. activeBan above is likewise null without an active ban;
     * LookupService fills it from whichever of BAN, SICHERHEITSBAN or HAUSVERBOT it finds first,
     * in that order.
     */
    private final PunishmentEntry activeMute;

    // Punishment counts
    private final int banCount;
    private final int muteCount;
    private final int warnCount;
    private final int kickCount;
    /**
     * Each count comes from its own per-type query in LookupService, so the three ban types appear
     * as separate numbers.
     */
    private final int securityBanCount;
    private final int houseBanCount;

    // Staff info
    private final HistoryEntry lastPunishment;
    /**
     * LookupService puts the text "Nie" into these three staff fields when the database returns no
     * name, so they are not null when built there.
     */
    private final String punishedBy;
    private final String unbannedBy;
    private final String unmutedBy;

    // History
    private final List<HistoryEntry> history;

    /**
     * Stores the history list reference as given, so later changes to that list show through
     * getHistory.
     */
    public PlayerInfo(UUID uuid, String playerName, Instant firstJoin, Instant lastJoin,
                      Instant lastSeen, String currentServer,
                      PunishmentEntry activeBan, PunishmentEntry activeMute,
                      int banCount, int muteCount, int warnCount, int kickCount,
                      int securityBanCount, int houseBanCount,
                      HistoryEntry lastPunishment, String punishedBy, String unbannedBy, String unmutedBy,
                      List<HistoryEntry> history) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.firstJoin = firstJoin;
        this.lastJoin = lastJoin;
        this.lastSeen = lastSeen;
        this.currentServer = currentServer;
        this.activeBan = activeBan;
        this.activeMute = activeMute;
        this.banCount = banCount;
        this.muteCount = muteCount;
        this.warnCount = warnCount;
        this.kickCount = kickCount;
        this.securityBanCount = securityBanCount;
        this.houseBanCount = houseBanCount;
        this.lastPunishment = lastPunishment;
        this.punishedBy = punishedBy;
        this.unbannedBy = unbannedBy;
        this.unmutedBy = unmutedBy;
        this.history = history;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public Instant getFirstJoin() {
        return firstJoin;
    }

    public Instant getLastJoin() {
        return lastJoin;
    }

    public Instant getLastSeen() {
        return lastSeen;
    }

    public String getCurrentServer() {
        return currentServer;
    }

    public PunishmentEntry getActiveBan() {
        return activeBan;
    }

    public PunishmentEntry getActiveMute() {
        return activeMute;
    }

    public int getBanCount() {
        return banCount;
    }

    public int getMuteCount() {
        return muteCount;
    }

    public int getWarnCount() {
        return warnCount;
    }

    public int getKickCount() {
        return kickCount;
    }

    public int getSecurityBanCount() {
        return securityBanCount;
    }

    public int getHouseBanCount() {
        return houseBanCount;
    }

    public HistoryEntry getLastPunishment() {
        return lastPunishment;
    }

    public String getPunishedBy() {
        return punishedBy;
    }

    public String getUnbannedBy() {
        return unbannedBy;
    }

    public String getUnmutedBy() {
        return unmutedBy;
    }

    public List<HistoryEntry> getHistory() {
        return history;
    }
}
