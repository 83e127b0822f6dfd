/*
 * Waits up to a time limit for another thread to finish, and keeps waiting when the waiting thread
 * is interrupted.
 */
package com.tencent.trro;

import android.os.SystemClock;

public class ThreadWaiter {
    public static boolean waitForThread(Thread thread, long timeoutMs) {
        boolean interrupted = false;
        long remainingTimeMs = timeoutMs;
        long joinStartTimeMs = SystemClock.elapsedRealtime();
        // After each interrupt, the next join waits only for what is left of timeoutMs, counted
        // from the start. A timeout of 0 or less skips joining entirely, which avoids join(0)
        // waiting forever.
        while (remainingTimeMs > 0) {
            try {
                thread.join(remainingTimeMs);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                final long elapsedTimeMs = SystemClock.elapsedRealtime() - joinStartTimeMs;
                remainingTimeMs = timeoutMs - elapsedTimeMs;
            }

        }
        if (interrupted) {
            // Restore the interrupted status.
            Thread.currentThread().interrupt();
        }
        // The result tells whether the thread finished, whether or not the wait ran out.
        return !thread.isAlive();
    }
}
