/*
 * Blocks a player's chat messages on the Velocity proxy while that player has an unexpired mute.
 * The handler waits on PunishmentService for the active mute. A mute whose expiry has passed is
 * removed through the service's DatabaseManager. Otherwise the message is denied and the player
 * gets a MiniMessage notice built from the configured mute lines.
 */
package net.tellero.punish.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.tellero.punish.config.ConfigManager;
import net.tellero.punish.model.PunishmentEntry;
import net.tellero.punish.model.PunishmentType;
import net.tellero.punish.service.PunishmentService;

public class ChatListener {

    private final PunishmentService punishmentService;
    private final ConfigManager configManager;
    private final MiniMessage miniMessage;

    public ChatListener(PunishmentService punishmentService,
                        ConfigManager configManager,
                        MiniMessage miniMessage) {
        this.punishmentService = punishmentService;
        this.configManager = configManager;
        this.miniMessage = miniMessage;
    }

    /**
     * Runs for each chat event and calls get() on the futures, so the event thread waits for the
     * database. If a lookup fails or the thread is interrupted, the event result is never changed,
     * so the message goes through, and the interrupt flag is set again.
     */
    @Subscribe
    public void onChat(PlayerChatEvent event) {
        Player player = event.getPlayer();

        try {
            Optional<PunishmentEntry> muteOpt = punishmentService.getActiveMute(player.getUniqueId()).get();

            if (muteOpt.isEmpty()) {
                return;
            }

            PunishmentEntry mute = muteOpt.get();

            // Check if mute has expired
            if (!mute.isPermanent() && mute.getExpiresAt() != null &&
                    Instant.now().isAfter(mute.getExpiresAt())) {
                // Mute has expired, remove it from active punishments
                punishmentService.getDatabaseManager()
                        .removeActivePunishment(player.getUniqueId(), PunishmentType.MUTE)
                        .get();
                // Returning without setting a result lets this first message after expiry through
                // as well.
                return;
            }

            // Cancel chat message
            event.setResult(PlayerChatEvent.ChatResult.denied());

            // Calculate remaining duration
            String durationStr;
            if (mute.isPermanent()) {
                durationStr = "Permanent";
            } else {
                // Milliseconds until expiry, which go to the localized formatter; for example, an
                // expiry 90 seconds ahead gives 90000. The expired case has already returned
                // above.
                long remaining = Duration.between(Instant.now(), mute.getExpiresAt()).toMillis();
                durationStr = configManager.formatDurationLocalized(remaining);
            }

            // Send mute message
            List<String> muteLines = configManager.getMuteMessage();
            // Each configured line gets its four placeholders replaced with the player's name, the
            // reason display text, the remaining time and the staff name. The lines are then
            // joined with newlines and parsed as one MiniMessage string.
            String message = String.join("\n",
                    muteLines.stream()
                            .map(line -> line
                                    .replace("<player>", player.getUsername())
                                    .replace("<reason>", mute.getReasonDisplay())
                                    .replace("<duration>", durationStr)
                                    .replace("<staff>", mute.getStaffName()))
                            .toArray(String[]::new)
            );

            player.sendMessage(miniMessage.deserialize(message));

        } catch (InterruptedException | ExecutionException e) {
            // Allow chat if error occurs
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }
}
