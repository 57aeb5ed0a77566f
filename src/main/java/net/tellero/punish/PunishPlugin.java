/*
 * Boots the punishment plugin on the Velocity proxy. When the proxy finishes initialising, it
 * loads the config, initialises the database, and builds the webhook, punishment and lookup
 * services. It then registers four commands and two event listeners, which all receive the same
 * config and service instances, and schedules a recurring cleanup of expired database entries. On
 * proxy shutdown it hands off to the database manager's shutdown.
 */
package net.tellero.punish;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.tellero.punish.command.BanlistCommand;
import net.tellero.punish.command.LookupCommand;
import net.tellero.punish.command.PunishCommand;
import net.tellero.punish.command.UnpunishCommand;
import net.tellero.punish.config.ConfigManager;
import net.tellero.punish.database.DatabaseManager;
import net.tellero.punish.listener.ChatListener;
import net.tellero.punish.listener.LoginListener;
import net.tellero.punish.service.LookupService;
import net.tellero.punish.service.PunishmentService;
import net.tellero.punish.webhook.WebhookManager;

import org.slf4j.Logger;

@Plugin(
        id = "tellero-punish",
        name = "TelleRo-Punish",
        version = "1.0.0",
        description = "Modernes Bestrafungssystem für das TelleRo Netzwerk",
        authors = {"TelleRo"}
)
public class PunishPlugin {

    // Proxy, logger and data directory are injected through the constructor. The MiniMessage
    // parser is created once there and passed to every command and listener.
    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    private final MiniMessage miniMessage;

    // These stay null until onProxyInitialization runs. Every command and listener is built inside
    // that handler, after these are set.
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private WebhookManager webhookManager;
    private PunishmentService punishmentService;
    private LookupService lookupService;

    @Inject
    public PunishPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.miniMessage = MiniMessage.miniMessage();
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        logger.info("Initializing TelleRo-Punish v1.0.0...");

        // Init config
        configManager = new ConfigManager(logger, dataDirectory);
        // The config is loaded first because the same manager is passed into the database and
        // webhook managers, both services and every command built below.
        configManager.load();

        // Init database
        databaseManager = new DatabaseManager(logger, configManager);
        // init runs before the services are created, since both services and the banlist command
        // take this database manager.
        databaseManager.init();

        // Init webhook
        webhookManager = new WebhookManager(logger, configManager);

        // Init services
        punishmentService = new PunishmentService(databaseManager, configManager, webhookManager);
        lookupService = new LookupService(databaseManager);

        // Register commands
        registerCommands();

        // Register listeners
        registerListeners();

        // Start cleanup task
        startCleanupTask();

        logger.info("TelleRo-Punish successfully initialized!");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Delegates shutdown to the database manager created during initialization.
        databaseManager.shutdown();
        logger.info("TelleRo-Punish shut down.");
    }

    private void registerCommands() {
        CommandManager cmdManager = proxy.getCommandManager();

        // /punish
        PunishCommand punishCommand = new PunishCommand(proxy, configManager, punishmentService, miniMessage);
        // Each command gets a meta with its primary name and aliases, and plugin(this) ties the
        // registration to this plugin instance.
        CommandMeta punishMeta = cmdManager.metaBuilder("punish")
                .aliases("pun")
                .plugin(this)
                .build();
        cmdManager.register(punishMeta, punishCommand);

        // /lookup
        LookupCommand lookupCommand = new LookupCommand(proxy, configManager, lookupService, miniMessage);
        CommandMeta lookupMeta = cmdManager.metaBuilder("lookup")
                .aliases("check", "info")
                .plugin(this)
                .build();
        cmdManager.register(lookupMeta, lookupCommand);

        // /banlist
        BanlistCommand banlistCommand = new BanlistCommand(databaseManager, configManager, miniMessage);
        CommandMeta banlistMeta = cmdManager.metaBuilder("banlist")
                .aliases("bans")
                .plugin(this)
                .build();
        cmdManager.register(banlistMeta, banlistCommand);

        // /unpunish
        UnpunishCommand unpunishCommand = new UnpunishCommand(proxy, configManager, punishmentService, miniMessage);
        CommandMeta unpunishMeta = cmdManager.metaBuilder("unpunish")
                .aliases("unpun")
                .plugin(this)
                .build();
        cmdManager.register(unpunishMeta, unpunishCommand);
    }

    private void registerListeners() {
        EventManager eventManager = proxy.getEventManager();
        // Both listeners receive the same punishment service instance that the punish and unpunish
        // commands use.
        eventManager.register(this, new LoginListener(punishmentService, configManager, miniMessage));
        eventManager.register(this, new ChatListener(punishmentService, configManager, miniMessage));
    }

    private void startCleanupTask() {
        // Runs cleanupExpired on the proxy scheduler. The first run comes five minutes after
        // startup, then one every five minutes.
        proxy.getScheduler().buildTask(this, () -> {
            databaseManager.cleanupExpired();
        }).delay(5, TimeUnit.MINUTES).repeat(5, TimeUnit.MINUTES).schedule();
    }
}
