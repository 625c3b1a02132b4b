/*
 * Reads and writes strings in the private "fun_sdk_sp" preferences file.
 */
package com.milavia.sdk.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The base library's stored strings, in one SharedPreferences file; a null context stores nothing. */
public final class FunSPref {

    private static final String FILE = "fun_sdk_sp";

    private FunSPref() {
    }

    private static SharedPreferences prefs(Context context) {
        return context == null ? null : context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void putStr(Context context, String key, String value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            // apply() updates memory at once and writes to disk in the background.
            sp.edit().putString(key, value).apply();
        }
    }

    public static String getStr(Context context, String key) {
        SharedPreferences sp = prefs(context);
        // Returns "" both when the key is missing and when the context is null; use contains to
        // tell a stored empty string from none.
        return sp == null ? "" : sp.getString(key, "");
    }

    public static boolean contains(Context context, String key) {
        SharedPreferences sp = prefs(context);
        return sp != null && sp.contains(key);
    }
}
