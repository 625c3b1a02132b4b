/*
 * Stand-in for the Facebook SDK (com.facebook.*), a sign-in and social service that is not
 * rebuilt here: only the members that the social helper calls. FacebookSdk holds the app id, the
 * request codes of its screens and the settings of the test account, read from
 * stubs/java/com/facebook/test-user.json (relative to the working directory, the project root):
 *   user                  the signed-in test user (id, name, email, gender, picture URL)
 *   grantable_permissions the permissions that the user grants when a login asks for them; the
 *                         others are declined
 *   friends               the user's friends who play the game (/me/friends, game requests)
 *   invitable_friends     what /me/invitable_friends answers
 *   login, game_request, share
 *                         what the screen's confirm button ends in: success, cancel or error
 *                         (its cancel button always cancels)
 *   failing_graph_paths   Graph paths (e.g. "me") that answer with an error
 */
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FacebookSdk {

    public static final String SETTINGS_FILE = "stubs/java/com/facebook/test-user.json";
    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    /** The request codes of the SDK's screens; their results come back through onActivityResult. */
    public static final int LOGIN_REQUEST_CODE = 0x5B10;
    public static final int SHARE_REQUEST_CODE = 0x5B11;
    public static final int GAME_REQUEST_CODE = 0x5B12;
    private static final int REQUEST_CODE_COUNT = 16;

    private static String applicationId;
    private static JSONObject settings;

    private FacebookSdk() {
    }

    /** Starts the SDK. The app id is the one set before, or else the manifest's; with none it throws. */
    public static synchronized void sdkInitialize(Context context) {
        if (applicationId == null) {
            try {
                Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                applicationId = metaData == null ? null : metaData.getString(APPLICATION_ID_PROPERTY);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (applicationId == null || applicationId.isEmpty()) {
            throw new FacebookException("No Facebook app id: call setApplicationId or add "
                    + APPLICATION_ID_PROPERTY + " to the manifest before sdkInitialize");
        }
        settings();
    }

    public static synchronized void setApplicationId(String id) {
        applicationId = id;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= LOGIN_REQUEST_CODE && requestCode < LOGIN_REQUEST_CODE + REQUEST_CODE_COUNT;
    }

    /** The test account's settings, read from the settings file on first use. */
    public static synchronized JSONObject settings() {
        if (settings == null) {
            try {
                settings = new JSONObject(new String(Files.readAllBytes(Paths.get(SETTINGS_FILE)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new FacebookException("cannot read " + SETTINGS_FILE + ": " + e);
            }
        }
        return settings;
    }

    /** Back to a fresh install: no app id, no signed-in user, no logged events, settings read again. */
    public static synchronized void reset() {
        applicationId = null;
        settings = null;
        AccessToken.setCurrentAccessToken(null);
        AppEventsLogger.loggedEvents.clear();
    }
}
