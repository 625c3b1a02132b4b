/*
 * Parses a window icon from one JSON object: its event triple, trigger id, display flags, image
 * sources and attached StoreGroup.
 */
package com.lorlabex.giftstore.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowIcon {

    public String eventType;
    public String eventId;
    public String eventValue;

    public String iconName;
    public String iconDefault;
    public String triggerId;
    public Map<String, String> imgSource = new HashMap<>();
    public boolean isPop;
    public boolean dot;
    public StoreGroup group;

    /**
     * event_type and event_value are required and throw JSONException when missing; the other
     * fields default to empty or false.
     */
    public void parse(JSONObject obj) throws JSONException {
        this.iconName = obj.optString("icon_name");
        this.iconDefault = obj.optString("icon_default");
        this.triggerId = obj.optString("trigger_id");
        this.eventId = obj.optString("event_id");
        this.eventType = obj.getString("event_type");
        this.eventValue = obj.getString("event_value");
        this.isPop = obj.optBoolean("is_pop");
        this.dot = obj.optBoolean("dot");
        JSONObject imgSource = obj.optJSONObject("img_source");
        // Entries are added to the existing map without clearing it, so parsing twice into one
        // instance keeps old keys, and a repeated key takes the latest value. An empty or missing
        // img_source adds nothing.
        if (imgSource != null && imgSource.length() != 0) {
            Iterator<String> it = imgSource.keys();
            while (it.hasNext()) {
                String key = it.next();
                this.imgSource.put(key, imgSource.optString(key));
            }
        }
        JSONObject jsObj = obj.optJSONObject("group_data");
        // group is always replaced, even when group_data is absent; it is then left unparsed. -1 is
        // passed as the template.
        this.group = new StoreGroup();
        if (jsObj != null) {
            this.group.parse(jsObj, -1);
        }
    }
}
