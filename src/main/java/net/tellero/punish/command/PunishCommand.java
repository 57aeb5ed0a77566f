/*
 * Handles /punish on the proxy. A sole "reload" argument reloads the config. Otherwise the command
 * checks the reason key against the config, finds the target among online players and passes the
 * punishment to PunishmentService asynchronously. When that future completes, handleResult reports
 * a failure to the sender. On success it broadcasts the staff alert and then disconnects the
 * target for kick and ban-like entries. Every text comes from ConfigManager as a MiniMessage
 * string whose <placeholder> tokens are replaced by plain string substitution before parsing.
 */
package net.tellero.punish.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.tellero.punish.config.ConfigManager;
import net.tellero.punish.config.PunishmentReason;
import net.tellero.punish.model.PunishmentEntry;
import net.tellero.punish.service.PunishmentService;

/**
 * /punish <player> <reason>
 */
public class PunishCommand implements SimpleCommand {

    /**
     * Every method shares the proxy: it resolves the typed name, lists online players for alerts
     * and supplies names for completion.
     */
    private final ProxyServer proxy;
    private final ConfigManager configManager;
    private final PunishmentService punishmentService;
    /**
     * All outgoing text passes through this parser, so configured messages may carry MiniMessage
     * tags.
     */
    private final MiniMessage miniMessage;

    public PunishCommand(ProxyServer proxy, ConfigManager configManager,
                         PunishmentService punishmentService, MiniMessage miniMessage) {
        this.proxy = proxy;
        this.configManager = configManager;
        this.punishmentService = punishmentService;
        this.miniMessage = miniMessage;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // Reload command
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // Reload is taken only when it is the sole argument, and it needs its own permission
            // on top of tellero.punish.
            if (!source.hasPermission("tellero.punish.reload")) {
                source.sendMessage(miniMessage.deserialize(configManager.getMessage("no-permission")));
                return;
            }
            // The reload-success text is read only after reload() returns.
            configManager.reload();
            String msg = configManager.getMessage("reload-success");
            source.sendMessage(miniMessage.deserialize(msg));
            return;
        }

        // Any other call needs both a player and a reason, so zero arguments, or one argument that
        // is not reload, shows the usage.
        if (args.length < 2) {
            String usage = configManager.getMessage("punish-usage");
            source.sendMessage(miniMessage.deserialize(usage));
            return;
        }

        String targetName = args[0];
        // Upper-casing means typing "spam" or "Spam" both look up the key SPAM.
        String reasonKey = args[1].toUpperCase();

        // A null result means the key is not configured, and the error lists the accepted keys.
        PunishmentReason reason = configManager.getReason(reasonKey);
        if (reason == null) {
            String msg = configManager.getMessage("invalid-reason",
                    Map.of("reasons", configManager.getReasonKeysFormatted()));
            source.sendMessage(miniMessage.deserialize(msg));
            return;
        }

        // Determine staff identity
        UUID staffUuid = source instanceof Player p ? p.getUniqueId() : UUID.fromString("00000000-0000-0000-0000-000000000000");
        // Sources that are not players, such as the console, are recorded under the name Konsole.
        String staffName = source instanceof Player p ? p.getUsername() : "Konsole";

