package com.lorlabex.giftstore.impl.views;

import android.view.View;

import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.helper.GiftBiEvent;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.ActivityTask;
import com.lorlabex.giftstore.model.GiftGroup;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.tools.KGLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Pop-up around one AccumulatedSpendView ("accumulated_spend_n"), whose decoration image overflows
 * its top. The page's claim taps start purchases as the store's own handlers do for that page.
 */
public class PopViewAccumulatedSpendImpl extends ActivityPopView<AccumulatedSpendView>
        implements BaseGiftView.OnActivityViewClickListener {

    public PopViewAccumulatedSpendImpl(ActivityInfo info) {
        super(info);
    }

    @Override
    protected AccumulatedSpendView createActivityView() {
        AccumulatedSpendView page = new AccumulatedSpendView((ActivityInfo) mTabInfo, actionFrom, 0, 0.9F);
        page.setOnActivityViewClickListener(this);
        return page;
    }

    /** The page's content is the activity's tasks. */
    @Override
    protected boolean hasContent(GiftWindow window) {
        return !((ActivityInfo) window).tasks.isEmpty();
    }

    /**
     * The free-group claim button (state 1 only) buys the free group's first package, wrapped in a
     * one-package chain.
     */
    @Override
    public void onClick(View rootView, View itemView, int position) {
        if (isRepeatedClick()) {
            return;
        }
        ActivityInfo info = (ActivityInfo) mTabInfo;
        if (itemView == ((AccumulatedSpendView) rootView).claimButton) {
            GiftGroup freeGroup = info.freeGroup;
            if (freeGroup == null) {
                KGLog.e("[sdk-log-gift-store]", "[PopViewAccumulatedSpendImpl|onClick]==> no free_group_data");
                return;
            }
            GiftPackage giftPkg = freeGroup.giftPackages.get(0);
            StoreGroup chain = new StoreGroup();
            chain.groupId = freeGroup.getGroupId();
            chain.name = freeGroup.getName();
            chain.desc = freeGroup.getDesc();
            chain.giftPackages = new ArrayList<>();
            chain.giftPackages.add(giftPkg);
            GiftWindowParams params = new GiftWindowParams()
                    .setWindow(info)
                    .setChain(chain)
                    .setChainIndex(0)
                    .setGiftPkg(giftPkg)
                    .setGiftPkgIndex(0)
                    .setActionFrom(actionFrom);
            super.startBuy(params);
        }
    }

    /**
     * The final reward (taskIndex = the special task, position 0) and the claim text in state 1
     * claim the first package of task taskIndex. The claim text in state 0 ("recharge") only
     * reports the tap.
     */
    @Override
    public void onClick(Object rootView, View itemView, int taskIndex, int position) {
        if (isRepeatedClick()) {
            return;
        }
        AccumulatedSpendView page = (AccumulatedSpendView) rootView;
        ActivityInfo info = (ActivityInfo) mTabInfo;
        List<ActivityTask> tasks = info.tasks;
        if (page.progressView == itemView || (page.claimText == itemView && position == 1)) {
            StoreGroup chain = tasks.get(taskIndex).toStoreGroup();
            GiftWindowParams params = new GiftWindowParams()
                    .setWindow(info)
                    .setChain(chain)
                    .setChainIndex(taskIndex)
                    .setGiftPkg(chain.giftPackages.get(0))
                    .setGiftPkgIndex(0)
                    .setIndex(taskIndex)
                    .setItems(tasks)
                    .setActionFrom(actionFrom);
            super.startBuy(params);
        } else if (page.claimText == itemView && position == 0) {
            BiReporter.getInstance().reportActivityClick(info, actionFrom);
            new GiftBiEvent().report();
        }
    }
}
