/*
 * Holds one item inside a gift package, parsed from JSON. It maps the numeric quality to an asset
 * icon URL, a frame animation and a theme color. The raw JSON is kept so that GiftPackage.toJson
 * can write the item back unchanged. Nested rate and alliance_gift arrays become GiftItem2 lists
 * through GiftItem2.parseList.
 */
package com.lorlabex.giftstore.model;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;

import com.lorlabex.giftstore.anim.GiftAnimations;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼包项目.
 */
public class GiftItem {
    public String itemId;
    private String imageQuality;
    private String image;
    private String imageChip;
    public String nums;
    public int quality;
    public String name;
    public String desc;
    public String type;
    public int tips;
    public JSONObject rawJson;
    private List<GiftItem2> rates;
    private List<GiftItem2> allianceGifts;

    /**
     * Each quality from 1 to 8 has its own asset. Quality 0, any negative value and anything above
     * 8 all fall through to the quality_0 icon; for example, quality 9 gives
     * sdk__props_quality_0.png.
     */
    public String getQualityIconUrl() {
        switch (quality) {
            case 1:
                return "android_asset://kg-gift-store/sdk__props_quality_1.png";
            case 2:
                return "android_asset://kg-gift-store/sdk__props_quality_2.png";
            case 3:
                return "android_asset://kg-gift-store/sdk__props_quality_3.png";
            case 4:
                return "android_asset://kg-gift-store/sdk__props_quality_4.png";
            case 5:
                return "android_asset://kg-gift-store/sdk__props_quality_5.png";
            case 6:
                return "android_asset://kg-gift-store/sdk__props_quality_6.png";
            case 7:
                return "android_asset://kg-gift-store/sdk__props_quality_7.png";
            case 8:
                return "android_asset://kg-gift-store/sdk__props_quality_8.png";
            case 0:
            default:
                return "android_asset://kg-gift-store/sdk__props_quality_0.png";
        }
    }

    /**
     * item_id is the only required key, since getString throws JSONException if it is absent.
     * Every other field falls back to "" or 0. The whole object is kept in rawJson before any
     * read, so it is set even if a later read throws.
     */
    public void parse(JSONObject jsonObject) throws JSONException {
        rawJson = jsonObject;
        itemId = jsonObject.getString("item_id");
        imageQuality = jsonObject.optString("image_quality");
        image = jsonObject.optString("image");
        imageChip = jsonObject.optString("image_chip");
        nums = jsonObject.optString("nums");
        quality = jsonObject.optInt("quality");
        name = jsonObject.optString("name");
        desc = jsonObject.optString("desc");
        type = jsonObject.optString("type");
        tips = jsonObject.optInt("tips");
        jsonObject.optString("banner_text", "");
        jsonObject.optString("image_corner", "");
        jsonObject.optInt("send_nums", 0);

        // optJSONArray returns null when the key is missing or is not an array. That null is
        // handed straight to GiftItem2.parseList.
        JSONArray arrRate = jsonObject.optJSONArray("rate");
        rates = GiftItem2.parseList(arrRate);

        JSONArray arrAllianceGift = jsonObject.optJSONArray("alliance_gift");
        allianceGifts = GiftItem2.parseList(arrAllianceGift);
    }

    public List<GiftItem2> getAllianceGifts() {
        return allianceGifts;
    }

    public List<GiftItem2> getRates() {
        return rates;
    }

    /**
     * Returns null for quality 0, negative values and anything above 8, so callers must check for
     * null before starting the animation. Quality 8 uses the default frames rather than a frame
     * set of its own.
     */
    public AnimationDrawable getQualityAnimation() {
        switch (quality) {
            case 1:
                return GiftAnimations.getLevelFrames();
            case 2:
                return GiftAnimations.getLanFrames();
            case 3:
                return GiftAnimations.getZiFrames();
            case 4:
                return GiftAnimations.getCheng1Frames();
            case 5:
                return GiftAnimations.getCheng2Frames();
            case 6:
                return GiftAnimations.getHong1Frames();
            case 7:
                return GiftAnimations.getHong2Frames();
            case 8:
                return GiftAnimations.getDefaultFrames();
            case 0:
            default:
                return null;
        }
    }

    /**
     * Only qualities 1 to 6 have their own color resource. Qualities 7 and 8, which do have icons
     * and animations, fall to sdk__quality_color_0, like 0 and out-of-range values. The Activity
     * is looked up from KGTools on each call.
     */
    public int getQualityColor() {
        Activity activity = KGTools.getActivity();
        switch (quality) {
            case 1:
                return UIUtil.getColor(activity, "sdk__quality_color_1");
            case 2:
                return UIUtil.getColor(activity, "sdk__quality_color_2");
            case 3:
                return UIUtil.getColor(activity, "sdk__quality_color_3");
            case 4:
                return UIUtil.getColor(activity, "sdk__quality_color_4");
            case 5:
                return UIUtil.getColor(activity, "sdk__quality_color_5");
            case 6:
                return UIUtil.getColor(activity, "sdk__quality_color_6");
            case 0:
            default:
                return UIUtil.getColor(activity, "sdk__quality_color_0");
        }
    }

    public String getImage() {
        return image;
    }

    public String getImageChip() {
        return imageChip;
    }

    public String getImageQuality() {
        return imageQuality;
    }

    /**
     * Never returns null. Before parse has run it returns a new empty JSONObject, which
     * GiftPackage.toJson then writes as {}.
     */
    public JSONObject getRawJson() {
        return rawJson == null ? new JSONObject() : rawJson;
    }
}
