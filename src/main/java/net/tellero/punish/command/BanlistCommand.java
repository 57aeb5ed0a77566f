/*
 * Handles /banlist by fetching all active bans asynchronously, counting them by type, and replying
 * with one paged MiniMessage block of ten entries per page. execute parses an optional "page N"
 * argument and passes the fetched list to sendBanlist. sendBanlist checks the page, builds a
 * header with per-type totals, and lists that page's entries with remaining time, creation date
 * and staff name. It adds a next-page hint when a later page exists, and the command needs the
 * tellero.banlist permission.
 */
package net.tellero.punish.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.tellero.punish.config.ConfigManager;
import net.tellero.punish.database.DatabaseManager;
import net.tellero.punish.model.PunishmentEntry;

public class BanlistCommand implements SimpleCommand {

    /**
     * Creation times are shown in day-month-year order in Berlin local time, whatever zone the
     * server runs in.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
            .withZone(ZoneId.of("Europe/Berlin"));

    /**
     * Number of entries per page, and also the divisor for the page count.
     */
    private static final int PAGE_SIZE = 10;

    private final DatabaseManager database;
    private final ConfigManager configManager;
    private final MiniMessage miniMessage;

    public BanlistCommand(DatabaseManager database, ConfigManager configManager, MiniMessage miniMessage) {
        this.database = database;
        this.configManager = configManager;
        this.miniMessage = miniMessage;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // Only the form "page N" changes the page. Any other argument, a missing number, or a
        // non-numeric or out-of-int-range value leaves page 1. Zero or negative numbers pass here
        // and are rejected in sendBanlist.
        int page = 1;
        if (args.length > 0 && args[0].equalsIgnoreCase("page") && args.length > 1) {
            try {
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                page = 1;
            }
        }

        // Copied into an effectively final variable so the async callback can capture it.
        final int finalPage = page;

        // The reply is sent when the future completes, possibly on another thread. If it completes
        // exceptionally, the sender gets an error notice instead.
        database.getActiveBans().thenAccept(bans -> {
            sendBanlist(source, bans, finalPage);
        }).exceptionally(error -> {
            source.sendMessage(miniMessage.deserialize(configManager.getErrorMessage()));
            return null;
        });
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return invocation.source().hasPermission("tellero.banlist");
    }

    private void sendBanlist(CommandSource source, List<PunishmentEntry> allBans, int page) {
        // An empty result gets its own configured message. Without this check, totalPages would be
        // 0 and the page check below would report zero pages.
        if (allBans.isEmpty()) {
            String msg = configManager.getMessage("no-active-bans");
            source.sendMessage(miniMessage.deserialize(msg));
            return;
        }

        // Kategorisierte Zählung
        List<PunishmentEntry> regularBans = new ArrayList<>();
        List<PunishmentEntry> securityBans = new ArrayList<>();
        List<PunishmentEntry> houseBans = new ArrayList<>();

        for (PunishmentEntry ban : allBans) {
            switch (ban.getType()) {
                case BAN -> regularBans.add(ban);
                case SICHERHEITSBAN -> securityBans.add(ban);
                case HAUSVERBOT -> houseBans.add(ban);
                default -> {}
            }
        }

        // Pagination
        int totalPages = (int) Math.ceil((double) allBans.size() / PAGE_SIZE);
        int startIndex = (page - 1) * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, allBans.size());

        // Page 0 or below makes startIndex negative, and page 4 in the example makes it 30, past
        // the 23 entries. Both cases get the invalid-page notice instead of reaching subList.
        if (startIndex < 0 || startIndex >= allBans.size()) {
            source.sendMessage(miniMessage.deserialize(
                    configManager.getPrefix() + " <red>Ungültige Seite. Es gibt nur " + totalPages + " Seiten.</red>"));
            return;
        }

        // ===== FORMATIERTE AUSGABE =====
        List<String> lines = new ArrayList<>();
        String prefix = configManager.getPrefix();

        lines.add("");
        lines.add("<dark_gray>╔══════════════════════════════════════════╗</dark_gray>");
        lines.add(prefix + " <gold>Bannliste <gray>(Seite " + page + "/" + totalPages + ")</gray></gold>");
        lines.add("<dark_gray>╠══════════════════════════════════════════╣</dark_gray>");
        lines.add("<dark_gray>║</dark_gray> <red><bold>Banns:</bold></red> <white>" + regularBans.size() + "</white>");
        lines.add("<dark_gray>║</dark_gray> <dark_red><bold>Sicherheitsbanns:</bold></dark_red> <white>" + securityBans.size() + "</white>");
        lines.add("<dark_gray>║</dark_gray> <dark_gray><bold>Hausverbote:</bold></dark_gray> <white>" + houseBans.size() + "</white>");
        lines.add("<dark_gray>╠══════════════════════════════════════════╣</dark_gray>");
        lines.add("");

        // Einträge der aktuellen Seite
        List<PunishmentEntry> pageBans = allBans.subList(startIndex, endIndex);

        for (int i = 0; i < pageBans.size(); i++) {
            PunishmentEntry ban = pageBans.get(i);

            // Typ-Farbe
            String typeColor = switch (ban.getType()) {
                case BAN -> "<red>";
                case SICHERHEITSBAN -> "<dark_red>";
                case HAUSVERBOT -> "<dark_gray>";
                default -> "<white>";
            };

            String durationStr;
            if (ban.isPermanent()) {
                durationStr = "Permanent";
            } else {
                // Remaining time is measured from the moment this message is built.
                Duration remaining = Duration.between(Instant.now(), ban.getExpiresAt());
                durationStr = configManager.formatDurationLocalized(remaining.toMillis());
            }

            // Numbering continues across pages by adding startIndex, so page 2 starts at #11.
            lines.add("<gray>#" + (startIndex + i + 1) + "</gray> "
                    + typeColor + ban.getPlayerName() + "<reset>"
                    + " <gray>-</gray> <white>" + ban.getReasonDisplay() + "</white>"
                    + " <gray>|</gray> <white>" + durationStr + "</white>"
                    + " <gray>|</gray> <white>" + DATE_FORMAT.format(ban.getCreatedAt()) + "</white>");
            lines.add("<dark_gray>  ╚ von " + ban.getStaffName() + "</dark_gray>");
            lines.add("");
        }

        // The hint appears only when a later page exists. Its placeholder is replaced with the
        // next page number before MiniMessage parses the text, so it is not read as a tag.
        if (totalPages > 1 && page < totalPages) {
            lines.add("<gray>Weitere Seiten: /banlist page <next_page></gray>".replace("<next_page>", String.valueOf(page + 1)));
        }

        lines.add("<dark_gray>╚══════════════════════════════════════════╝</dark_gray>");
        lines.add("");

        // All lines are joined with newlines and sent as a single component rather than one
        // message per line.
        source.sendMessage(miniMessage.deserialize(String.join("\n", lines)));
    }
}
