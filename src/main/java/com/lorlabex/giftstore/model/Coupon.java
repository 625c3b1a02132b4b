/*
 * Holds a coupon count and description read from JSON once in the constructor; getSpannableDesc
 * wraps desc in a new SpannableString on each call.
 */
package com.lorlabex.giftstore.model;

import android.text.SpannableString;

import org.json.JSONObject;

/**
 * couponNum is 0 when coupon_num is missing. desc stays empty without item_info.
 */
public class Coupon {

    private int couponNum;
    private String desc = "";

    public Coupon(JSONObject json) {
        couponNum = json.optInt("coupon_num");
        json.optInt("multiple");
        final JSONObject itemInfoJson = json.optJSONObject("item_info");
        if (null != itemInfoJson) {
            itemInfoJson.optString("image");
            itemInfoJson.optString("image_quality");
            itemInfoJson.optString("name");
            // optString returns an empty string for a missing desc, so desc is never null.
            desc = itemInfoJson.optString("desc");
        }
    }

    public int getCouponNum() {
        return couponNum;
    }

    public SpannableString getSpannableDesc() {
        return new SpannableString(desc);
    }
}
