package com.lorlabex.giftstore.ui;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGLoadingView;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.interfaces.PurchaseStarter;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * What the store's pop-ups and the trigger pop-ups share: a dimmed full-screen window over the game
 * in the gift store's window group, with a loading layer, whose buy buttons go through the shared
 * PurchaseFlow.
 */
abstract class DimmedPopWindow extends KGViewGroup implements PurchaseStarter, PurchaseFlow.Host {

    private KGLoadingView mLoadingView;

    DimmedPopWindow() {
        super(KGTools.getActivity());
        setWindowGroup(KGGiftStore.class.getName());
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_150"));
        // Takes the touches that no child takes, so they do not reach the game beneath.
        setClickable(true);
    }

    /** The loading layer is made on first use, on top of what the window holds by then. */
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

    @Override
    public void startBuy(GiftWindowParams params) {
        PurchaseFlow.startBuy(this, params);
    }
}
