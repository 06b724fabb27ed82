/*
 * A process-wide singleton with one scheduler thread, so scheduled tasks never overlap. call is
 * synchronized, so two callers cannot both cancel the same pending future and leave two tasks
 * scheduled. For example, calls at 0 ms and 1500 ms cancel the first task, and the second runs at
 * about 3500 ms.
 */
package com.cyrizo.internal;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs only the last of a burst of tasks: each call replaces the pending task, which runs on a
 * background thread once no call has come for {@link #DELAY_MS} ms.
 */
public class Debouncer {

    /**
     * Quiet time before the pending task runs.
     */
    private static final long DELAY_MS = 2000;

    private static Debouncer instance;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pending;

    private Debouncer() {
    }

    public static synchronized Debouncer getInstance() {
        if (instance == null) {
            instance = new Debouncer();
        }
        return instance;
    }

    /**
     * Drops the pending task, unless it is already running, and schedules this one.
     */
    public synchronized void call(Runnable task) {
        if (pending != null) {
            // cancel(false) lets a task that has already started finish; cancelling a finished
            // future has no effect.
            pending.cancel(false);
        }
        pending = scheduler.schedule(task, DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
