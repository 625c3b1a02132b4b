package com.lorlabex.tools;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers that never throw and never give null. */
public final class JsonUtil {

    private JsonUtil() {
    }

    /** The object that the text holds, or an empty object when it holds none. */
    public static JSONObject buildJSONObject(String text) {
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException ignored) {
            }
        }
        return new JSONObject();
    }

    public static JSONObject put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
        return object;
    }

    public static JSONObject put(String key, Object value) {
        return put(new JSONObject(), key, value);
    }
}
