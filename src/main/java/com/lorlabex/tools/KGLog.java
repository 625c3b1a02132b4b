package com.lorlabex.tools;

import android.util.Log;

/**
 * The SDK's log. Debug and info lines are written only once debug logging is on; warnings and
 * errors always are. The parts of a message are joined as they are.
 */
public final class KGLog {

    private static boolean debug = false;

    private KGLog() {
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String tag, Object... msg) {
        if (debug) {
            Log.d(tag, join(msg));
        }
    }

    public static void i(String tag, Object... msg) {
        if (debug) {
            Log.i(tag, join(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    private static String join(Object... msg) {
        StringBuilder sb = new StringBuilder();
        for (Object o : msg) {
            sb.append(o);
        }
        return sb.toString();
    }
}
