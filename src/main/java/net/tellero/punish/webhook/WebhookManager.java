/*
 * Posts punishment and lift notices as JSON to the webhook URLs held by ConfigManager. Each public
 * method checks its enable flag on the calling thread, then builds the payload inside
 * CompletableFuture.runAsync so the caller never waits. Staff messages carry one embed with inline
 * name/value fields, while the public message is a single markdown "content" string. All paths end
 * in sendWebhook, which serializes with the shared Gson and hands the request to the shared
 * HttpClient, logging failures instead of throwing them. Displayed dates use Berlin local time,
 * while embed timestamps are ISO-8601 UTC strings from Instant.toString.
 */
package net.tellero.punish.webhook;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.tellero.punish.config.ConfigManager;
import net.tellero.punish.model.PunishmentEntry;
import net.tellero.punish.model.PunishmentType;

import org.slf4j.Logger;

public class WebhookManager {

    /**
     * The zone is required because an Instant carries no calendar fields, and formatting it with
     * day, month and hour letters and no zone would throw an UnsupportedTemporalTypeException.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
            .withZone(ZoneId.of("Europe/Berlin"));

    private final Logger logger;
    private final ConfigManager configManager;
    /**
     * A single client is reused by every concurrent async task; java.net.http.HttpClient is
     * thread-safe, so no locking is needed.
     */
    private final HttpClient httpClient;
    private final Gson gson;

    public WebhookManager(Logger logger, ConfigManager configManager) {
        this.logger = logger;
        this.configManager = configManager;
        this.httpClient = HttpClient.newHttpClient();
        this.gson = new GsonBuilder().create();
    }

