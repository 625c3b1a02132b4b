/*
 * Builds a named group of GiftPackage objects from JSON through the static fromJson. Each package
 * is parsed by GiftPackage.parse, so any package error aborts the whole group.
 */
package com.lorlabex.giftstore.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftGroup {

    public List<GiftPackage> giftPackages;
    private String groupId;
    private String desc;
    private String name;

    public static GiftGroup fromJson(JSONObject jsonObject) throws JSONException {
        GiftGroup group = new GiftGroup();
        group.groupId = jsonObject.optString("group_id");
        group.name = jsonObject.optString("name");
        group.desc = jsonObject.optString("desc");

        // gift_package must be present or getJSONArray throws. An empty array gives an empty,
        // non-null list.
        JSONArray packages = jsonObject.getJSONArray("gift_package");
        group.giftPackages = new ArrayList<>();
        for (int i = 0; i < packages.length(); ++i) {
            GiftPackage pkg = new GiftPackage();
            pkg.parse(packages.getJSONObject(i));
            group.giftPackages.add(pkg);
        }

        return group;
    }

    public String getDesc() {
        return desc;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

}
