/*
 * Sends tagged messages through one static filter to android.util.Log, then to an optional static
 * listener. Each level wrapper calls log, which adds a prefix to the tag. It prints only when
 * output is enabled and the level reaches the threshold, and it informs the listener either way.
 */
package com.tencent.trro;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {
    // levels: 0 verbose, 1 debug, 2 info, 3 warn, 4/5 error
    static public int level = 1;
    static public boolean enabled = true;

    public interface LogListener{
        void onLog(String tag, String msg, int level);
    }

    static public LogListener listener = null;

    static public void setListener(LogListener listener){
        Logger.listener = listener;
    }

    public static void debugFormat(String TAG, String format, Object... args) {
        debug(TAG, String.format(format, args));
    }

    static public void debug(String tag, String msg){
        log(1, tag, msg);
    }

    public static void info(String tag, String msg) {
        log(2, tag, msg);
    }

    public static void warn(String tag, String msg) {
        log(3, tag, msg);
    }

    static public void error(String tag, String msg){
        log(4, tag, msg);
    }

    /**
     * A level above 5 passes the threshold check but matches no case, so nothing is printed for
     * it.
     */
    public static void log(int level, String tag, String msg) {
        tag = "[TRRO]" + tag;
        if (enabled && level>=Logger.level) {
            switch (level) {
                case 0:
                    Log.v(tag, msg);
                    break;
                case 1:
                    Log.d(tag, msg);
                    break;
                case 2:
                    Log.i(tag, msg);
                    break;
                case 3:
                    Log.w(tag, msg);
                    break;
                case 4:
                case 5:
                    Log.e(tag, msg);
                    break;
            }
        }
        // The listener gets the prefixed tag, and it is called even when enabled is false or the
        // level is below the threshold.
        if (listener!=null){
            listener.onLog(tag, msg, level);
        }
    }
}