    /**
     * Send staff webhook with punishment details
     */
    public void sendStaffWebhook(PunishmentEntry entry, String action) {
        // Checking the flag before scheduling means a disabled staff webhook never occupies a
        // common-pool thread.
        if (!configManager.isStaffWebhookEnabled())
            return;

        // Without an executor argument this runs on ForkJoinPool.commonPool(); the returned future
        // is dropped, so the catch below is the only place a failure surfaces.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject embed = new JsonObject();
                // The title shows the reason text, while the punishment type is conveyed only
                // through the embed color.
                embed.addProperty("title", "Bestrafung - " + entry.getReasonDisplay());
                embed.addProperty("color", getColorForType(entry.getType()));

                JsonArray fields = new JsonArray();

                addField(fields, "Spieler", entry.getPlayerName(), true);
                addField(fields, "UUID", entry.getPlayerUuid().toString(), true);
                addField(fields, "Grund", entry.getReasonDisplay(), true);
                addField(fields, "Dauer", formatDuration(entry.getDuration()), true);
                addField(fields, "Teamler", entry.getStaffName(), true);
                // "Datum" and "timestamp" each call Instant.now() separately, so they can differ
                // by a few milliseconds.
                addField(fields, "Datum", DATE_FORMAT.format(Instant.now()), true);

                embed.add("fields", fields);
                embed.addProperty("timestamp", Instant.now().toString());

                JsonObject payload = new JsonObject();
                payload.addProperty("username", "Nordhain Punish");

                JsonArray embeds = new JsonArray();
                embeds.add(embed);
                payload.add("embeds", embeds);

                // This returns once the request is handed off; delivery errors are logged inside
                // sendWebhook, not here.
                sendWebhook(configManager.getStaffWebhookUrl(), payload);

            } catch (Exception e) {
                // Also catches a NullPointerException from a missing UUID or type on the entry, so
                // a bad entry only produces a log line.
                logger.error("Failed to send staff webhook", e);
            }
        });
    }

    /**
     * Send staff webhook for unban
     */
    public void sendStaffUnbanWebhook(UUID playerUuid, String playerName, PunishmentType type, String staffName) {
        if (!configManager.isStaffWebhookEnabled())
            return;

        CompletableFuture.runAsync(() -> {
            try {
                String typeName;
                // MUTE, WARN and KICK all fall to the default title; a null type throws here and
                // is logged by the catch below.
                switch (type) {
                    case BAN:
                        typeName = "Entbannung";
                        break;
                    case SICHERHEITSBAN:
                        typeName = "Sicherheitsentbannung";
                        break;
                    case HAUSVERBOT:
                        typeName = "Hausverbot aufgehoben";
                        break;
                    default:
                        typeName = "Entsperrung";
                        break;
                }

                JsonObject embed = new JsonObject();
                embed.addProperty("title", typeName);
                // Every lift uses the same green, whatever the type.
                embed.addProperty("color", 0x00FF00);

                JsonArray fields = new JsonArray();
                addField(fields, "Spieler", playerName, true);
                addField(fields, "UUID", playerUuid.toString(), true);
                addField(fields, "Teamler", staffName, true);
                addField(fields, "Datum", DATE_FORMAT.format(Instant.now()), true);

                embed.add("fields", fields);
                embed.addProperty("timestamp", Instant.now().toString());

                JsonObject payload = new JsonObject();
                payload.addProperty("username", "Nordhain Punish");
                JsonArray embeds = new JsonArray();
                embeds.add(embed);
                payload.add("embeds", embeds);

                sendWebhook(configManager.getStaffWebhookUrl(), payload);

            } catch (Exception e) {
                logger.error("Failed to send unban webhook", e);
            }
        });
    }

    /**
     * Send staff webhook for unmute
     */
    public void sendStaffUnmuteWebhook(UUID playerUuid, String playerName, String staffName) {
        if (!configManager.isStaffWebhookEnabled())
            return;

        CompletableFuture.runAsync(() -> {
            try {
                JsonObject embed = new JsonObject();
                embed.addProperty("title", "Entmutung");
                embed.addProperty("color", 0x00FF00);

                JsonArray fields = new JsonArray();
                addField(fields, "Spieler", playerName, true);
                addField(fields, "UUID", playerUuid.toString(), true);
                addField(fields, "Teamler", staffName, true);
                addField(fields, "Datum", DATE_FORMAT.format(Instant.now()), true);

                embed.add("fields", fields);
                embed.addProperty("timestamp", Instant.now().toString());

                JsonObject payload = new JsonObject();
                payload.addProperty("username", "Nordhain Punish");
                JsonArray embeds = new JsonArray();
                embeds.add(embed);
                payload.add("embeds", embeds);

                sendWebhook(configManager.getStaffWebhookUrl(), payload);

            } catch (Exception e) {
                logger.error("Failed to send unmute webhook", e);
            }
        });
    }

    /**
     * Send public webhook for bans/hausverbot
     */
    public void sendPublicBanWebhook(PunishmentEntry entry, String playerName, String reasonDisplay, long duration) {
        if (!configManager.isPublicWebhookEnabled())
            return;

        CompletableFuture.runAsync(() -> {
            try {
                String emoji;
                // Only BAN, SICHERHEITSBAN and HAUSVERBOT have their own prefix symbol; every
                // other type reuses the BAN symbol.
                switch (entry.getType()) {
                    case BAN:
                        emoji = "\ud83d\udd28";
                        break;
                    case SICHERHEITSBAN:
                        emoji = "\u26a0\ufe0f";
                        break;
                    case HAUSVERBOT:
                        emoji = "\ud83d\udeab";
                        break;
                    default:
                        emoji = "\ud83d\udd28";
                        break;
                }

                // Only the entry's type is read; the name, reason and duration come from the
                // parameters, so the caller decides what the public sees. The heading is the raw
                // enum constant name, e.g. "**HAUSVERBOT**".
                String content = emoji + " **" + entry.getType().name() + "**\n\n" +
                        "**Spieler:** " + playerName + "\n" +
                        "**Grund:** " + reasonDisplay + "\n" +
                        "**Dauer:** " + formatDuration(duration) + "\n" +
                        "**Datum:** " + DATE_FORMAT.format(Instant.now());

                JsonObject payload = new JsonObject();
                // The public channel shows a different sender name than the staff messages.
                payload.addProperty("username", "Nordhain Netzwerk");
                payload.addProperty("content", content);

                sendWebhook(configManager.getPublicWebhookUrl(), payload);

            } catch (Exception e) {
                logger.error("Failed to send public webhook", e);
            }
        });
    }

    private void sendWebhook(String url, JsonObject payload) {
        try {
            // A null or empty URL is skipped without logging, so an enabled webhook with no URL
            // silently sends nothing.
            if (url == null || url.isEmpty())
                return;

            String json = gson.toJson(payload);

            // URI.create throws IllegalArgumentException for a malformed URL; the outer catch logs
            // it.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            // The body handler discards the reply and the status code is not inspected, so only
            // exceptions such as connection failures reach exceptionally.
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .exceptionally(e -> {
                        logger.error("Failed to send webhook", e);
                        // exceptionally must return a value of the future's type; null stands in
                        // for the absent response.
                        return null;
                    });

        } catch (Exception e) {
            logger.error("Failed to send webhook", e);
        }
    }

    /**
     * Fields are appended in call order, which is the order they appear in the embed.
     */
    private void addField(JsonArray fields, String name, String value, boolean inline) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", value);
        field.addProperty("inline", inline);
        fields.add(field);
    }

    /**
     * The switch has no default, so it must cover every PunishmentType constant: adding a constant
     * fails compilation here until it gets a color. Gson writes the int in decimal, e.g. BAN's
     * 0xFF0000 becomes 16711680.
     */
    private int getColorForType(PunishmentType type) {
        return switch (type) {
            case BAN -> 0xFF0000;
            case MUTE -> 0xFFAA00;
            case WARN -> 0xFFFF00;
            case KICK -> 0xFF6600;
            case SICHERHEITSBAN -> 0x8B0000;
            case HAUSVERBOT -> 0x4A0000;
        };
    }

    /**
     * Delegating to the static ConfigManager.formatDuration gives staff and public messages the
     * same duration text for the same millisecond value.
     */
    private String formatDuration(long millis) {
        return ConfigManager.formatDuration(millis);
    }
}
