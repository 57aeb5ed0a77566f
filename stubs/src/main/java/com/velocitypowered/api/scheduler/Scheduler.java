// Stand-in for the Velocity proxy API, which no reachable registry serves: only the members the plugin calls.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {

        TaskBuilder delay(long time, TimeUnit unit);

        TaskBuilder repeat(long time, TimeUnit unit);

        void schedule();
    }
}
