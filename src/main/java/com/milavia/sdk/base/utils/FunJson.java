package com.milavia.sdk.base.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers that take null and swallow JSONException. */
public final class FunJson {

    private FunJson() {
    }

    public static void put(JSONObject json, String key, Object value) {
        if (json == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public static JSONObject toJObject(String text) {
        if (text == null || text.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static String optString(JSONObject json, String key) {
        return optString(json, key, "");
    }

    public static String optString(JSONObject json, String key, String def) {
        return json == null ? def : json.optString(key, def);
    }
}
