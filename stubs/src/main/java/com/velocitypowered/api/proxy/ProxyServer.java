// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {

    CommandManager getCommandManager();

    EventManager getEventManager();

    Scheduler getScheduler();

    /**
     * The online player of that name, found without regard to case.
     */
    Optional<Player> getPlayer(String username);

    Collection<Player> getAllPlayers();
}
