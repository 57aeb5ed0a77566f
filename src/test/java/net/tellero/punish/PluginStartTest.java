/*
 * Starts the plugin without the fixture, from its descriptor and its unchanged bundled config, and
 * checks the whole life cycle. The config is copied out, the SQLite file is created, every command
 * and alias answers, the cleanup task is scheduled, and shutdown logs in the right order.
 * System.err is captured for the log lines. The finally block restores it and deletes the database
 * file even when an assertion fails.
 */
package net.tellero.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.tellero.standin.StandInProxy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @TempDir
    Path root;

    @Test
    void startsFromItsDescriptorAnswersItsCommandsAndShutsDown() throws Exception {
        // The bundled config's SQLite file lies in the working directory.
        Path database = Path.of("tellero_punish.db");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the buffer, so the log is complete when it is
        // read after shutdown.
        System.setErr(new PrintStream(log, true));
        StandInProxy proxy = new StandInProxy(root);
        try {
            proxy.loadPlugin(getClass().getClassLoader());
            proxy.start();
            assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                    Files.readString(root.resolve("plugins/tellero-punish/config.yml")));
            assertTrue(Files.exists(database));

            Map<String, String> answers = Map.of(
                    "punish", "Benutzung: /punish <Spieler> <Grund>",
                    "pun", "Benutzung: /punish <Spieler> <Grund>",
                    "unpunish", "Benutzung: /unpunish <Spieler> <Typ>",
                    "unpun", "Benutzung: /unpunish <Spieler> <Typ>",
                    "lookup", "Benutzung: /lookup <Spieler>",
                    "check", "Benutzung: /lookup <Spieler>",
                    "info", "Benutzung: /lookup <Spieler>",
                    "banlist", "Es gibt keine aktiven Banns.",
                    "bans", "Es gibt keine aktiven Banns.");
            // Each command runs bare, with no arguments, so most of them answer with their usage
            // line, and each alias must give the same text as its main command.
            answers.forEach((command, answer) -> {
                proxy.console().messages().clear();
                proxy.command(proxy.console(), command);
                assertEquals("[Punish] " + answer + "\n", proxy.console().text());
            });

            StandInProxy.Task cleanup = proxy.tasks().get(0);
            // The first delay and the period are both 300 000 ms, five minutes.
            assertEquals(List.of(300_000L, 300_000L), List.of(cleanup.delayMillis(), cleanup.repeatMillis()));
        } finally {
            proxy.shutdown();
            System.setErr(err);
            Files.deleteIfExists(database);
        }
        String output = log.toString();
        assertTrue(output.contains("TelleRo-Punish successfully initialized!"), output);
        // The database connection must close before the final shutdown message is logged.
        assertTrue(output.indexOf("Database connection closed") < output.indexOf("TelleRo-Punish shut down."), output);
    }
}
