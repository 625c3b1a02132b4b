/*
 * Reads one activity task from JSON and converts it into a StoreGroup. parse fills this object's
 * fields, gift packages and image map, then returns this, letting ActivityInfo parse and add a
 * task in one expression. toStoreGroup copies the group fields onto a new StoreGroup but passes
 * the same gift package list and image map, so changes made through either object show in both.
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

public class ActivityTask {

    public int totalScore;
    public int cardExpired;
    public long bufferExpired;
    private String taskId;
    private int isPageTurn;
    private String groupId;
    private String name;
    private String label;
    private String slogan;
    private String desc;
    private int taskNeed;
    private int taskProcess;
    private int recStatus;
    private boolean isSelected;
    private int isExtra;
    private int isRecommend;
    private List<GiftPackage> giftPackages;
    /**
     * Created with the object so toStoreGroup never hands out a null map; parsing twice into the
     * same task adds to the map rather than replacing it.
     */
    private Map<String, String> imgSource = new HashMap<>();

    public ActivityTask parse(JSONObject json) throws JSONException {
        json.optString("activity_id");
        taskId = json.optString("activity_task_id");
        groupId = json.optString("group_id");
        isExtra = json.optInt("is_extra");
        json.optInt("times");
        json.optString("gift_pool");
        isPageTurn = json.optInt("is_page_turn");
        json.optString("reset_time");
        label = json.optString("label");
        json.optString("group_lang_key");
        isRecommend = json.optInt("is_recommend");
        taskNeed = json.optInt("task_need");
        json.optInt("can_done_times");
        json.optInt("has_done_times");
        taskProcess = json.optInt("task_process");
        recStatus = json.optInt("rec_status");
        name = json.optString("name");
        slogan = json.optString("slogan");
        desc = json.optString("desc");
        isSelected = json.optBoolean("is_sel");
        cardExpired = json.optInt("card_expired");
        // buffer_expired is scaled by 1000, e.g. 90 becomes 90000, and is 0 when absent.
        bufferExpired = (json.optLong("buffer_expired")) * 1000L;
        totalScore = json.optInt("total_score");

        // gift_package is the one required key here: getJSONArray throws JSONException when it is
        // missing, leaving earlier fields set and aborting the caller's parse.
        final JSONArray packages = json.getJSONArray("gift_package");
        giftPackages = new ArrayList<>(packages.length());
        for (int i = 0; i < packages.length(); i++) {
            final GiftPackage item = new GiftPackage();
            item.parse(packages.getJSONObject(i));
            giftPackages.add(item);
        }

        final JSONObject imgJson = json.optJSONObject("img_source");
        if (null != imgJson) {
            final Iterator<String> iterator = imgJson.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                imgSource.put(key, imgJson.getString(key));
            }
        }

        return this;
    }

    public String getTaskId() {
        return taskId;
    }

    public List<GiftPackage> getGiftPackages() {
        return giftPackages;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getExtra() {
        return isExtra;
    }

    public String getTaskName() {
        return name;
    }

    public int getRecStatus() {
        return recStatus;
    }

    public int getTaskNeed() {
        return taskNeed;
    }

    public int getTaskProcess() {
        return taskProcess;
    }

    /**
     * 是否选中礼包
     */
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Each call creates a new StoreGroup; fields not copied here, such as taskNeed and recStatus,
     * do not reach the group.
     */
    public StoreGroup toStoreGroup() {
        StoreGroup group = new StoreGroup();
        group.groupId = groupId;
        group.name = name;
        group.desc = desc;
        group.giftPackages = giftPackages;
        group.label = label;
        group.isRecommend = isRecommend;
        group.isPageTurn = isPageTurn;
        group.imageSources = imgSource;
        return group;
    }
}
