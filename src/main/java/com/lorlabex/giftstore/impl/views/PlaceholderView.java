/*
 * Occupies a pop-up slot with a view that draws nothing: every lifecycle, data, UI, error and
 * click callback is empty, so registering it as a listener has no effect.
 */
package com.lorlabex.giftstore.impl.views;

import android.view.View;

import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.giftstore.ui.GiftPopViewBase;

public class PlaceholderView extends GiftPopViewBase
        implements
        BaseGiftView.OnMaxItemPositionChangedListener,
        BaseGiftView.OnActivityViewClickListener{

    public PlaceholderView(GiftWindow window) {
        super(window);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    public void updateData() {

    }

    @Override
    public void updateUI() {

    }

    @Override
    public void notifyUIDataChanged() {

    }

    @Override
    public void onMaxItemPositionChanged(int position) {

    }

    @Override
    public void onClick(View rootView, View itemView, int position) {

    }

    @Override
    public void onClick(Object rootView, View itemView, int position, int itemPosition) {

    }

    @Override
    public boolean isActivityView() {
        // Returns false, unlike the other pop-up views in these files, so callers testing
        // isActivityView treat this one as not an activity view.
        return false;
    }

    @Override
    public void loadErrorView() {

    }
}
