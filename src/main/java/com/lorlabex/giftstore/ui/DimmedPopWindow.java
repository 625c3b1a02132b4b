package com.lorlabex.giftstore.ui;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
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
    private boolean mTapOutside;

    DimmedPopWindow() {
        super(KGTools.getActivity());
        setWindowGroup(KGGiftStore.class.getName());
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_150"));
        // Takes the touches that no child takes, so they do not reach the game beneath; a tap on
        // the dimmed layer itself, outside all that the window shows, closes it, as the pay-channel
        // chooser does. A pop-up that shows nothing is thus closed by any tap.
        setOnClickListener(v -> {
            if (mTapOutside) {
                closeCurrentWindow();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTapOutside = true;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mLoadingView && child.getVisibility() == VISIBLE && event.getX() >= child.getLeft()
                        && event.getX() < child.getRight() && event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
                    mTapOutside = false;
                }
            }
        }
        return super.onTouchEvent(event);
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
