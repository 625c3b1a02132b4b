/*
 * Wraps the Facebook Android SDK behind the shared social-helper interface as one eagerly created
 * instance. initialize reads an app id and extra permissions from a JSON config, starts the SDK
 * and creates the CallbackManager. Every login, permission, share and game-request flow registers
 * its callback on that CallbackManager. Those flows open Facebook UI on the current activity, and
 * their results reach the callbacks only when the host passes activity results to
 * onActivityResult. Profile and friends lookups are asynchronous Graph requests keyed on the
 * current access token, and the login flow reports each outcome to AccountEagle before calling
 * back.
 */
package com.obterex.sdk.social.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener2;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.sdk.utils.ContextUtils;
import com.lorlabex.tools.KGLog;

import dw.sdk.social.facebook.Version;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexFacebookHelper extends BaseSocialHelper {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same appId, permissions, CallbackManager and cached user.
     */
    private static final ObterexFacebookHelper instance = new ObterexFacebookHelper();

    private String appId;
    /**
     * Holds the default permissions plus any listed under "permissions" in the config. It is a
     * Set, so a permission named in both places appears once. It is null before initialize and
     * after setInitialized(false), when getPermissions falls back to DEFAULT_PERMISSIONS.
     */
    private Set<String> facebookPermissionsFromConfig;
    private static final List<String> DEFAULT_PERMISSIONS =
            Arrays.asList("public_profile", "email");
    /**
     * Created in initialize. The login, permission, share and game-request flows register on it,
     * and onActivityResult feeds it, so it must exist before any of those flows start.
     */
    private CallbackManager callbackManager;

    /**
     * Profile from the most recent successful getUserData, replaced each time either overload
     * succeeds.
     */
    private SocialUser user;

    /**
     * Fields asked of /me and of the friends list. Gender is not among them, so the gender read in
     * getUserData stays null unless the response carries it anyway.
     */
    private static final String GRAPH_FIELDS = "id,name,email,picture";
    private static final String PUBLISH_PERMISSION = "publish_actions";
    private static final String FRIENDS_PERMISSION = "user_friends";

    private static final String LOG_TAG = "sdk-log-facebook";

    static {
        // Runs once when the class is loaded, before the singleton is first handed out.
        Version.print();
    }

    public static ObterexFacebookHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // A second call returns at once and keeps the first config, even if the new one differs.
        if (isHelperInitialized()) {
            return;
        }

        // getString throws JSONException when app_id is missing. That aborts initialize before the
        // flag is set, so the helper stays uninitialized.
        appId = helperConfig.getString("app_id");

        // Starting from the defaults means the set is never empty after initialize. Example: a
        // config with ["email","user_friends"] yields {public_profile, email, user_friends}, with
        // email kept once.
        facebookPermissionsFromConfig = new HashSet<>(DEFAULT_PERMISSIONS);

        if (helperConfig.has("permissions")) {
            //add from settings permissions
            JSONArray permissionsArray = helperConfig.getJSONArray("permissions");
            for (int i = 0; i < permissionsArray.length(); i++) {
                // A failure reading any entry also aborts initialize before the SDK is started.
                facebookPermissionsFromConfig.add(permissionsArray.getString(i));
            }
        }

        // The config's app id is set first: the SDK needs one when it starts.
        FacebookSdk.setApplicationId(appId);
        // Requires ContextUtils to have a current activity at this point; only that activity's
        // application context is handed to the SDK.
        FacebookSdk.sdkInitialize(ContextUtils.getCurrentActivity().getApplicationContext());

        // Must come after the SDK is initialized, and before any flow that registers a callback on
        // it.
        callbackManager = CallbackManager.Factory.create();

        // Both fields are set last, so a failure in any step above leaves the helper reported as
        // uninitialized and a later call runs the whole setup again.
        this.helperConfig = helperConfig;
        this.helperInitialized = true;
    }

    @Override
    public void setInitialized(boolean isInitialized) {
        try {
            // The base class runs first. The clean-up below runs only when the helper is being
            // switched off.
            super.setInitialized(isInitialized);
            if (!isInitialized) {
                // Ending the Facebook session makes isUserLoggedIn false afterwards. Nulling the
                // permissions sends getPermissions back to the defaults.
                logout();
                appId = null;
                facebookPermissionsFromConfig = null;
            }
        }catch (Throwable e) {
            // Any failure, for example from the SDK logout, is logged and swallowed, so this
            // method never throws to its caller.
            Log.w(LOG_TAG, "ObterexFacebookHelper.setInitialized error", e);
        }
    }

    @Override
    public String getPlatformName() {
        // Short platform key handed to the shared social layer.
        return "fb";
    }

    @Override
    public void login(final ObterexCallback callback) {
        //user logged in to platform
        if (isUserLoggedIn()) {
            // An existing token skips the login dialog. The profile is fetched straight away and
            // reported exactly as after a fresh login.
            getUserData(new OnFacebookGetUserDataListener2() {
                @Override
                public void onSuccess(SocialUser user) {
                    // Success is recorded with the Facebook uid and token before the caller hears
                    // of it. The caller then receives SocialUser.toJson().
                    JSONObject authInfo = AccountEagle.authInfo(ObterexAccountType.Facebook, user.getUid(), user.getAccessToken());
                    AccountEagle.socialAuth(authInfo, true, 0, "ok");

                    callback.onSuccess(user.toJson());
                }

                @Override
                public void onError(ObterexError error, String msg) {
                    JSONObject authInfo = AccountEagle.authInfo(ObterexAccountType.Facebook, null, null);
                    // Failure is recorded with no uid or token, and a detail text of the form
                    // "<error message> # <detail>", e.g. the FacebookNotLoggedIn text followed by
                    // " # accessToken is null".
                    String eagleMsg = error.getErrorMsg() + " # " + msg;
                    AccountEagle.socialAuth(authInfo, false, error.getIntValue(), eagleMsg);

                    callback.onError(error);
                }
            });
            // Returning here keeps the login dialog from opening when a session already exists.
            return;
        }

        //user not logged in to platform
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // A granted login is not enough on its own. The profile must be fetched
                        // with the new token before the caller is told, so a Graph failure after a
                        // good login still ends in onError.
                        getUserData(new OnFacebookGetUserDataListener2() {
                            @Override
                            public void onSuccess(SocialUser user) {
                                JSONObject authInfo = AccountEagle.authInfo(ObterexAccountType.Facebook, user.getUid(), user.getAccessToken());
                                AccountEagle.socialAuth(authInfo, true, 0, "ok");

                                callback.onSuccess(user.toJson());
                            }

                            @Override
                            public void onError(ObterexError error, String msg) {
                                JSONObject authInfo = AccountEagle.authInfo(ObterexAccountType.Facebook, null, null);
                                String eagleMsg = error.getErrorMsg() + " # " + msg;
                                AccountEagle.socialAuth(authInfo, false, error.getIntValue(), eagleMsg);

                                callback.onError(error);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        // On cancel and on SDK error the order is the same. The outcome is first
                        // recorded to AccountEagle with the matching ObterexError code and text,
                        // then passed to the caller, and only then traced to BI at warning or
                        // error level.
                        AccountEagle.socialAuth(
                                AccountEagle.authInfo(ObterexAccountType.Facebook, null, null),
                                false, ObterexError.FacebookUserCanceledAction.getIntValue(),
                                ObterexError.FacebookUserCanceledAction.getErrorMsg()
                        );

                        callback.onError(ObterexError.FacebookUserCanceledAction);

                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.warning,
                                "[ObterexFacebookHelper] login onCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        AccountEagle.socialAuth(
                                AccountEagle.authInfo(ObterexAccountType.Facebook, null, null),
                                false, ObterexError.FacebookException.getIntValue(),
                                ObterexError.FacebookException.getErrorMsg()
                        );

                        callback.onError(ObterexError.FacebookException);

                        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                                "[ObterexFacebookHelper] login onError = " + error.toString());
                    }
                }
        );
        // The callback above is registered before the login starts, so the result delivered
        // through onActivityResult finds a receiver. The permissions are the config set, or the
        // defaults once it is cleared.
        Collection<String> permissions = getPermissions();
        Log.w(LOG_TAG, "ObterexFacebookHelper.login" + permissions);
        // Opens the login UI on the current activity. The outcome arrives later, through
        // callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(
                ContextUtils.getCurrentActivity(), permissions);
    }

    @Override
    public void logout() {
        // Ends the SDK session, so getAccessToken returns null afterwards and isUserLoggedIn
        // reports false.
        LoginManager.getInstance().logOut();
    }

    @Override
    public boolean isUserLoggedIn() {
        // Login state is judged only by the presence of a current SDK token.
        return getAccessToken() != null;
    }

    /**
     * Callers receive both an ObterexError and a detail message; the other overload passes only
     * the error.
     */
    public void getUserData(final OnFacebookGetUserDataListener2 listener) {
        final AccessToken accessToken = getAccessToken();
        // Without a token no request is made, and the listener is told at once, within this call.
        if (accessToken == null) {
            listener.onError(ObterexError.FacebookNotLoggedIn, "accessToken is null");
            return;
        }

        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        // A Graph error ends here with the error's message as detail, and the
                        // object is not read.
                        if (response.getError() != null) {
                            listener.onError(ObterexError.FacebookException, response.getError().getErrorMessage());
                            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                                    "[ObterexFacebookHelper] getUserData GraphRequest onCompleted response error = " + response.getError().toString());
                            return;
                        }

                        KGLog.i(LOG_TAG, "ObterexFacebookHelper.getUserData: " + object);

                        try {
                            String uid = null;

                            // Each field is optional: a missing key leaves that value null rather
                            // than failing the whole profile.
                            if (object.has("id")) {
                                uid = object.getString("id");
                            }

                            String name = null;

                            if (object.has("name")) {
                                name = object.getString("name");
                            }

                            String email = null;

                            if (object.has("email")) {
                                email = object.getString("email");
                            }

                            String gender = null;
                            if (object.has("gender")) {
                                gender = object.getString("gender");
                            }

                            String iconUrl = null;
                            // picture.data.url is read as a chain. A missing or mistyped level at
                            // any depth leaves iconUrl null, and the exception is ignored.
                            try {
                                iconUrl = object
                                        .getJSONObject("picture")
                                        .getJSONObject("data")
                                        .getString("url");
                            } catch (Exception ignored) {
                            }

                            // The token string comes from the token captured before the request,
                            // so it is the token the profile was fetched with.
                            user = new SocialUser(uid, iconUrl, name, gender, email, accessToken.getToken());

                            listener.onSuccess(user);
                        } catch (Exception e) {
                            KGLog.w(LOG_TAG, "ObterexFacebookHelper.getUserData.onCompleted Exception", e);
                            listener.onError(ObterexError.FacebookGetUserDataFailed, e.getLocalizedMessage());
                            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                                    "[ObterexFacebookHelper] getUserData GraphRequest onCompleted response data exception");
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Graph returns only the requested fields, here id, name, email and picture.
        parameters.putString("fields", GRAPH_FIELDS);
        request.setParameters(parameters);
        // The request runs asynchronously, so this method returns before the listener is called.
        request.executeAsync();
    }

    /**
     * Same Graph lookup and parsing as the overload above, but its errors carry no detail message.
     */
    public void getUserData(final OnFacebookGetUserDataListener listener) {
        final AccessToken accessToken = getAccessToken();
        if (accessToken == null) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        if (response.getError() != null) {
                            listener.onError(ObterexError.FacebookException);
                            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                                    "[ObterexFacebookHelper] getUserData GraphRequest onCompleted response error = " + response.getError().toString());
                            return;
                        }

                        KGLog.i(LOG_TAG, "ObterexFacebookHelper.getUserData: " + object);

                        try {
                            String uid = null;

                            if (object.has("id")) {
                                uid = object.getString("id");
                            }

                            String name = null;

                            if (object.has("name")) {
                                name = object.getString("name");
                            }

                            String email = null;

                            if (object.has("email")) {
                                email = object.getString("email");
                            }

                            String gender = null;
                            if (object.has("gender")) {
                                gender = object.getString("gender");
                            }

                            String iconUrl = null;
                            try {
                                iconUrl = object
                                        .getJSONObject("picture")
                                        .getJSONObject("data")
                                        .getString("url");
                            } catch (Exception ignored) {
                            }

                            user = new SocialUser(uid, iconUrl, name, gender, email, accessToken.getToken());

                            listener.onSuccess(user);
                        } catch (Exception e) {
                            KGLog.w(LOG_TAG, "ObterexFacebookHelper.getUserData.onCompleted Exception", e);
                            listener.onError(ObterexError.FacebookGetUserDataFailed);
                            ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error,
                                    "[ObterexFacebookHelper] getUserData GraphRequest onCompleted response data exception");
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", GRAPH_FIELDS);
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void getGameFriends(final OnFacebookGetGameFriendsListener listener) {

        // Checked before the request, so with no token the Graph call is never made.
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        GraphRequest request = GraphRequest.newMyFriendsRequest(getAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {

                        // Any Graph error gives FacebookGetFriendsDataFailed. Otherwise the array
                        // is passed through as received.
                        if (graphResponse.getError() != null) {
                            listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                            return;
                        }

                        listener.onSuccess(jsonArray);
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", GRAPH_FIELDS);
        // A single page of at most 1000 friends is requested, and later pages are not followed.
        parameters.putString("limit", "1000");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Calls /me/invitable_friends directly and hands back its data array unchanged.
     */
    public void getGameInvitableFriends(final OnFacebookGetGameFriendsListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        Bundle params= new Bundle();
        // This is also a single page of at most 1000 entries.
        params.putString("limit", "1000");
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(), "/me/invitable_friends", params,
                HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A null response, a missing body or a missing data array all end in
                // FacebookGetFriendsDataFailed. An exception thrown by the listener's own
                // onSuccess also lands in the catch and is reported as that error.
                if (response != null) {
                    try {
                        JSONArray friends = response.getJSONObject().getJSONArray("data");
                        listener.onSuccess(friends);
                    } catch (Exception e) {
                        listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                    }
                } else {
                    listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Shows the share dialog. Like the game request, its result arrives through the
     * CallbackManager: the post id, or a cancel or an error.
     */
    private void share(ShareContent content, final OnFacebookShareListener listener) {
        // A new dialog is built for each share, bound to the current activity.
        ShareDialog dialog = new ShareDialog(ContextUtils.getCurrentActivity());
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // The post id is passed through unchecked.
                listener.onSuccess(result.getPostId());
            }

            @Override
            public void onCancel() {
                listener.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(FacebookException e) {
                listener.onError(ObterexError.FacebookException);
            }
        });
        dialog.show(content);
    }

    public void shareLink(String contentUrl, String contentTitle, String contentDescription, String imageUrl, final OnFacebookShareListener listener) {
        // Null strings become null Uris through toUri, so any of the link fields can be left out.
        share(new ShareLinkContent.Builder()
                .setContentUrl(toUri(contentUrl))
                .setContentTitle(contentTitle)
                .setContentDescription(contentDescription)
                .setImageUrl(toUri(imageUrl))
                .build(), listener);
    }

    public void shareOpenGraphStory(String actionType, String objectType, String objectTitle, String objectDescription, String objectImageUrl, String contentUrl, String imageUrl, final OnFacebookShareListener listener) {
        // objectType serves three purposes: it is the object's og:type, the action property that
        // holds the object, and the preview property name. Example: objectType "books.book" stores
        // the object under "books.book" on the action and points the preview at that same
        // property.
        ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                .putString("og:type", objectType)
                .putString("og:title", objectTitle)
                .putString("og:description", objectDescription)
                .putString("og:image", objectImageUrl)
                .putString("og:url", contentUrl)
                .build();
        // The action's type comes from actionType. Its "image" property takes the separate
        // imageUrl, not the object's image.
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType(actionType)
                .putObject(objectType, object)
                .putString("image", imageUrl)
                .build();
        share(new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName(objectType)
                .setAction(action)
                .setContentUrl(toUri(contentUrl))
                .build(), listener);
    }

    public void shareVideo(String localVideo, final OnFacebookShareListener listener) {
        ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.fromFile(new File(localVideo))).build();
        share(new ShareVideoContent.Builder().setVideo(video).build(), listener);
    }

    public void shareImage(String contentUrl, String imageUrl, final OnFacebookShareListener listener) {
        // Builds the photo from a remote image URL.
        sharePhoto(contentUrl, new SharePhoto.Builder().setImageUrl(toUri(imageUrl)).build(), listener);
    }

    public void shareImage(String contentUrl, Bitmap bitmap, final OnFacebookShareListener listener) {
        // Builds the photo from an in-memory bitmap.
        sharePhoto(contentUrl, new SharePhoto.Builder().setBitmap(bitmap).build(), listener);
    }

    private void sharePhoto(String contentUrl, SharePhoto photo, OnFacebookShareListener listener) {
        // Both shareImage overloads end here: one photo plus an optional content URL.
        share(new SharePhotoContent.Builder().addPhoto(photo).setContentUrl(toUri(contentUrl)).build(), listener);
    }

    /** Null stays null: a share leaves out what the caller did not give. */
    private static Uri toUri(String url) {
        return url == null ? null : Uri.parse(url);
    }

    private void sendRequest(GameRequestContent gameRequestContent, final OnFacebookSendGameRequestListener listener) {
        // Unlike share, a game request first requires a token, and it fails at once with
        // FacebookNotLoggedIn when there is none.
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }

        GameRequestDialog dialog = new GameRequestDialog(ContextUtils.getCurrentActivity());
        dialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // A success without a request id is reported as FacebookException, so the
                // listener's onSuccess always receives an id.
                if (result.getRequestId() != null) {
                    listener.onSuccess(result.getRequestId(), result.getRequestRecipients());
                } else {
                    listener.onError(ObterexError.FacebookException);
                }
            }

            @Override
            public void onCancel() {
                listener.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(FacebookException e) {
                listener.onError(ObterexError.FacebookException);
            }
        });
        dialog.show(gameRequestContent);
    }

    public void sendGameRequest(String message, OnFacebookSendGameRequestListener listener) {
        // No recipient is set here, so who receives the request is left to the dialog.
        GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                .setMessage(message)
                .build();
        sendRequest(gameRequestContent, listener);
    }

    public void sendGameRequest(String to, String message, OnFacebookSendGameRequestListener listener) {
        // The recipient string is passed to setTo exactly as given.
        GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                .setTo(to)
                .setMessage(message)
                .build();
        sendRequest(gameRequestContent, listener);
    }

    public boolean hasPublishPermission() {
        AccessToken accessToken = getAccessToken();
        // Returns false without a token. Otherwise it checks the permission set granted on the
        // current token.
        return accessToken != null && accessToken.getPermissions().contains(PUBLISH_PERMISSION);
    }

    public boolean hasFriendsPermission() {
        AccessToken accessToken = getAccessToken();
        return accessToken != null && accessToken.getPermissions().contains(FRIENDS_PERMISSION);
    }

    public void askFriendsPermission(final OnFacebookAskPermissionListener listener) {
        AccessToken accessToken = getAccessToken();
        // There is nothing to ask when the token already holds user_friends: that is a success.
        if (accessToken != null && accessToken.getPermissions().contains(FRIENDS_PERMISSION)) {
            listener.onSuccess();
            return;
        }

        // onSuccess is called whenever the login flow returns a result. The granted set can be
        // checked afterwards with hasFriendsPermission.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onCancel() {
                        listener.onError(ObterexError.FacebookUserCanceledAction);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        listener.onError(ObterexError.FacebookException);
                    }
                });
        // Asks for user_friends alone, through the same read-permission login flow used by login.
        LoginManager.getInstance().logInWithReadPermissions(
                ContextUtils.getCurrentActivity(),
                Arrays.asList(FRIENDS_PERMISSION)
        );
    }

    /**
     * Same shape as askFriendsPermission, but it asks for publish_actions through the
     * publish-permission login flow.
     */
    public void askPublishPermission(final OnFacebookAskPermissionListener listener) {
        AccessToken accessToken = getAccessToken();
        if (accessToken != null && accessToken.getPermissions().contains(PUBLISH_PERMISSION)) {
            listener.onSuccess();
            return;
        }

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onCancel() {
                        listener.onError(ObterexError.FacebookUserCanceledAction);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        listener.onError(ObterexError.FacebookException);
                    }
                });
        LoginManager.getInstance().logInWithPublishPermissions(
                ContextUtils.getCurrentActivity(),
                Arrays.asList(PUBLISH_PERMISSION)
        );
    }

    public void logEvent(String eventName) {
        KGLog.i(LOG_TAG, "ObterexFacebookHelper.logEvent: Facebook Helper Log Event = " + eventName);
        // A new logger is built for each call from the application context, so a current activity
        // is needed here.
        AppEventsLogger logger = AppEventsLogger.newLogger(ContextUtils.getCurrentActivity().getApplicationContext());
        logger.logEvent(eventName);
    }

    private AccessToken getAccessToken() {
        // Always the SDK's current token. No copy is kept here, so a login or logout is seen at
        // once by every method.
        return AccessToken.getCurrentAccessToken();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only Facebook request codes are forwarded. The host must route its activity results
        // here, or the login, permission, share and request callbacks never fire.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Collection<String> getPermissions() {
        // Null or empty falls back to the defaults, which covers the time before initialize and
        // after setInitialized(false).
        return (facebookPermissionsFromConfig == null || facebookPermissionsFromConfig.isEmpty())
                ? DEFAULT_PERMISSIONS : facebookPermissionsFromConfig;
    }
}
