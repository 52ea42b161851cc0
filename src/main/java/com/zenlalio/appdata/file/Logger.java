/*
 * Wraps android.util.Log behind one static flag that setDebugMode sets for the whole process and
 * that starts off. Every method passes msg through String.valueOf, so a null message is logged as
 * the text "null" instead of reaching Log as null.
 */
package com.zenlalio.appdata.file;

import android.util.Log;

/**
 * AppData 日志输出；debug/info 只在调试模式下输出，warn/error 总是输出
 */
public final class Logger {

    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void debug(String tag, String msg) {
        if (debugMode)
            Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        if (debugMode)
            Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg, Throwable tr) {
        if (debugMode)
            Log.i(tag, String.valueOf(msg), tr);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
