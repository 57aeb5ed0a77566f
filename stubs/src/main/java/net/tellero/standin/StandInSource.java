// Stand-in for the Velocity proxy, which no reachable registry serves: a source of commands.
package net.tellero.standin;

import com.velocitypowered.api.command.CommandSource;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * The console, which holds every permission, and the base of each player. Every message received
 * is kept and printed as plain text.
 */
public class StandInSource implements CommandSource {

    private final String label;
    private final Set<String> permissions;
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    /**
     * label is printed before each message ("" for the console); null permissions grant all.
     */
    StandInSource(String label, Set<String> permissions) {
        this.label = label;
        this.permissions = permissions;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        System.out.println(label + plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions == null || permissions.contains(permission);
    }

    /**
     * Every message received so far, oldest first; clearing it starts afresh.
     */
    public List<Component> messages() {
        return messages;
    }

    /**
     * The messages received so far as plain text, one after another.
     */
    public String text() {
        StringBuilder text = new StringBuilder();
        messages.forEach(message -> text.append(plain(message)).append('\n'));
        return text.toString();
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
