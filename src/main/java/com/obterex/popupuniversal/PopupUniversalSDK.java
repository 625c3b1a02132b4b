/*
 * Drives a queue of HTML popups for game events and reports each step to the game as JSON messages
 * through one OnFPPopupUniversalCallback. initConfig must run first: it stores the config, clears
 * the queue and fetches the allowed event IDs. showEvent then fetches an event's popups, queues
 * them in ConfigInfo and calls nextShow. nextShow takes one entry at a time, skips entries shown
 * too recently by checking a per-popup timestamp in shared preferences, and opens the rest in an
 * H5 view whose close calls nextShow again. When the queue empties, or closeAll runs, an
 * eventShowFinish message is sent, built with buildJson like every other message.
 */
package com.obterex.popupuniversal;

import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunSPref;
import com.milavia.sdk.base.utils.FunViewManager;
import com.obterex.popupuniversal.bean.ConfigInfo;
import com.obterex.popupuniversal.bean.EventDetails;
import com.obterex.popupuniversal.interfaces.FPNoticeCallback;
import com.obterex.popupuniversal.interfaces.OnFPPopupUniversalCallback;
import com.obterex.popupuniversal.views.FPH5View;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupUniversalSDK {
    public static final String VERSION = "1.0.0";
    public static final String TAG = "FPPopupUniversalSDK";
    /**
     * A single shared instance is created lazily by getInstance, so the config, callback, queue
     * and lastEventId are shared by every caller.
     */
    private static PopupUniversalSDK INS;

    static {
        FunLog.logVersion("fp.popup-universal", "1.15.4", "2.1.0", "5c08faddd8e6b65b038529e9af1f42ed8b0b7656");
    }

    public static PopupUniversalSDK getInstance() {
        if (INS == null) {
            INS = new PopupUniversalSDK();
        }
        return INS;
    }


    private ConfigInfo configInfo;
    private OnFPPopupUniversalCallback onFPPopupUniversalCallback;
    /**
     * The last eventId that reached the details request. eventShowFinish reports it, or an empty
     * string if no event got that far.
     */
    private String lastEventId;

    private PopupUniversalSDK() {
    }

    public ConfigInfo getConfigInfo() {
        return configInfo;
    }

    /**
     * 初始化
     */
    public void initConfig(JSONObject json, OnFPPopupUniversalCallback onFPPopupUniversalCallback) {
        if (json == null) {
            return;
        }
        this.onFPPopupUniversalCallback = onFPPopupUniversalCallback;
        configInfo = new ConfigInfo();
        configInfo.fromJson(json);
        // Clearing the queue on init drops popups left from an earlier config, so showEvent's busy
        // check starts free.
        configInfo.addTaskList(null);
        // Once the list request ends, code 0 with data stores event_ids, and the game gets an init
        // message. On success that message has code 0 and data {eventIDs:[...]}; otherwise it has
        // code 1001 and data null. Code 0 without an event_ids array still reports code 0, but
        // with null data.
        ApiManager.getEventList((code, msg, jsonData) -> {
            JSONArray array = null;
            if (code == 0 && jsonData != null) {
                array = jsonData.optJSONArray("event_ids");
                configInfo.setEventIds(array);
            }
            JSONObject data = new JSONObject();
            FunJson.put(data, "eventIDs", array == null ? new JSONArray() : array);
            onFPPopupUniversalCallback.sendMessage(buildJson(code == 0 ? 0 : 1001, "init", msg, array != null ? data : null));
        });

    }

    /**
     * 显示某个事件
     * eventId	字符串	事件id
     * eventType	字符串	事件类型
     * lang	字符串	语言
     * accountId	字符串	三方账号ID
     * serverId	字符串	服务器ID
     * roleId	字符串	角色ID
     * jsonData	字符串	预留字段,用来做参数拓展，可不传
     */
    public void showEvent(JSONObject json) {
        // Each early exit still sends a showEvent message: code 1 for missing input or no config,
        // 1001 when isShowEvent rejects the event, and 1005 while a queue is still being shown.
        if (json == null) {
            showEventCallBack(1, "", "");
            return;
        }
        if (configInfo == null) {
            showEventCallBack(1, "", "");
            return;
        }
        String eventId = json.optString("eventId", "");
        String eventType = json.optString("eventType", "");
        String lang = json.optString("lang", Locale.getDefault().getLanguage());
        String accountId = json.optString("accountId", "");
        String serverId = json.optString("serverId", "");
        String roleId = json.optString("roleId", "");
        // jsonData is kept as raw text and copied into every popup of this event; when the key is
        // absent it defaults to "{}".
        String jsonData = json.has("jsonData") ? json.optString("jsonData") : "{}";

        if (!configInfo.isShowEvent(eventId)) {
            showEventCallBack(1001, eventId, "");
            return;
        }

        // A non-empty queue means an earlier event is still being shown, so a second event is
        // refused rather than merged into it.
        if (configInfo.getDetails() != null && configInfo.getDetails().size() > 0) {
            showEventCallBack(1005, eventId, "");
            return;
        }

        // An explicit empty lang falls back to the device language and then to en; the default
        // given to optString only covers a missing key.
        if (TextUtils.isEmpty(lang)) {
            lang = Locale.getDefault().getLanguage();
            if (TextUtils.isEmpty(lang)) {
                lang = "en";
            }
        }
        // A plain zh becomes zh-cn; any other value passes through unchanged.
        if (TextUtils.equals(lang, "zh")) {
            lang = "zh-cn";
        }
        // This copy is captured by the lambda, because lang is reassigned above and so is not
        // effectively final.
        String finalLang = lang;
        this.lastEventId = eventId;
        // Code 1004 is sent when the event has no popups. Code 1003 is sent when the request fails
        // or returns a non-zero code or no data. Otherwise each popups_list object becomes an
        // EventDetails that carries the request context, while non-object entries are skipped. The
        // list goes to configInfo.addTaskList before nextShow starts showing.
        ApiManager.getEventDetails(accountId, serverId, roleId, eventId, lang, (code, msg, detailData) -> {
            if (code == 0 && detailData != null) {
                JSONArray array = detailData.optJSONArray("popups_list");
                if (array == null || array.length() <= 0) {
                    showEventCallBack(1004, eventId, "");
                    return;
                } else {
                    LinkedList<EventDetails> popups = new LinkedList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null) {
                            EventDetails details = new EventDetails();
                            details.setEventId(eventId);
                            details.setLang(finalLang);
                            details.setJsonData(jsonData);
                            details.setEventType(eventType);
                            details.setAccountId(accountId);
                            details.setServerId(serverId);
                            details.setRoleId(roleId);
                            details.fromJson(obj);
                            popups.add(details);
                        }
                    }
                    configInfo.addTaskList(popups);
                    nextShow();
                    return;
                }
            }
            showEventCallBack(1003, eventId, "");
        });
    }

    /**
     * 显示H5页面
     */
    private void showH5Page(EventDetails eventDetails) {
        // Reports start_windows_show with is_show 1, then stores the show time under the key
        // eventId_popupId, so event 7 with popup 3 gives 7_3. nextShow reads this key to apply
        // showInterval.
        sdkPopupBiEvent(1, 1, eventDetails);
        String url = configInfo.getPopupUrl(eventDetails.getPopupsUrl(), eventDetails);
        String eventId = eventDetails.getEventId();
        String popupId = eventDetails.getPopupsId();
        String key= eventId+"_"+popupId;
        FunLog.e(TAG,"show key---->"+key);
        FunSPref.putStr(FunSdk.getActivity(),key,String.valueOf(System.currentTimeMillis()));
        FPH5View h5View = FPH5View.create(FunSdk.getActivity(), url, eventDetails, new FPNoticeCallback() {
            @Override
            public void onJavaScriptCallback(String function, Map<String, String> params) {
                // bi_track forwards the page's track_data JSON as a popups_up bi message. event
                // forwards callback_url from event_data as a gameEvent message tagged with this
                // popup's IDs. Any other function name is ignored.
                if (TextUtils.equals("bi_track", function)) {
                    String trackData = params.get("track_data");
                    JSONObject json = FunJson.toJObject(trackData);
                    JSONObject biEvent = new JSONObject();
                    FunJson.put(biEvent, "event", "popups_up");
                    FunJson.put(biEvent, "detail", json);
                    JSONObject message = buildJson(0, "bi", "", biEvent);
                    if (onFPPopupUniversalCallback != null) {
                        onFPPopupUniversalCallback.sendMessage(message);
                    }
                } else if (TextUtils.equals("event", function)) {
                    FunLog.e(TAG, "event---->" + params.toString());
                    String json = params.get("event_data");
                    JSONObject jsonObject = FunJson.toJObject(json);
                    String eventData = FunJson.optString(jsonObject, "callback_url", "");
                    JSONObject data = new JSONObject();
                    FunJson.put(data, "eventData", eventData);
                    FunJson.put(data, "eventID", eventId);
                    FunJson.put(data, "popupID", popupId);
                    JSONObject message = buildJson(0, "gameEvent","", data);
                    if (onFPPopupUniversalCallback != null) {
                        onFPPopupUniversalCallback.sendMessage(message);
                    }
                }
            }

            @Override
            public void onLoadOver() {

            }

            @Override
            public void onClosed() {
                FunLog.e(TAG, "closed");
                // Closing a popup advances the queue, so the next queued popup opens only after
                // the current one closes.
                nextShow();
            }
        });
        h5View.setGroupAndViewId("fp-popup-universal", "popup_universal");
        h5View.setCancelable(true);
        FunViewManager.showView(h5View);
    }

    /**
     * 显示队列中的下一条，队列为空时通知展示结束
     */
    private void nextShow() {
        LinkedList<EventDetails> details = configInfo.getDetails();
        if (details != null && details.size() > 0) {
            // pollFirst removes the entry before it is checked, so a skipped popup is dropped and
            // the recursive call moves on. Each call takes one entry, so the depth is bounded by
            // the queue length.
            EventDetails eventDetails = details.pollFirst();
            String eventId = eventDetails.getEventId();
            String popupId = eventDetails.getPopupsId();
            // showInterval is in hours: -1 shows a popup only once, 0 shows it every time, and any
            // other value waits that many hours after the stored show time.
            String showInterval = eventDetails.getShowInterval();
            String key = eventId + "_" + popupId;
            boolean contains = FunSPref.contains(FunSdk.getActivity(), key);
            if (TextUtils.equals("-1", showInterval)) {//只展示一次
                if (contains) {
                    //不展示
                    showEventCallBack(1002, eventId, popupId);
                    sdkPopupBiEvent(1, 0, eventDetails);
                    nextShow();
                    return;
                }
            } else if (!TextUtils.equals("0", showInterval)) {//根据showInterval判定
                String shownAt = FunSPref.getStr(FunSdk.getActivity(), key);
                if (!TextUtils.isEmpty(shownAt)) {
                    // With showInterval 24 and a show 10 hours ago, elapsed is 36,000,000 ms,
                    // which is under 86,400,000, so the popup is skipped. Unlike the -1 case, no
                    // 1002 showEvent message is sent, only the bi event with is_show 0.
                    long elapsed = System.currentTimeMillis() - Long.parseLong(shownAt);
                    long hours = Long.parseLong(showInterval);
                    if (elapsed <= hours * 60 * 60 * 1000) {//没有到时间
                        //不展示
                        sdkPopupBiEvent(1, 0, eventDetails);
                        nextShow();
                        return;
                    }
                }
            }
            //展示
            showEventCallBack(0, eventId, popupId);
            showH5Page(eventDetails);
            return;
        }
        // With the queue empty, the finish is reported with code 0 for the last requested event.
        String lastId = this.lastEventId == null ? "" : this.lastEventId;
        eventShowFinish(0, lastId);
    }

    /**
     * 关闭所有h5 页面
     */
    public void closeAll() {
        // Emptying the queue as well as closing the views means any later nextShow finds nothing
        // to show. The finish message uses code 1, which sets it apart from the code 0 sent when a
        // queue runs out.
        FunViewManager.closeAllView("popup_universal");
        if (configInfo != null) {
            configInfo.addTaskList(null);
        }
        String lastId = this.lastEventId == null ? "" : this.lastEventId;
        eventShowFinish(1, lastId);
    }

    /**
     * @param type    1：事件开始展示  其他：弹框关闭
     * @param isShow  是否展示 1：展示  0：不展示
     * @param details popups_list的数据
     */
    public void sdkPopupBiEvent(int type, int isShow, EventDetails details) {
        if (details == null || configInfo == null) {
            return;
        }
        JSONObject biEvent = new JSONObject();
        FunJson.put(biEvent, "event", "popups_up");

        JSONObject detail = new JSONObject();
        // Type 1 marks the start of a show and adds is_show; any other type reports a close. The
        // calls in this class only pass 1.
        FunJson.put(detail, "type", type == 1 ? "start_windows_show" : "windows_close");
        FunJson.put(detail, "event_id", details.getEventId());
        FunJson.put(detail, "windows_type", details.getEventType());
        FunJson.put(detail, "game_project", configInfo.getAppId());
        FunJson.put(detail, "fp_id", details.getAccountId());
        FunJson.put(detail, "windows_id", details.getPopupsId());
        if (type == 1) {
            FunJson.put(detail, "is_show", isShow);
        }
        FunJson.put(biEvent, "detail", detail);

        JSONObject message = buildJson(0, "bi", "", biEvent);
        if (onFPPopupUniversalCallback != null) {
            onFPPopupUniversalCallback.sendMessage(message);
        }
    }

    /**
     * Per-popup status message; popupID is empty when the outcome is decided before any popup is
     * chosen.
     */
    private void showEventCallBack(int code, String eventID, String popupId) {
        JSONObject data = new JSONObject();
        FunJson.put(data, "eventID", eventID);
        FunJson.put(data, "popupID", popupId);
        JSONObject message = buildJson(code, "showEvent", "", data);
        if (onFPPopupUniversalCallback != null) {
            onFPPopupUniversalCallback.sendMessage(message);
        }
    }

    private void eventShowFinish(int code, String eventID) {
        JSONObject data = new JSONObject();
        FunJson.put(data, "eventID", eventID);
        JSONObject message = buildJson(code, "eventShowFinish", "", data);
        if (onFPPopupUniversalCallback != null) {
            onFPPopupUniversalCallback.sendMessage(message);
        }
    }

    /**
     * Common envelope for every message sent to the game. Failure paths pass null as value, as
     * init does with code 1001.
     */
    private JSONObject buildJson(int code, String type, String msg, JSONObject value) {
        JSONObject jsonData = new JSONObject();
        FunJson.put(jsonData, "code", code);
        FunJson.put(jsonData, "type", type);
        FunJson.put(jsonData, "message", msg);
        FunJson.put(jsonData, "data", value);
        return jsonData;
    }
}
