// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SimpleCommand {

    void execute(Invocation invocation);

    default CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        return CompletableFuture.completedFuture(List.of());
    }

    boolean hasPermission(Invocation invocation);

    interface Invocation {

        CommandSource source();

        String[] arguments();
    }
}