        // Find target player online
        proxy.getPlayer(targetName).ifPresentOrElse(target -> {
            // The service receives the upper-cased key rather than the resolved PunishmentReason.
            // Its result arrives only when the future completes, so nothing after this call can
            // assume the punishment is stored.
            punishmentService.punish(target.getUniqueId(), target.getUsername(), reasonKey, staffUuid, staffName)
                    .thenAccept(result -> handleResult(source, target, result, reason))
                    .exceptionally(error -> {
                        // Because this follows thenAccept, it also catches exceptions thrown
                        // inside handleResult. Only the configured error text is shown, never the
                        // exception.
                        source.sendMessage(miniMessage.deserialize(configManager.getErrorMessage()));
                        return null;
                    });
        }, () -> {
            // Only online players can be punished, so any name not currently connected ends here.
            String notFoundMsg = configManager.getMessage("player-not-found", Map.of("player", targetName));
            source.sendMessage(miniMessage.deserialize(notFoundMsg));
        });
    }

    /**
     * Runs on completion of the service future and decides between reporting a failure and
     * carrying out the punishment.
     */
    private void handleResult(CommandSource source, Player target,
                               PunishmentService.PunishmentResult result, PunishmentReason reason) {
        if (!result.isSuccess()) {
            // An already-punished target gets its own configured message. Any other failure shows
            // the service's error text in red after the prefix.
            String error = result.isAlreadyPunished()
                    ? configManager.getMessage("player-already-punished")
                    : configManager.getPrefix() + " <red>" + result.getError() + "</red>";
            source.sendMessage(miniMessage.deserialize(error));
            return;
        }

        // The stored entry's type, not the command arguments, decides which alert list is used and
        // whether the target is disconnected.
        PunishmentEntry entry = result.getEntry();

        // Send staff alert
        sendStaffAlert(source, target.getUsername(), entry);

        // Disconnect the target for bans and kicks
        executePunishmentAction(target, entry);
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        String[] args = invocation.arguments();

        // First argument: online names whose lower-case form starts with the typed text in lower
        // case, so "st" offers "Steve".
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return CompletableFuture.completedFuture(
                    proxy.getAllPlayers().stream()
                            .map(Player::getUsername)
                            .filter(name -> name.toLowerCase().startsWith(partial))
                            .collect(Collectors.toList())
            );
        }

        if (args.length == 2) {
            // The typed text is upper-cased, but keys are compared exactly as getReasonKeys
            // returns them, so only upper-case keys can match.
            String partial = args[1].toUpperCase();
            return CompletableFuture.completedFuture(
                    configManager.getReasonKeys().stream()
                            .filter(key -> key.startsWith(partial))
                            .collect(Collectors.toList())
            );
        }

        // From the third argument on, nothing is suggested.
        return CompletableFuture.completedFuture(List.of());
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        // Gates the whole command. Reload additionally needs tellero.punish.reload, which execute
        // checks.
        return invocation.source().hasPermission("tellero.punish");
    }

    /**
     * Sends each configured line of the alert list to every online player holding
     * tellero.staff.alerts. If no list is configured for the type, nothing is sent.
     */
    private void sendStaffAlert(CommandSource source, String targetName, PunishmentEntry entry) {
        // Derived again from the source, with the same Konsole fallback that execute uses.
        String staffName = source instanceof Player p ? p.getUsername() : "Konsole";
        String durationStr = configManager.formatDurationLocalized(entry.getDuration());

        Map<String, String> placeholders = Map.of(
                "player", targetName,
                "staff", staffName,
                "reason", entry.getReasonDisplay(),
                "duration", durationStr
        );

        // A switch expression with no default must name every constant of the type, so adding a
        // punishment type forces a choice of alert list here.
        String alertType = switch (entry.getType()) {
            case BAN, SICHERHEITSBAN, HAUSVERBOT -> "punish";
            case MUTE -> "mute";
            case KICK -> "kick";
            case WARN -> "warn";
        };

        List<String> alertMessages = configManager.getStaffAlerts().get(alertType);
        if (alertMessages == null) return;

        for (String msg : alertMessages) {
            // <prefix> is replaced first, so any placeholder inside the prefix text is also filled
            // by the loop. For example, "<prefix> <player>" with player Steve becomes the prefix
            // text followed by " Steve".
            String formatted = msg.replace("<prefix>", configManager.getPrefix());
            for (var placeholder : placeholders.entrySet()) {
                formatted = formatted.replace("<" + placeholder.getKey() + ">", placeholder.getValue());
            }
            Component component = miniMessage.deserialize(formatted);

            // Each line is parsed once, and the same Component goes to every online holder of the
            // permission, including the sender if they hold it.
            proxy.getAllPlayers().stream()
                    .filter(p -> p.hasPermission("tellero.staff.alerts"))
                    .forEach(p -> p.sendMessage(component));
        }
    }

    private void executePunishmentAction(Player target, PunishmentEntry entry) {
        // Mutes and warnings reach the default branch, so the target stays connected.
        switch (entry.getType()) {
            case KICK -> {
                List<String> kickLines = configManager.getKickMessage();
                String kickMsg = buildScreen(kickLines, target.getUsername(), entry);
                target.disconnect(miniMessage.deserialize(kickMsg));
            }
            case BAN, SICHERHEITSBAN, HAUSVERBOT -> {
                // isPermanent chooses between the two configured ban screens.
                List<String> banLines = entry.isPermanent()
                        ? configManager.getBanScreenPermanent()
                        : configManager.getBanScreenTemporary();
                String banScreen = buildScreen(banLines, target.getUsername(), entry);
                target.disconnect(miniMessage.deserialize(banScreen));
            }
            default -> {
                // Other punishment types need no action here
            }
        }
    }

    private String buildScreen(List<String> lines, String playerName, PunishmentEntry entry) {
        // The duration text is computed once and shared by every line of the screen.
        String durationStr = configManager.formatDurationLocalized(entry.getDuration());
        // Lines are joined with newlines so the disconnect screen shows several lines. <server> is
        // always replaced with the same fixed name.
        return String.join("\n", lines.stream()
                .map(line -> line
                        .replace("<player>", playerName)
                        .replace("<reason>", entry.getReasonDisplay())
                        .replace("<duration>", durationStr)
                        .replace("<staff>", entry.getStaffName())
                        .replace("<server>", "Beispiel Netzwerk")
                )
                .toArray(String[]::new));
    }
}
