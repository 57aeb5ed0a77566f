/*
 * Handles /unpunish. The type argument is upper-cased and checked against the liftable types. The
 * target is found among online players or, when offline, through getLatestPunishmentByName from
 * the service's database manager. Both paths end in the private unpunish helper, which calls
 * PunishmentService.unpunish and on success confirms to the sender and broadcasts the configured
 * alert to staff. Exceptions in either async step go through sendError, and tab completion offers
 * online names and the liftable types.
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
import net.tellero.punish.model.PunishmentType;
import net.tellero.punish.service.PunishmentService;

/**
 * /unpunish <player> <type>
 * Types: BAN, MUTE, SICHERHEITSBAN, HAUSVERBOT
 */
public class UnpunishCommand implements SimpleCommand {

    /**
     * Also supplies the completions and the list shown in the invalid-type message.
     */
    private static final List<String> VALID_TYPES = List.of("BAN", "MUTE", "SICHERHEITSBAN", "HAUSVERBOT");

    private final ProxyServer proxy;
    private final ConfigManager configManager;
    private final PunishmentService punishmentService;
    private final MiniMessage miniMessage;

    public UnpunishCommand(ProxyServer proxy, ConfigManager configManager,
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

        if (args.length < 2) {
            String usage = configManager.getMessage("unpunish-usage");
            source.sendMessage(miniMessage.deserialize(usage));
            return;
        }

        String targetName = args[0];
        // Upper-casing lets "ban" match the constant BAN.
        String typeStr = args[1].toUpperCase();

        PunishmentType type;
        try {
            // valueOf throws IllegalArgumentException for any name that is not a constant, which
            // produces the same invalid-type message as the check below.
            type = PunishmentType.valueOf(typeStr);
        } catch (IllegalArgumentException e) {
            String msg = configManager.getMessage("invalid-unpunish-type",
                    Map.of("types", String.join(", ", VALID_TYPES)));
            source.sendMessage(miniMessage.deserialize(msg));
            return;
        }

        // valueOf accepts every PunishmentType constant, so a constant missing from VALID_TYPES
        // passes it and is only rejected here.
        if (!VALID_TYPES.contains(typeStr)) {
            String msg = configManager.getMessage("invalid-unpunish-type",
                    Map.of("types", String.join(", ", VALID_TYPES)));
            source.sendMessage(miniMessage.deserialize(msg));
            return;
        }

        UUID staffUuid = source instanceof Player p ? p.getUniqueId()
                : UUID.fromString("00000000-0000-0000-0000-000000000000");
        // Non-player sources are recorded under the name Konsole.
        String staffName = source instanceof Player p ? p.getUsername() : "Konsole";

        // A banned player is never online, so a name not online is looked up in the stored
        // punishments. A name with none gets the player-not-found message.
        proxy.getPlayer(targetName).ifPresentOrElse(target -> {
            // Online targets use their live UUID and current username.
            unpunish(source, target.getUniqueId(), target.getUsername(), type, staffUuid, staffName);
        }, () -> punishmentService.getDatabaseManager().getLatestPunishmentByName(targetName)
                .thenAccept(stored -> stored.ifPresentOrElse(entry -> {
                    // The offline path takes the UUID and the player name from the stored entry.
                    unpunish(source, entry.getPlayerUuid(), entry.getPlayerName(), type, staffUuid, staffName);
                }, () -> {
                    // An empty Optional, meaning nothing is stored for that name, ends here.
                    String notFoundMsg = configManager.getMessage("player-not-found", Map.of("player", targetName));
                    source.sendMessage(miniMessage.deserialize(notFoundMsg));
                })).exceptionally(error -> sendError(source)));
    }

