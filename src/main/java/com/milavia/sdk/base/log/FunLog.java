/*
 * Formats log messages for the tag "FunLog". Each level method builds its text with format and
 * passes the first Throwable among the arguments to android.util.Log, which prints its stack
 * trace.
 */
package com.milavia.sdk.base.log;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The base library's log. A message is a MessageFormat pattern ({0}, {1}, ...); callers use it
 * both format-first and tag-first, so arguments that the pattern does not take are appended, and
 * a Throwable among them is logged with its stack.
 */
public final class FunLog {

    private static final String TAG = "FunLog";

    private FunLog() {
    }

    public static void v(String fmt, Object... args) {
        Log.v(TAG, format(fmt, args), throwable(args));
    }

    public static void d(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args), throwable(args));
    }

    public static void i(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args), throwable(args));
    }

    public static void w(String fmt, Object... args) {
        Log.w(TAG, format(fmt, args), throwable(args));
    }

    public static void e(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args), throwable(args));
    }

    public static void logVersion(String module, String version, String baseVersion, String gcid) {
        Log.i(TAG, module + " " + version + " (base " + baseVersion + ", " + gcid + ")");
    }

    static String format(String fmt, Object... args) {
        String msg = String.valueOf(fmt);
        if (args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        try {
            // Single quotes are doubled so MessageFormat prints them literally. For example,
            // "can't {0}" with "x" gives "can't x".
            sb.append(MessageFormat.format(msg.replace("'", "''"), args));
        } catch (IllegalArgumentException e) {
            // A pattern MessageFormat rejects is kept as raw text, and the arguments are still
            // appended below.
            sb.append(msg);
        }
        for (int i = 0; i < args.length; i++) {
            // An argument whose {i} the text does not contain is appended after a space. So a
            // tag-first d("Tag", "msg") gives "Tag msg", and w("{0} failed", url, e) gives the url
            // plus "failed", with e left for throwable.
            if (!msg.contains("{" + i + "}") && !(args[i] instanceof Throwable)) {
                sb.append(' ').append(args[i]);
            }
        }
        return sb.toString();
    }

    private static Throwable throwable(Object... args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    return (Throwable) arg;
                }
            }
        }
        return null;
    }
}
