/*
 * Keeps one lazily created account UI object that parses a JSON config into a shared user-data
 * holder, stores a caller callback, and later shows the account main view on an activity.
 * initKGUIAccount must run first and succeed, because showUIAccountView does nothing until the
 * initialized flag is set. Other code reads the stored data and callback through the two getters.
 */
package com.lorlabex.ui.account;

import android.app.Activity;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.ui.account.user.KGUIAccountUserData;
import com.lorlabex.ui.account.user.SocialType;
import com.lorlabex.ui.account.views.KGAccountMainView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KGUIAccount {

    public static final String _TAG = "[sdk-log-UIAccount]";
    private static KGUIAccount INSTANCE;
    private static final String SDK_VERSION = "1.0";
    private KGUIAccountCallback mCallback;
    private KGUIAccountUserData mKGUIAccountUserData;
    /**
     * True only after a config parse finished without JSONException; a later failing init sets it
     * back to false.
     */
    private boolean initialized;

    private KGUIAccount() {
        mKGUIAccountUserData = new KGUIAccountUserData();
        KGLog.i(_TAG, "[KGUIAccount]==> sdk_version=" + SDK_VERSION + " & build_code=develop:3a68f422e055eabb7df85287cb3fcf095b93d76f");
        KGLog.i(_TAG, "[KGUIAccount|res|build_code]==> ", KGTools.getField("com.lorlabex.ui.account.resource.BuildConfig", "VERSION_NAME"));
    }

    /**
     * The first call builds the instance, which creates an empty user-data holder and logs build
     * info; later calls return that same object.
     */
    public static KGUIAccount getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new KGUIAccount();
        }
        return INSTANCE;
    }

    /**
    @param configInfo 配置参数 { "socialTypes" : [string array] }
    其中 [string array] 为支持的社交平台登录类型，fb-Facebook，vk-ВКонтакте，wx-Wechat，gp-Google Play
    示例：（同时支持四种社交平台登陆）
    {"socialTypes":["fb", "vk", "wx", "gp"]}
    @param callback 监听回调
    */
    public void initKGUIAccount(JSONObject configInfo, KGUIAccountCallback callback) {
        // The callback is stored before parsing, so it is kept even when parsing fails.
        mCallback = callback;

        try {
            // A null configInfo throws NullPointerException here, which the JSONException handler
            // does not catch.
            KGLog.i(_TAG, "[KGUIAccount|initWithConfig]==> configInfo: " + configInfo.toString());

            List<SocialType> list = new ArrayList<>();
            if (configInfo.has("socialTypes")) {
                // If socialTypes is present but not an array, JSONException jumps to the handler
                // and the object stays uninitialized.
                JSONArray jsonArray = configInfo.getJSONArray("socialTypes");
                // Codes match case-sensitively; unknown codes are skipped and repeats are added
                // again, e.g. ["fb","xx","fb"] gives Facebook, Facebook.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String type = jsonArray.getString(i);
                    if ("fb".equals(type)) {
                        list.add(SocialType.Facebook);
                    } else if ("gp".equals(type)) {
                        list.add(SocialType.Google);
                    } else if ("vk".equals(type)) {
                        list.add(SocialType.VK);
                    } else if ("wx".equals(type)) {
                        list.add(SocialType.Wechat);
                    }
                }
            } else {
                KGLog.w("[sdk-log]", "[KGUIAccount|initKGUIAccount]==> not found socialTypes");
            }

            // When socialTypes is missing, an empty list is stored.
            mKGUIAccountUserData.setSupportSocialType(list);
            // optString yields an empty string for absent keys, so missing fields become empty
            // rather than null.
            mKGUIAccountUserData.setGameId(configInfo.optString("gameId"));
            mKGUIAccountUserData.setLang(configInfo.optString("lang"));
            mKGUIAccountUserData.setPkgChannel(configInfo.optString("pkgChannel"));
            mKGUIAccountUserData.setBaseUrl(configInfo.optString("baseUrl"));

            initialized = true;
        } catch (JSONException e) {
            KGLog.w(_TAG, "[KGUIAccount|initKGUIAccount]==> KGUIAccount init config parse failed", e);
            initialized = false;
        }

    }

    public void showUIAccountView(final Activity activity) {

        if (!initialized) {
            KGLog.w(_TAG, "[KGUIAccount|showUIAccountView]==> config initialize failed");
            return;
        }

        KGTools.init(activity);

        // The view is built and shown on the activity's UI thread, so this method can be called
        // from another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is shown only if no KGAccountMainView window is registered, so repeated
                // calls do not stack copies.
                if (KGWindowManager.getNativeWindow(KGAccountMainView.class) == null) {
                    KGTools.showKGView(activity, new KGAccountMainView(activity));
                }
            }
        });
    }


    public KGUIAccountUserData getKGUIAccountData() {
        return mKGUIAccountUserData;
    }

    public KGUIAccountCallback getCallback() {
        return mCallback;
    }

    public interface KGUIAccountCallback {

        void onKGUIAccountCallback(JSONObject jsonObject);

    }


}
