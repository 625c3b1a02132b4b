/*
 * A menu entry for the mall, serialized to JSON by toJson for a caller outside this class. Fields
 * are public and filled in by callers. toJson fills an empty icon from the configured resource URL
 * and keeps it on the object.
 */
package com.lorlabex.giftstore.model;

import android.text.TextUtils;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * 商城入口.
 */
public class MallEntryInfo {

    /**
     * Defaults to "mall" and is written as the type key unless a caller replaces it.
     */
    public String type = "mall";
    /**是否显示红点.*/
    public boolean dot;
    public boolean status;
    public String icon;
    public String name;
    /**此入口过期时间.*/
    public long endTime;
    /**红点数.*/
    public int dotNum;
    public int windowId;
    public String windowKey;
    public String activityId;
    public String activityType;
    public String productId;
    public String groupId;
    public String packageId;
    public int windowType;
    /**活动 id*/
    public String eventId;

    public JSONObject toJson() {
        // Changes the field itself, so the generated URL stays for later calls and the config is
        // read only while icon is empty or null.
        if (TextUtils.isEmpty(icon)) {
            icon = GiftImageUrlUtil.buildImageUrl(KGGiftStore.get().getConfig().getResourceUrl());
        }

        JSONObject json = new JSONObject();
        JsonUtil.put(json, "type", type);
        JsonUtil.put(json, "dot", dot);
        JsonUtil.put(json, "status", status);
        JsonUtil.put(json, "icon", icon);
        JsonUtil.put(json, "name", name);
        // endTime is held in milliseconds and written as whole seconds. Integer division
        // truncates, so 5999 becomes 5.
        JsonUtil.put(json, "end_time", endTime / 1000);
        JsonUtil.put(json, "dot_num", dotNum);
        JsonUtil.put(json, "window_id", windowId);
        JsonUtil.put(json, "window_key", windowKey);
        JsonUtil.put(json, "activity_id", activityId);
        JsonUtil.put(json, "activity_type", activityType);
        JsonUtil.put(json, "product_id", productId);
        JsonUtil.put(json, "group_id", groupId);
        JsonUtil.put(json, "package_id", packageId);
        JsonUtil.put(json, "window_type", windowType);
        JsonUtil.put(json, "event_id", eventId);
        return json;
    }

}
