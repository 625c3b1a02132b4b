package com.lorlabex.giftstore.ui;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGLoadingView;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.interfaces.PurchaseStarter;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * Base of the gift store's pop-up windows (one page of the store over the game, built by
 * PopViewFactory): a dimmed full-screen window in the gift store's window group. The constructor
 * runs initData and then initView; buy buttons go through the shared PurchaseFlow.
 */
public abstract class GiftPopViewBase extends KGViewGroup implements PurchaseStarter, PurchaseFlow.Host {

    protected GiftWindow mTabInfo;
    protected String actionFrom = "pop";
    private KGLoadingView mLoadingView;

    protected GiftPopViewBase(GiftWindow window) {
        super(KGTools.getActivity());
        mTabInfo = window;
        setWindowGroup(KGGiftStore.class.getName());
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_150"));
        // Takes the touches that no child takes, so they do not reach the game beneath.
        setClickable(true);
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

    /** The loading layer is made on first use, on top of what the subclass has added by then. */
    @Override
    public void showLoading() {
        if (mLoadingView == null) {
            mLoadingView = KGLoadingView.create(KGGiftStore.SCALE);
            mLoadingView.setBackgroundColor(Color.TRANSPARENT);
            addView(mLoadingView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mLoadingView.setVisibility(VISIBLE);
    }

    @Override
    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(GONE);
        }
    }

    /** The view that item tips are added to. */
    protected ViewGroup getRealView() {
        return this;
    }

    @Override
    public void startBuy(GiftWindowParams params) {
        PurchaseFlow.startBuy(this, params);
    }
}
