package com.lorlabex.giftstore.impl.views;

import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.StoreGroup;

import java.util.List;

/**
 * The growth fund page: the task card's layout, where the top button buys the fund and each row
 * is a fund entry (ActivityInfo.getGrowthFundGifts(), e.g. a castle level) with its name,
 * description and reward, claimable by the entry's recStatus.
 */
public class GrowthFundView extends TaskCardView {

    public GrowthFundView(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {
        super(tabInfo, actionFrom, offsetGiftPkg);
    }

    @Override
    protected void addRows() {
        // The entries come in the order of growthFunds, which holds their recStatus.
        List<StoreGroup> funds = mTabInfo.getGrowthFundGifts();
        for (int i = 0; i < funds.size(); i++) {
            StoreGroup fund = funds.get(i);
            addRow(fund.name, fund.desc, fund.giftPackages.get(0), rowStatus(i), i);
        }
    }

    @Override
    protected int rowStatus(int index) {
        return mTabInfo.growthFunds.get(index).getRecStatus();
    }

    @Override
    public String getActivityType() {
        return "growth_fund";
    }
}
