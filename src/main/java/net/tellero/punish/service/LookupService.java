/*
 * Gathers a player's punishment profile from DatabaseManager for lookup display. lookup starts its
 * queries without waiting between them: the ban chain, the mute, six per-type counts, the last
 * punishment, three staff names and the history. It waits for all of them with allOf, then joins
 * each finished future into one PlayerInfo. findByName passes a name query straight to the
 * database.
 */
package net.tellero.punish.service;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.tellero.punish.database.DatabaseManager;
import net.tellero.punish.model.HistoryEntry;
import net.tellero.punish.model.PlayerInfo;
import net.tellero.punish.model.PunishmentEntry;
import net.tellero.punish.model.PunishmentType;

public class LookupService {

    private final DatabaseManager database;

    public LookupService(DatabaseManager database) {
        this.database = database;
    }

    /**
     * The newest stored punishment of a player who is not online, found by name.
     */
    public CompletableFuture<Optional<PunishmentEntry>> findByName(String playerName) {
        return database.getLatestPunishmentByName(playerName);
    }

    /**
     * If any query fails, allOf and so the returned future complete exceptionally; no partial
     * PlayerInfo is built.
     */
    public CompletableFuture<PlayerInfo> lookup(UUID playerUuid, String playerName) {
        // Fetch all data asynchronously
        CompletableFuture<Optional<PunishmentEntry>> activeBanFuture =
                database.getActivePunishment(playerUuid, PunishmentType.BAN)
                        .thenCompose(ban -> {
                            // The ban types are checked one after another and the first present
                            // result wins: BAN, then SICHERHEITSBAN, then HAUSVERBOT. For example,
                            // a player with only a HAUSVERBOT costs three queries, while one with
                            // a BAN costs one.
                            if (ban.isPresent()) return CompletableFuture.completedFuture(ban);
                            return database.getActivePunishment(playerUuid, PunishmentType.SICHERHEITSBAN);
                        })
                        .thenCompose(security -> {
                            if (security.isPresent()) return CompletableFuture.completedFuture(security);
                            return database.getActivePunishment(playerUuid, PunishmentType.HAUSVERBOT);
                        });

        CompletableFuture<Optional<PunishmentEntry>> activeMuteFuture =
                database.getActivePunishment(playerUuid, PunishmentType.MUTE);

        // One count per type, so BAN, SICHERHEITSBAN and HAUSVERBOT stay separate numbers.
        CompletableFuture<Integer> banCountFuture = database.getPunishmentCount(playerUuid, PunishmentType.BAN);
        CompletableFuture<Integer> muteCountFuture = database.getPunishmentCount(playerUuid, PunishmentType.MUTE);
        CompletableFuture<Integer> warnCountFuture = database.getPunishmentCount(playerUuid, PunishmentType.WARN);
        CompletableFuture<Integer> kickCountFuture = database.getPunishmentCount(playerUuid, PunishmentType.KICK);
        CompletableFuture<Integer> securityBanCountFuture =
                database.getPunishmentCount(playerUuid, PunishmentType.SICHERHEITSBAN);
        CompletableFuture<Integer> houseBanCountFuture =
                database.getPunishmentCount(playerUuid, PunishmentType.HAUSVERBOT);

        CompletableFuture<Optional<HistoryEntry>> lastPunishmentFuture =
                database.getLastPunishment(playerUuid);

        CompletableFuture<Optional<String>> punishedByFuture =
                database.getPunishedBy(playerUuid);
        CompletableFuture<Optional<String>> unbannedByFuture =
                database.getUnbannedBy(playerUuid);
        CompletableFuture<Optional<String>> unmutedByFuture =
                database.getUnmutedBy(playerUuid);

        CompletableFuture<List<HistoryEntry>> historyFuture = database.getHistory(playerUuid);

        // allOf only signals that everything is done, so each join() inside thenApply returns at
        // once without blocking.
        return CompletableFuture.allOf(
                activeBanFuture, activeMuteFuture,
                banCountFuture, muteCountFuture, warnCountFuture, kickCountFuture,
                securityBanCountFuture, houseBanCountFuture,
                lastPunishmentFuture,
                punishedByFuture, unbannedByFuture, unmutedByFuture,
                historyFuture
        ).thenApply(v -> {
            // The first join, last join and last seen times are all set to the moment this runs,
            // and the server is set to "Unknown". Missing staff names become "Nie" and missing
            // active entries become null.
            return new PlayerInfo(
                    playerUuid,
                    playerName,
                    Instant.now(),
                    Instant.now(),
                    Instant.now(),
                    "Unknown",
                    activeBanFuture.join().orElse(null),
                    activeMuteFuture.join().orElse(null),
                    banCountFuture.join(),
                    muteCountFuture.join(),
                    warnCountFuture.join(),
                    kickCountFuture.join(),
                    securityBanCountFuture.join(),
                    houseBanCountFuture.join(),
                    lastPunishmentFuture.join().orElse(null),
                    punishedByFuture.join().orElse("Nie"),
                    unbannedByFuture.join().orElse("Nie"),
                    unmutedByFuture.join().orElse("Nie"),
                    historyFuture.join()
            );
        });
    }
}
