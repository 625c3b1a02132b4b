/*
 * A GiftWindow variant constructed with the value 3, whose parse runs the GiftWindow parsing first
 * on the same JSON object.
 */
package com.lorlabex.giftstore.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowGiftGroup extends GiftWindow {

    public WindowGiftGroup() {
        super(3);
    }


    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        super.parse(jsonObject);
        jsonObject.optString("window_top_img");
        jsonObject.optString("window_top_title");
    }
}
