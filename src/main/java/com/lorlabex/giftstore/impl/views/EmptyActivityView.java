/*
 * Fills a pop-up slot with a view that builds nothing and ignores every data, UI and error
 * callback, yet still answers true to isActivityView.
 */
package com.lorlabex.giftstore.impl.views;

import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.ui.GiftPopViewBase;

public class EmptyActivityView  extends GiftPopViewBase {

    public EmptyActivityView(GiftWindow window) {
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
    public boolean isActivityView() {
        return true;
    }

    @Override
    public void loadErrorView() {

    }
}
