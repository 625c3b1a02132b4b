/*
 * Runs the Facebook helper singleton against a Facebook SDK whose screens appear in the activity's
 * window under the tag StandInScreen.TAG. Each screen is answered by tapping its confirm or cancel
 * button. Entries in FacebookSdk.settings() make login, share or chosen Graph paths fail. Every
 * listener writes a short line into heard, so each test compares the whole sequence of outcomes.
 * Most tests log in first through logIn, because user data, friends, requests and logout all
 * depend on the session.
 */
package com.obterex.sdk.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.StandInScreen;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener2;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.st.region.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The social helper's jobs against the Facebook stand-in: each screen of the stand-in is answered
 * with a tap, and its result travels through the launcher activity's onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class ObterexFacebookHelperTest {

    /**
     * getInstance returns one helper shared by all tests, so setUp resets it instead of creating a
     * new one.
     */
    private final ObterexFacebookHelper helper = ObterexFacebookHelper.getInstance();
    private UnityPlayerActivity activity;
    /** What the listeners heard, in order. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The initialized flag and FacebookSdk are reset before the activity is built, so
        // initialize runs again against a fresh SDK.
        helper.setInitialized(false);
        FacebookSdk.reset();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // No app id in the manifest: the config's id is the one the SDK starts with.
        helper.initialize(new JSONObject().put("app_id", "1234567890"));
    }

    private void tap(String button) {
        // The first idle lets the helper attach its screen; the second lets the tap's result come
        // back through onActivityResult to the listener.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView().findViewWithTag(StandInScreen.TAG);
        assertNotNull("no Facebook screen is showing", screen);
        screen.findViewWithTag(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ObterexCallback loginCallback() {
        return new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Formats the user as "login <uid> <name> <email>"; an error appears as "login
                // <error>".
                heard.add("login " + result.optString("uid") + " " + result.optString("name") + " " + result.optString("email"));
            }

            @Override
            public void onError(ObterexError error) {
                heard.add("login " + error);
            }
        };
    }

    private void logIn() {
        helper.login(loginCallback());
        tap("confirm");
        // heard is cleared so the calling test only sees its own outcomes.
        heard.clear();
    }

    private OnFacebookAskPermissionListener askListener() {
        return new OnFacebookAskPermissionListener() {
            @Override
            public void onSuccess() {
                heard.add("granted");
            }

            @Override
            public void onError(ObterexError error) {
                heard.add("ask " + error);
            }
        };
    }

    private OnFacebookGetGameFriendsListener friendsListener() {
        return new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(JSONArray friends) {
                // For example, two friends give "friends 2 " followed by the first friend's name,
                // and none give "friends 0".
                heard.add("friends " + friends.length() + (friends.length() == 0 ? "" : " " + friends.optJSONObject(0).optString("name")));
            }

            @Override
            public void onError(ObterexError error) {
                heard.add("friends " + error);
            }
        };
    }

    @Test
    public void loginShowsTheScreenAndGivesTheUser() {
        helper.login(loginCallback());
        ShadowLooper.idleMainLooper();
        // Nothing is reported until the screen is answered.
        assertTrue(heard.isEmpty());
        tap("confirm");
        assertEquals(Arrays.asList("login 100000000000001 Test User test.user@example.com"), heard);
        assertTrue(helper.isUserLoggedIn());
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email")),
                AccessToken.getCurrentAccessToken().getPermissions());

        // Logged in already: no screen, the user comes straight from the Graph.
        helper.login(loginCallback());
        ShadowLooper.idleMainLooper();
        assertNull(activity.getWindow().getDecorView().findViewWithTag(StandInScreen.TAG));
        // The second login reports the same line as the first.
        assertEquals(2, heard.size());
        assertEquals(heard.get(0), heard.get(1));
    }

    @Test
    public void cancelledOrFailedLoginReportsItsError() throws Exception {
        helper.login(loginCallback());
        tap("cancel");
        // With "login" set to "error", confirming ends in FacebookException; cancelling gave
        // FacebookUserCanceledAction. The user stays logged out either way.
        FacebookSdk.settings().put("login", "error");
        helper.login(loginCallback());
        tap("confirm");
        assertEquals(Arrays.asList("login FacebookUserCanceledAction", "login FacebookException"), heard);
        assertFalse(helper.isUserLoggedIn());
    }

    @Test
    public void userDataInBothFormsAndAFailedGraphRequest() throws Exception {
        final List<SocialUser> users = new ArrayList<>();
        OnFacebookGetUserDataListener plain = new OnFacebookGetUserDataListener() {
            @Override
            public void onSuccess(SocialUser user) {
                users.add(user);
            }

            @Override
            public void onError(ObterexError error) {
                heard.add("plain " + error);
            }
        };
        OnFacebookGetUserDataListener2 detailed = new OnFacebookGetUserDataListener2() {
            @Override
            public void onSuccess(SocialUser user) {
                users.add(user);
            }

            @Override
            public void onError(ObterexError error, String msg) {
                heard.add("detailed " + error + " " + msg);
            }
        };
        // Before login, the detailed listener gets FacebookNotLoggedIn together with a message.
        helper.getUserData(detailed);
        assertEquals(Arrays.asList("detailed FacebookNotLoggedIn accessToken is null"), heard);
        heard.clear();

        logIn();
        helper.getUserData(plain);
        ShadowLooper.idleMainLooper();
        JSONObject json = users.get(0).toJson();
        // The icon URL is built from the user id, and accessToken is the current token.
        assertEquals("https://example.com/fb/100000000000001/picture.png", json.getString("iconUrl"));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), json.getString("accessToken"));

        // With /me failing, the plain listener gets only the error and the detailed one also gets
        // the failing path.
        FacebookSdk.settings().put("failing_graph_paths", new JSONArray().put("me"));
        helper.getUserData(plain);
        helper.getUserData(detailed);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("plain FacebookException", "detailed FacebookException the request to /me failed"), heard);
    }

    @Test
    public void friendsNeedThePermissionThatTheAskGives() {
        logIn();
        assertFalse(helper.hasFriendsPermission());
        // Without the friends permission, getGameFriends answers an empty list ("friends 0")
        // instead of an error.
        helper.getGameFriends(friendsListener());
        ShadowLooper.idleMainLooper();
        helper.askFriendsPermission(askListener());
        tap("confirm");
        assertTrue(helper.hasFriendsPermission());
        // Held already: no screen, success at once.
        helper.askFriendsPermission(askListener());
        // A second ask while the permission is held shows no screen and reports "granted" again.
        assertNull(activity.getWindow().getDecorView().findViewWithTag(StandInScreen.TAG));
        helper.getGameFriends(friendsListener());
        helper.getGameInvitableFriends(friendsListener());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("friends 0", "granted", "granted", "friends 2 Alice Friend", "friends 1 Carol Invite"), heard);
    }

    @Test
    public void gameRequestsGoToTheFriendsOrToTheGivenIds() {
        final List<String> ids = new ArrayList<>();
        OnFacebookSendGameRequestListener listener = new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> recipients) {
                ids.add(requestId);
                heard.add("request " + recipients);
            }

            @Override
            public void onError(ObterexError error) {
                heard.add("request " + error);
            }
        };
        // Before login, the request fails at once with FacebookNotLoggedIn.
        helper.sendGameRequest("Join me", listener);
        assertEquals(Arrays.asList("request FacebookNotLoggedIn"), heard);
        logIn();
        // Without ids the request goes to two friends; with an id it goes to that id alone;
        // cancelling reports FacebookUserCanceledAction.
        helper.sendGameRequest("Join me", listener);
        tap("confirm");
        helper.sendGameRequest("100000000000003", "Help me", listener);
        tap("confirm");
        helper.sendGameRequest("100000000000003", "Help me", listener);
        tap("cancel");
        assertEquals(Arrays.asList("request [100000000000002, 100000000000003]", "request [100000000000003]",
                "request FacebookUserCanceledAction"), heard);
        // Each request id is fifteen digits, and the two successful requests got different ids.
        assertTrue(ids.get(0).matches("\\d{15}") && !ids.get(0).equals(ids.get(1)));
    }

    @Test
    public void shareShowsTheDialogAndReportsHowItEnded() throws Exception {
        OnFacebookShareListener listener = new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                // The post id is the user id, an underscore and digits.
                heard.add("shared " + postId.matches("100000000000001_\\d+"));
            }

            @Override
            public void onError(ObterexError error) {
                heard.add("share " + error);
            }
        };
        logIn();
        helper.shareLink("https://example.com/game", "My game", "Come and play", null, listener);
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView().findViewWithTag(StandInScreen.TAG);
        // The share screen shows the link, then the title and description joined by ": ".
        assertTrue(screen.toString(), viewText(screen).contains("Link https://example.com/game\nMy game: Come and play"));
        tap("confirm");
        // The image share is cancelled. The Open Graph story then fails on confirm because "share"
        // is set to "error".
        helper.shareImage("https://example.com/game", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), listener);
        tap("cancel");
        FacebookSdk.settings().put("share", "error");
        helper.shareOpenGraphStory("game:beat", "level", "Level 3", "Beaten", null, "https://example.com/level/3", null, listener);
        tap("confirm");
        assertEquals(Arrays.asList("shared true", "share FacebookUserCanceledAction", "share FacebookException"), heard);
    }

    /**
     * Joins each TextView's text followed by "|" in depth-first order. Views that are neither text
     * nor groups add nothing.
     */
    private static String viewText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(viewText(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void eventsAreLoggedAndLogoutEndsTheSession() {
        // Before any login, the event is still recorded with the app id from the config as
        // "1234567890: level_up".
        helper.logEvent("level_up");
        assertEquals(Arrays.asList("1234567890: level_up"), AppEventsLogger.loggedEvents);
        logIn();
        // After logout, getGameFriends reports FacebookNotLoggedIn instead of an empty list.
        helper.logout();
        assertFalse(helper.isUserLoggedIn());
        helper.getGameFriends(friendsListener());
        assertEquals(Arrays.asList("friends FacebookNotLoggedIn"), heard);
    }
}
