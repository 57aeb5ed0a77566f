/*
 * Drives the plugin through the proxy's login, chat and scheduled-task paths. A ban refuses later
 * logins while warns and mutes do not, a mute blocks only the muted player's chat until it is
 * lifted, and the periodic cleanup deletes expired rows from active_punishments. The extra KURZ
 * reason is a one-second mute, so expiry can be reached within a test.
 */
package net.tellero.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.tellero.standin.StandInPlayer;
import net.tellero.standin.StandInProxy;

import org.junit.jupiter.api.Test;

/**
 * The login and chat checks, and the cleanup task that clears what has expired.
 */
class ListenerTest extends StandInFixture {

    @Override
    void configure(Map<String, Object> config) {
        section(config, "reasons").put("KURZ", Map.of("display-name", "Kurz", "type", "MUTE", "duration", "1s"));
    }

    @Test
    void onlyABannedPlayersLoginIsRefused() {
        proxy.join("Steve");
        StandInPlayer warned = proxy.join("Eva");
        StandInPlayer muted = proxy.join("Ina");
        console("punish Steve HACKING");
        console("punish Eva VERHALTEN");
        console("punish Ina BELEIDIGUNG");
        // Eva and Ina are still online after a warn and a mute, so they leave here to make the
        // rejoins below real new logins; the ban already disconnected Steve.
        warned.disconnect(Component.text("Verlassen"));
        muted.disconnect(Component.text("Verlassen"));

        StandInPlayer steve = proxy.join("Steve");
        assertTrue(steve.disconnectReason().startsWith("Du wurdest vom Beispielnetz gebannt.\n\nGrund: Hacking\n"
                + "Dauer: 30 Tage"), steve.disconnectReason());
        assertTrue(proxy.getPlayer("Steve").isEmpty());
        assertNull(proxy.join("Eva").disconnectReason());
        assertNull(proxy.join("Ina").disconnectReason());
    }

    @Test
    void aMutedPlayersChatIsDeniedUntilUnmuted() {
        StandInPlayer muted = proxy.join("Ina");
        StandInPlayer other = proxy.join("Bob");
        console("punish Ina BELEIDIGUNG");

        assertFalse(proxy.chat(muted, "hallo"));
        // The one-hour mute is read back a moment after it was set, so the remaining time already
        // shows 59 minutes.
        assertTrue(muted.text().startsWith("Du bist gemutet, Ina.\nGrund: Beleidigung | Verbleibend: 59 Minuten"),
                muted.text());
        assertTrue(proxy.chat(other, "hallo"));

        assertEquals("[Punish] Ina wurde von Konsole entmutet.\n", console("unpunish Ina MUTE"));
        assertTrue(proxy.chat(muted, "hallo"));
    }

    @Test
    void theScheduledCleanupRemovesExpiredRows() throws Exception {
        proxy.join("Steve");
        console("punish Steve KURZ");
        console("punish Steve HAUSVERBOT");
        // Stored times are whole seconds, and a row is expired once its second has passed.
        Thread.sleep(2100);
        // Both rows are still stored although the KURZ mute has run out: expiry by itself removes
        // nothing, and only the cleanup does.
        assertEquals(2, activeRows());

        // Runs the first scheduled task directly, the one PluginStartTest checks repeats every
        // five minutes, instead of waiting for it.
        StandInProxy.Task cleanup = proxy.tasks().get(0);
        cleanup.runnable().run();
        proxy.settle();
        // Only the expired KURZ mute is gone; the HAUSVERBOT row stays because it has not run out.
        assertEquals(1, activeRows());
    }

    private int activeRows() throws Exception {
        // Opens the SQLite file directly: the fixture names the database root/punish, and the file
        // read here is punish.db beside it.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("punish.db"));
             ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM active_punishments")) {
            return rows.getInt(1);
        }
    }
}
