package com.lorlabex.giftstore.model;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

public class TipsConfig {

    public String tips;
    public String name;

    public long   interval;
    public long   tipsTimes;
    public long   expireTime;

    public int count;

    /**
     * Only type, tips and tips_times are written. name, interval, expireTime and count are left
     * out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "type", "tips");
        JsonUtil.put(json, "tips", tips);
        JsonUtil.put(json, "tips_times", tipsTimes);
        return json;
    }

}
