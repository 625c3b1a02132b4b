package com.lorlabex.giftstore.ui;

import android.view.ViewGroup;

import com.lorlabex.giftstore.model.GiftWindow;

/**
 * Base of the gift store's pop-up windows (one page of the store over the game, built by
 * PopViewFactory): a dimmed full-screen window in the gift store's window group. The constructor
 * runs initData and then initView; buy buttons go through the shared PurchaseFlow.
 */
public abstract class GiftPopViewBase extends DimmedPopWindow {

    protected GiftWindow mTabInfo;
    protected String actionFrom = "pop";

    protected GiftPopViewBase(GiftWindow window) {
        mTabInfo = window;
        initData();
        initView();
    }

    protected abstract void initView();

    protected abstract void initData();

    public abstract void updateData();

    public abstract void updateUI();

    public abstract void notifyUIDataChanged();

    public abstract boolean isActivityView();

    public abstract void loadErrorView();

    /** The view that item tips are added to. */
    protected ViewGroup getRealView() {
        return this;
    }
}
