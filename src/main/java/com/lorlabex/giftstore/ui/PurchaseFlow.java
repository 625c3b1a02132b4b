package com.lorlabex.giftstore.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.lorlabex.common.view.impl.KGPayChannelView;
import com.lorlabex.giftstore.GiftStoreApi;
import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.impl.views.DiamondAlertHelper;
import com.lorlabex.giftstore.impl.views.PopBuyHintView;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The buying flow behind startBuy of every gift store window (BaseGiftStoreView, GiftPopViewBase,
 * TriggerPopWindow). A free package or an activity claim is claimed from the server and the store
 * refreshed. A paid package is checked with the server, may raise the diamond alert, takes a pay
 * channel, then opens the pay-wait mask, stores the buy record and asks the game to pay; the
 * game's answer (payFailed, cancelPay, pushMessage...) is handled by KGGiftStore.
 */
public final class PurchaseFlow {

    private static final String TAG = "[sdk-log-gift-store]";

    /** The window a purchase starts from: it shows its loading layer while a request runs. */
    public interface Host {
        void showLoading();

        void hideLoading();
    }

    /** True while a claim or a product check is on its way, so a second tap starts nothing. */
    private static boolean sRequesting;

    private PurchaseFlow() {
    }

    public static void startBuy(final Host host, final GiftWindowParams params) {
        // A purchase is in flight while the pay-wait mask is open.
        if (sRequesting || KGWindowManager.getNativeWindow(KGMaskView.class) != null) {
            return;
        }
        sRequesting = true;
        host.showLoading();
        GiftStoreApi.ResultCallback<Integer> callback;
        if (isClaim(params)) {
            callback = new GiftStoreApi.ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer code) {
                    finish(host);
                    report("claim", params, "code", String.valueOf(code));
                    if (code != 0) {
                        showFailedToast();
                    }
                    KGGiftStore.get().requestInit(false, "event");
                }

                @Override
                public void onError(String message) {
                    finish(host);
                    showFailedToast();
                    KGGiftStore.get().requestInit(false, "event");
                }
            };
            claim(params, callback);
        } else {
            callback = new GiftStoreApi.ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer code) {
                    finish(host);
                    if (code == 0) {
                        checkDiamonds(params);
                    } else if (code == 3) {
                        // The package's items were replaced with the new ones by the check.
                        showChangedHint(params);
                        KGGiftStore.get().requestInit(false, "event");
                    } else {
                        KGLog.w(TAG, "[PurchaseFlow|startBuy]==> product check code: " + code);
                        showFailedToast();
                    }
                }

                @Override
                public void onError(String message) {
                    finish(host);
                    showFailedToast();
                }
            };
            new GiftStoreApi().checkGiftPackageChange(params, callback);
        }
    }

    /**
     * A free package, or an activity task's reward (the params name a task), is claimed rather than
     * bought.
     */
    private static boolean isClaim(GiftWindowParams params) {
        return params.getGiftPkg().isFreePackage() || isTaskClaim(params);
    }

    private static boolean isTaskClaim(GiftWindowParams params) {
        return params.isActivityWindow() && !TextUtils.isEmpty(params.getActivityTaskId());
    }

    private static void claim(GiftWindowParams params, GiftStoreApi.ResultCallback<Integer> callback) {
        GiftStoreApi api = new GiftStoreApi();
        String activityType = params.getActivityType();
        if ("growth_fund".equals(activityType)) {
            api.receiveGrowthFund(params, callback);
        } else if ("supply_package".equals(activityType)) {
            api.receiveSupply(params, callback);
        } else if (isTaskClaim(params)) {
            api.receiveActivityPackage(params, callback);
        } else {
            api.receiveFreePackage(params, callback);
        }
    }

    private static void finish(Host host) {
        sRequesting = false;
        host.hideLoading();
    }

    private static void showFailedToast() {
        Activity activity = KGTools.getActivity();
        IToast.show(activity, UIUtil.getString(activity, R.string.kg_gift_store__conn_failed_please_try_again),
                UIUtil.getDrawableId(activity, "sdk__toast_bg"));
    }

    /** Shows the package's new items; its buy button goes on with the purchase. */
    private static void showChangedHint(final GiftWindowParams params) {
        Activity activity = KGTools.getActivity();
        GiftPackage pkg = params.getGiftPkg();
        new PopBuyHintView()
                .setTitle(UIUtil.getString(activity, R.string.kg_gift_store__package_changed))
                .setSubtitle(pkg.getRewardWorthsText())
                .setGoldText(pkg.gold)
                .setBannerKey(params.getBigBanner())
                .setPropsData(pkg.items)
                .setSingleButtonMode()
                .setPrimaryButtonImage("android_asset://kg-gift-store/sdk__small_btn_yellow_2.png")
                .setPrimaryButtonText(pkg.getGoldText(true))
                .setPrimaryClickListener((view, v) -> {
                    view.closeCurrentWindow();
                    checkDiamonds(params);
                })
                .show();
    }

    /** In diamond mode a balance below the price raises the alert, whose "pay directly" goes on. */
    private static void checkDiamonds(final GiftWindowParams params) {
        Runnable next = () -> choosePayChannel(params);
        if (!DiamondAlertHelper.tryShowPurchaseAlert(KGTools.getActivity(), params, next)) {
            next.run();
        }
    }

    /** Several pay channels are offered to the player; one is used as it is; none gives "". */
    private static void choosePayChannel(final GiftWindowParams params) {
        List<String> channels = KGGiftStore.get().getConfig().channels;
        if (channels != null && channels.size() > 1) {
            final KGPayChannelView chooser = new KGPayChannelView(KGGiftStore.SCALE);
            chooser.setPayChannel(channels).setOnClickItemListener(new OnKGViewClosedListener() {
                @Override
                public void onClosed(String channel) {
                    chooser.closeCurrentWindow();
                    purchase(params, channel);
                }
            }).show();
        } else {
            purchase(params, channels == null || channels.isEmpty() ? "" : channels.get(0));
        }
    }

    /**
     * Opens the pay-wait mask, stores the buy record under the package id (the iap_id the game
     * sends back on success) and asks the game to pay.
     */
    private static void purchase(GiftWindowParams params, String payChannel) {
        Activity activity = KGTools.getActivity();
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        GiftPackage pkg = params.getGiftPkg();
        KGTools.showKGView(new KGMaskView(activity, 60));

        JSONObject records = JsonUtil.buildJSONObject(SPUtil.getStr(activity, KGGiftStore.KEY_BUY_GIFT_PKG_LOG));
        JsonUtil.put(records, pkg.packageId, params.toJson());
        SPUtil.putStr(activity, KGGiftStore.KEY_BUY_GIFT_PKG_LOG, records.toString());

        // The product's entry of the game's iap list: [formattedPrice, price, currency, ...].
        String[] iap = config.getIapInfo(pkg.productId);
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "type", "purchase");
        JsonUtil.put(data, "product_id", pkg.productId);
        JsonUtil.put(data, "iap_type", params.isActivityWindow() ? "activity" : "gift_package");
        JsonUtil.put(data, "iap_id", pkg.packageId);
        JsonUtil.put(data, "pay_channel", payChannel);
        JsonUtil.put(data, "price", iap == null ? "" : iap[1]);
        JsonUtil.put(data, "currency", iap == null ? "" : iap[2]);
        JsonUtil.put(data, "window_id", params.getWindowId());
        JsonUtil.put(data, "group_id", params.getChainGroupId());
        JsonUtil.put(data, "package_id", pkg.packageId);
        JsonUtil.put(data, "activity_id", params.getActivityId());
        JsonUtil.put(data, "activity_type", params.getActivityType());
        // Echoed back in cms_iap_center_success, where "trigger" closes the trigger pop-up.
        JsonUtil.put(data, "mall_action", KGWindowManager.getNativeWindow(TriggerPopWindow.class) != null ? "trigger" : "mall");
        JSONObject request = new JSONObject();
        JsonUtil.put(request, "code", 0);
        JsonUtil.put(request, "message", "ok");
        JsonUtil.put(request, "data", data);
        report("purchase", params, "pay_channel", payChannel);
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (callback != null) {
            callback.onGiftStoreCallback(request);
        }
    }

    private static void report(String event, GiftWindowParams params, String key, String value) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("window_id", params.getWindowId());
        fields.put("activity_type", params.getActivityType());
        fields.put("group_id", params.getChainGroupId());
        fields.put("package_id", params.getGiftPkg().packageId);
        fields.put("action_from", params.getActionFrom());
        fields.put(key, value);
        BiReporter.getInstance().reportEvent(event, fields);
    }

    /**
     * A page with a dot is being seen: its dot and its entry's dot are cleared, and its groups
     * are reported as visited, so the server clears them too.
     */
    public static void setPageRead(GiftWindow page) {
        if (!page.hasDot) {
            return;
        }
        page.hasDot = false;
        KGGiftStore.get().getConfig().resetGiftState(page);
        List<String> ids = new ArrayList<>();
        for (StoreGroup group : page.groups) {
            ids.add(group.groupId);
        }
        setGroupsVisited(ids);
    }

    /** Reports groups as visited (the server then clears the dots that show them). */
    public static void setGroupsVisited(List<String> groupIds) {
        new GiftStoreApi().setPackageGroupVisited(groupIds, new GiftStoreApi.ResultCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onError(String message) {
                KGLog.w(TAG, "[PurchaseFlow|setGroupsVisited]==> " + message);
            }
        });
    }
}
