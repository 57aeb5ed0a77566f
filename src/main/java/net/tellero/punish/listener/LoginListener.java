/*
 * Refuses a proxy login while the player holds any active ban type and shows a ban screen built
 * from configuration. The handler first asks PunishmentService whether any ban is active. It then
 * loads all active punishments and takes the first entry whose type counts as a ban. Permanent and
 * temporary bans use different configured line templates. Lookups block the event thread, and a
 * failed or interrupted lookup refuses the login with a fixed error text.
 */
package net.tellero.punish.listener;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.concurrent.ExecutionException;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.tellero.punish.config.ConfigManager;
import net.tellero.punish.model.PunishmentEntry;
import net.tellero.punish.service.PunishmentService;

public class LoginListener {

    private final PunishmentService punishmentService;
    private final ConfigManager configManager;
    private final MiniMessage miniMessage;

    public LoginListener(PunishmentService punishmentService,
                         ConfigManager configManager,
                         MiniMessage miniMessage) {
        this.punishmentService = punishmentService;
        this.configManager = configManager;
        this.miniMessage = miniMessage;
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        Player player = event.getPlayer();

        try {
            // Check for ban (includes BAN, SICHERHEITSBAN, HAUSVERBOT)
            boolean hasBan = punishmentService.hasActiveBan(player.getUniqueId()).get();

            // If hasActiveBan reports true but the list holds no ban-type entry, ban stays null
            // and the login is allowed.
            if (hasBan) {
                List<PunishmentEntry> activePunishments = punishmentService.getActivePunishments(
                        player.getUniqueId()).get();

                PunishmentEntry ban = null;
                // Takes the first ban in list order, so with several active bans the one shown
                // depends on the order getActivePunishments returns.
                for (PunishmentEntry entry : activePunishments) {
                    if (entry.getType().isBan()) {
                        ban = entry;
                        break;
                    }
                }

                if (ban != null) {
                    List<String> banLines = ban.isPermanent()
                            ? configManager.getBanScreenPermanent()
                            : configManager.getBanScreenTemporary();

                    String banScreen = buildBanScreen(banLines, player.getUsername(), ban);
                    event.setResult(ResultedEvent.ComponentResult.denied(
                            miniMessage.deserialize(banScreen)));
                }
            }

        } catch (InterruptedException | ExecutionException e) {
            // Unlike the chat handler, an error here denies the login rather than letting the
            // player in.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            event.setResult(ResultedEvent.ComponentResult.denied(
                    miniMessage.deserialize("<red>Ein Fehler ist aufgetreten. Bitte versuche es später erneut.</red>")));
        }
    }

    /**
     * Fills the placeholders of each template line and joins the lines with newlines. The duration
     * text comes from the ban's stored duration rather than the time left, and the server
     * placeholder always gets a fixed name.
     */
    private String buildBanScreen(List<String> lines, String playerName, PunishmentEntry ban) {
        String durationStr = configManager.formatDurationLocalized(ban.getDuration());

        return String.join("\n", lines.stream()
                .map(line -> line
                        .replace("<player>", playerName)
                        .replace("<reason>", ban.getReasonDisplay())
                        .replace("<duration>", durationStr)
                        .replace("<staff>", ban.getStaffName())
                        .replace("<server>", "Beispielnetz"))
                .toArray(String[]::new));
    }
}
