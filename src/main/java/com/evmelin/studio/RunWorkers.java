package com.evmelin.studio;

import java.util.concurrent.Semaphore;

/**
 * The engine-wide bound on the threads test runs and template tests run their scripts on: two
 * live workers at most. A worker that was given up on keeps its slot until its thread ends.
 */
public final class RunWorkers {
    private RunWorkers() {}

    /** No worker slot is free: both earlier workers are still running. */
    public static final class Busy extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Busy(String message) {
            super(message);
        }
    }

    /**
     * This is static, so the two slots are shared by every caller of this class in the JVM.
     */
    private static final Semaphore SLOTS = new Semaphore(2);

    /** Starts {@code job} on a dedicated daemon thread named {@code name}, or throws {@link Busy}. */
    public static Thread start(Runnable job, String name) {
        // tryAcquire never waits: a third start while two workers are alive fails at once with
        // Busy.
        if (!SLOTS.tryAcquire()) {
            throw new Busy("Two earlier test runs are still finishing on this engine. Try again in a moment.");
        }
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } finally {
                // Given back only here, when the thread really ends.
                SLOTS.release();
            }
        }, name);
        // A daemon thread, so a worker still running a script doesn't keep the JVM from exiting.
        thread.setDaemon(true);
        // A thread that never starts never runs its finally, so its slot is given back here.
        try { thread.start(); } catch (RuntimeException | Error e) {
            SLOTS.release();
            throw e;
        }
        return thread;
    }
}
