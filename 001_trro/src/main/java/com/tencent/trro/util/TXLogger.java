package com.tencent.trro.util;

import android.util.Log;

/**
 * Wraps android.util.Log with a global level threshold and an on/off switch. Every tag gets the
 * "[TRRO]" prefix.
 */
public class TXLogger {

    private static final String TAG = "[TRRO]";

    public final static int VERBOSE = 0;
    public final static int DEBUG   = 1;
    public final static int INFO    = 2;
    public final static int WARN    = 3;
    public final static int ERROR   = 4;
    public final static int ASSERT  = 5;


    /**
     * With DEBUG as the default threshold, VERBOSE messages are dropped until the level is
     * lowered.
     */
    private static int sLogLevel       = DEBUG;
    private static boolean sConsoleLogOpen = true;

    /**
     * The value is not range-checked. Since no public method logs at ASSERT, any value above ERROR
     * silences all output.
     */
    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    public static void setConsoleEnabled(boolean enabled) {
        sConsoleLogOpen = enabled;
    }

    /**
     * The format call runs before the level check. A dropped message still pays for String.format,
     * and a bad pattern still throws.
     */
    public static void v(String tag, String log, Object... args) {
        v(tag, String.format(log, args));
    }

    public static void d(String tag, String log, Object... args) {
        d(tag, String.format(log, args));
    }

    public static void i(String tag, String log, Object... args) {
        i(tag, String.format(log, args));
    }

    public static void w(String tag, String log, Object... args) {
        w(tag, String.format(log, args));
    }

    public static void e(String tag, String log, Object... args) {
        e(tag, String.format(log, args));
    }

    /**
     * Because Throwable is the more specific match, this overload wins over the varargs one. The
     * message is therefore never passed to String.format.
     */
    public static void e(String tag, String log, Throwable tr) {
        StringBuilder sb = new StringBuilder();
        sb.append(log);
        sb.append("\n");
        sb.append(Log.getStackTraceString(tr));
        e(tag, sb.toString());
    }

    public static void v(String tag, String log) {
        writeLog(VERBOSE, tag, log);
    }

    public static void d(String tag, String log) {
        writeLog(DEBUG, tag, log);
    }

    public static void i(String tag, String log) {
        writeLog(INFO, tag, log);
    }

    public static void w(String tag, String log) {
        writeLog(WARN, tag, log);
    }

    public static void e(String tag, String log) {
        writeLog(ERROR, tag, log);
    }

    private static void writeLog(int logLevel, String tag, String log) {
        // For example, tag "TXCloudVideoView" becomes "[TRRO]TXCloudVideoView".
        tag = TAG + tag;
        if (sConsoleLogOpen && logLevel >= sLogLevel) {
            switch (logLevel) {
                case VERBOSE:
                    Log.v(tag, log);
                    break;
                case DEBUG:
                    Log.d(tag, log);
                    break;
                case INFO:
                    Log.i(tag, log);
                    break;
                case WARN:
                    Log.w(tag, log);
                    break;
                case ERROR:
                // ASSERT goes out through Log.e, the same channel as ERROR.
                case ASSERT:
                    Log.e(tag, log);
                    break;
            }
        }
    }
}
