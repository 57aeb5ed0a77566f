package net.tellero.punish;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.tellero.standin.StandInProxy;
import net.tellero.standin.StandInSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Starts the stand-in proxy in a fresh folder, the plugin loaded through the velocity-plugin.json
 * on the class path, with the bundled config.yml and its SQLite file in that folder.
 */
abstract class StandInFixture {

    @TempDir
    Path root;
    StandInProxy proxy;

    @BeforeEach
    void startProxy() throws Exception {
        proxy = start(root, root.resolve("punish"));
    }

    @AfterEach
    void stopProxy() {
        proxy.shutdown();
    }

    /**
     * Changes the bundled config before the start; the default leaves it as it is.
     */
    void configure(Map<String, Object> config) {
    }

    StandInProxy start(Path folder, Path database) throws Exception {
        Map<String, Object> config = new Yaml().load(getClass().getResourceAsStream("/config.yml"));
        section(config, "database").put("database", database.toString());
        configure(config);
        Files.writeString(Files.createDirectories(folder.resolve("plugins/tellero-punish")).resolve("config.yml"),
                new Yaml().dump(config));
        StandInProxy started = new StandInProxy(folder);
        started.loadPlugin(getClass().getClassLoader());
        started.start();
        return started;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> section(Map<String, Object> config, String key) {
        return (Map<String, Object>) config.get(key);
    }

    /**
     * Runs the command line as the console; the plain text it was sent in answer.
     */
    String console(String line) {
        return run(proxy.console(), line);
    }

    String run(StandInSource source, String line) {
        source.messages().clear();
        proxy.command(source, line);
        return source.text();
    }
}
