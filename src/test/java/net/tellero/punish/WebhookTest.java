/*
 * Points both webhook targets at a local HTTP server and checks what a ban posts to each. The
 * server runs once for the class and records every request as its path, a space and its body in a
 * shared queue. Tests wait on that queue with a timeout rather than expecting the posts to be
 * there at once.
 */
package net.tellero.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class WebhookTest extends StandInFixture {

    private static final BlockingQueue<String> POSTS = new LinkedBlockingQueue<>();
    private static HttpServer server;

    @BeforeAll
    static void listen() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            POSTS.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void close() {
        server.stop(0);
    }

    @Override
    void configure(Map<String, Object> config) {
        // This runs after listen(), so the config gets the real bound port.
        String url = "http://localhost:" + server.getAddress().getPort();
        section(config, "webhooks").put("staff", Map.of("enabled", true, "url", url + "/staff"));
        section(config, "webhooks").put("public", Map.of("enabled", true, "url", url + "/public"));
    }

    @Test
    void aBanPostsTheStaffEmbedAndThePublicMessage() throws Exception {
        String uuid = proxy.join("Steve").getUniqueId().toString();
        console("punish Steve HACKING");
        Map<String, JsonObject> posts = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            // Waits up to ten seconds for each of the two posts; a split limit of 2 keeps any
            // spaces inside the body intact.
            String[] post = POSTS.poll(10, TimeUnit.SECONDS).split(" ", 2);
            posts.put(post[0], JsonParser.parseString(post[1]).getAsJsonObject());
        }

        JsonObject embed = posts.get("/staff").getAsJsonArray("embeds").get(0).getAsJsonObject();
        assertEquals("Bestrafung - Hacking", embed.get("title").getAsString());
        Map<String, String> fields = new HashMap<>();
        embed.getAsJsonArray("fields").forEach(field -> fields.put(field.getAsJsonObject().get("name").getAsString(),
                field.getAsJsonObject().get("value").getAsString()));
        // Datum changes with the time, so only its format is checked, and it is removed before the
        // exact comparison of the remaining fields.
        assertTrue(fields.remove("Datum").matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // The duration here uses the short form, 30d, not the German wording used in the alerts.
        assertEquals(Map.of("Spieler", "Steve", "UUID", uuid, "Grund", "Hacking", "Dauer", "30d", "Teamler", "Konsole"),
                fields);
        String content = posts.get("/public").get("content").getAsString();
        assertTrue(content.contains("**BAN**\n\n**Spieler:** Steve\n**Grund:** Hacking\n**Dauer:** 30d\n"), content);
    }

    @Test
    void nothingIsPostedWhileDisabled() throws Exception {
        Path file = root.resolve("plugins/tellero-punish/config.yml");
        Map<String, Object> config = new Yaml().load(Files.readString(file));
        section(section(config, "webhooks"), "staff").put("enabled", false);
        section(section(config, "webhooks"), "public").put("enabled", false);
        Files.writeString(file, new Yaml().dump(config));
        console("punish reload");

        proxy.join("Steve");
        console("punish Steve HACKING");
        // The ban is already made when this polls, so one second without a post is taken to mean
        // nothing was sent at all.
        assertNull(POSTS.poll(1, TimeUnit.SECONDS));
    }
}
