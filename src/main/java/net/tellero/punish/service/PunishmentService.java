/*
 * Applies and lifts punishments. punish resolves a configured reason and refuses a second ban or
 * mute. executePunishment then works out the duration (fixed, permanent, or escalated by the prior
 * count), creates the entry and sends webhooks. unpunish, unban and unmute remove the active row,
 * add a MANUAL history entry and notify staff. Database work is returned as CompletableFutures
 * chained on DatabaseManager calls. Results of punish and unpunish come back through two small
 * result classes.
 */
package net.tellero.punish.service;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.tellero.punish.config.ConfigManager;
import net.tellero.punish.config.PunishmentReason;
import net.tellero.punish.database.DatabaseManager;
import net.tellero.punish.model.PunishmentEntry;
import net.tellero.punish.model.PunishmentType;
import net.tellero.punish.webhook.WebhookManager;

public class PunishmentService {

    private final DatabaseManager database;
    private final ConfigManager configManager;
    private final WebhookManager webhookManager;

    public PunishmentService(DatabaseManager database,
                             ConfigManager configManager,
                             WebhookManager webhookManager) {
        this.database = database;
        this.configManager = configManager;
        this.webhookManager = webhookManager;
    }

    /**
     * Returns a failure without touching the database when the key is unknown. For ban types, any
     * active BAN, SICHERHEITSBAN or HAUSVERBOT blocks a new ban of any ban type; for example, a
     * player under HAUSVERBOT cannot also get a BAN. A mute only checks for an active mute, and
     * WARN and KICK skip the check and go straight to executePunishment.
     */
    public CompletableFuture<PunishmentResult> punish(UUID playerUuid, String playerName,
                                                       String reasonKey, UUID staffUuid, String staffName) {
        PunishmentReason reason = configManager.getReason(reasonKey);
        if (reason == null) {
            return CompletableFuture.completedFuture(
                    PunishmentResult.failure("Ungültiger Grund: " + reasonKey));
        }

        PunishmentType type = reason.getType();

        // Check if player already has active punishment
        if (type.isActiveTracking()) {
            if (type.isBan()) {
                return hasActiveBan(playerUuid).thenCompose(hasBan -> {
                    if (hasBan) {
                        return CompletableFuture.completedFuture(
                                PunishmentResult.failure("Der Spieler ist bereits gebannt.", true));
                    }
                    return executePunishment(playerUuid, playerName, reason, type, staffUuid, staffName);
                });
            } else if (type == PunishmentType.MUTE) {
                return getActiveMute(playerUuid).thenCompose(activeMute -> {
                    if (activeMute.isPresent()) {
                        return CompletableFuture.completedFuture(
                                PunishmentResult.failure("Der Spieler ist bereits gemutet.", true));
                    }
                    return executePunishment(playerUuid, playerName, reason, type, staffUuid, staffName);
                });
            }
        }

        return executePunishment(playerUuid, playerName, reason, type, staffUuid, staffName);
    }

    /**
     * Creates the stored entry with the effective duration, inside thenApply once the entry
     * exists. The staff webhook is sent for every punishment, but the public ban webhook only for
     * plain BAN, not for SICHERHEITSBAN or HAUSVERBOT.
     */
    private CompletableFuture<PunishmentResult> executePunishment(UUID playerUuid, String playerName,
                                                                   PunishmentReason reason, PunishmentType type,
                                                                   UUID staffUuid, String staffName) {
        return getEffectiveDuration(playerUuid, reason).thenCompose(duration -> {
            String displayName = reason.getDisplayName();
            String reasonKey = reason.getKey();

            return database.createPunishment(playerUuid, playerName, type, reasonKey,
                    displayName, duration, staffUuid, staffName).thenApply(entry -> {
                PunishmentResult result = PunishmentResult.success(entry);

                webhookManager.sendStaffWebhook(entry, "punish");

                if (type == PunishmentType.BAN) {
                    webhookManager.sendPublicBanWebhook(entry, playerName, displayName, duration);
                }

                return result;
            });
        });
    }

