/*
 * Checks ConfigManager's static duration parsing and formatting, and its loading of reasons and
 * defaults from a config.yml in a temporary folder.
 */
package net.tellero.punish.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class ConfigManagerTest {

    @Test
    void parsesDurationsWithUnitsBareDaysAndPermanent() {
        // Units add up: 86 400 000 + 43 200 000 + 1 800 000 + 45 000 = 131 445 000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(1) + TimeUnit.HOURS.toMillis(12) + TimeUnit.MINUTES.toMillis(30)
                + TimeUnit.SECONDS.toMillis(45), ConfigManager.parseDurationString("1d 12h 30min 45s"));
        // A bare number counts as days, whether given as text or as an Integer.
        assertEquals(TimeUnit.DAYS.toMillis(7), ConfigManager.parseDurationString("7"));
        assertEquals(TimeUnit.DAYS.toMillis(7), ConfigManager.parseDuration(7));
        assertEquals(-1, ConfigManager.parseDuration("PERM"));
        assertEquals(-1, ConfigManager.parseDurationString(" permanent "));
        // Zero, an unknown word and null all fall back to -1, the permanent marker, as do perm and
        // permanent in any case and with surrounding spaces.
        assertEquals(-1, ConfigManager.parseDurationString("0s"));
        assertEquals(-1, ConfigManager.parseDurationString("bald"));
        assertEquals(-1, ConfigManager.parseDuration(null));
    }

    @Test
    void formatsDurationsShortAndInGerman() {
        // 90 061 000 ms = 86 400 000 + 3 600 000 + 60 000 + 1 000, one of each unit.
        assertEquals("1d 1h 1min 1s", ConfigManager.formatDuration(90_061_000));
        assertEquals("0s", ConfigManager.formatDuration(0));
        assertEquals("Permanent", ConfigManager.formatDuration(-1));

        // load() is never called on this instance, so the folder it is given does not need to
        // exist.
        ConfigManager config = new ConfigManager(LoggerFactory.getLogger("test"), Path.of("unused"));
        // 93 601 000 ms = 1 day, 2 hours and 1 second; the zero minutes are left out, and the last
        // part is joined with und.
        assertEquals("1 Tag, 2 Stunden und 1 Sekunde", config.formatDurationLocalized(93_601_000));
        assertEquals("7 Tage und 1 Minute", config.formatDurationLocalized(TimeUnit.DAYS.toMillis(7) + 60_000));
        assertEquals("0 Sekunden", config.formatDurationLocalized(0));
        assertEquals("Permanent", config.formatDurationLocalized(-1));
    }

    @Test
    void findsReasonKeysInAnyCaseAndReadsBareEscalationNumbersAsDays(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("config.yml"), """
                reasons:
                  spam:
                    type: MUTE
                    escalation: [1, "2d", perm]
                """);
        ConfigManager config = new ConfigManager(LoggerFactory.getLogger("test"), folder);
        config.load();
        // The lower-case key spam is found as SPAM, and escalation reads 1 as one day, 2d as two
        // days and perm as -1.
        assertEquals(List.of(TimeUnit.DAYS.toMillis(1), TimeUnit.DAYS.toMillis(2), -1L),
                config.getReason("SPAM").getEscalation());
    }

    @Test
    void anEmptyFileLeavesEveryDefault(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("config.yml"), "");
        ConfigManager config = new ConfigManager(LoggerFactory.getLogger("test"), folder);
        config.load();
        assertEquals("SQLITE", config.getDatabaseType());
        assertTrue(config.getReasons().isEmpty());
        // A missing message key gives a red placeholder naming the key rather than failing.
        assertEquals("<red>Message not found: lookup-usage</red>", config.getMessage("lookup-usage"));
    }
}
