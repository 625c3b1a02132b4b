/*
 * Stand-in for the Facebook SDK's share.widget.GameRequestDialog (see com.facebook.FacebookSdk):
 * the stand-in's request screen sends the message to the ids in "to", or to all the test user's
 * friends when "to" is not set; a sent request gives a new request id and those recipients.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.StandInScreen;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class GameRequestDialog {

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.register(FacebookSdk.GAME_REQUEST_CODE, callback,
                result -> new Result(result.getStringExtra("request"), result.getStringArrayListExtra("to")));
    }

    public void show(GameRequestContent content) {
        JSONObject settings = FacebookSdk.settings();
        final ArrayList<String> recipients = new ArrayList<>();
        List<String> names = new ArrayList<>();
        JSONArray friends = settings.optJSONArray("friends");
        if (content.getTo() != null) {
            recipients.addAll(Arrays.asList(content.getTo().split(",")));
        }
        for (int i = 0; friends != null && i < friends.length(); i++) {
            JSONObject friend = friends.optJSONObject(i);
            // With no "to", every friend in the settings becomes a recipient here, while the SDK's
            // dialog lets the user pick friends.
            if (content.getTo() == null) {
                recipients.add(friend.optString("id"));
            }
            if (recipients.contains(friend.optString("id"))) {
                names.add(friend.optString("name"));
            }
        }
        StandInScreen.show(activity, FacebookSdk.GAME_REQUEST_CODE, "Send a game request",
                "\"" + content.getMessage() + "\"\nTo: " + (names.isEmpty() ? recipients : names), "Send",
                settings.optString("game_request"),
                () -> new Intent().putExtra("request", String.valueOf(ThreadLocalRandom.current().nextLong(100000000000000L, 999999999999999L)))
                        .putStringArrayListExtra("to", recipients));
    }
}
