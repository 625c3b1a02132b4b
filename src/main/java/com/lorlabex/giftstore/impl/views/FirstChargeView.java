/*
 * Builds the first top-up page on the shared activity frame: createUnderlay places an animated
 * package banner beneath the panel, and initContent lays out the gold line, item slots, value
 * badge, a two-part price button and a subtitle. updateData refills the slot list from the default
 * package, and updateContent reloads the banner and picks which texts the button shows.
 * updateContent reads views made by both builders, so it depends on createUnderlay and initContent
 * having run first. Taps reach onContentClick, which forwards only price-button taps to the buy
 * handler.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.SlotAdapter;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.ui.GradientTextView;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.widget.GifImageView;

/**
 * The first top-up page: the package at defaultIndex of the activity's first group, with its
 * gold, items, value badge and price button, and a countdown to the activity end. Once the
 * activity is bought (isBought) the button reads "purchased" and no longer buys.
 */
public class FirstChargeView extends ActivityPageFrame {

    /**
     * Created in createUnderlay but given its image only in updateContent, which sizes the request
     * from this view's layout params.
     */
    private GifImageView mIvBanner;
    private GradientTextView mTvGold;
    private TextView tv_discount;
    private SlotAdapter mPropsAdapter;
    /**
     * The buy button's container; onContentClick compares the tapped view to it by identity, so it
     * must stay the same instance.
     */
    public RelativeLayout rl_price_parent;
    private TextView tv_original_price;
    private TextView tv_current_price;
    private ImageView iv_red_cross;
    private TextView tv_free;
    private TextView tv_subtitle;

