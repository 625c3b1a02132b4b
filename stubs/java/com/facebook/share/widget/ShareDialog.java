/*
 * Stand-in for the Facebook SDK's share.widget.ShareDialog (see com.facebook.FacebookSdk): the
 * stand-in's share screen shows what is shared; a post gives the id "<user id>_<number>".
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.StandInScreen;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import org.json.JSONObject;

import java.util.concurrent.ThreadLocalRandom;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(FacebookSdk.SHARE_REQUEST_CODE, callback, result -> new Sharer.Result(result.getStringExtra("post_id")));
    }

    /**
     * Unlike the SDK, which passes the content to the Facebook app or a web dialog, this stub only
     * shows it as text on StandInScreen.
     */
    public void show(ShareContent content) {
        JSONObject settings = FacebookSdk.settings();
        final JSONObject user = settings.optJSONObject("user");
        StandInScreen.show(activity, FacebookSdk.SHARE_REQUEST_CODE, "Share on Facebook as " + user.optString("name"),
                String.valueOf(content), "Post", settings.optString("share"),
                () -> new Intent().putExtra("post_id", user.optString("id") + "_" + ThreadLocalRandom.current().nextLong(1000000000L, 9999999999L)));
    }
}