    private void unpunish(CommandSource source, UUID targetUuid, String targetName, PunishmentType type,
                          UUID staffUuid, String staffName) {
        // A failure reported by the service shows its error text in red after the prefix, and no
        // alert is sent. Success leads to both the confirmation and the broadcast.
        punishmentService.unpunish(targetUuid, targetName, type, staffUuid, staffName)
                .thenAccept(result -> {
                    if (!result.isSuccess()) {
                        source.sendMessage(miniMessage.deserialize(
                                configManager.getPrefix() + " <red>" + result.getError() + "</red>"));
                        return;
                    }
                    sendSuccessAlert(source, targetName, type);
                })
                .exceptionally(error -> sendError(source));
    }

    /**
     * Tells the source that a database step failed, in the form exceptionally takes.
     */
    private Void sendError(CommandSource source) {
        // Only the configured error text is sent; the exception's details are not shown.
        source.sendMessage(miniMessage.deserialize(configManager.getErrorMessage()));
        return null;
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        String[] args = invocation.arguments();

        if (args.length == 1) {
            // First argument: online names matched case-insensitively by prefix.
            String partial = args[0].toLowerCase();
            return CompletableFuture.completedFuture(
                    proxy.getAllPlayers().stream()
                            .map(Player::getUsername)
                            .filter(name -> name.toLowerCase().startsWith(partial))
                            .collect(Collectors.toList())
            );
        }

        if (args.length == 2) {
            // The types are all upper case, so upper-casing the typed text makes completion
            // case-insensitive; "si" offers SICHERHEITSBAN.
            String partial = args[1].toUpperCase();
            return CompletableFuture.completedFuture(
                    VALID_TYPES.stream()
                            .filter(t -> t.startsWith(partial))
                            .collect(Collectors.toList())
            );
        }

        return CompletableFuture.completedFuture(List.of());
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        // This is a separate node from tellero.punish, so lifting can be granted apart from
        // punishing.
        return invocation.source().hasPermission("tellero.unpunish");
    }

    private void sendSuccessAlert(CommandSource source, String targetName, PunishmentType type) {
        String staffName = source instanceof Player p ? p.getUsername() : "Konsole";

        // The three ban-like types share the unban alert list, and any other type falls to the
        // unpunish list.
        String alertType = switch (type) {
            case BAN, SICHERHEITSBAN, HAUSVERBOT -> "unban";
            case MUTE -> "unmute";
            default -> "unpunish";
        };

        // This wording fills <reason> in both the confirmation and the alert; HAUSVERBOT gives
        // "vom Hausverbot befreit".
        String reasonDisplay = switch (type) {
            case BAN -> "entbannt";
            case SICHERHEITSBAN -> "vom Sicherheitsban befreit";
            case HAUSVERBOT -> "vom Hausverbot befreit";
            case MUTE -> "entmutet";
            default -> "entsperrt";
        };

        Map<String, String> placeholders = Map.of(
                "player", targetName,
                "staff", staffName,
                "reason", reasonDisplay
        );

        // Confirm to the command sender
        String successMsg = configManager.getMessage("unpunish-success", placeholders);
        // The sender is confirmed before the alert list is looked up, so a missing list skips only
        // the broadcast.
        source.sendMessage(miniMessage.deserialize(successMsg));

        // Broadcast to staff alert channel
        List<String> alertMessages = configManager.getStaffAlerts().get(alertType);
        if (alertMessages == null) return;

        for (String msg : alertMessages) {
            // Substitution works as in the punish alerts, prefix first. <duration> is not among
            // these placeholders and is left as written.
            String formatted = msg.replace("<prefix>", configManager.getPrefix());
            for (var entry : placeholders.entrySet()) {
                formatted = formatted.replace("<" + entry.getKey() + ">", entry.getValue());
            }
            Component component = miniMessage.deserialize(formatted);

            // Each line is parsed once and sent to every online player holding
            // tellero.staff.alerts.
            proxy.getAllPlayers().stream()
                    .filter(p -> p.hasPermission("tellero.staff.alerts"))
                    .forEach(p -> p.sendMessage(component));
        }
    }
}
