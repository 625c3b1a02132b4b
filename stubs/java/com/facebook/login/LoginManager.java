/*
 * Stand-in for the Facebook SDK's login.LoginManager (see com.facebook.FacebookSdk). A login shows
 * the stand-in's login screen for the test user; its result comes back through the activity's
 * onActivityResult to the CallbackManager. A successful login makes a new current token that holds
 * the permissions held before and those asked for that the test user grants.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.StandInScreen;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(FacebookSdk.LOGIN_REQUEST_CODE, callback, result -> {
            AccessToken.setCurrentAccessToken(new AccessToken(result.getStringExtra("access_token"), result.getStringArrayListExtra("permissions")));
            return new LoginResult();
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    /**
     * Read and publish logins take the same path here, with no check of the permissions' kind,
     * unlike the SDK, which throws a FacebookException for a permission of the wrong kind.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        // Only the token is cleared here; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, final Collection<String> permissions) {
        JSONObject settings = FacebookSdk.settings();
        final JSONObject user = settings.optJSONObject("user");
        final JSONArray grantable = settings.optJSONArray("grantable_permissions");
        StandInScreen.show(activity, FacebookSdk.LOGIN_REQUEST_CODE, "Log in to app " + FacebookSdk.getApplicationId(),
                "Continue as " + user.optString("name") + "?\nThe app asks for: " + String.join(", ", permissions),
                "Continue", settings.optString("login"), () -> {
                    Set<String> granted = new LinkedHashSet<>();
                    AccessToken before = AccessToken.getCurrentAccessToken();
                    if (before != null) {
                        granted.addAll(before.getPermissions());
                    }
                    for (String permission : permissions) {
                        for (int i = 0; grantable != null && i < grantable.length(); i++) {
                            if (permission.equals(grantable.optString(i))) {
                                granted.add(permission);
                            }
                        }
                    }
                    return new Intent().putExtra("access_token", "EAAB" + UUID.randomUUID().toString().replace("-", ""))
                            .putStringArrayListExtra("permissions", new ArrayList<>(granted));
                });
    }
}
