/*
 * Connects the game to the native gift store: the game calls initWithConfig with a JSON config and
 * a callback, then forwards JSON messages through sendMessageToSdk, and the store answers through
 * OnGiftStoreCallback with objects that carry code, message and a typed data block. Messages that
 * arrive before initialization succeeds are queued and replayed afterwards. Apart from
 * setGoldCount, each message is posted to the UI handler and dispatched by its method name in
 * runOnUIThread. Most branches update the shared GiftStoreConfig and then call requestInit or
 * requestInitTrigger, whose callbacks copy the server data into the config, run the init work flow
 * and refresh whichever store or popup window is open. A pay success leaves a pending Runnable in
 * delayedHandlePayResult, and the next of these request callbacks to finish runs and clears it.
 */
package com.lorlabex.giftstore;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.helper.GiftBiEvent;
import com.lorlabex.giftstore.helper.InitWorkNodes;
import com.lorlabex.giftstore.impl.GiftStoreConfigImpl;
import com.lorlabex.giftstore.impl.PopViewFactory;
import com.lorlabex.giftstore.impl.views.GiftDetailView;
import com.lorlabex.giftstore.impl.views.GiftPopupView;
import com.lorlabex.giftstore.impl.views.TriggerTabGroupView;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.ActivityTask2;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.MallEntryInfo;
import com.lorlabex.giftstore.model.ResourceVersion;
import com.lorlabex.giftstore.model.WindowIcon;
import com.lorlabex.giftstore.ui.BaseGiftStoreView;
import com.lorlabex.giftstore.ui.GiftPopViewBase;
import com.lorlabex.giftstore.ui.TriggerPopWindow;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.workflow.WorkFlow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KGGiftStore {

    public static final String _TAG               = "[sdk-log-gift-store]";
    public static final String ZIP_DIR_TMP        = "kg_sdk_gift_tmp";
    /**
     * Same string as KGGiftStore.class.getName(), the group name that showGIftStore and
     * hideGIftStore pass to KGWindowManager.
     */
    public static final String GROUP_VIEW_ID      = "com.lorlabex.giftstore.KGGiftStore";
    public static final String KEY_RESOURCE_VERSION = "kg_gift_resource_version_v1";
    public static final String KEY_RESOURCE_PACKAGE_ID = "kg_gift_resource_package_id";

    /**
     * Removed through SPUtil at the start of every initWithConfig call.
     */
    public static final String KEY_BUY_GIFT_PKG_LOG = "buy_gift_pkg_log";
    public static final String KEY_BUY_TASK_PACKAGE = "buy_task_package";
    public static final String KEY_TASK_CLICK_PACKAGE = "click_task_package";
    /**
     * Written only by calculateScale; until the first call it is 0, so realSize and realSizeF
     * return 0.
     */
    public static float SCALE;

    /**
     * Created on the first call to get() and returned by every later call.
     */
    private static KGGiftStore             INSTANCE;
    private        GiftStoreConfig         mConfig;
    private        OnGiftStoreCallback     mCallback;
    /**
     * Set to true when requestInit starts and back to false in both of its callbacks.
     */
    public         boolean                 isLoading;
    /**
     * Set to false at the start of initWithConfig and to true only after the config has parsed
     * without an exception; while it is false, sendMessageToSdk queues messages instead of
     * handling them.
     */
    private        boolean                 initialized;
    /**
     * Null when nothing is queued. The queued messages are replayed in arrival order once init
     * succeeds, and the list is then dropped.
     */
    private        List<JSONObject>        delayedHandleMessages;
    /**
     * Pay-success follow-up, which closes the mask and reports the BI pay event. It is run and
     * cleared by whichever requestInit or requestInitTrigger callback completes next, on success
     * or error, and initWithConfig discards it.
     */
    private        Runnable                delayedHandlePayResult;

    private KGGiftStore() {
        KGLog.i("[sdk-log]", "[KGGiftStore]==> build_name: ", "e48d75ad1");
    }

    /**
     * Lazily creates the single store instance; every caller shares its config, callback and
     * queues.
     */
    public static KGGiftStore get() {
        if (INSTANCE == null) {
            INSTANCE = new KGGiftStore();
        }
        return INSTANCE;
    }

    /**
     * Fetches the resource version list and passes it to GiftBiEvent.updateResources. On error an
     * empty list is passed instead, so updateResources runs once for each init either way.
     */
    private void queryResourceVersion() {
        (new GiftStoreApi()).queryResourceVersions(new GiftStoreApi.ResultCallback<List<ResourceVersion>>() {
            @Override
            public void onSuccess(List<ResourceVersion> data) {
                KGLog.i(_TAG, "[KGGiftStore|queryResourceVersion|onSucceed]==> get resource list success");
                (new GiftBiEvent()).updateResources(data);
            }

            @Override
            public void onError(String errorMsg) {
                KGLog.w(_TAG, "[KGGiftStore|queryResourceVersion|onError]==> get resource list failed: " + errorMsg);
                (new GiftBiEvent()).updateResources(new ArrayList<>());
            }
        });
    }

    /**
     * 以UI 1136X640的标准，计算屏幕缩放系数
     * 在宽高比不一致时 以短边为准
     */
    private void calculateScale() {
        // Requires a laid-out content view, because an unmeasured view reports width and height 0,
        // which makes SCALE 0.
        ViewGroup contentView = KGTools.getActivityContentView(KGTools.getActivity());
        float baseWidth = 1136.0F;
        float baseHeight = 640.0F;

        // Example: a 2272x1080 content view gives scaleX 2.0 and scaleY 1.6875, so SCALE is 1.6875
        // and the whole 1136x640 design fits on the shorter side.
        float scaleX = contentView.getWidth() * 1.0f / baseWidth;
        float scaleY = contentView.getHeight() * 1.0f / baseHeight;
        SCALE = Math.min(scaleX, scaleY);
    }

    /**
     * 以UI 1136X640的标准，等比例缩放设计图数据
     *
     * @param dpSize 设计图上的大小
     * @return 新的px
     */
    public static int realSize(float dpSize) {
        // The cast truncates toward zero: with SCALE 1.6875, a design size of 100 gives 168.75,
        // which becomes 168.
        return (int) (SCALE * dpSize);
    }

    /**
     * Same scaling as realSize but keeps the fraction, so 100 becomes 168.75 with SCALE 1.6875.
     */
    public static float realSizeF(float dpSize) {
        return (SCALE * dpSize);
    }


    /**
     * Runs on the UI thread. A required key read with getJSONObject, getString or getInt throws
     * when it is missing, which ends the current branch early; the catch at the end only logs it.
     */
    private void runOnUIThread(final String method, final JSONObject message) {
        try {
            // Both IAP list messages go into the config through parseItems.
            if ("setAppStoreIapList".equals(method) || "setDefaultIapList".equals(method)) {
                mConfig.parseItems(message);
            } else if ("ready".equals(method)) {
                mConfig.release();
            } else if ("mall".equals(method) || "showGiftStoreWindow".equals(method)) { // 打开原生界面
                // Opens the full store only when neither a store window nor a popup is already
                // showing.
                if (KGWindowManager.getNativeWindow(BaseGiftStoreView.class) != null
                        || KGWindowManager.getNativeWindow(GiftPopViewBase.class) != null) {
                    return;
                }
                // Recomputed on every open, so the window is built with the content view's current
                // size.
                calculateScale();

                KGViewGroup window;
                JSONObject parameters = message.getJSONObject("parameters");
                JSONObject userInfo = parameters.getJSONObject("userInfo");
                // userInfo and bi_track_key are required here; if either is missing, the catch
                // ends the branch before the window is created.
                mConfig.parseConfig(userInfo);
                mConfig.setTrackKey(parameters.getString("bi_track_key"));

                mConfig.safeWidthRate = NumberUtil.toFloat(parameters.optString("safe_width_rate"));
                mConfig.onStateChanged("");
                // optInt returns 0 when mall_type is absent, so setMode then receives 0.
                int mall_type = parameters.optInt("mall_type");
                mConfig.setMode(mall_type);
                mConfig.mallTypeSwitchOpen = parameters.optBoolean("mall_type_switch_open");
                window = BaseGiftStoreView.create(mConfig.safeWidthRate);
                KGTools.showKGView(window);
            } else if ("showPopupWindow".equals(method)) { // 弹出小弹窗
                // Stricter than the full-store guard: any open native window at all blocks the
                // popup.
                if (KGWindowManager.getNativeWindowCount() > 0
                        || KGWindowManager.getNativeWindow(GiftPopViewBase.class) != null
                        || KGWindowManager.getNativeWindow(BaseGiftStoreView.class) != null) {
                    return;
                }
                calculateScale();
                JSONObject parameters = message.getJSONObject("parameters");
                mConfig.setTrackKey(parameters.getString("bi_track_key"));
                mConfig.safeWidthRate = NumberUtil.toFloat(parameters.optString("safe_width_rate"));
                int mall_type = parameters.optInt("mall_type");
                mConfig.setMode(mall_type);

                // With no trigger tabs selected, the method falls back to showPopMall.
                // with_giftstore defaults to false, so the full store opens only when the game
                // asks for it.
                List<WindowIcon> selectedTabs = mConfig.getSelectedTabGroup();
                if (selectedTabs.size() <= 0) {
                    boolean open = parameters.optBoolean("with_giftstore", false);
                    showPopMall(open);
                    return;
                }

                TriggerTabGroupView tabGroup = new TriggerTabGroupView(selectedTabs, true);
                KGTools.showKGView(tabGroup);
            } else if ("showGiftStoreWindowExt".equals(method)) { // 打开指定分组、页码、页签的弹窗
                // type chooses the target ("mall" or "trigger"); any other value returns before
                // anything is shown. The state, track key, mode and switch flag below are updated
                // even when the branch later returns without showing a window.
                JSONObject parameters = message.getJSONObject("parameters");
                String type = parameters.optString("type");
                int windowId = parameters.optInt("window_id");
                String windowKey = parameters.optString("window_key");
                String eventId = parameters.optString("event_id");

                // Defaults to "1" only when go_to_type is absent; a value that is present but
                // empty is passed on as an empty string.
                String goToType = parameters.optString("go_to_type", "1");
                if (!TextUtils.isEmpty(goToType)) {
                    mConfig.onStateChanged(goToType);
                } else {
                    mConfig.onStateChanged("");
                }

                // The current track key is kept unless a non-empty bi_track_key is sent.
                String trackKey = parameters.optString("bi_track_key", "");
                if (!TextUtils.isEmpty(trackKey)) {
                    mConfig.setTrackKey(parameters.getString("bi_track_key"));
                }
                int mallType = parameters.optInt("mall_type");
                mConfig.setMode(mallType);
                mConfig.mallTypeSwitchOpen = parameters.optBoolean("mall_type_switch_open");
                calculateScale();
                KGViewGroup view = null;

                if ("mall".equals(type)) {
                    // The mall target needs a non-empty page list and no store or popup already
                    // open.
                    List<GiftWindow> normalPages = mConfig.getPageList();
                    if (normalPages == null || normalPages.isEmpty()
                            || KGWindowManager.getNativeWindow(BaseGiftStoreView.class) != null
                            || KGWindowManager.getNativeWindow(GiftPopViewBase.class) != null) {
                        return;
                    }
                    // A non-zero window_id opens that window by id; for example, 12 gives
                    // create(0, "12"). A missing or 0 id opens by goToType and window_key instead.
                    view = windowId != 0 ? BaseGiftStoreView.create(0, String.valueOf(windowId)) : BaseGiftStoreView.create(0, goToType, windowKey);
                } else if ("trigger".equals(type)) {
                    // Reads the selectedTabs field directly and keeps only tabs whose eventId
                    // matches event_id. For example, tabs with event ids a, b, a and event_id a
                    // leave two tabs.
                    List<WindowIcon> pages = mConfig.selectedTabs;
                    if (pages == null || pages.isEmpty() || TextUtils.isEmpty(eventId)) {
                        return;
                    }

                    List<WindowIcon> triggerTabs = new ArrayList<>();
                    for (int i = 0; i < pages.size(); i++) {
                        WindowIcon item = pages.get(i);
                        if (item.eventId.equals(eventId)) {
                            triggerTabs.add(item);
                        }
                    }

                    if (triggerTabs.size() <= 0) {
                        return;
                    }

                    view = new TriggerTabGroupView(triggerTabs, false);
                } else {
                    return;
                }
                KGTools.showKGView(view);
            } else if ("notInstalledWechat".equals(method)) { // 没有安装微信
                // Closes the mask shown during payment, then shows a toast built from a string
                // resource and the sdk__toast_bg drawable.
                KGWindowManager.closeWindow(KGMaskView.class);

                CharSequence text = UIUtil.getText(KGTools.getActivity(), R.string.kg_gift_store__toast_not_installed_wechat);
                int drawableId = UIUtil.getDrawableId(KGTools.getActivity(), "sdk__toast_bg");
                IToast.show(KGTools.getActivity(), text, drawableId);
            } else if ("payFailed".equals(method) || "cancelPay".equals(method)) {// 在支付失败 或者 支付被取消时,直接关闭弹窗
                KGWindowManager.closeWindow(KGMaskView.class);
            } else if ("closeGiftStore".equals(method)) {
                // Closes only the full store window; popups stay open.
                KGWindowManager.closeWindow(BaseGiftStoreView.class);
            } else if ("pushMessage".equals(method)) {
                // type is the source passed to requestInit. It stays "event" unless a branch
                // changes it to "pay" or "web".
                JSONObject parameters = message.getJSONObject("parameters");
                String cmd = parameters.getString("cmd");
                String type = "event";
                if ("cms_iap_center_success".equals(cmd)) { // 支付成功事件
                    // iap_type and iap_id are required. A missing first_pay counts as false, and a
                    // missing amount_multiple counts as 1.
                    JSONObject payload = parameters.getJSONObject("payload");
                    final String iapType = payload.getString("iap_type");
                    final String iapId = payload.getString("iap_id");
                    boolean is_first_pay = payload.optBoolean("first_pay",false);
                    final double amountMultiple = payload.optDouble("amount_multiple", 1d);
                    JSONObject userInfo = payload.optJSONObject("userInfo");
                    if (userInfo != null) {
                        mConfig.parseConfig(userInfo);
                    }

                    // The BI pay event and the end of the pay wait are deferred until the following
                    // refresh request completes.
                    delayedHandlePayResult = new Runnable() {
                        @Override
                        public void run() {
                            // Runs once, through whichever requestInit or requestInitTrigger
                            // callback finishes first. A second pay success before then replaces
                            // this runnable, and only the replacing one runs.
                            KGWindowManager.closeWindow(KGMaskView.class);
                            new GiftBiEvent().onPaySucceed(iapType, iapId, amountMultiple);
                        }
                    };

                    String mall_action = payload.optString("mall_action","");


                    // A trigger-popup purchase closes the trigger window and reloads trigger data
                    // without showing it. A first payment also refreshes the main store with
                    // source "pay".
                    if ("trigger".equals(mall_action)) { // 触发弹窗支付
                        KGWindowManager.closeWindow(TriggerPopWindow.class.getName());
                        requestInitTrigger("",false);
                        if (is_first_pay) {
                            requestInit(false, "pay");
                        }
                    } else {
                        BaseGiftStoreView mallWindow = KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
                        KGMaskView popupWindow = KGWindowManager.getNativeWindow(KGMaskView.class);
                        // A popup still open at pay time gets its close time pushed to
                        // Integer.MAX_VALUE while the refresh runs. Otherwise an open store window
                        // shows its loading view instead.
                        if (popupWindow != null) { // 支付前一刻小界面还存在
                            popupWindow.resetCloseTime(Integer.MAX_VALUE);
                        } else if (mallWindow != null) { // 来自大界面刷新
                            mallWindow.showLoading();
                        }
                        type = "pay";
                        requestInit(false, type);
                    }

                } else if ("cms_iap_center_notice".equals(cmd)) { // 支付通知事件
                    // Pay notice: merges any new userInfo, puts every open store or popup into
                    // loading, and refreshes with source "event".
                    JSONObject payload = parameters.getJSONObject("payload");
                    JSONObject userInfo = payload.optJSONObject("userInfo");
                    if (userInfo != null) {
                        mConfig.parseConfig(userInfo);
                    }

                    BaseGiftStoreView window = KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
                    if (window != null) {
                        window.showLoading();
                    }
                    GiftPopViewBase popupWindow = KGWindowManager.getNativeWindow(GiftPopViewBase.class);
                    if (popupWindow != null) {
                        popupWindow.showLoading();
                    }
                    requestInit(false, type);
                } else if ("cms_backend_push".equals(cmd)) { // 服务器推送事件
                    // The push type selects the action: 1 refreshes the store with source "web", 2
                    // reloads and shows trigger tabs, 3 only queries the activity dot, and any
                    // other value is logged.
                    JSONObject payload = parameters.optJSONObject("payload");
                    JSONObject userInfo = payload.getJSONObject("userInfo");
                    mConfig.parseConfig(userInfo);

                    int payType = payload.getInt("type");
                    // For type 1 with no store or popup open, no request is made; the entry icon
                    // is reported straight away instead.
                    if (payType == 1) {
                        type = "web";
                        BaseGiftStoreView window = KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
                        if (window != null) {
                            window.showLoading();
                        } else {
                            GiftPopViewBase popUp = KGWindowManager.getNativeWindow(GiftPopViewBase.class);
                            if (popUp != null) {
                                popUp.showLoading();
                            } else {
                                // callbackInitData recomputes dot as loaded || dotNum > 0, so
                                // loaded = true is what makes the reported icon carry a dot.
                                mConfig.loaded = true;
                                if (mConfig.entryIcon != null) mConfig.entryIcon.dot = true;
                                callbackInitData();
                                return;
                            }
                        }

                        requestInit(false, type);
                    } else if (payType == 2) { // 触发弹窗
                        String trigger_id = payload.optString("trigger_id", "");
                        // trigger_id defaults to "" and is sent as the event id. isShow is true,
                        // so selected tabs are opened on success.
                        requestInitTrigger(trigger_id, true);
                    } else if (payType == 3) { // 仅下发活动任务红点
                        String window_id = payload.optString("window_id");
                        String activity_id = payload.optString("activity_id");
                        // The entry icon is flagged and reported only when the server answers on =
                        // true; errors are ignored.
                        GiftStoreApi.reportActivityEvent(window_id, activity_id, true, new GiftStoreApi.DotCallback<List<ActivityTask2>>() {
                            @Override
                            public void onSuccess(boolean on, List<ActivityTask2> data) {
                                if (on) {
                                    if (mConfig.entryIcon != null) mConfig.entryIcon.dot = true;
                                    callbackInitData();
                                }
                            }

                            @Override
                            public void onError(String msg) {

                            }
                        });
                    } else {
                        KGLog.w("[sdk-log]", "[KGGiftStore|runOnUIThread]==> push message type: " + payType);
                    }

                } else if ("payment_success".equals(cmd)) { // 支付成功
                    JSONObject payload = parameters.getJSONObject("payload");
                    // Only is_cms == 0 goes on. A missing is_cms reads as -1 and returns.
                    if (payload.optInt("is_cms", -1) != 0) {
                        return;
                    }
                    (new GiftStoreApi()).queryIsRefresh(new GiftStoreApi.ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean data) {
                            // The store is refreshed with source "pay" only when the server
                            // reports that a refresh is needed.
                            if (data) {
                                requestInit(false, "pay");
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                        }
                    });
                }
            } else if ("showGIftStore".equals(method)) { // 显示礼包商城窗口
                // The group name equals GROUP_VIEW_ID.
                KGWindowManager.showWindowByGroup(KGGiftStore.class.getName());
            } else if ("hideGIftStore".equalsIgnoreCase(method)) { // 隐藏礼包商城窗口
                // This method name is matched case-insensitively, while showGIftStore needs an
                // exact match.
                KGWindowManager.hideWindowByGroup(KGGiftStore.class.getName());
            } else if ("updateUserInfo".equals(method)) {
                // Handled like a pay notice: the optional userInfo is merged, open windows show
                // loading, and the store refreshes with source "event".
                JSONObject parameters = message.getJSONObject("parameters");
                JSONObject userInfo = parameters.optJSONObject("userInfo");
                if (userInfo != null) {
                    // The new userInfo goes into config.userInfo, as for pushMessage.
                    mConfig.parseConfig(userInfo);
                }
                String type = "event";

                BaseGiftStoreView window = KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
                if (window != null) {
                    window.showLoading();
                }
                GiftPopViewBase popUp = KGWindowManager.getNativeWindow(GiftPopViewBase.class);
                if (popUp != null) {
                    popUp.showLoading();
                }
                requestInit(false, type);

            }
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGGiftStore|runOnUIThread]==> message parse failed", e);
        }
    }

    /**
     * Reports the store entry icon to the game. Does nothing but log unless both a callback and
     * mConfig.entryIcon exist.
     */
    public void callbackInitData() {
        // Until initWithConfig has run, mConfig is null and this condition throws before the null
        // checks are reached.
        if (mCallback != null && mConfig.entryIcon != null) {
            long current = mConfig.updateCurrentTime();
            MallEntryInfo icon = mConfig.entryIcon;
            // interval is the time in milliseconds left until the icon's endTime.
            long interval = icon.endTime - current;
            // Reschedules only when at least a full second remains. For example, 1500 ms gives
            // 1500/1000 = 1, so initCallbackTask is posted to fire after 1500 ms. At 800 ms the
            // division gives 0, so the countdown icon reverts to the resource URL and endTime is
            // cleared.
            if (interval / 1000L > 0) {
                // Removing before posting leaves at most one pending initCallbackTask on the main
                // handler.
                ThreadPools.getInstance().getMainHandler().removeCallbacks(mConfig.initCallbackTask);
                ThreadPools.getInstance().getMainHandler().postDelayed(mConfig.initCallbackTask, interval);
            } else {
                icon.icon = mConfig.getResourceUrl();
                icon.endTime = 0L;
            }

            // Counts pages that have a dot; for example, 3 pages of which 2 have one give dotNum 2
            // and dot true. dot is also true whenever loaded is set.
            int dotNum = 0;
            List<GiftWindow> pages = mConfig.getPageList();
            for (GiftWindow page : pages) {
                dotNum += page.hasDot ? 1 : 0;
            }
            icon.dotNum = dotNum;
            icon.dot = mConfig.loaded || dotNum > 0;

            // Sends {code: 0, message: "ok", data: {type: "init", icon_info,
            // additional_entrance_icon_infos}}. The array is empty when there are no extra
            // entries.
            JSONObject response = new JSONObject();
            JsonUtil.put(response, "code", 0);
            JsonUtil.put(response, "message", "ok");

            JSONObject data = new JSONObject();
            JsonUtil.put(data, "type", "init");
            JsonUtil.put(data, "icon_info", icon.toJson());

            // A null or empty extraEntries list still sends an empty JSON array rather than
            // leaving the key out.
            List<MallEntryInfo> list = mConfig.extraEntries;
            JSONArray array = new JSONArray();
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    array.put(list.get(i).toJson());
                }
            }
            JsonUtil.put(data, "additional_entrance_icon_infos", array);

            JsonUtil.put(response, "data", data);
            mCallback.onGiftStoreCallback(response);
        } else {
            KGLog.w("[sdk-log]", "[KGGiftStore|callbackInitData]==> mCallback is null || mConfig.entryIcon is null");
        }
    }

    /**
     * Sends a bare openObterexPay event with no payload; does nothing when no callback is
     * registered.
     */
    public void callbackOpenObterexPay() {
        if (mCallback != null) {
            JSONObject response = new JSONObject();
            JsonUtil.put(response, "code", 0);
            JsonUtil.put(response, "message", "ok");

            JSONObject data = new JSONObject();
            JsonUtil.put(data, "type", "openObterexPay");

            JsonUtil.put(response, "data", data);
            mCallback.onGiftStoreCallback(response);
        }
    }

    /**
     * Returns true when the item has tips == 1, after asking the game (when it registered a
     * callback) to show its own tips for item_id.
     */
    public boolean callbackTips(final GiftItem item) {
        if (item.tips == 1) {
            JSONObject response = new JSONObject();
            JsonUtil.put(response, "code", 0);
            JsonUtil.put(response, "message", "ok");

            JSONObject data = new JSONObject();
            JsonUtil.put(data, "type", "requestGameTips");
            JsonUtil.put(data, "item_id", item.itemId);

            JsonUtil.put(response, "data", data);
            // The return value does not depend on the callback: an item with tips == 1 returns
            // true even when nothing was sent.
            if (mCallback != null) {
                mCallback.onGiftStoreCallback(response);
            }
        }

        return item.tips == 1;
    }

    /**
     * Reports trigger entrance icons, keeping one entry per eventId.
     */
    public void callbackTriggerInfo() {
        List<MallEntryInfo> list = mConfig.triggerEntries;
        if (mCallback == null || list == null) {
            KGLog.w("[sdk-log]", "[KGGiftStore|callbackInitData]==> mCallback is null || mConfig.triggerEntries is null");
            return;
        }

        // Keeps, for each eventId, the entry with the later endTime. For example, (A,100), (B,50),
        // (A,200) becomes [B50, A200]: the replacing entry is appended at the end. On equal
        // endTimes, the earlier entry stays.
        List<MallEntryInfo> filterList = new ArrayList<>();
        for (int i = 0; i < mConfig.triggerEntries.size(); i++) {
            MallEntryInfo item = mConfig.triggerEntries.get(i);
            if (filterList.size() == 0) {
                filterList.add(item);
            } else {
                boolean insert = true;
                for (int j = 0; j < filterList.size(); j++) {
                    MallEntryInfo filterItem = filterList.get(j);
                    if (item.eventId.equals(filterItem.eventId)) {
                        insert = false;
                        // Only a strictly later endTime replaces the kept entry; otherwise the new
                        // item is dropped because insert is already false.
                        if (item.endTime > filterItem.endTime) {
                            filterList.remove(filterItem);
                            filterList.add(item);
                            break;
                        }
                    }
                }

                if (insert) {
                    filterList.add(item);
                }
            }
        }

        // Sends {code: 0, message: "ok", data: {type: "trigger_entrance_info",
        // trigger_icon_infos}}.
        JSONObject response = new JSONObject();
        JsonUtil.put(response, "code", 0);
        JsonUtil.put(response, "message", "ok");

        JSONObject data = new JSONObject();
        JsonUtil.put(data, "type", "trigger_entrance_info");

        JSONArray array = new JSONArray();
        if (!filterList.isEmpty()) {
            for (int i = 0; i < filterList.size(); i++) {
                array.put(filterList.get(i).toJson());
            }
        }
        JsonUtil.put(data, "trigger_icon_infos", array);

        JsonUtil.put(response, "data", data);
        mCallback.onGiftStoreCallback(response);
    }

    public OnGiftStoreCallback getCallback() {
        return mCallback;
    }

    public GiftStoreConfig getConfig() {
        return mConfig;
    }

    /**
     * Can be called again to re-initialize. Pending tasks, the buy log and any pending pay
     * runnable are cleared before a fresh config replaces the old one.
     */
    public void initWithConfig(String jsonStr, OnGiftStoreCallback callback) {
        KGLog.i(_TAG, "[KGGiftStore|initWithConfig]==> config: ", jsonStr);
        // Must run while mConfig still refers to the old config, whose task objects are being
        // removed.
        cancelDelayedTaskIfNeed();

        SPUtil.remove(KGTools.getActivity(), KEY_BUY_GIFT_PKG_LOG);
        delayedHandlePayResult = null;

        // 保存 iap配置信息
        ArrayMap defaultMap = null;
        // Keeps the previous config's iapConfigs when that map is non-empty, so IAP data parsed
        // earlier is carried over into the new config.
        if (mConfig != null) {
            defaultMap = ((GiftStoreConfigImpl) mConfig).iapConfigs;
        }
        mConfig = new GiftStoreConfigImpl();
        if (defaultMap != null && !defaultMap.isEmpty()) {
            ((GiftStoreConfigImpl) mConfig).iapConfigs = defaultMap;
        }

        mCallback = callback;
        // New messages are queued again until this config has parsed.
        initialized = false;
        try {
            JSONObject config = new JSONObject(jsonStr);

            // baseUrl is required. It is trimmed and has one trailing slash removed: "  host/path/
            // " becomes "host/path", while "a//" becomes "a/".
            String tempBaseURL = config.getString("baseUrl").trim();
            if (tempBaseURL.endsWith("/")) {
                tempBaseURL = tempBaseURL.substring(0, tempBaseURL.length() - 1);
            }
            mConfig.baseUrl = tempBaseURL;

            List<String> channels = null;
            // channels stays null when supportPayChannel is absent or empty.
            JSONArray support = config.optJSONArray("supportPayChannel");
            if (support != null && support.length() > 0) {
                channels = new ArrayList<>(support.length());
                for (int i = 0; i < support.length(); i++) {
                    channels.add(support.getString(i));
                }
            }

            mConfig.channels = channels;
            // Only the value 1 enables either flag; an absent key counts as 0.
            mConfig.forcedMall = config.optInt("isUseDiamond", 0) == 1;
            mConfig.showProbability = config.optInt("isShowSpecificProbability", 0) == 1;
            mConfig.parseData(config);

            // Set only after parseData returns. If parsing throws, initialized stays false, queued
            // messages are kept and no requests are sent.
            initialized = true;

            // Replays go through sendMessageToSdk, which now handles them instead of queuing them
            // again.
            if (delayedHandleMessages != null) {
                for (JSONObject json : delayedHandleMessages) {
                    sendMessageToSdk(json);
                }
                delayedHandleMessages = null;
            }
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGGiftStore|initWithConfig]==> KGGiftStore init failed", e);
        }

        // After a successful parse, three requests start: resource versions, the full init with
        // source "init", and trigger data without showing it.
        if (initialized) {
            queryResourceVersion();
            requestInit(true, "init");
            requestInitTrigger("",false);
        }
    }

    /**
     * Removes the current config's initCallbackTask and countdownTask from ThreadUtil's UI
     * handler. On the first init mConfig is null and nothing is removed.
     */
    private void cancelDelayedTaskIfNeed() {
        if (mConfig == null) {
            return;
        }

        ThreadUtil.UIHandler().removeCallbacks(mConfig.initCallbackTask);
        ThreadUtil.UIHandler().removeCallbacks(mConfig.countdownTask);
        KGLog.i(_TAG, "[KGGiftStore|cancelDelayTaskIfNeed]==> Cancel the previous delayed task");
    }

    /**
     * init is true only from initWithConfig, which runs the full work flow; other calls refresh
     * with the source given for the BI report.
     */
    public void requestInit(final boolean init, final String source) {
        isLoading = true;
        final GiftStoreApi api = new GiftStoreApi();
        final String trackKey = mConfig.getCacheKey();
        api.initGiftStore(init, trackKey, source, new GiftStoreApi.ResultCallback<GiftStoreConfig>() {
            @Override
            public void onSuccess(GiftStoreConfig data) {
                // The init type is reported as "init" or "click" from the init flag alone,
                // whatever the source.
                BiReporter.get().reportInit(source, true);
                BiReporter.get().reportInitType(init ? "init" : "click");

                // Cleared here because callbackInitData can post initCallbackTask again later.
                ThreadPools.getInstance().getMainHandler().removeCallbacks(mConfig.initCallbackTask);

                // When the old and new countdowns have the same name, the running count is carried
                // into the new data. For example, "daily" at count 42 stays at 42 instead of
                // taking the server's value.
                String oldTimeName = mConfig.countdown == null ? null : mConfig.countdown.name;
                String newTimeName = data.countdown == null ? null : data.countdown.name;
                if (oldTimeName != null && oldTimeName.equals(newTimeName)) {
                    data.countdown.count = mConfig.countdown.count;
                }

                // coupons are assigned after copyFrom, and the selected index is updated from the
                // copied data.
                mConfig.copyFrom(data);
                mConfig.updateSelectedIndex();
                mConfig.coupons = data.coupons;
                WorkFlow.Builder wb = new WorkFlow.Builder();
                InitWorkNodes nodes = new InitWorkNodes();

                // A first init runs check, init, popup and delay. A refresh runs init and popup,
                // plus the delay step only when the countdown name changed: "a" to "b" adds it,
                // while "a" to "a" or null to null does not.
                if (init) {
                    wb.addNode(nodes.buildCheckStep()).addNode(nodes.buildInitStep())
                            .addNode(nodes.buildPopupStep()).addNode(nodes.buildDelayStep());
                } else {
                    wb.addNode(nodes.buildInitStep()).addNode(nodes.buildPopupStep());

                    // The old countdownTask is removed before a new delay step is added.
                    if (!TextUtils.equals(oldTimeName, newTimeName)) {
                        ThreadPools.getInstance().getMainHandler().removeCallbacks(mConfig.countdownTask);
                        wb.addNode(nodes.buildDelayStep());
                    }
                }
                // The config now holds its data: the check step waits only for the game's "ready"
                // (release()), and the popup step's polling task is cancelled at once.
                mConfig.activate();
                wb.build().start();

                // Cleared after the work flow starts, not when it finishes.
                isLoading = false;

                // Detail and popup views are closed after every successful refresh.
                KGWindowManager.closeWindow(GiftDetailView.class.getName());
                KGWindowManager.closeWindow(GiftPopupView.class.getName());

                // 刷新UI
                BaseGiftStoreView window = KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
                // Refreshes the store window if one is open, otherwise the popup; with neither
                // open, only a log line is written.
                if (window != null) {
                    window.layoutViewAndUpdateData(false, source);
                } else {
                    GiftPopViewBase pop = KGWindowManager.getNativeWindow(GiftPopViewBase.class);
                    if (pop != null) {
                        pop.updateData();
                        pop.updateUI();
                    } else {
                        KGLog.i(_TAG, "[KGGiftStore|requestInit|onSucceed]==> not found view");
                    }
                }

                // The pending pay result is posted after the UI refresh.
                if (delayedHandlePayResult != null) {
                    ThreadPools.postToUI(delayedHandlePayResult);
                    delayedHandlePayResult = null;
                }
            }

            @Override
            public void onError(String error) {
                // On failure, open windows switch to their error views, and the pending pay result
                // still runs, so the mask closes and the BI pay event is still sent.
                isLoading = false;

                BaseGiftStoreView baseWindow = KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
                if (baseWindow != null) {
                    baseWindow.loadErrorView();
                }
                GiftPopViewBase popWindow = KGWindowManager.getNativeWindow(GiftPopViewBase.class);
                if (popWindow != null) {
                    popWindow.loadErrorView();
                }

                if (delayedHandlePayResult != null) {
                    ThreadPools.postToUI(delayedHandlePayResult);
                    delayedHandlePayResult = null;
                }
                BiReporter.get().reportInit(source, false);

                // The entry icon is reported with status false.
                if (mConfig.entryIcon != null) {
                    mConfig.entryIcon.status = false;
                    callbackInitData();
                }
            }
        });
    }

    /**
     * eventid is "" from the init and pay paths. isShow is true only for pushed triggers.
     */
    public void requestInitTrigger(final String eventid, final boolean isShow) {
        GiftStoreApi api = new GiftStoreApi();
        String trackKey = mConfig.getCacheKey();

        // The action is always "init".
        String action = "init";
        api.initTriggerPopData(action, eventid, trackKey, new GiftStoreApi.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                // The Boolean result is not read; success only checks the selected tab group.
                List<WindowIcon> selectedTabs = mConfig.getSelectedTabGroup();
                if (selectedTabs.size() > 0 && isShow) {
                    // A pushed trigger may open before any store window has set the scale.
                    calculateScale();
                    KGViewGroup tabGroup = new TriggerTabGroupView(selectedTabs, false);
                    KGTools.showKGView(tabGroup);
                }

                // Runs the pending pay result through ThreadUtil.runOnUI, while requestInit uses
                // ThreadPools.postToUI.
                if (delayedHandlePayResult != null) {
                    ThreadUtil.runOnUI(delayedHandlePayResult);
                    delayedHandlePayResult = null;
                }
            }

            @Override
            public void onError(String errorMsg) {
                KGLog.w(_TAG, "[KGGiftStore|requestInitTrigger|onError]==> get resource list failed: " + errorMsg);

                if (delayedHandlePayResult != null) {
                    ThreadUtil.runOnUI(delayedHandlePayResult);
                    delayedHandlePayResult = null;
                }
            }
        });
    }

    /**
     * Entry point for game messages; before initialization they are only queued.
     */
    public void sendMessageToSdk(final JSONObject message) {
        if (!initialized) {
            if (delayedHandleMessages == null) {
                delayedHandleMessages = new ArrayList<>();
            }
            delayedHandleMessages.add(message);
            return;
        }

        final String method = message.optString("method");
        try {
            // setGoldCount is handled on the calling thread without a UI post. diamond defaults to
            // -1 when missing.
            if ("setGoldCount".equals(method)) {
                JSONObject parameters = message.getJSONObject("parameters");
                mConfig.setDeadline(parameters.optLong("diamond", -1));
                mConfig.setGoldCount(parameters.optString("goldCount"));
            } else {
                // Every other method runs later on the UI thread, so this catch only covers
                // setGoldCount parsing; runOnUIThread logs its own failures.
                ThreadUtil.UIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        runOnUIThread(method, message);
                    }
                });
            }
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGGiftStore|sendMessageToSdk]==> message parse failed: " + StrUtil.toString(message), e);
        }
    }

    /**
     * hasMall chooses whether the full store opens when the current page has nothing to show in a
     * popup.
     */
    public void showPopMall(boolean hasMall) {
        GiftWindow page = mConfig.getCurrentPage();
        // && binds tighter than ||: a popup opens when the current page has groups, or when it is
        // an ActivityInfo with tasks.
        if (page != null && !page.groups.isEmpty() || page != null && page instanceof ActivityInfo && !((ActivityInfo)page).tasks.isEmpty()) {
            KGTools.showKGView(PopViewFactory.createPopView(page));
            return;
        }
        // This runs only when no popup was shown above; with hasMall false, nothing opens.
        if (hasMall) {
            KGTools.showKGView(BaseGiftStoreView.create(mConfig.safeWidthRate));
        }
        KGLog.w("[sdk-log]", "[KGGiftStore|runOnUIThread]==> showPopupWindow: giftPkgChain is empty");
    }

}
