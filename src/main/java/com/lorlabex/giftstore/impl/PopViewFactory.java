/*
 * Picks the concrete pop-up view for a GiftWindow. It branches on windowType and, for activity
 * windows, on activityType. Every view it creates is tagged with the same identifier and group.
 */
package com.lorlabex.giftstore.impl;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.impl.views.PopViewBuyNSendMActivityImpl;
import com.lorlabex.giftstore.impl.views.PopViewGiftPkgImpl;
import com.lorlabex.giftstore.impl.views.CumulativePopView;
import com.lorlabex.giftstore.impl.views.EmptyActivityView;
import com.lorlabex.giftstore.impl.views.PlaceholderView;
import com.lorlabex.giftstore.impl.views.PopViewAccumulatedSpendImpl;
import com.lorlabex.giftstore.impl.views.SingleBuyView;
import com.lorlabex.giftstore.impl.views.SingleGiftPkgPage;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.ui.GiftPopViewBase;

public class PopViewFactory {

    /**
     * Returns null for a windowType other than 1 or 2, or for an unlisted activityType, so callers
     * must check the result.
     */
    public static GiftPopViewBase createPopView(GiftWindow giftWindow) {

        GiftPopViewBase popViewBase = null;
        // 1: gift package pop view, 2: activity pop view
        if (giftWindow.windowType == 1) {
            popViewBase = new PopViewGiftPkgImpl(giftWindow);
        } else if (giftWindow.windowType == 2) {
            // The cast assumes every type-2 window is an ActivityInfo. Any other object throws
            // ClassCastException.
            ActivityInfo info = (ActivityInfo) giftWindow;
            // A switch on a String throws NullPointerException if activityType is null.
            switch (info.activityType) {
                case "first_charge":
                    popViewBase = new EmptyActivityView(info);
                    break;
                case "accumulated_spend_n":
                    popViewBase = new PopViewAccumulatedSpendImpl(info);
                    break;
                case "single_group_sales":
                    popViewBase = new SingleGiftPkgPage(info);
                    break;
                case "pay_progress":
                    popViewBase = new CumulativePopView(info);
                    break;
                case "buy_n_send_m":
                    popViewBase = new PopViewBuyNSendMActivityImpl(info);
                    break;
                case "single_buy_n_send_m":
                    popViewBase = new SingleBuyView(info);
                    break;
                case "optional_package":
                    popViewBase = new PlaceholderView(info);
                    break;
            }
        }

        if (popViewBase != null) {
            // The identifier and group are fixed class names, GiftPopViewBase and KGGiftStore, and
            // do not vary per window.
            popViewBase.setWindowIdentifier(GiftPopViewBase.class.getName());
            popViewBase.setWindowGroup(KGGiftStore.class.getName());
        }

        return popViewBase;
    }
}
