package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.ActivityTask;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;

/**
 * The task card page. The button at the top buys the card (the first group's package at
 * defaultIndex) and reads "purchased" once the activity is bought. Below, one row per task of
 * the activity: its name and progress, the items of its first package and a claim button by the
 * task's recStatus (0 = not reached, greyed; 1 = claim; 2 = claimed, greyed). SupplyPackageView
 * and GrowthFundView keep this layout with rows of their own (addRows, rowStatus).
 */
public class TaskCardView extends ActivityPageFrame {

    public RelativeLayout rl_price_parent;
    private TextView tv_price;
    private TextView tv_worth;
    private LinearLayout ll_rows;

    /** A row's height, in design pixels. */
    private static final int ROW_HEIGHT = 110;

    public TaskCardView(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {
        super(tabInfo, actionFrom, offsetGiftPkg);
    }

    @Override
    protected void initContent(RelativeLayout mainLayout) {
        //region 购买
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(realSizeSelf(250f), realSizeSelf(56f));
        priceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        priceParams.rightMargin = realSizeSelf(MARGIN);
        priceParams.topMargin = realSizeSelf(70f);
        rl_price_parent = addBuyButton(mainLayout, priceParams);

        tv_price = newLabel(Gravity.CENTER, BUTTON_TEXT_COLOR);
        int tvPadding = realSizeSelf(10f);
        tv_price.setPadding(tvPadding, 0, tvPadding, 0);
        rl_price_parent.addView(tv_price, new RelativeLayout.LayoutParams(priceParams.width, priceParams.height));

        tv_worth = newText(Gravity.CENTER, Color.parseColor("#f2ce7f"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(priceParams.width, realSizeSelf(26f));
        params.addRule(RelativeLayout.BELOW, rl_price_parent.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, rl_price_parent.getId());
        params.topMargin = realSizeSelf(6f);
        mainLayout.addView(tv_worth, params);
        //endregion

        // The rows, scrolling when they outgrow the panel.
        params = new RelativeLayout.LayoutParams(realSizeSelf(876f), realSizeSelf(350f));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = realSizeSelf(20f);
        ll_rows = addScrollingList(mainLayout, params, true);
    }

    @Override
    protected void onContentClick(View v) {
        if (v == rl_price_parent) {
            // Buys the card (the fund, the supply pack) until the activity is bought.
            onBuyClick(v);
            return;
        }
        if (mOnActivityViewClickListener == null) {
            return;
        }
        // A row's claim button carries its row index as its tag; it claims the row's first
        // package, and only while the row is claimable.
        int index = (Integer) v.getTag();
        if (rowStatus(index) == 1) {
            mOnActivityViewClickListener.onClick(this, v, index, 0);
        }
    }

    @Override
    protected void updateContent() {
        GiftPackage cardPackage = defaultPackage();
        fitHtml(tv_price, 26f, mTabInfo.isBought
                ? UIUtil.getString(getContext(), "kg_gift_store__optional_purchased")
                : cardPackage.getGoldSpanned());
        fitText(tv_worth, 20f, cardPackage.getRewardWorthsText());

        // The rows are rebuilt from the data on every refresh.
        ll_rows.removeAllViews();
        addRows();
    }

    /**
     * Adds one row per task, in task order.
     */
    protected void addRows() {
        for (int i = 0; i < mTabInfo.tasks.size(); i++) {
            ActivityTask task = mTabInfo.tasks.get(i);
            addRow(task.getTaskName(), rowText(task), task.getGiftPackages().get(0), task.getRecStatus(), i);
        }
    }

    /**
     * The recStatus of row index, read when its claim button is tapped.
     */
    protected int rowStatus(int index) {
        return mTabInfo.tasks.get(index).getRecStatus();
    }

    /**
     * The line under a task's name: its progress, e.g. "Progress 12,000/50,000", capped at the
     * need.
     */
    protected CharSequence rowText(ActivityTask task) {
        return UIUtil.getString(getContext(), "kg_gift_store__cumulative_progress") + " "
                + GiftStoreHelper.formatWithSeparator(String.valueOf(Math.min(task.getTaskProcess(), task.getTaskNeed())), "")
                + "/" + GiftStoreHelper.formatWithSeparator(String.valueOf(task.getTaskNeed()), "");
    }

    /**
     * Adds row index below the others: name, text, the package's items and the claim button.
     */
    protected void addRow(String name, CharSequence text, GiftPackage giftPackage, int recStatus, int index) {
        RelativeLayout row = new RelativeLayout(getContext());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realSizeSelf(ROW_HEIGHT));
        rowParams.topMargin = index == 0 ? 0 : realSizeSelf(10f);
        ll_rows.addView(row, rowParams);
        loadItemBackground(row, realSizeSelf(876f), realSizeSelf(ROW_HEIGHT));

        TextView tvName = newLabel(Gravity.LEFT | Gravity.CENTER, Color.parseColor("#FCF1D1"));
        tvName.setId(VTools.getId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(realSizeSelf(280f), realSizeSelf(40f));
        params.leftMargin = realSizeSelf(20f);
        params.topMargin = realSizeSelf(15f);
        row.addView(tvName, params);
        fitText(tvName, 26f, name);

        TextView tvText = newText(Gravity.LEFT | Gravity.CENTER, Color.parseColor("#f2ce7f"));
        params = new RelativeLayout.LayoutParams(realSizeSelf(280f), realSizeSelf(30f));
        params.addRule(RelativeLayout.BELOW, tvName.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, tvName.getId());
        params.topMargin = realSizeSelf(5f);
        row.addView(tvText, params);
        fitText(tvText, 20f, text);

        RecyclerView recyclerView = newItemList(giftPackage, realSizeSelf(70f));
        params = new RelativeLayout.LayoutParams(realSizeSelf(360f), realSizeSelf(70f));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = realSizeSelf(310f);
        row.addView(recyclerView, params);

        // The claim button greys out unless the reward is claimable.
        String claimText = UIUtil.getString(getContext(), recStatus == 2
                ? "kg_gift_store__optional_claimed" : "kg_gift_store__optional_can_claim");
        params = new RelativeLayout.LayoutParams(realSizeSelf(170f), realSizeSelf(56f));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = realSizeSelf(20f);
        TextView tvClaim = addCardButton(row, params, recStatus == 1, index);
        fitText(tvClaim, 26f, claimText);
    }

    @Override
    public String getActivityType() {
        return "task_card";
    }

    @Override
    protected float titleWidth() {
        return 520f;
    }
}
