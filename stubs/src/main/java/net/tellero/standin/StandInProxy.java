// Stand-in for the Velocity proxy, which no reachable registry serves: a console host that loads
// plugin jars, fires their events, runs their commands and tasks, and does nothing more.
package net.tellero.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The proxy, its command manager, event manager and scheduler in one. Lines on standard input
 * drive it (see handle); tests call the same methods.
 */
public class StandInProxy implements ProxyServer, CommandManager, EventManager, Scheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger("proxy");

    private final Path root;
    private final StandInSource console = new StandInSource("", null);
    private final Map<String, StandInPlayer> players = new ConcurrentSkipListMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A task as a plugin scheduled it, delay and repeat in milliseconds.
     */
    public record Task(Runnable runnable, long delayMillis, long repeatMillis) {
    }

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    /**
     * root is the folder whose plugins/ holds the jars and the plugins' data directories.
     */
    public StandInProxy(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        // CompletableFuture uses the common pool only when its parallelism is 2 or more, and
        // settle() waits on that pool; set before anything starts the pool.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        StandInProxy proxy = new StandInProxy(Path.of(""));
        proxy.loadPlugins();
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            proxy.handle(line.stripLeading());
        }
        proxy.shutdown();
    }

    /**
     * Loads every jar in plugins/.
     */
    public void loadPlugins() throws Exception {
        Path folder = Files.createDirectories(root.resolve("plugins"));
        try (Stream<Path> files = Files.list(folder)) {
            for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) {
                loadPlugin(new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInProxy.class.getClassLoader()));
            }
        }
    }

    /**
     * Creates the main class that the loader's velocity-plugin.json names, through its constructor
     * with this proxy, a logger and the data directory plugins/&lt;id&gt;, and registers it for events.
     */
    public void loadPlugin(ClassLoader loader) throws Exception {
        JsonObject description;
        try (Reader in = new InputStreamReader(loader.getResourceAsStream("velocity-plugin.json"), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(in).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        Constructor<?> constructor = Class.forName(description.get("main").getAsString(), true, loader).getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            arguments[i] = types[i] == ProxyServer.class ? this
                    : types[i] == Logger.class ? LoggerFactory.getLogger(id)
                    : root.resolve("plugins").resolve(id);
        }
        listeners.add(constructor.newInstance(arguments));
        LOGGER.info("Plugin {} geladen", id);
    }

    public void start() {
        fire(new ProxyInitializeEvent());
    }

    public void shutdown() {
        fire(new ProxyShutdownEvent());
        timer.shutdownNow();
    }

    /**
     * Hands the event to every @Subscribe method of a registered listener that takes its type, one
     * after another on this thread.
     */
    public <E> E fire(E event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        LOGGER.error("Listener {} failed", method, e.getCause());
                    }
                }
            }
        }
        return event;
    }

    /**
     * One console line: "/command args" as the console, "join name [permission ...]",
     * "name /command args", "chat name text", "tab [name] /command args", "leave name".
     */
    void handle(String line) {
        if (line.isBlank()) {
            return;
        }
        if (line.startsWith("/")) {
            command(console, line.substring(1));
            return;
        }
        String[] words = line.strip().split("\\s+", 3);
        String name = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "join" -> join(name, words.length > 2 ? words[2].split("\\s+") : new String[0]);
            case "leave" -> withPlayer(name, player -> {
                remove(player);
                System.out.println(player.getUsername() + " hat den Proxy verlassen.");
            });
            case "chat" -> withPlayer(name, player -> chat(player, words.length > 2 ? words[2] : ""));
            case "tab" -> {
                String target = line.substring(3).stripLeading();
                if (target.startsWith("/")) {
                    printSuggestions(suggest(console, target.substring(1)));
                } else {
                    String[] parts = target.split("\\s+", 2);
                    withPlayer(parts[0], player -> printSuggestions(
                            suggest(player, parts.length > 1 ? parts[1].substring(1) : "")));
                }
            }
            default -> {
                String[] parts = line.strip().split("\\s+", 2);
                if (parts.length == 2 && parts[1].startsWith("/")) {
                    withPlayer(parts[0], player -> command(player, parts[1].substring(1)));
                } else {
                    System.out.println("Unbekannte Eingabe: " + line);
                }
            }
        }
    }

    public StandInSource console() {
        return console;
    }

    /**
     * Logs the player in with those permissions, firing LoginEvent; a denied login leaves them out.
     */
    public StandInPlayer join(String name, String... permissions) {
        StandInPlayer player = new StandInPlayer(this, name, Set.of(permissions));
        Optional<Component> refusal = fire(new LoginEvent(player)).getResult().getReasonComponent();
        if (refusal.isPresent()) {
            player.refuse(refusal.get());
        } else {
            players.put(key(name), player);
            System.out.println(name + " hat den Proxy betreten.");
        }
        return player;
    }

    void remove(StandInPlayer player) {
        players.remove(key(player.getUsername()), player);
    }

    /**
     * Runs "command args" (no slash) as the source and waits for the replies it starts. A command
     * unknown or not permitted to the source answers as unknown.
     */
    public void command(CommandSource source, String line) {
        String[] parts = line.strip().split("\\s+", 2);
        Call call = new Call(source, parts.length < 2 ? new String[0] : parts[1].split("\\s+"));
        SimpleCommand command = commands.get(key(parts[0]));
        if (command == null || !command.hasPermission(call)) {
            source.sendMessage(Component.text("Unbekannter Befehl: /" + parts[0]));
        } else {
            command.execute(call);
        }
        settle();
    }

    /**
     * The suggestions for "command args" (no slash); a trailing space starts an empty argument.
     */
    public List<String> suggest(CommandSource source, String line) {
        String[] parts = line.split(" ", 2);
        Call call = new Call(source, parts.length < 2 ? new String[0] : parts[1].split(" ", -1));
        SimpleCommand command = commands.get(key(parts[0]));
        return command == null || !command.hasPermission(call) ? List.of() : command.suggestAsync(call).join();
    }

    /**
     * Fires PlayerChatEvent and prints the message when it is allowed; true then.
     */
    public boolean chat(Player player, String text) {
        PlayerChatEvent event = fire(new PlayerChatEvent(player, text));
        settle();
        if (event.getResult().isAllowed()) {
            System.out.println(player.getUsername() + ": " + event.getMessage());
        }
        return event.getResult().isAllowed();
    }

    /**
     * Waits until the work that the last step handed to the common pool has finished.
     */
    public void settle() {
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
    }

    public List<Task> tasks() {
        return tasks;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(key(username)));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> aliases;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(key(alias), command));
    }

    @Override
    public void register(Object plugin, Object listener) {
        listeners.add(listener);
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private long delay;
            private long repeat;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delay = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeat = unit.toMillis(time);
                return this;
            }

            @Override
            public void schedule() {
                tasks.add(new Task(runnable, delay, repeat));
                if (repeat > 0) {
                    timer.scheduleAtFixedRate(runnable, delay, repeat, TimeUnit.MILLISECONDS);
                } else {
                    timer.schedule(runnable, delay, TimeUnit.MILLISECONDS);
                }
            }
        };
    }

    private void withPlayer(String name, Consumer<StandInPlayer> action) {
        StandInPlayer player = players.get(key(name));
        if (player == null) {
            System.out.println(name + " ist nicht online.");
        } else {
            action.accept(player);
        }
    }

    private static void printSuggestions(List<String> suggestions) {
        System.out.println("Vorschläge: " + String.join(", ", suggestions));
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
