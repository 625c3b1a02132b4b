/*
 * Sends the SDK's two backend requests, the event list for the configured project and the popup
 * details for one event, and reports each outcome through OnApiListener. Both request methods read
 * the ConfigInfo held by PopupUniversalSDK, so initConfig must have set it first; without it they
 * return at once and the listener is not called. Each builds a JSON body and passes it to
 * buildAesRequestBuilder for signing. Each asks for callbacks on the UI thread, and maps a
 * successful response, a non-2xx response and a transport failure to one (code, msg, data) triple.
 */
package com.obterex.popupuniversal;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunRequestBody;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.AppUtils;
import com.milavia.sdk.base.utils.FunEncrypt;
import com.milavia.sdk.base.utils.FunJson;
import com.obterex.popupuniversal.bean.ConfigInfo;

import java.util.Locale;

import org.json.JSONObject;

public class ApiManager {
    /**
     * 获取指定事件ID的活动详情
     * POST:/sdk/event/detail
     */
    private static final String GET_EVENT_DETAIL = "/sdk/event/detail";

    /**
     * 获取某个项目中所有事件列表
     * POST:/sdk/event/list
     */
    private static final String GET_EVENT_LIST_API = "/sdk/event/list";


    /**
     * Receives one result per request. On a successful HTTP response, code, msg and data come from
     * the server's JSON, with code -1 if it is absent and data possibly null. Otherwise code is
     * the HTTP code and jsonData is null.
     */
    public interface OnApiListener {
        void onApiFinish(int code, String msg, JSONObject jsonData);
    }

    public static void getEventList(OnApiListener onApiListener) {
        ConfigInfo configInfo = PopupUniversalSDK.getInstance().getConfigInfo();
        if (configInfo == null) {
            return;
        }
        JSONObject json = new JSONObject();
        // The timestamp in milliseconds is part of the signed body, so each call produces a
        // different AUTH header even for the same project.
        FunJson.put(json, "game_project", configInfo.getAppId());
        FunJson.put(json, "timestamp", System.currentTimeMillis());
        String url = configInfo.getBaseUrl() + GET_EVENT_LIST_API;
        FunRequest.Builder builder = buildAesRequestBuilder(url, configInfo.getAppId(), json);
        // toUIThread makes both callbacks run on the UI thread, so listener code that goes on to
        // show views runs there.
        FunRequest funRequest = builder.toUIThread().build();
        FunHttpHelper.send(funRequest, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                if (response.isSuccessful()) {
                    FunLog.i(PopupUniversalSDK.TAG, "[from-unity|getEventList]==> ", response.bodyString());
                    JSONObject obj = response.bodyJson();
                    // Each field falls back when missing: code -1, msg empty, data null. A missing
                    // or non-object data also leaves null, which initConfig treats as no event
                    // list.
                    int code = -1;
                    if (obj.has("code")) {
                        code = obj.optInt("code");
                    }
                    String msg = "";
                    if (obj.has("msg")) {
                        msg = obj.optString("msg");
                    }
                    JSONObject data = null;
                    if (obj.has("data")) {
                        data = obj.optJSONObject("data");
                    }
                    onApiListener.onApiFinish(code, msg, data);
                } else {
                    // A non-2xx response is reported with its HTTP code, so a 404 reaches the
                    // listener as code 404, which callers read as a non-zero failure.
                    onApiListener.onApiFinish(response.httpCode(), response.msg(), null);
                }
            }

            @Override
            public void onFailure(FunHttpException error) {
                FunLog.i(PopupUniversalSDK.TAG, "[from-unity|getEventList]  error==> ", error.httpCode());
                // Transport errors take the same listener path, with the error body text passed as
                // msg.
                onApiListener.onApiFinish(error.httpCode(), error.bodyString(), null);
            }
        });
    }

    /**
     * Unlike getEventList, the body carries device and player context: the country from the
     * default locale, the app version name (empty if unavailable), and the caller's account,
     * server and role IDs.
     */
    public static void getEventDetails(String accountId, String serverId, String roleId, String eventId, String lang, OnApiListener listener) {
        ConfigInfo configInfo = PopupUniversalSDK.getInstance().getConfigInfo();
        if (configInfo == null) {
            return;
        }
        //填充参数，构建请求JSON
        String version = AppUtils.getVersionName(FunSdk.getActivity());
        JSONObject json = new JSONObject();

        FunJson.put(json, "game_project", configInfo.getAppId());
        FunJson.put(json, "timestamp", System.currentTimeMillis());
        FunJson.put(json, "os", "android");
        FunJson.put(json, "channel", configInfo.getChannel());
        FunJson.put(json, "country", Locale.getDefault().getCountry());
        FunJson.put(json, "version", version == null ? "" : version);
        FunJson.put(json, "lang", lang);
        FunJson.put(json, "sub_channel", configInfo.getSubChannel());
        FunJson.put(json, "event_id", eventId);
        FunJson.put(json, "account_id", accountId);
        FunJson.put(json, "server_id", serverId);
        FunJson.put(json, "role_id", roleId);
        String url = configInfo.getBaseUrl() + GET_EVENT_DETAIL;
        FunRequest.Builder builder = buildAesRequestBuilder(url, configInfo.getAppId(), json);
        FunRequest funRequest = builder.toUIThread().build();
        FunHttpHelper.send(funRequest, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                if (response.isSuccessful()) {
                    FunLog.i("ApiManager.getEventDetails.success: {0}", response.bodyString());
                    //json 解码
                    JSONObject obj = response.bodyJson();
                    //data 访问data字段
                    int code = obj.optInt("code", -1);
                    // optString gives an empty string and optJSONObject gives null when the key is
                    // missing, matching the defaults getEventList sets by hand.
                    String msg = obj.optString("msg");
                    JSONObject data = obj.optJSONObject("data");
                    //回调
                    listener.onApiFinish(code, msg, data);
                } else {
                    listener.onApiFinish(response.httpCode(), response.msg(), null);
                }
            }

            @Override
            public void onFailure(FunHttpException error) {
                FunLog.w("ApiManager.getEventDetails.error", error);
                listener.onApiFinish(error.httpCode(), error.bodyString(), null);
            }
        });
    }

    /**
     * 构建请求
     */
    public static FunRequest.Builder buildAesRequestBuilder(String url, String appId, JSONObject json) {
        // The body is serialized once, and the same text is both sent and signed, so the AUTH
        // header matches the exact bytes sent. Serializing json again could change key order or
        // spacing.
        String paramsText = json.toString();
        FunLog.d("[FPRequestHelper|buildAesRequestBuilder] paramsText:[{0}]", paramsText);
        FunRequestBody body = FunRequestBody.createJsonBody(paramsText);
        // Returns the builder unfinished so callers can add options such as toUIThread before
        // build(). Sec-Tag carries the app ID with a -v1 suffix, so an app ID of 1001 gives
        // 1001-v1.
        return new FunRequest.Builder()
                .url(url)
                .post(body)
                .addHeader("AUTH", FunEncrypt.hmacSHA256Encrypt("YOUR_HMAC_SECRET_KEY", paramsText))
                .addHeader("Sec-Tag", appId + "-v1");
    }
}
