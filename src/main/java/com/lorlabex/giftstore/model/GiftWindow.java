/*
 * Abstract base for a store window parsed from JSON. Subclasses fix windowType through the
 * constructor, and parse fills the shared fields. It builds StoreGroup lists for the regular,
 * growth-fund and map group arrays, plus an optional GiftGroup for free items.
 */
package com.lorlabex.giftstore.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GiftWindow {

    public final int windowType;
    public String windowId, title, windowKey;
    public List<StoreGroup> groups;
    public List<StoreGroup> mapGroups;
    public List<StoreGroup> growthFundGroups;
    public int packageTpl;
    public int isRecommend;
    public boolean hasDot;
    public boolean flag;
    public String filterId;
    public String filterGroup;
    public GiftGroup freeGroup;
    public GiftWindow(int windowType) {
        this.windowType = windowType;
    }

    /**
     * title and group_data are required and throw JSONException when absent; every other key is
     * optional. packageTpl must be read before the group loops because each StoreGroup is parsed
     * with it.
     */
    public void parse(JSONObject jo) throws JSONException {
        this.windowId = jo.optString("window_id");
        this.windowKey = jo.optString("window_key");
        this.title = jo.getString("title");
        this.filterId = jo.optString("filter_id");
        this.filterGroup = jo.optString("filter_group");
        this.packageTpl = jo.optInt("package_tpl");
        this.isRecommend = jo.optInt("is_recommend");
        String winImg = jo.optString("window_bg_img");
        this.hasDot = jo.optBoolean("dot");

        JSONArray groupData = jo.getJSONArray("group_data");
        this.groups = new ArrayList<>(groupData.length());
        for (int i = 0; i < groupData.length(); i++) {
            StoreGroup storeGroup = new StoreGroup();
            storeGroup.parse(groupData.getJSONObject(i), packageTpl);
            this.groups.add(storeGroup);
        }

        // Growth-fund and map groups are always reset to a list, empty when the key is missing, so
        // after parse they can be iterated without null checks. groups, by contrast, is built only
        // from the required array.
        JSONArray groupGrowthFund = jo.optJSONArray("activity_growth_fund");
        this.growthFundGroups = new ArrayList<>();
        if (null != groupGrowthFund) {    
            for (int i = 0; i < groupGrowthFund.length(); i++) {
                StoreGroup storeGroup = new StoreGroup();
                storeGroup.parse(groupGrowthFund.getJSONObject(i), packageTpl);
                this.growthFundGroups.add(storeGroup);
            }
        }

        JSONArray mapGroupData = jo.optJSONArray("map_group_data");
        this.mapGroups = new ArrayList<>();
        if (null != mapGroupData) {
            for (int i = 0; i < mapGroupData.length(); i++) {
                StoreGroup storeGroup = new StoreGroup();
                storeGroup.parse(mapGroupData.getJSONObject(i), packageTpl);
                this.mapGroups.add(storeGroup);
            }
        }
        // freeGroup is assigned only when free_group_data is present; otherwise it keeps whatever
        // value it held before.
        JSONObject jsFree = jo.optJSONObject("free_group_data");
        if (jsFree != null) {
            this.freeGroup = GiftGroup.fromJson(jsFree);
        }
    }
}
