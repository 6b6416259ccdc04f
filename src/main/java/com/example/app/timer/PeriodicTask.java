package com.example.app.timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A job that runs now and then on its own daemon thread: at once when started, then every period.
 * Starting it again restarts it.
 */
abstract class PeriodicTask {
    private final ScheduledExecutorService executor;
    private final long periodSeconds;
    private ScheduledFuture<?> future;

    PeriodicTask(String name, long periodSeconds) {
        this.periodSeconds = periodSeconds;
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    abstract void run();

    public synchronized void startTask() {
        if (future != null) {
            future.cancel(false);
        }
        future = executor.scheduleWithFixedDelay(this::run, 0, periodSeconds, TimeUnit.SECONDS);
    }
}
