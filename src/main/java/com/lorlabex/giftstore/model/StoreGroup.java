/*
 * A store tab group parsed from JSON, holding its packages, tip settings, coupon flag and image
 * sources. parse fills every field and picks the default package. defaultIndex is the first
 * package flagged as default, or else 0, and selectedIndex starts there. The image getters look up
 * fixed keys in imageSources.
 */
package com.lorlabex.giftstore.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreGroup {
    public String groupId;
    public String name;
    public String desc;
    public String label;
    public boolean hasTips;
    public TipsConfig tips;
    public boolean hasCoupon;
    public String couponId;
    public long endTime;
    public int isRecommend;
    public int isPageTurn;
    public int position;
    public String algorithmName;
    public boolean enabled = true;
    /**活动 id*/
    public String eventId;
    /**活动值*/
    public String eventValue;
    public List<GiftPackage> giftPackages;
    /**
     * Stays -1 only when the group has no packages. In that case selectedIndex is -1 too.
     */
    public int defaultIndex = -1;
    public int selectedIndex;
    public Map<String, String> imageSources = new HashMap<>();

    /**
     * Like the other image getters, this returns null when the key was not in img_source.
     */
    public String getBigBanner() {
        return imageSources.get("big_banner");
    }

    public void parse(JSONObject jsonObject, int pos) throws JSONException {
        position = pos;
        groupId = jsonObject.optString("group_id");
        algorithmName = jsonObject.optString("algorithm_name");
        isPageTurn = jsonObject.optInt("is_page_turn");
        label = jsonObject.optString("label");
        isRecommend = jsonObject.optInt("is_recommend");
        // name is required, since getString throws when it is missing.
        name = jsonObject.getString("name");
        jsonObject.optString("slogan");
        desc = jsonObject.optString("desc");
        // end_time arrives in seconds and is stored in milliseconds; for example, 60 becomes
        // 60000.
        endTime = jsonObject.optLong("end_time") * 1000L;
        hasTips = jsonObject.optInt("is_tips") == 1;
        eventId = jsonObject.optString("event_id");
        eventValue = jsonObject.optString("event_value");
        jsonObject.optInt("weight");
        jsonObject.optString("goto_type");
        jsonObject.optString("sell_cycle");
        // A coupon counts as present only when coupon_id is non-empty. A missing key gives "" and
        // therefore false.
        hasCoupon = !TextUtils.isEmpty(jsonObject.optString("coupon_id"));
        couponId = jsonObject.optString("coupon_id");

        // tips is created only when is_tips is 1 and a tips object is present, so tips can be null
        // even when hasTips is true. Its name is set to the group id.
        if (hasTips) {
            JSONObject jsonTips = jsonObject.optJSONObject("tips");
            if (jsonTips != null) {
                tips = new TipsConfig();
                tips.name = groupId;
                tips.tips = jsonTips.optString("tips");
                tips.interval = jsonTips.optLong("tips_interval");
                tips.count = jsonTips.optInt("tips_max");
                tips.tipsTimes = jsonTips.optLong("tips_times");
            }
        }

        // Entries are merged into the existing map without clearing it, so parsing again adds keys
        // and overwrites matching ones.
        JSONObject imgSources = jsonObject.optJSONObject("img_source");
        if (imgSources != null) {
            for (Iterator<String> it = imgSources.keys(); it.hasNext(); ) {
                String key = it.next();
                imageSources.put(key, imgSources.getString(key));
            }
        }



        // gift_package is required. Each element goes through GiftPackage.parse, which throws on
        // its own required keys.
        JSONArray packages = jsonObject.getJSONArray("gift_package");
        giftPackages = new ArrayList<>(packages.length());
        for (int i = 0; i < packages.length(); ++i) {
            GiftPackage pkg = new GiftPackage();
            pkg.parse(packages.getJSONObject(i));
            pkg.isBuyStatus();
            giftPackages.add(pkg);
            // Only the first package flagged as default is chosen. Later packages keep their
            // isDefault flag but do not move the index.
            if (defaultIndex < 0 && pkg.isDefault) {
                defaultIndex = i;
            }
        }

        // If no package is flagged, the first one becomes the default and its flag is set, so
        // getBuyLabel and other readers see it as default.
        if (defaultIndex < 0 && !giftPackages.isEmpty()) {
            defaultIndex = 0;
            giftPackages.get(0).isDefault = true;
        }

        selectedIndex = defaultIndex;
    }

    public String getBigBg() {
        return imageSources.get("big_bg");
    }

    public String getBigDiscountTag() {
        return imageSources.get("big_discount_tag");
    }

    public String getBigLabel() {
        return imageSources.get("big_label");
    }

    public String getPackageBackground() {
        return imageSources.get("package_background");
    }

    public String getIcon() {
        return imageSources.get("icon");
    }

    public String getSmallBanner() {
        return imageSources.get("small_banner");
    }

    public String getSmallItemBg() {
        return imageSources.get("small_item_bg");
    }

    public String getSmallMiddleBg() {
        return imageSources.get("small_middle_bg");
    }

    public String getSmallDiscountTag() {
        return imageSources.get("small_discount_tag");
    }

    public String getSmallLabel() {
        return imageSources.get("small_label");
    }

}
