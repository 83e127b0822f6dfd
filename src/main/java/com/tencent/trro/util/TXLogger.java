package com.tencent.trro.util;

import android.util.Log;

import com.tencent.trro.api.TrroFieldListener;

/** 控制日志输出 */
public class TXLogger {
    private static final String TAG = "[TRRO]";

    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int ASSERT = 5;

    /**
     * With DEBUG as the default, VERBOSE messages skip the console until the level is lowered.
     */
    private static int sLogLevel = DEBUG;
    private static boolean sConsoleLogOpen = true;

    /**
     * Volatile so that a listener set on one thread is seen by logging calls on other threads.
     */
    private static volatile TrroFieldListener sListener;

    /**
     * 设置日志等级。这里主要控制控制台日志输出的等级
     *
     * @param logLevel 等级
     */
    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    /**
     * 设置日志输出
     *
     * @param consoleOpen 日志输出开关
     */
    public static void setConsoleEnabled(boolean consoleOpen) {
        sConsoleLogOpen = consoleOpen;
    }

    public static void setListener(TrroFieldListener listener) {
        sListener = listener;
    }

    /**
     * verbose 等级的日志
     *
     * @param tag 标签
     * @param format 格式化参数
     * @param object 参数数组
     */
    public static void v(String tag, String format, Object ... object) {
        // Passing one String picks the two-parameter overload, so this does not recurse.
        // String.format throws if the format and the arguments disagree.
        v(tag, String.format(format, object));
    }

    /**
     * debug 等级的日志
     *
     * @param tag 标签
     * @param format 格式化参数
     * @param object 参数数组
     */
    public static void d(String tag, String format, Object ... object) {
        d(tag, String.format(format, object));
    }

    /**
     * info 等级的日志
     *
     * @param tag 标签
     * @param format 格式化参数
     * @param object 参数数组
     */
    public static void i(String tag, String format, Object ... object) {
        i(tag, String.format(format, object));
    }

    /**
     * warn 等级的日志
     *
     * @param tag 标签
     * @param format 格式化参数
     * @param object 参数数组
     */
    public static void w(String tag, String format, Object ... object) {
        w(tag, String.format(format, object));
    }

    /**
     * error 等级的日志
     *
     * @param tag 标签
     * @param format 格式化参数
     * @param object 参数数组
     */
    public static void e(String tag, String format, Object ... object) {
        e(tag, String.format(format, object));
    }

    /**
     * error 等级的日志
     *
     * @param tag 标签
     * @param message 日志信息
     * @param throwable 异常错误
     */
    public static void e(String tag, String message, Throwable throwable) {
        e(tag, message + '\n' + Log.getStackTraceString(throwable));
    }

    /**
     * verbose 等级的日志
     *
     * @param tag 标签
     * @param message 日志信息
     */
    public static void v(String tag, String message) {
        writeLog(VERBOSE, tag, message);
    }

    /**
     * debug 等级的日志
     *
     * @param tag 标签
     * @param message 日志信息
     */
    public static void d(String tag, String message) {
        writeLog(DEBUG, tag, message);
    }

    /**
     * info 等级的日志
     *
     * @param tag 标签
     * @param message 日志信息
     */
    public static void i(String tag, String message) {
        writeLog(INFO, tag, message);
    }

    /**
     * warn 等级的日志
     *
     * @param tag 标签
     * @param message 日志信息
     */
    public static void w(String tag, String message) {
        writeLog(WARN, tag, message);
    }

    /**
     * error 等级的日志
     *
     * @param tag 标签
     * @param message 日志信息
     */
    public static void e(String tag, String message) {
        writeLog(ERROR, tag, message);
    }

    private static void writeLog(int logLevel, String tag, String message) {
        // The prefix is added before both outputs, so the listener also sees "[TRRO]" in the tag.
        tag = TAG + tag;

        // This check and the console switch gate only Log output, and the listener below still
        // gets every message. Levels outside 0 to 5 can pass the check but hit default and print
        // nothing.
        if (sConsoleLogOpen && logLevel >= sLogLevel) {
            // 根据日志等级输出日志到控制台
            switch (logLevel) {
                case VERBOSE:
                    Log.v(tag, message);
                    break;
                case DEBUG:
                    Log.d(tag, message);
                    break;
                case INFO:
                    Log.i(tag, message);
                    break;
                case WARN:
                    Log.w(tag, message);
                    break;
                case ERROR:
                    Log.e(tag, message);
                    break;
                // ASSERT has no separate branch of its own and prints at error priority.
                case ASSERT:
                    Log.e(tag, message);
                    break;
                default:
                    break;
            }
        }

        // Read once into a local so that the null check and the call use the same reference, even
        // if setListener runs in between.
        TrroFieldListener listener = sListener;
        if (listener != null) {
            // Listener failures are swallowed, so a log call never throws into its caller.
            try {
                listener.onLog(tag, message, logLevel);
            } catch (Throwable e) {
                // ignore
            }
        }
    }

}
