/*
 * Thin JSON helpers over the tools' JsonUtil that accept a null object.
 */
package com.milavia.sdk.base.utils;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/** JSON helpers that take null and swallow JSONException (the tools' JsonUtil does the work). */
public final class FunJson {

    private FunJson() {
    }

    public static void put(JSONObject json, String key, Object value) {
        // A null object is skipped, and nothing is stored.
        if (json != null) {
            JsonUtil.put(json, key, value);
        }
    }

    public static JSONObject toJObject(String text) {
        return JsonUtil.buildJSONObject(text);
    }

    public static String optString(JSONObject json, String key) {
        return optString(json, key, "");
    }

    /**
     * Gives the default both for a null object and for a missing key.
     */
    public static String optString(JSONObject json, String key, String def) {
        return json == null ? def : json.optString(key, def);
    }
}
