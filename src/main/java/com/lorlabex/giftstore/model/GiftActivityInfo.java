/*
 * Reads one activity group from JSON, including its list of GiftPackage objects and a map of image
 * keys to sources. toStoreGroup then turns that parsed state into a StoreGroup for display. parse
 * must run first, because toStoreGroup copies whatever the fields hold at that moment. Three
 * getters expose the activity task id, group id and rec status, which StoreGroup does not carry.
 */
package com.lorlabex.giftstore.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftActivityInfo {
    private String activityTaskId;
    private String eventId;
    private String eventValue;
    private String groupId;
    private int isPageTurn;
    private String label;
    private int isRecommend;
    private int recStatus;
    private String name;
    private String desc;
    private String slogan;
    private List<GiftPackage> giftPackages;
    private Map<String, String> imageSources = new HashMap<>();

    /**
     * Copies fields one by one into a new StoreGroup. Only references are assigned, so the
     * returned group shares this object's giftPackages list and imageSources map. A later change
     * to either is seen by both. activityTaskId, recStatus and slogan are not copied.
     */
    public StoreGroup toStoreGroup(boolean isBought) {
        StoreGroup group = new StoreGroup();
        group.groupId = groupId;
        group.name = name;
        group.desc = desc;
        group.giftPackages = giftPackages;
        group.label = label;
        group.isRecommend = isRecommend;
        group.isPageTurn = isPageTurn;
        group.imageSources = imageSources;
        group.eventValue = eventValue;
        group.eventId = eventId;
        return group;
    }

    public GiftActivityInfo parse(JSONObject jsonObject) throws JSONException {
        jsonObject.optInt("id");
        jsonObject.optInt("activity_id");
        activityTaskId = jsonObject.optString("activity_task_id");
        eventId = jsonObject.optString("event_id");
        eventValue = jsonObject.optString("event_value");
        groupId = jsonObject.optString("group_id");
        jsonObject.optInt("times");
        jsonObject.optInt("order");
        jsonObject.optString("gift_pool");
        isPageTurn = jsonObject.optInt("is_page_turn");
        jsonObject.optLong("reset_time");
        label = jsonObject.optString("label");
        jsonObject.optString("group_lang_key");
        isRecommend = jsonObject.optInt("is_recommend");
        jsonObject.optString("group_img_key");
        recStatus = jsonObject.optInt("rec_status");
        jsonObject.optBoolean("is_read");
        name = jsonObject.optString("name");
        desc = jsonObject.optString("desc");
        slogan = jsonObject.optString("slogan");

        // gift_package is required: getJSONArray throws JSONException when the key is missing,
        // whereas the opt* reads above fall back to "" or 0.
        JSONArray packages = jsonObject.getJSONArray("gift_package");
        giftPackages = new ArrayList<>(packages.length());
        for (int i = 0; i < packages.length(); ++i) {
            GiftPackage pkg = new GiftPackage();
            pkg.parse(packages.getJSONObject(i));
            giftPackages.add(pkg);
        }

        // img_source is optional. Entries are added to the existing map without clearing it, so
        // parsing twice merges both sets of keys and later values win.
        JSONObject imgSources = jsonObject.optJSONObject("img_source");
        if (imgSources != null) {
            for (Iterator<String> it = imgSources.keys(); it.hasNext(); ) {
                String key = it.next();
                imageSources.put(key, imgSources.getString(key));
            }
        }

        // Returns this, so a caller can write new GiftActivityInfo().parse(json) in one
        // expression.
        return this;
    }

    public String getActivityTaskId() {
        return activityTaskId;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getRecStatus() {
        return recStatus;
    }
}
