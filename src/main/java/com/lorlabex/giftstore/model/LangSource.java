/*
 * Offers parseLangSource, which reads a language resource JSON object and returns a LangSource for
 * it.
 */
package com.lorlabex.giftstore.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class LangSource {

    /**
     * 语言线上资源解析
     */
    public static LangSource parseLangSource(JSONObject json) {
        // Any exception inside, such as the NullPointerException from a null json, is caught and
        // turned into a null result, so callers must check for null.
        try {
            LangSource source = new LangSource();
            json.optString("content");
            final JSONArray paramJson = json.optJSONArray("param");
            if (null != paramJson && paramJson.length() != 0) {
                String[] paramArray = new String[paramJson.length()];
                for (int i = 0; i < paramJson.length(); i++) {
                    paramArray[i] = paramJson.getString(i);
                }
            }
            json.optInt("param_num");
            json.optString("color");
            return source;
        } catch (Exception e) {
            return null;
        }
    }
}
