package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;

/**
 * The daily packs page: every package of the activity's first group side by side, each card with
 * its gold, items, value badge, remaining count and a price or free button. A package with no
 * times left shows "claimed" (free) or "sold out" (paid), greyed, and no longer buys.
 */
public class DailyPackageView extends ActivityPageFrame {

    private static final int CARD_WIDTH = 280;
    private static final int CARD_HEIGHT = 345;
    private static final int CARD_SPACE = 20;

    private LinearLayout ll_cards;

    public DailyPackageView(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {
        super(tabInfo, actionFrom, offsetGiftPkg);
    }

    @Override
    protected void initContent(RelativeLayout mainLayout) {
        // The cards, three of which fill the panel's width; more scroll sideways.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(realSizeSelf(CARD_WIDTH * 3 + CARD_SPACE * 2), realSizeSelf(CARD_HEIGHT));
        params.addRule(RelativeLayout.BELOW, tv_slogan.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = realSizeSelf(20f);
        ll_cards = addScrollingList(mainLayout, params, false);
    }

    @Override
    protected void onContentClick(View v) {
        // A card's button carries its package index as its tag.
        int index = (Integer) v.getTag();
        if (mTabInfo.groups.get(0).giftPackages.get(index).times != 0 && mOnActivityViewClickListener != null) {
            mOnActivityViewClickListener.onClick(this, v, index);
        }
    }

    @Override
    protected void updateContent() {
        // The cards are rebuilt from the data on every refresh.
        ll_cards.removeAllViews();
        StoreGroup group = mTabInfo.groups.get(0);
        for (int i = 0; i < group.giftPackages.size(); i++) {
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(realSizeSelf(CARD_WIDTH), realSizeSelf(CARD_HEIGHT));
            cardParams.leftMargin = i == 0 ? 0 : realSizeSelf(CARD_SPACE);
            ll_cards.addView(createCard(group.giftPackages.get(i), i), cardParams);
        }
    }

    private View createCard(GiftPackage giftPackage, int index) {
        RelativeLayout card = new RelativeLayout(getContext());
        loadItemBackground(card, realSizeSelf(CARD_WIDTH), realSizeSelf(CARD_HEIGHT));
        int innerWidth = realSizeSelf(CARD_WIDTH - 40);

        TextView tvGold = newLabel(Gravity.CENTER, Color.parseColor("#FCF1D1"));
        tvGold.setId(VTools.getId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(innerWidth, realSizeSelf(40f));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = realSizeSelf(25f);
        card.addView(tvGold, params);
        // A gold value of "0" or empty leaves the line empty.
        String gold = goldText(giftPackage);
        if (gold != null) {
            fitText(tvGold, 28f, gold);
        }

        // The value badge on the top-right corner: "300%", or "HOT" on a free package.
        TextView tvDiscount = newBadgeText(8f);
        params = new RelativeLayout.LayoutParams(realSizeSelf(80f), realSizeSelf(80f));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        card.addView(tvDiscount, params);
        ImageRequestBuilder.load(mTabInfo.getDiscount())
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__big_discount_bg.png")
                .size(params.width, params.height)
                .into(tvDiscount);
        fitText(tvDiscount, 20f, giftPackage.isFreePackage() ? "HOT" : giftPackage.discount + "%");

        RecyclerView recyclerView = newItemList(giftPackage, realSizeSelf(70f));
        params = new RelativeLayout.LayoutParams(innerWidth, realSizeSelf(70f));
        params.addRule(RelativeLayout.BELOW, tvGold.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = realSizeSelf(40f);
        card.addView(recyclerView, params);

        // The button greys out once no times are left.
        CharSequence buttonText;
        if (giftPackage.times == 0) {
            buttonText = giftPackage.isFreePackage()
                    ? UIUtil.getString(getContext(), "kg_gift_store__optional_claimed")
                    : UIUtil.getString(getContext(), R.string.kg_gift_store__sold_out_new);
        } else {
            buttonText = giftPackage.isFreePackage() ? giftPackage.getFreeText() : giftPackage.getGoldSpanned();
        }
        params = new RelativeLayout.LayoutParams(realSizeSelf(220f), realSizeSelf(56f));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = realSizeSelf(22f);
        TextView tvButton = addCardButton(card, params, giftPackage.times != 0, index);
        tvButton.setId(VTools.getId());
        int buttonPadding = realSizeSelf(10f);
        tvButton.setPadding(buttonPadding, 0, buttonPadding, 0);
        fitHtml(tvButton, 26f, buttonText);

        // The count sits above the button (its text, which covers the button art exactly).
        TextView tvCount = newText(Gravity.CENTER, Color.parseColor("#f2ce7f"));
        params = new RelativeLayout.LayoutParams(innerWidth, realSizeSelf(25f));
        params.addRule(RelativeLayout.ABOVE, tvButton.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = realSizeSelf(8f);
        card.addView(tvCount, params);
        fitText(tvCount, 20f, giftPackage.getRemainingText());
        return card;
    }

    @Override
    public String getActivityType() {
        return "daily_package";
    }

    @Override
    protected float titleWidth() {
        return 600f;
    }
}
