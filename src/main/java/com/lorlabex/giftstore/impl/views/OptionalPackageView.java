package com.lorlabex.giftstore.impl.views;

import android.view.ViewGroup;

import java.util.Set;

import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.ui.BaseGiftView;

/**
 * The empty page of the optional_package activity. Every override does nothing or returns a fixed
 * value. findVisibleItemIndexSet returns null rather than an empty set, so callers must handle
 * null.
 */
public class OptionalPackageView extends BaseGiftView {
    public OptionalPackageView(ActivityInfo activityInfo, String actionFrom, int offsetGiftPkg) {
        super(activityInfo, actionFrom, offsetGiftPkg);
    }

    @Override
    public String getActivityType() {
        return "optional_package";
    }

    @Override
    protected void initView(int offsetGiftPkg) {
        // The store copies these margin params onto the page, so they must be set; nothing is
        // drawn, so the page takes no room.
        setLayoutParams(new ViewGroup.MarginLayoutParams(0, 0));
    }

    @Override
    public void updateUI() {

    }

    @Override
    public void updateData(ActivityInfo activityInfo) {

    }

    @Override
    public int findFirstVisibleItemPosition() {
        return 0;
    }

    @Override
    public int findLastVisibleItemPosition() {
        return 0;
    }

    @Override
    public Set<Integer> findVisibleItemIndexSet() {
        return null;
    }
}
