/*
 * Decides whether a purchase must first go through an alert, and builds that alert as a
 * GiftHintView with two buttons. The left button closes the alert and calls the store's open-pay
 * callback. The right button switches the store config to mode 0, notifies listeners, reloads
 * whichever store window is open, and then runs the caller's callback.
 */
package com.lorlabex.giftstore.impl.views;

import android.app.Activity;
import android.view.Gravity;

import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.ui.BaseGiftStoreView;
import com.lorlabex.giftstore.ui.GiftPopViewBase;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;

public class DiamondAlertHelper {

    /**
     * In diamond mode, when the diamond balance is below the package's diamond price, shows the
     * alert (callback runs after its "pay directly" button) and returns true; otherwise false.
     */
    public static boolean tryShowPurchaseAlert(Activity activity, GiftWindowParams params, Runnable callback) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        // The alert shows only when single-mall mode is on and getGoldValue(true) is above
        // config.deadline. With deadline 100, a value of 120 shows it and a value of 100 does not.
        if (!config.isSingleMallMode() || params.getGiftPkg().getGoldValue(true) <= config.deadline) {
            return false;
        }
        showDiamondAlert(activity, callback);
        return true;
    }

    public static void showDiamondAlert(Activity activity, Runnable callback) {
        GiftHintView giftHint = new GiftHintView(activity);
        giftHint.setTitle(UIUtil.getString(activity, R.string.kg_gift_store__popuo_title_note))
                .setContentWithGravity(UIUtil.getString(activity, R.string.kg_gift_store__diamond_alert_warning), Gravity.CENTER)
                .setLeftText(UIUtil.getString(activity, R.string.kg_gift_store__diamond_alert_buy_diamond))
                .setLeftImage("android_asset://kg-gift-store/sdk__small_btn_blue_2.png")
                .setLeftClickListener((view, e) -> {
                    view.closeCurrentWindow();
                    KGGiftStore.get().callbackOpenObterexPay();
                }).setRightImage("android_asset://kg-gift-store/sdk__small_btn_yellow_2.png")
                .setRightText(UIUtil.getString(activity, R.string.kg_gift_store__diamond_alert_direct_purchase))
                .setRightClickListener((view, e) -> {
                    GiftStoreConfig config = KGGiftStore.get().getConfig();
                    // The mode is set before notifyMallTypeChanged, so listeners receive the new
                    // value 0.
                    config.setMode(0);
                    view.closeCurrentWindow();
                    config.notifyMallTypeChanged(config.getMode());
                    // The full store view is preferred; the pop view is reloaded only when no
                    // store view is open. With neither open, nothing is requested, but the
                    // callback still runs.
                    BaseGiftStoreView storeView = KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
                    if (storeView != null) {
                        storeView.showLoading();
                        KGGiftStore.get().requestInit(false, "web");
                    } else {
                        GiftPopViewBase popView = KGWindowManager.getNativeWindow(GiftPopViewBase.class);
                        if (popView != null) {
                            popView.showLoading();
                            KGGiftStore.get().requestInit(false, "web");
                        }
                    }
                    if (callback != null) {
                        callback.run();
                    }
                }).show();
    }

}
