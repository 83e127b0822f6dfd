package com.tencent.trro;

import android.os.SystemClock;

/**
 * 线程管理
 */
public class ThreadUtils {

    /**
     * 带超时地等待线程结束
     * @param thread 等待的线程
     * @param timeoutMs 超时时间（毫秒）
     * @return 线程是否已结束
     */
    public static boolean joinWithTimeout(Thread thread, long timeoutMs) {
        long startTimeMs = SystemClock.elapsedRealtime();
        long timeRemainingMs = timeoutMs;
        boolean wasInterrupted = false;
        // A timeout of zero or less skips joining and only reports whether the thread has already
        // ended.
        while (timeRemainingMs > 0) {
            try {
                thread.join(timeRemainingMs);
                break;
            } catch (InterruptedException e) {
                // Someone is asking us to return early at our convenience. We can't cancel
                // this operation, but we should preserve the information and pass it along.
                wasInterrupted = true;
                // Remaining time is measured from the start, so interruptions never stretch the
                // total wait beyond timeoutMs.
                final long elapsedTimeMs = SystemClock.elapsedRealtime() - startTimeMs;
                timeRemainingMs = timeoutMs - elapsedTimeMs;
            }
        }
        // Pass interruption information along.
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }
}