    /**
     * Unpunish/unban a player for a specific punishment type.
     */
    public CompletableFuture<UnpunishResult> unpunish(UUID playerUuid, String playerName,
                                                       PunishmentType type,
                                                       UUID staffUuid, String staffName) {
        // Check if punishment type supports unpunishing
        if (!type.isActiveTracking()) {
            // WARN and KICK, the types without active tracking, are refused here before any query.
            return CompletableFuture.completedFuture(
                    UnpunishResult.failure("Dieser Bestrafungstyp kann nicht aufgehoben werden."));
        }

        // Check if player has an active punishment of this type
        return database.getActivePunishment(playerUuid, type).thenCompose(activePunishment -> {
            if (activePunishment.isEmpty()) {
                return CompletableFuture.completedFuture(
                        UnpunishResult.failure("Der Spieler hat keine aktive " + getTypeDisplayName(type) + "."));
            }

            // Remove the punishment
            return database.removeActivePunishment(playerUuid, type).thenApply(v -> {
                // Add to history
                String action = switch (type) {
                    // The history action names the lifted type. The default branch is not reached,
                    // because every type that passes the check above has its own case.
                    case BAN -> "UNBAN";
                    case MUTE -> "UNMUTE";
                    case SICHERHEITSBAN -> "UNSICHERHEITSBAN";
                    case HAUSVERBOT -> "UNHAUSVERBOT";
                    default -> "UNPUNISH";
                };

                // The history write is started but not chained into the returned future, so the
                // result can complete before the entry is stored.
                database.addHistoryEntry(playerUuid, playerName, action, "MANUAL",
                        "Manuelle Entsperrung", 0, staffUuid, staffName);

                // Send webhooks
                if (type.isBan()) {
                    webhookManager.sendStaffUnbanWebhook(playerUuid, playerName, type, staffName);
                } else if (type == PunishmentType.MUTE) {
                    webhookManager.sendStaffUnmuteWebhook(playerUuid, playerName, staffName);
                }

                return UnpunishResult.success(type);
            });
        });
    }

    /**
     * Exhaustive switch over all six types with no default, so a new enum constant will not
     * compile until it gets a case.
     */
    private String getTypeDisplayName(PunishmentType type) {
        return switch (type) {
            case BAN -> "Bann";
            case MUTE -> "Mute";
            case WARN -> "Verwarnung";
            case KICK -> "Kick";
            case SICHERHEITSBAN -> "Sicherheitsban";
            case HAUSVERBOT -> "Hausverbot";
        };
    }

    /**
     * Unlike unpunish, this removes without first checking whether a punishment of this type is
     * active. Types other than the two special bans are logged as UNBAN.
     */
    public CompletableFuture<Void> unban(UUID playerUuid, String playerName,
                                          PunishmentType type, UUID staffUuid, String staffName) {
        return database.removeActivePunishment(playerUuid, type)
                .thenRun(() -> {
                    String action = switch (type) {
                        case BAN -> "UNBAN";
                        case SICHERHEITSBAN -> "UNSICHERHEITSBAN";
                        case HAUSVERBOT -> "UNHAUSVERBOT";
                        default -> "UNBAN";
                    };

                    database.addHistoryEntry(playerUuid, playerName, action, "MANUAL",
                            "Manuelle Entsperrung", 0, staffUuid, staffName);

                    webhookManager.sendStaffUnbanWebhook(playerUuid, playerName, type, staffName);
                });
    }

    /**
     * Same steps as unban, applied to MUTE: remove it, log UNMUTE, then notify staff, with no
     * active check.
     */
    public CompletableFuture<Void> unmute(UUID playerUuid, String playerName,
                                           UUID staffUuid, String staffName) {
        return database.removeActivePunishment(playerUuid, PunishmentType.MUTE)
                .thenRun(() -> {
                    database.addHistoryEntry(playerUuid, playerName, "UNMUTE", "MANUAL",
                            "Manuelle Entsperrung", 0, staffUuid, staffName);

                    webhookManager.sendStaffUnmuteWebhook(playerUuid, playerName, staffName);
                });
    }

