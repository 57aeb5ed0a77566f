/*
 * Handles /lookup <name> by resolving the name to a player UUID, asking the lookup service for a
 * PlayerInfo, and rendering it as one boxed MiniMessage report. An online player is resolved
 * through the proxy; otherwise the name is searched among stored punishments. Both paths end in
 * the same lookup and sendLookup calls. The report shows join times, current server, active ban
 * and mute, per-type counts, the latest punishment and up to ten history rows, with helpers
 * turning null values into readable fallbacks. Tab completion offers online player names, and the
 * command needs tellero.lookup.
 */
package net.tellero.punish.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.tellero.punish.config.ConfigManager;
import net.tellero.punish.model.HistoryEntry;
import net.tellero.punish.model.PlayerInfo;
import net.tellero.punish.model.PunishmentEntry;
import net.tellero.punish.service.LookupService;

public class LookupCommand implements SimpleCommand {

    /**
     * Dates use day-month-year order in Berlin time, the same format the banlist command uses.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
            .withZone(ZoneId.of("Europe/Berlin"));

    private final ProxyServer proxy;
    private final ConfigManager configManager;
    private final LookupService lookupService;
    private final MiniMessage miniMessage;

    public LookupCommand(ProxyServer proxy, ConfigManager configManager,
                          LookupService lookupService, MiniMessage miniMessage) {
        this.proxy = proxy;
        this.configManager = configManager;
        this.lookupService = lookupService;
        this.miniMessage = miniMessage;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // With no name given, the configured usage text is sent and no lookup runs.
        if (args.length < 1) {
            String usage = configManager.getMessage("lookup-usage");
            source.sendMessage(miniMessage.deserialize(usage));
            return;
        }

        // Only the first argument is used, and any further words are ignored.
        String targetName = args[0];

        // A player who is not online, such as a banned one, is found by their stored punishments.
        // A name with none gets player-not-found.
        proxy.getPlayer(targetName).ifPresentOrElse(player -> {
            // The reply is sent when the lookup future completes. If the future fails, the source
            // gets an error notice instead.
            lookupService.lookup(player.getUniqueId(), player.getUsername())
                    .thenAccept(info -> sendLookup(source, info))
                    .exceptionally(error -> sendError(source));
        }, () -> lookupService.findByName(targetName).thenAccept(stored -> stored.ifPresentOrElse(entry -> {
            // The stored entry supplies both UUID and name, so the report shows the name as stored
            // rather than as typed. A failure of this lookup is caught by its own handler, while a
            // failure of findByName is caught by the outer exceptionally.
            lookupService.lookup(entry.getPlayerUuid(), entry.getPlayerName())
                    .thenAccept(info -> sendLookup(source, info))
                    .exceptionally(error -> sendError(source));
        }, () -> {
            // The typed name fills the player placeholder of the not-found message.
            String msg = configManager.getMessage("player-not-found", Map.of("player", targetName));
            source.sendMessage(miniMessage.deserialize(msg));
        })).exceptionally(error -> sendError(source)));
    }

    /**
     * Tells the source that a database step failed, in the form exceptionally takes.
     */
    private Void sendError(CommandSource source) {
        source.sendMessage(miniMessage.deserialize(configManager.getErrorMessage()));
        // Returning null lets the recovered future complete normally with no value.
        return null;
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        String[] args = invocation.arguments();

        // Suggestions are offered only while the first argument is typed. Names are matched
        // case-insensitively as a prefix against online players, so an empty argument lists every
        // online player and offline names are never suggested.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return CompletableFuture.completedFuture(proxy.getAllPlayers().stream()
                    .map(Player::getUsername)
                    .filter(name -> name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList()));
        }

        // Later arguments get no suggestions.
        return CompletableFuture.completedFuture(List.of());
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return invocation.source().hasPermission("tellero.lookup");
    }

    private void sendLookup(CommandSource source, PlayerInfo info) {
        String prefix = configManager.getPrefix();
        // The same top-border line also closes the box at the end of the report.
        String separator = "<dark_gray>╔══════════════════════════════════════════╗</dark_gray>";

        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(separator);
        lines.add(prefix + " <gold>Spielerinformationen: <white>" + info.getPlayerName() + "</white></gold>");
        lines.add(separator);
        lines.add("<dark_gray>║</dark_gray> <gray>UUID:</gray> <white>" + info.getUuid() + "</white>");
        // formatDate shows a grey Unbekannt for any missing timestamp instead of failing.
        lines.add("<dark_gray>║</dark_gray> <gray>Erster Join:</gray> <white>" + formatDate(info.getFirstJoin()) + "</white>");
        lines.add("<dark_gray>║</dark_gray> <gray>Letzter Join:</gray> <white>" + formatDate(info.getLastJoin()) + "</white>");
        lines.add("<dark_gray>║</dark_gray> <gray>Zuletzt gesehen:</gray> <white>" + formatDate(info.getLastSeen()) + "</white>");
        lines.add("<dark_gray>║</dark_gray> <gray>Aktueller Server:</gray> <white>" + info.getCurrentServer() + "</white>");
        lines.add("<dark_gray>╠══════════════════════════════════════════╣</dark_gray>");

        // Aktive Bestrafungen
        lines.add("<dark_gray>║</dark_gray> <gray>Aktiver Ban:</gray> "
                + formatActivePunishment(info.getActiveBan()));
        // Both active slots go through formatActivePunishment, which prints a green Nein when no
        // entry is present.
        lines.add("<dark_gray>║</dark_gray> <gray>Aktive Mutung:</gray> "
                + formatActivePunishment(info.getActiveMute()));
        lines.add("<dark_gray>╠══════════════════════════════════════════╣</dark_gray>");

        // Zähler
        lines.add("<dark_gray>║</dark_gray> <gray>Banns:</gray> <white>" + info.getBanCount() + "</white>"
                + " <dark_gray>|</dark_gray> <gray>Mutes:</gray> <white>" + info.getMuteCount() + "</white>"
                + " <dark_gray>|</dark_gray> <gray>Warns:</gray> <white>" + info.getWarnCount() + "</white>");
        lines.add("<dark_gray>║</dark_gray> <gray>Kicks:</gray> <white>" + info.getKickCount() + "</white>"
                + " <dark_gray>|</dark_gray> <gray>Sicherheitsbanns:</gray> <white>" + info.getSecurityBanCount() + "</white>"
                + " <dark_gray>|</dark_gray> <gray>Hausverbote:</gray> <white>" + info.getHouseBanCount() + "</white>");
        lines.add("<dark_gray>╠══════════════════════════════════════════╣</dark_gray>");

        // Letzte Bestrafung
        lines.add("<dark_gray>║</dark_gray> <gray>Letzte Bestrafung:</gray> "
                + formatLastPunishment(info.getLastPunishment()));
        lines.add("<dark_gray>║</dark_gray> <gray>Bestraft von:</gray> <white>" + info.getPunishedBy() + "</white>");
        lines.add("<dark_gray>║</dark_gray> <gray>Entbannt von:</gray> <white>" + info.getUnbannedBy() + "</white>");
        lines.add("<dark_gray>║</dark_gray> <gray>Entmutet von:</gray> <white>" + info.getUnmutedBy() + "</white>");
        lines.add("<dark_gray>╠══════════════════════════════════════════╣</dark_gray>");

        // Historie (letzte 10 Einträge)
        lines.add("<dark_gray>║</dark_gray> <gold><bold>Bestrafungshistorie</bold></gold>");
        lines.add("<dark_gray>║</dark_gray>");

        // History rows are shown in the order the service returns them.
        List<HistoryEntry> history = info.getHistory();
        if (history.isEmpty()) {
            lines.add("<dark_gray>║</dark_gray> <gray>Keine Einträge vorhanden.</gray>");
        } else {
            // At most ten rows are shown. With 14 entries, #1 to #10 are listed and a trailer
            // reports 4 more.
            int maxShow = Math.min(history.size(), 10);
            for (int i = 0; i < maxShow; i++) {
                HistoryEntry h = history.get(i);
                String date = formatDate(h.getCreatedAt());
                // The colour is chosen from the action text, and the action itself is printed
                // unchanged after it.
                String actionColor = getActionColor(h.getAction());

                lines.add("<dark_gray>║</dark_gray> <gray>#</gray>" + (i + 1) + " " + date
                        + " " + actionColor + h.getAction() + "<reset>"
                        + " <gray>-</gray> <white>" + h.getReasonDisplay() + "</white>"
                        + " <gray>von</gray> <white>" + h.getStaffName() + "</white>");
            }

            if (history.size() > 10) {
                lines.add("<dark_gray>║</dark_gray> <gray>... und " + (history.size() - 10) + " weitere Einträge</gray>");
            }
        }

        lines.add(separator);
        lines.add("");

        String message = String.join("\n", lines);
        source.sendMessage(miniMessage.deserialize(message));
    }

    private String formatActivePunishment(PunishmentEntry entry) {
        // A null entry means no active punishment of that kind.
        if (entry == null) {
            return "<green>Nein</green>";
        }
        String durationStr;
        if (entry.isPermanent()) {
            durationStr = "Permanent";
        } else {
            // Remaining time runs from now until expiry and is formatted by the config manager's
            // localized duration formatter.
            Duration remaining = Duration.between(Instant.now(), entry.getExpiresAt());
            durationStr = configManager.formatDurationLocalized(remaining.toMillis());
        }
        return "<red>" + entry.getReasonDisplay() + " (" + durationStr + ")</red>";
    }

    private String formatLastPunishment(HistoryEntry entry) {
        // With no recorded punishment the line shows a grey Keine.
        if (entry == null) {
            return "<gray>Keine</gray>";
        }
        // Shows reason, staff name and date of the given history entry.
        return "<white>" + entry.getReasonDisplay() + "</white> <gray>von</gray> <white>"
                + entry.getStaffName() + "</white> <gray>am</gray> <white>"
                + formatDate(entry.getCreatedAt()) + "</white>";
    }

    private String formatDate(Instant instant) {
        // Null-safe, so players with missing join or seen times still render.
        if (instant == null) return "<gray>Unbekannt</gray>";
        return DATE_FORMAT.format(instant);
    }

    private String getActionColor(String action) {
        // Upper-casing makes the match case-insensitive. The three ban kinds are red, the four
        // removal actions green, mute gold, kick purple and warn yellow, and any other action
        // falls back to white.
        return switch (action.toUpperCase()) {
            case "BAN", "SICHERHEITSBAN", "HAUSVERBOT" -> "<red>";
            case "MUTE" -> "<gold>";
            case "KICK" -> "<light_purple>";
            case "UNBAN", "UNSICHERHEITSBAN", "UNHAUSVERBOT", "UNMUTE" -> "<green>";
            case "WARN" -> "<yellow>";
            default -> "<white>";
        };
    }
}
