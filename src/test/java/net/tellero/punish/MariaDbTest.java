/*
 * Runs the plugin against a MariaDB server instead of SQLite and checks that a timed mute and a
 * timed ban behave as they do with the default store. Connection settings are read once into
 * static fields. The four tables are dropped before the tests, so each run starts on an empty
 * schema. configure writes the same settings into the config, so the plugin and the test reach the
 * same database.
 */
package net.tellero.punish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import net.tellero.standin.StandInPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs a MariaDB server: host, port, database, user and password come from the system properties
 * mariadb.host and so on, or the environment variables MARIADB_HOST and so on (.ci/run sets them).
 */
class MariaDbTest extends StandInFixture {

    private static String setting(String name, String fallback) {
        // A system property wins over the environment variable, which wins over the fallback; for
        // example, setting("port", ...) tries mariadb.port, then MARIADB_PORT, then 3306.
        return System.getProperty("mariadb." + name, System.getenv().getOrDefault("MARIADB_" + name.toUpperCase(), fallback));
    }

    private static final String HOST = setting("host", "localhost");
    private static final String PORT = setting("port", "3306");
    private static final String DATABASE = setting("database", "tellero_punish_test");
    private static final String USER = setting("user", "tellero");
    private static final String PASSWORD = setting("password", "tellero");

    @BeforeAll
    static void dropTheTables() throws Exception {
        try (Connection connection = DriverManager.getConnection(
                "jdbc:mariadb://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD)) {
            connection.createStatement().execute("DROP TABLE IF EXISTS punishments, active_punishments, history, staff_actions");
        }
    }

    @Override
    void configure(Map<String, Object> config) {
        // Overwrites the database entry that the fixture had already set to a SQLite path, because
        // configure runs after that put.
        Map<String, Object> database = section(config, "database");
        database.put("type", "MARIADB");
        database.put("host", HOST);
        // The port goes into the written config as a number, not as text.
        database.put("port", Integer.parseInt(PORT));
        database.put("database", DATABASE);
        database.put("username", USER);
        database.put("password", PASSWORD);
    }

    @Test
    void aTimedMuteAndATimedBanHoldWithTheirRealDates() {
        StandInPlayer steve = proxy.join("Steve");
        console("punish Steve BELEIDIGUNG");
        assertFalse(proxy.chat(steve, "hallo"));
        // A second attempt is denied too, so the mute still holds after the first refusal.
        assertFalse(proxy.chat(steve, "nochmal"));
        assertTrue(steve.text().contains("Verbleibend: 59 Minuten"), steve.text());

        console("punish Steve HACKING");
        assertTrue(proxy.join("Steve").disconnectReason().contains("Dauer: 30 Tage"));
        // The test expects the ban's date to be today in Europe/Berlin, written as dd.MM.yyyy.
        String today = LocalDate.now(ZoneId.of("Europe/Berlin")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        String banlist = console("banlist");
        assertTrue(banlist.contains("Steve - Hacking | 29 Tage, 23 Stunden, 59 Minuten"), banlist);
        assertTrue(banlist.contains(" | " + today + " "), banlist);
        String lookup = console("lookup Steve");
        assertTrue(lookup.contains("Aktiver Ban: Hacking (29 Tage, 23 Stunden, 59 Minuten"), lookup);
        assertTrue(lookup.contains("Aktive Mutung: Beleidigung (59 Minuten"), lookup);
    }
}
