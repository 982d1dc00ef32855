/*
 * Shows that RunWorkers lets at most two workers run at once: a third start throws Busy while both
 * are held on a latch. Once the latch is released and both threads have ended, a new start
 * succeeds again.
 */
package com.evmelin.studio;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class RunWorkersTest {

    @Test
    void refusesAThirdWorkerUntilOneHasEnded() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Runnable waits = () -> { try { release.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } };
        Thread first = RunWorkers.start(waits, "first");
        Thread second = RunWorkers.start(waits, "second");
        assertThrows(RunWorkers.Busy.class, () -> RunWorkers.start(() -> { }, "third"));
        release.countDown();
        first.join(5_000);
        second.join(5_000);
        // If either join above timed out with its thread still running, this start could be
        // refused as busy.
        RunWorkers.start(() -> { }, "after").join(5_000);
    }
}