    /**
     * Returns -1 for a permanent reason and the fixed duration when there is no escalation.
     * Otherwise it returns the escalation step picked by how many punishments of this type the
     * player already has.
     */
    public CompletableFuture<Long> getEffectiveDuration(UUID playerUuid, PunishmentReason reason) {
        if (reason.isPermanent()) {
            return CompletableFuture.completedFuture(-1L);
        }

        if (!reason.hasEscalation()) {
            return CompletableFuture.completedFuture(reason.getDuration());
        }

        // Get punishment count for escalation
        return database.getPunishmentCount(playerUuid, reason.getType())
                .thenApply(count -> {
                    List<Long> escalation = reason.getEscalation();
                    // Clamps to the last step: with escalation [a, b, c], counts 0, 1 and 2 pick
                    // a, b and c, and a count of 5 still picks c.
                    int index = Math.min(count, escalation.size() - 1);
                    return escalation.get(index);
                });
    }

    /**
     * Queries BAN, then SICHERHEITSBAN, then HAUSVERBOT and stops at the first hit; the result is
     * true if any of them is active.
     */
    public CompletableFuture<Boolean> hasActiveBan(UUID playerUuid) {
        return database.getActivePunishment(playerUuid, PunishmentType.BAN)
                .thenApply(Optional::isPresent)
                .thenCompose(hasBan -> {
                    if (hasBan) return CompletableFuture.completedFuture(true);
                    return database.getActivePunishment(playerUuid, PunishmentType.SICHERHEITSBAN)
                            .thenApply(Optional::isPresent);
                })
                .thenCompose(hasSecurity -> {
                    if (hasSecurity) return CompletableFuture.completedFuture(true);
                    return database.getActivePunishment(playerUuid, PunishmentType.HAUSVERBOT)
                            .thenApply(Optional::isPresent);
                });
    }

    public CompletableFuture<Optional<PunishmentEntry>> getActiveMute(UUID playerUuid) {
        return database.getActivePunishment(playerUuid, PunishmentType.MUTE);
    }

    public CompletableFuture<List<PunishmentEntry>> getActivePunishments(UUID playerUuid) {
        return database.getActivePunishments(playerUuid);
    }

    /**
     * Exposes the shared DatabaseManager; ChatListener uses it to remove an expired mute directly.
     */
    public DatabaseManager getDatabaseManager() {
        return database;
    }

    // Result classes
    public static class PunishmentResult {
        /**
         * success, error and entry go together: a success carries the created entry and a null
         * error, and a failure carries an error text and a null entry.
         */
        private final boolean success;
        private final String error;
        /**
         * True only for failures caused by an already active ban or mute.
         */
        private final boolean alreadyPunished;
        private final PunishmentEntry entry;

        private PunishmentResult(boolean success, String error, boolean alreadyPunished, PunishmentEntry entry) {
            this.success = success;
            this.error = error;
            this.alreadyPunished = alreadyPunished;
            this.entry = entry;
        }

        public static PunishmentResult success(PunishmentEntry entry) {
            return new PunishmentResult(true, null, false, entry);
        }

        public static PunishmentResult failure(String error) {
            return new PunishmentResult(false, error, false, null);
        }

        public static PunishmentResult failure(String error, boolean alreadyPunished) {
            return new PunishmentResult(false, error, alreadyPunished, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getError() {
            return error;
        }

        public boolean isAlreadyPunished() {
            return alreadyPunished;
        }

        public PunishmentEntry getEntry() {
            return entry;
        }
    }

    /**
     * Outcome of unpunish: a success carries the lifted type, and a failure carries an error text
     * and a null type.
     */
    public static class UnpunishResult {
        private final boolean success;
        private final String error;
        private final PunishmentType type;

        private UnpunishResult(boolean success, String error, PunishmentType type) {
            this.success = success;
            this.error = error;
            this.type = type;
        }

        public static UnpunishResult success(PunishmentType type) {
            return new UnpunishResult(true, null, type);
        }

        public static UnpunishResult failure(String error) {
            return new UnpunishResult(false, error, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getError() {
            return error;
        }

        public PunishmentType getType() {
            return type;
        }
    }
}
