/*
 * Checks the lookup report and the paged ban list, both as plain text and by colour. Lookup is fed
 * a known mix of warns, mutes, an unmute and a ban, so its counts, active entries, staff names and
 * history paging can be checked exactly. The ban list is filled past one page. colorOf walks a
 * sent component tree to prove that colour tags became styles and were not left as text.
 */
package net.tellero.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentIteratorType;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.tellero.standin.StandInPlayer;

import org.junit.jupiter.api.Test;

class LookupBanlistTest extends StandInFixture {

    @Test
    void lookupReportsActivePunishmentsCountsStaffAndTheNewestHistory() throws Exception {
        StandInPlayer moderator = proxy.join("Alex", "tellero.punish", "tellero.unpunish");
        proxy.join("Steve");
        assertTrue(console("lookup Steve").contains("Aktiver Ban: Nein\n║ Aktive Mutung: Nein\n"));
        for (int i = 0; i < 9; i++) {
            console("punish Steve VERHALTEN");
        }
        run(moderator, "punish Steve BELEIDIGUNG");
        run(moderator, "unpunish Steve MUTE");
        // This second BELEIDIGUNG mute is the second escalation step, one day, which is why the
        // active mute below shows 23 hours 59 minutes and not 59 minutes.
        run(moderator, "punish Steve BELEIDIGUNG");
        // Stored times are whole seconds; the ban comes a second later, so it is the newest.
        Thread.sleep(1100);
        console("punish Steve HACKING");

        String report = console("lookup steve");
        assertTrue(report.contains("Spielerinformationen: Steve\n"), report);
        assertTrue(report.contains("Aktiver Ban: Hacking (29 Tage, 23 Stunden, 59 Minuten"), report);
        assertTrue(report.contains("Aktive Mutung: Beleidigung (23 Stunden, 59 Minuten"), report);
        // The counts are nine warns, two mutes and one ban; the unmute is not counted as a
        // punishment.
        assertTrue(report.contains("Banns: 1 | Mutes: 2 | Warns: 9\n║ Kicks: 0 | Sicherheitsbanns: 0 | Hausverbote: 0"));
        assertTrue(report.contains("Letzte Bestrafung: Hacking von Konsole am "));
        assertTrue(report.contains("Bestraft von: Konsole\n║ Entbannt von: Nie\n║ Entmutet von: Alex\n"));
        assertTrue(report.matches("(?s).*║ #1 \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d BAN - Hacking von Konsole\n.*"), report);
        // History holds 13 entries (9 warns, 2 mutes, 1 unmute and 1 ban), newest first; the first
        // 10 are listed and the other 3 are summed up in one line.
        assertEquals(10, report.lines().filter(line -> line.startsWith("║ #")).count());
        assertTrue(report.contains("║ ... und 3 weitere Einträge\n"));
        assertFalse(report.contains("color>"));
        // console() cleared the messages before the lookup, so the first message is the report,
        // and its BAN label must be red.
        assertEquals(NamedTextColor.RED, colorOf(proxy.console().messages().get(0), "BAN"));
    }

    @Test
    void banlistCountsBansByTypeTenToAPage() {
        assertEquals("[Punish] Es gibt keine aktiven Banns.\n", console("banlist"));
        proxy.join("Max");
        console("punish Max KONTOSICHERHEIT");
        String single = console("bans");
        // KONTOSICHERHEIT gives a permanent security ban, which is listed as Permanent with the
        // player's name in dark red.
        assertTrue(single.contains("#1 Max - Kontosicherheit | Permanent | "), single);
        assertEquals(NamedTextColor.DARK_RED, colorOf(proxy.console().messages().get(0), "Max"));

        for (int i = 1; i <= 10; i++) {
            proxy.join("Spieler" + i);
            console("punish Spieler" + i + " HACKING");
        }
        String first = console("banlist");
        // Eleven bans, ten HACKING and one security ban, at ten per page make two pages, and the
        // eleventh ban is numbered #11 on page 2.
        assertTrue(first.contains("Bannliste (Seite 1/2)\n"), first);
        assertTrue(first.contains("║ Banns: 10\n║ Sicherheitsbanns: 1\n║ Hausverbote: 0\n"));
        assertEquals(10, first.lines().filter(line -> line.startsWith("#")).count());
        assertTrue(first.contains("Weitere Seiten: /banlist page 2\n"));
        String second = console("banlist page 2");
        assertTrue(second.contains("\n#11 "), second);
        assertFalse(second.contains("Weitere Seiten"));
        assertEquals("[Punish] Ungültige Seite. Es gibt nur 2 Seiten.\n", console("banlist page 3"));
    }

    /**
     * The colour of the text part that reads exactly this, so a tag left as text fails to match.
     */
    private static TextColor colorOf(Component message, String content) {
        // Depth-first order returns the first matching part, so a parent is checked before its
        // children; null means no part reads exactly this text.
        for (Component part : message.iterable(ComponentIteratorType.DEPTH_FIRST)) {
            if (part instanceof TextComponent text && text.content().equals(content)) {
                return text.color();
            }
        }
        return null;
    }
}
