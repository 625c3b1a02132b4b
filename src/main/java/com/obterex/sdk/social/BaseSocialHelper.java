package com.obterex.sdk.social;

import android.content.Intent;

import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

/**
 * What each social platform's helper offers the SDK: set-up from its config, sign-in and the
 * activity results of the platform's screens.
 */
public abstract class BaseSocialHelper {

    protected JSONObject helperConfig;
    protected boolean helperInitialized;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    /** Marks the helper set up or not; turning it off drops its config. */
    public void setInitialized(boolean isInitialized) {
        helperInitialized = isInitialized;
        if (!isInitialized) {
            helperConfig = null;
        }
    }

    public abstract void initialize(JSONObject helperConfig) throws Exception;

    /** The platform's short name, e.g. "fb". */
    public abstract String getPlatformName();

    public abstract void login(ObterexCallback callback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
