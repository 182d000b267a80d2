// Stand-in for the STARFACE host: the PBX's shared executor, on daemon threads so that a run ends.
package de.starface.core.component.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorComponent {

    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public ScheduledExecutorService getExecutorService() {
        return executorService;
    }
}
