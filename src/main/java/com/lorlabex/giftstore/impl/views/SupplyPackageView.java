package com.lorlabex.giftstore.impl.views;

import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.ActivityTask;

/**
 * The supply crates page: the task card's layout, where the top button buys the supply pack and
 * each task is a crate to claim. A crate's row shows the task's description instead of its
 * progress.
 */
public class SupplyPackageView extends TaskCardView {

    public SupplyPackageView(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {
        super(tabInfo, actionFrom, offsetGiftPkg);
    }

    @Override
    protected CharSequence rowText(ActivityTask task) {
        return task.toStoreGroup().desc;
    }

    @Override
    public String getActivityType() {
        return "supply_package";
    }
}
