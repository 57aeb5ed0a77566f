// Stand-in for the Velocity proxy, which no reachable registry serves: a player on the console.
package net.tellero.standin;

import com.velocitypowered.api.proxy.Player;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * A player in offline mode: the UUID comes from the name, as an offline-mode server makes it.
 */
public class StandInPlayer extends StandInSource implements Player {

    private final StandInProxy proxy;
    private final String username;
    private final UUID uuid;
    private volatile String disconnectReason;

    StandInPlayer(StandInProxy proxy, String username, Set<String> permissions) {
        super("[" + username + "] ", permissions);
        this.proxy = proxy;
        this.username = username;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void disconnect(Component reason) {
        disconnectReason = plain(reason);
        proxy.remove(this);
        System.out.println(username + " getrennt: " + disconnectReason);
    }

    /**
     * Plain text of the reason the player was disconnected or refused at login; null while none.
     */
    public String disconnectReason() {
        return disconnectReason;
    }

    void refuse(Component reason) {
        disconnectReason = plain(reason);
        System.out.println(username + " abgewiesen: " + disconnectReason);
    }
}