    public FirstChargeView(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {
        super(tabInfo, actionFrom, offsetGiftPkg);
    }

    /**
     * The background goes under the panel, with the package art between the two.
     */
    @Override
    protected ViewGroup createUnderlay() {
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setClipChildren(false);

        // The package art on the right, 628 high so it rises above the panel's top edge.
        mIvBanner = new GifImageView(getContext());
        mIvBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(realSizeSelf(695f), realSizeSelf(628f));
        // Bottom-right gravity with 5-unit margins pins the banner's lower-right corner just
        // inside the frame, so its extra height extends upward.
        bannerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        bannerParams.rightMargin = realSizeSelf(5f);
        bannerParams.bottomMargin = realSizeSelf(5f);
        frameLayout.addView(mIvBanner, bannerParams);
        return frameLayout;
    }

    @Override
    protected void initContent(RelativeLayout mainLayout) {
        mainLayout.setClipChildren(false);
        int leftMargin = realSizeSelf(MARGIN);

        //region 金币
        mTvGold = new GradientTextView(getContext());
        mTvGold.setId(VTools.getId());
        mTvGold.setSingleLine();
        mTvGold.setGravity(Gravity.LEFT | Gravity.CENTER);
        mTvGold.setTypeface(FontHelper.getTypeface());
        mTvGold.setTextColor(Color.parseColor("#FCF1D1"));
        mTvGold.setKgShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        // Sized from titleWidth(), so the gold line spans 500 design units, the same as the title.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(realSizeSelf(titleWidth()), realSizeSelf(45f));
        params.addRule(RelativeLayout.BELOW, tv_slogan.getId());
        params.leftMargin = leftMargin;
        params.topMargin = realSizeSelf(20f);
        mainLayout.addView(mTvGold, params);
        //endregion

        //region 道具列表
        int slotSize = realSizeSelf(83f);
        int padding = realSizeSelf(15f);
        RecyclerView recyclerView = newItemList(realSizeSelf(12f));
        recyclerView.setId(VTools.getId());
        recyclerView.setBackgroundColor(Color.parseColor("#59000000"));
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(realSizeSelf(428f), realSizeSelf(110f));
        listParams.leftMargin = leftMargin;
        // The list is placed at a fixed 304 units from the layout's top rather than below the gold
        // line, so hiding or resizing the gold line never moves it.
        listParams.topMargin = realSizeSelf(304f);
        mainLayout.addView(recyclerView, listParams);
        mPropsAdapter = new SlotAdapter(slotSize, slotSize);
        recyclerView.setAdapter(mPropsAdapter);
        // The listener reads defaultPackage() at tap time; position indexes the same items list
        // that updateData gives the adapter, so the two must stay in step.
        mPropsAdapter.setOnItemClickListener((holder, slot, position) -> showItemTip(slot, defaultPackage().items.get(position)));

        // The value badge ("1000%") overlaps the list's top-right corner.
        ImageView ivDiscountBg = new ImageView(getContext());
        ivDiscountBg.setId(VTools.getId());
        ivDiscountBg.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(realSizeSelf(103f), realSizeSelf(103f));
        params.addRule(RelativeLayout.ALIGN_TOP, recyclerView.getId());
        params.addRule(RelativeLayout.RIGHT_OF, recyclerView.getId());
        // RIGHT_OF puts the badge's left edge on the list's right edge; pulling it back 40 units
        // leaves 40 of its 103 units over the list and 63 beyond, and the top margin below raises
        // it 40 units above the list.
        params.leftMargin = -realSizeSelf(40f);
        params.topMargin = -realSizeSelf(40f);
        mainLayout.addView(ivDiscountBg, params);
        ImageRequestBuilder.load(mTabInfo.getDiscount())
                .error("android_asset://kg-gift-store/sdk__big_discount_bg.png")
                .size(params.width, params.height)
                .into(ivDiscountBg);

        tv_discount = newBadgeText(10f);
        // Same size and top-left anchor as the badge image, so the percent text sits exactly over
        // it.
        RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(params.width, params.height);
        badgeParams.addRule(RelativeLayout.ALIGN_LEFT, ivDiscountBg.getId());
        badgeParams.addRule(RelativeLayout.ALIGN_TOP, ivDiscountBg.getId());
        mainLayout.addView(tv_discount, badgeParams);
        //endregion

        //region 价格
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(realSizeSelf(282f), realSizeSelf(56f));
        priceParams.addRule(RelativeLayout.BELOW, recyclerView.getId());
        // Centres the 282-unit button under the 428-unit list: the extra offset is (428 − 282) / 2
        // = 73 units past the list's left margin, give or take a pixel of rounding after scaling.
        priceParams.leftMargin = leftMargin + (listParams.width - realSizeSelf(282f)) / 2;
        priceParams.topMargin = realSizeSelf(38f);
        rl_price_parent = addBuyButton(mainLayout, priceParams);

        int tvPadding = realSizeSelf(10f);
        tv_original_price = newText(Gravity.CENTER, BUTTON_TEXT_COLOR);
        tv_original_price.setId(VTools.getId());
        tv_original_price.setTypeface(FontHelper.getTypeface());
        tv_original_price.setPadding(tvPadding, 0, tvPadding, 0);
        // The crossed-out original price takes the left half of the button, the price paid the
        // right half.
        params = new RelativeLayout.LayoutParams(priceParams.width / 2, realSizeSelf(42f));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_parent.addView(tv_original_price, params);

        int redCrossPadding = realSizeSelf(8f);
        iv_red_cross = new ImageView(getContext());
        // Narrower by twice the padding and shifted right by one padding, so the cross is inset 8
        // units from each side of the original-price half.
        RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(params.width - redCrossPadding * 2, params.height);
        crossParams.addRule(RelativeLayout.ALIGN_LEFT, tv_original_price.getId());
        crossParams.addRule(RelativeLayout.ALIGN_TOP, tv_original_price.getId());
        crossParams.leftMargin = redCrossPadding;
        rl_price_parent.addView(iv_red_cross, crossParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__red_cross.png")
                .size(crossParams.width, crossParams.height)
                .into(iv_red_cross);

        tv_current_price = newLabel(Gravity.CENTER, BUTTON_TEXT_COLOR);
        // Reuses the left half's width and height so both price halves are equal, each half the
        // button's width.
        params = new RelativeLayout.LayoutParams(params.width, params.height);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_parent.addView(tv_current_price, params);

        // Shows the free text of a free package, or "purchased" once the activity is bought.
        tv_free = newText(Gravity.CENTER, BUTTON_TEXT_COLOR);
        tv_free.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        // Spans the whole button less 10 units on each side, since it replaces both halves when
        // shown.
        params = new RelativeLayout.LayoutParams(priceParams.width - tvPadding * 2, realSizeSelf(42f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl_price_parent.addView(tv_free, params);
        //endregion

        tv_subtitle = newText(Gravity.CENTER, Color.parseColor("#f2ce7f"));
        params = new RelativeLayout.LayoutParams(listParams.width, realSizeSelf(25f));
        params.addRule(RelativeLayout.BELOW, rl_price_parent.getId());
        params.leftMargin = leftMargin;
        params.topMargin = realSizeSelf(10f);
        mainLayout.addView(tv_subtitle, params);
    }

    @Override
    protected void onContentClick(View v) {
        // The price button buys the shown package, until the activity is bought.
        if (v == rl_price_parent) {
            onBuyClick(v);
        }
    }

    @Override
    public void updateData(ActivityInfo info) {
        super.updateData(info);
        // Runs after super.updateData, so the slots are filled from whichever package
        // defaultPackage() resolves once the base class has handled info.
        mPropsAdapter.updateAllData(defaultPackage().items);
        mPropsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void updateContent() {
        ViewGroup.LayoutParams lp = mIvBanner.getLayoutParams();
        ImageRequestBuilder.load(mTabInfo.getPackageBackground())
                .asGif()
                .size(lp.width, lp.height)
                .into(mIvBanner);

        // The subtitle text comes from the activity itself, not from the package.
        fitText(tv_subtitle, 20f, mTabInfo.subtitle);

        GiftPackage giftPackage = defaultPackage();
        // A gold value of "0" or empty hides the line but keeps its room.
        String gold = goldText(giftPackage);
        if (gold == null) {
            mTvGold.setVisibility(INVISIBLE);
        } else {
            fitText(mTvGold, 40f, gold);
            mTvGold.setVisibility(VISIBLE);
        }

        // Shown for free packages as well; a discount of 1000 reads "1000%".
        fitText(tv_discount, 25f, giftPackage.discount + "%");

        // Three cases: not bought and paid shows both prices; not bought and free shows the free
        // text; bought shows "purchased" whether or not the package is free.
        boolean priced = !mTabInfo.isBought && !giftPackage.isFreePackage();
        tv_original_price.setVisibility(priced ? VISIBLE : GONE);
        iv_red_cross.setVisibility(priced ? VISIBLE : GONE);
        tv_current_price.setVisibility(priced ? VISIBLE : GONE);
        tv_free.setVisibility(priced ? GONE : VISIBLE);
        // The two price views are filled only in the priced case, so while hidden they keep
        // whatever text they held before.
        if (priced) {
            fitHtml(tv_original_price, 26f, giftPackage.getPriceSpanned());
            fitHtml(tv_current_price, 26f, giftPackage.getGoldSpanned());
        } else {
            // When bought, this string resource is looked up by name rather than by a generated
            // id.
            fitText(tv_free, 30f, mTabInfo.isBought
                    ? UIUtil.getString(getContext(), "kg_gift_store__optional_purchased")
                    : giftPackage.getFreeText());
        }
    }

    @Override
    public String getActivityType() {
        return "first_charge";
    }

    // A larger title than the other pages', over a shorter width.
    @Override
    protected float titleWidth() {
        return 500f;
    }

    @Override
    protected float titleHeight() {
        return 90f;
    }

    @Override
    protected float titleTopMargin() {
        return 60f;
    }

    @Override
    protected float titleTextSize() {
        return 56f;
    }

    @Override
    protected float sloganHeight() {
        return 40f;
    }
}
