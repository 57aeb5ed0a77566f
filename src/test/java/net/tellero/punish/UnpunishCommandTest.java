/*
 * Checks /unpunish for a player who is no longer online. The ban is lifted by a case-insensitive
 * name, staff are alerted, the player can log in again, and the history records the unban. The
 * command also refuses bad usage, types that cannot be lifted, a player with nothing active, and
 * unknown names.
 */
package net.tellero.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.tellero.standin.StandInPlayer;

import org.junit.jupiter.api.Test;

class UnpunishCommandTest extends StandInFixture {

    @Test
    void liftsTheBanOfAPlayerWhoIsNotOnline() {
        StandInPlayer staff = proxy.join("Alex", "tellero.staff.alerts");
        proxy.join("Steve");
        console("punish Steve HACKING");
        staff.messages().clear();

        assertEquals("[Punish] Steve wurde von Konsole entbannt.\n", console("unpunish steve BAN"));
        assertEquals("[Punish] Steve wurde von Konsole entbannt.\n", staff.text());
        // The HACKING ban already disconnected Steve, so this successful rejoin proves the ban is
        // gone.
        assertNull(proxy.join("Steve").disconnectReason());
        assertTrue(console("lookup Steve").contains(" UNBAN - Manuelle Entsperrung von Konsole"));
    }

    @Test
    void refusesUsageInvalidTypesNothingActiveAndUnknownPlayers() {
        proxy.join("Steve");
        StandInPlayer player = proxy.join("Bob");
        String invalidType = "[Punish] Ungültiger Typ. Typen: BAN, MUTE, SICHERHEITSBAN, HAUSVERBOT\n";

        assertEquals("[Punish] Benutzung: /unpunish <Spieler> <Typ>\n", console("unpunish Steve"));
        assertEquals(invalidType, console("unpunish Steve BANN"));
        // KICK is a punishment kind but not one that can be lifted, so it gets the same answer as
        // a misspelt type.
        assertEquals(invalidType, console("unpunish Steve KICK"));
        assertEquals("[Punish] Der Spieler hat keine aktive Mute.\n", console("unpunish Steve MUTE"));
        assertEquals("[Punish] Der Spieler Nobody wurde nicht gefunden.\n", console("unpunish Nobody BAN"));
        assertEquals("Unbekannter Befehl: /unpunish\n", run(player, "unpunish Steve MUTE"));
    }
}
