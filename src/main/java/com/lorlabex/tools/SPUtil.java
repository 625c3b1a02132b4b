/*
 * Reads and writes the SDK's strings in one private preferences file. A read gives the default,
 * and a write is dropped, when no context can be found.
 */
package com.lorlabex.tools;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's stored strings, in one SharedPreferences file. A null context falls back to the app's. */
public final class SPUtil {

    private static final String FILE = "kg_sdk_sp";

    private SPUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        Context ctx = context != null ? context : KGTools.getAppContext();
        // This is null when the caller passes no context and KGTools.init has not yet supplied the
        // app context.
        return ctx == null ? null : ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getStr(Context context, String key, String def) {
        SharedPreferences sp = prefs(context);
        return sp == null ? def : sp.getString(key, def);
    }

    public static String getStr(Context context, String key) {
        return getStr(context, key, "");
    }

    public static void putStr(Context context, String key, String value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            // apply updates the in-memory values at once and writes them to disk in the
            // background.
            sp.edit().putString(key, value).apply();
        }
    }

    public static void remove(Context context, String key) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            sp.edit().remove(key).apply();
        }
    }
}
