/*
 * Covers /punish end to end as run by the console, a moderator and a plain player. It checks what
 * each punishment kind does to its target and who is alerted, the refusals for bad input, missing
 * permission and an already punished player, reloading reasons from the edited config, escalation
 * of repeated reasons, and tab completion. Targets are joined first because an unknown name is
 * refused. A second proxy on the same database file shows that the already-punished check sees
 * punishments made through another proxy.
 */
package net.tellero.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.tellero.standin.StandInPlayer;
import net.tellero.standin.StandInProxy;
import net.tellero.standin.StandInSource;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class PunishCommandTest extends StandInFixture {

    @Test
    void punishesEachKindAlertsStaffAndDisconnectsBansAndKicks() {
        StandInPlayer staff = proxy.join("Alex", "tellero.staff.alerts");
        StandInPlayer other = proxy.join("Bob");
        StandInPlayer banned = proxy.join("Steve");
        StandInPlayer securityBanned = proxy.join("Max");
        StandInPlayer kicked = proxy.join("Tom");
        StandInPlayer warned = proxy.join("Eva");
        StandInPlayer muted = proxy.join("Ina");

        for (String line : List.of("punish Steve HACKING", "pun Max KONTOSICHERHEIT", "punish Tom STOERUNG",
                "punish Eva VERHALTEN", "punish Ina BELEIDIGUNG")) {
            // The console gets no answer of its own; success shows only as alerts to staff and as
            // effects on the target.
            assertEquals("", console(line));
        }

        assertEquals("""
                [Punish] Steve wurde von Konsole gebannt: Hacking (30 Tage)
                [Punish] Max wurde von Konsole gebannt: Kontosicherheit (Permanent)
                [Punish] Tom wurde von Konsole gekickt: Störung
                [Punish] Eva wurde von Konsole verwarnt: Fehlverhalten
                [Punish] Ina wurde von Konsole gemutet: Beleidigung (1 Stunde)
                """, staff.text());
        // Bob lacks tellero.staff.alerts, so he sees none of the alerts.
        assertEquals("", other.text());
        assertTrue(banned.disconnectReason().startsWith("Du wurdest vom Beispiel Netzwerk gebannt."));
        assertTrue(banned.disconnectReason().contains("Dauer: 30 Tage"));
        assertTrue(securityBanned.disconnectReason().startsWith("Du wurdest permanent vom Beispiel Netzwerk gebannt."));
        assertTrue(kicked.disconnectReason().startsWith("Du wurdest vom Beispiel Netzwerk gekickt."));
        assertNull(warned.disconnectReason());
        assertNull(muted.disconnectReason());
        // Steve, Max and Tom were disconnected by their ban or kick, while the warned and muted
        // players stay online.
        assertEquals(List.of("Alex", "Bob", "Eva", "Ina"),
                proxy.getAllPlayers().stream().map(player -> player.getUsername()).toList());

        String banlist = console("banlist");
        assertTrue(banlist.contains("Banns: 1\n║ Sicherheitsbanns: 1\n"), banlist);
        assertTrue(banlist.contains("Steve - Hacking | 29 Tage, 23 Stunden, 59 Minuten"), banlist);
    }

    @Test
    void refusesUsageUnknownReasonOfflineAndSecondPunishments() throws Exception {
        proxy.join("Steve");
        StandInPlayer player = proxy.join("Bob");
        StandInPlayer moderator = proxy.join("Mod", "tellero.punish");

        assertEquals("[Punish] Benutzung: /punish <Spieler> <Grund>\n", console("punish Steve"));
        assertEquals("[Punish] Unbekannter Grund. Gründe: HACKING, BELEIDIGUNG, VERHALTEN, STOERUNG, "
                + "KONTOSICHERHEIT, HAUSVERBOT\n", console("punish Steve SPAM"));
        assertEquals("[Punish] Der Spieler Nobody wurde nicht gefunden.\n", console("punish Nobody HACKING"));
        // A player without permission is told the command is unknown rather than being refused.
        assertEquals("Unbekannter Befehl: /punish\n", run(player, "punish Steve HACKING"));
        assertEquals("[Punish] Dazu hast du keine Berechtigung.\n", run(moderator, "punish reload"));

        console("punish Steve BELEIDIGUNG");
        assertEquals("[Punish] Der Spieler ist bereits bestraft.\n", console("punish Steve BELEIDIGUNG"));

        // A banned player is never online here, but may still be on a second proxy of the network.
        StandInProxy second = start(root.resolve("second"), root.resolve("punish"));
        try {
            second.join("Steve");
            console("punish Steve HACKING");
            second.console().messages().clear();
            second.command(second.console(), "punish Steve HAUSVERBOT");
            // The ban was made through the first proxy, yet the second refuses the HAUSVERBOT
            // because it reads the shared record.
            assertEquals("[Punish] Der Spieler ist bereits bestraft.\n", second.console().text());
        } finally {
            second.shutdown();
        }
    }

    @Test
    void reloadReadsNewReasons() throws Exception {
        StandInPlayer staff = proxy.join("Alex", "tellero.staff.alerts");
        proxy.join("Steve");
        Path file = root.resolve("plugins/tellero-punish/config.yml");
        Map<String, Object> config = new Yaml().load(Files.readString(file));
        // Adds a WARN reason with a permanent duration directly to the written file, then reloads.
        section(config, "reasons").put("SPAM", Map.of("display-name", "Spam", "type", "WARN", "duration", "perm"));
        Files.writeString(file, new Yaml().dump(config));

        assertEquals("[Punish] Die Konfiguration wurde neu geladen.\n", console("punish reload"));
        // The reason is typed in lower case and still matches the key SPAM.
        console("punish Steve spam");
        // A warn alert carries no duration in brackets, unlike the ban and mute alerts.
        assertEquals("[Punish] Steve wurde von Konsole verwarnt: Spam\n", staff.text());
    }

    @Test
    void escalationTakesTheNextStepOnEachRepeatThenTheLast() {
        StandInPlayer staff = proxy.join("Alex", "tellero.staff.alerts");
        proxy.join("Steve");
        for (int i = 0; i < 4; i++) {
            console("punish Steve BELEIDIGUNG");
            console("unpunish Steve MUTE");
        }
        // The BELEIDIGUNG escalation steps through 1 hour, 1 day and 7 days, and the fourth
        // repeat, past the last step, stays at 7 days. Each unmute is what lets the next punish be
        // accepted.
        assertEquals(List.of("(1 Stunde)", "(1 Tag)", "(7 Tage)", "(7 Tage)"),
                staff.text().lines().filter(line -> line.contains("gemutet"))
                        .map(line -> line.substring(line.indexOf('('))).toList());
    }

    @Test
    void tabCompletesOnlineNamesThenReasonsOrTypes() {
        proxy.join("Steve");
        proxy.join("Stella");
        proxy.join("Alex");
        StandInSource console = proxy.console();

        // Name completion ignores case, so st matches both Stella and Steve, and the names come
        // back sorted rather than in join order.
        assertEquals(List.of("Stella", "Steve"), proxy.suggest(console, "punish st"));
        assertEquals(List.of("HACKING", "HAUSVERBOT"), proxy.suggest(console, "punish Steve ha"));
        // Once the reason is complete and followed by a space, nothing more is suggested.
        assertEquals(List.of(), proxy.suggest(console, "punish Steve HACKING "));
        // unpunish offers exactly these four types in this order; KICK and WARN are not among
        // them.
        assertEquals(List.of("BAN", "MUTE", "SICHERHEITSBAN", "HAUSVERBOT"), proxy.suggest(console, "unpunish Steve "));
        assertEquals(List.of("Alex", "Stella", "Steve"), proxy.suggest(console, "lookup "));
        assertEquals(List.of(), proxy.suggest(console, "lookup Steve "));
    }
}
