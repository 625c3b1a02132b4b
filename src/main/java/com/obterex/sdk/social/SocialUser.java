package com.obterex.sdk.social;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * A player's profile on a social platform, with the token that the sign-in gave.
 */
public class SocialUser {

    private final String uid;
    private final String iconUrl;
    private final String name;
    private final String gender;
    private final String email;
    private final String accessToken;

    public SocialUser(String uid, String iconUrl, String name, String gender, String email, String accessToken) {
        this.uid = uid;
        this.iconUrl = iconUrl;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The profile for the game; a value that the platform did not give is left out. */
    public JSONObject toJson() {
        JSONObject json = JsonUtil.put("uid", uid);
        JsonUtil.put(json, "iconUrl", iconUrl);
        JsonUtil.put(json, "name", name);
        JsonUtil.put(json, "gender", gender);
        JsonUtil.put(json, "email", email);
        JsonUtil.put(json, "accessToken", accessToken);
        return json;
    }
}
