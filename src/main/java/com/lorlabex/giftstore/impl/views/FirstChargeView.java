package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.SlotAdapter;
import com.lorlabex.giftstore.impl.decoration.SpaceItemDecoration;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.giftstore.ui.GradientTextView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.imgloader.widget.GifImageView;

import java.util.Set;

/**
 * The first top-up page: the package at defaultIndex of the activity's first group, with its
 * gold, items, value badge and price button, and a countdown to the activity end. Once the
 * activity is bought (isBought) the button reads "purchased" and no longer buys.
 */
public class FirstChargeView extends BaseGiftView implements View.OnClickListener {

    private TextView tv_time;
    private View v_question_mark;
    private GifImageView mIvBanner;
    private GradientTextView mTvTitle;
    private TextView tv_slogan;
    private GradientTextView mTvGold;
    private TextView tv_discount;
    private SlotAdapter mPropsAdapter;
    public RelativeLayout rl_price_parent;
    private TextView tv_original_price;
    private TextView tv_current_price;
    private ImageView iv_red_cross;
    private TextView tv_free;
    private TextView tv_subtitle;

    private final StringBuilder timeBuilder = new StringBuilder();

    public FirstChargeView(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {
        super(tabInfo, actionFrom, offsetGiftPkg);
        setId(VTools.getId());
    }

    @Override
    protected void initView(int offsetGiftPkg) {
        // The same 950 by 566 panel as the single-group page.
        setLayoutParams(new RelativeLayout.LayoutParams(realSizeSelf(950f), realSizeSelf(566f)));
        setClipChildren(false);

        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(realSizeSelf(950f), realSizeSelf(566f));
        mainParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setClipChildren(false);
        ImageRequestBuilder.load(mTabInfo.getPayProgress("background"))
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__def_single_gift_pkg_bg.png")
                .placeholder("android_asset://kg-gift-store/sdk__def_single_gift_pkg_bg.png")
                .size(mainParams.width, mainParams.height)
                .into(frameLayout);
        addView(frameLayout, mainParams);

        RelativeLayout mainLayout = new RelativeLayout(getContext());
        mainLayout.setClipChildren(false);
        addView(mainLayout, mainParams);

        // The package art on the right, 628 high so it rises above the panel's top edge.
        mIvBanner = new GifImageView(getContext());
        mIvBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(realSizeSelf(695f), realSizeSelf(628f));
        bannerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        bannerParams.rightMargin = realSizeSelf(5f);
        bannerParams.bottomMargin = realSizeSelf(5f);
        frameLayout.addView(mIvBanner, bannerParams);

        //region 倒计时
        RelativeLayout rl_timer_parent = new RelativeLayout(getContext());
        rl_timer_parent.setId(VTools.getId());
        RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(realSizeSelf(180f), realSizeSelf(34f));
        timerParams.leftMargin = realSizeSelf(37f);
        timerParams.topMargin = realSizeSelf(15f);
        mainLayout.addView(rl_timer_parent, timerParams);

        ImageView ivHourglass = new ImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(timerParams.height, timerParams.height);
        rl_timer_parent.addView(ivHourglass, params);
        ImageRequestBuilder.load(mTabInfo.getPayProgress("time_hourglass"))
                .placeholder("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .error("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .size(params.width, params.height)
                .into(ivHourglass);

        tv_time = new TextView(getContext());
        tv_time.setSingleLine();
        tv_time.setGravity(Gravity.LEFT | Gravity.CENTER);
        tv_time.setTextColor(Color.parseColor("#78c83c"));
        // The text starts right of the hourglass, which sits over the row's left end.
        tv_time.setPadding(params.width, 0, 0, 0);
        rl_timer_parent.addView(tv_time, new RelativeLayout.LayoutParams(timerParams.width, timerParams.height));
        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png")
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int width) {
                        return new int[]{width / 2, width / 2 + 1};
                    }

                    @Override
                    public int[] getDivY(int height) {
                        return new int[]{height / 2, height / 2 + 1};
                    }
                })
                .asDrawable()
                .into(tv_time);

        // The rules button opens the activity detail (HTML) in a hint dialog.
        v_question_mark = new View(getContext());
        params = new RelativeLayout.LayoutParams(realSizeSelf(32f), realSizeSelf(32f));
        params.addRule(RelativeLayout.RIGHT_OF, rl_timer_parent.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, rl_timer_parent.getId());
        params.leftMargin = realSizeSelf(8f);
        mainLayout.addView(v_question_mark, params);
        ImgLoader.load("android_asset://kg-gift-store/sdk__question_mark.png")
                .asDrawable()
                .size(params.width, params.height)
                .into(v_question_mark);
        v_question_mark.setOnClickListener(this);
        //endregion

        //region 标题
        mTvTitle = new GradientTextView(getContext());
        mTvTitle.setId(VTools.getId());
        mTvTitle.setGravity(Gravity.LEFT | Gravity.CENTER);
        mTvTitle.setTypeface(FontHelper.getTypeface());
        mTvTitle.setTextColor(Color.parseColor("#FFF18F"));
        mTvTitle.setKgShadowLayer(0.5f, realSizeFSelf(2f), realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(realSizeSelf(500f), realSizeSelf(90f));
        titleParams.topMargin = realSizeSelf(60f);
        titleParams.leftMargin = realSizeSelf(37f);
        mainLayout.addView(mTvTitle, titleParams);
        mTvTitle.setKgShader(new LinearGradient(0, 0, 0, titleParams.height,
                Color.parseColor("#FFF18F"), Color.parseColor("#D59121"), Shader.TileMode.CLAMP));

        tv_slogan = new TextView(getContext());
        tv_slogan.setId(VTools.getId());
        tv_slogan.setSingleLine();
        tv_slogan.setGravity(Gravity.LEFT | Gravity.CENTER);
        tv_slogan.setTypeface(FontHelper.getTypeface());
        tv_slogan.setTextColor(Color.parseColor("#FCF1D1"));
        tv_slogan.setShadowLayer(0.5f, realSizeFSelf(1f), realSizeFSelf(1f), KGGiftStoreViewImpl.SHADOW_COLOR);
        params = new RelativeLayout.LayoutParams(titleParams.width, realSizeSelf(40f));
        params.addRule(RelativeLayout.BELOW, mTvTitle.getId());
        params.leftMargin = titleParams.leftMargin;
        mainLayout.addView(tv_slogan, params);
        //endregion

        //region 金币
        mTvGold = new GradientTextView(getContext());
        mTvGold.setId(VTools.getId());
        mTvGold.setSingleLine();
        mTvGold.setGravity(Gravity.LEFT | Gravity.CENTER);
        mTvGold.setTypeface(FontHelper.getTypeface());
        mTvGold.setTextColor(Color.parseColor("#FCF1D1"));
        mTvGold.setKgShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        params = new RelativeLayout.LayoutParams(titleParams.width, realSizeSelf(45f));
        params.addRule(RelativeLayout.BELOW, tv_slogan.getId());
        params.leftMargin = titleParams.leftMargin;
        params.topMargin = realSizeSelf(20f);
        mainLayout.addView(mTvGold, params);
        //endregion

        //region 道具列表
        int slotSize = realSizeSelf(83f);
        int padding = realSizeSelf(15f);
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setId(VTools.getId());
        recyclerView.setBackgroundColor(Color.parseColor("#59000000"));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(realSizeSelf(428f), realSizeSelf(110f));
        listParams.leftMargin = titleParams.leftMargin;
        listParams.topMargin = realSizeSelf(304f);
        mainLayout.addView(recyclerView, listParams);
        recyclerView.addItemDecoration(new SpaceItemDecoration(realSizeSelf(12f)));
        mPropsAdapter = new SlotAdapter(slotSize, slotSize);
        recyclerView.setAdapter(mPropsAdapter);
        mPropsAdapter.setOnItemClickListener((holder, item, position) -> {
            // The item tip is anchored at the right edge of the tapped slot.
            int[] location = new int[2];
            item.getLocationInWindow(location);
            location[0] += item.getWidth();
            GiftStoreHelper.showPopup(KGTools.getActivityContentView(KGTools.getActivity()), location,
                    currentPackage().items.get(position));
        });

        // The value badge ("1000%") overlaps the list's top-right corner.
        ImageView ivDiscountBg = new ImageView(getContext());
        ivDiscountBg.setId(VTools.getId());
        ivDiscountBg.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(realSizeSelf(103f), realSizeSelf(103f));
        params.addRule(RelativeLayout.ALIGN_TOP, recyclerView.getId());
        params.addRule(RelativeLayout.RIGHT_OF, recyclerView.getId());
        params.leftMargin = -realSizeSelf(40f);
        params.topMargin = -realSizeSelf(40f);
        mainLayout.addView(ivDiscountBg, params);
        ImageRequestBuilder.load(mTabInfo.getDiscount())
                .error("android_asset://kg-gift-store/sdk__big_discount_bg.png")
                .size(params.width, params.height)
                .into(ivDiscountBg);

        tv_discount = new TextView(getContext());
        tv_discount.setGravity(Gravity.CENTER);
        tv_discount.setSingleLine();
        tv_discount.setRotation(-20f);
        tv_discount.setTypeface(FontHelper.getTypeface());
        tv_discount.setTextColor(Color.parseColor("#fff7de"));
        tv_discount.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        int badgePadding = realSizeSelf(10f);
        tv_discount.setPadding(badgePadding, badgePadding, badgePadding, badgePadding);
        RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(params.width, params.height);
        badgeParams.addRule(RelativeLayout.ALIGN_LEFT, ivDiscountBg.getId());
        badgeParams.addRule(RelativeLayout.ALIGN_TOP, ivDiscountBg.getId());
        mainLayout.addView(tv_discount, badgeParams);
        //endregion

        //region 价格
        rl_price_parent = new RelativeLayout(getContext());
        rl_price_parent.setId(VTools.getId());
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(realSizeSelf(282f), realSizeSelf(56f));
        priceParams.addRule(RelativeLayout.BELOW, recyclerView.getId());
        priceParams.leftMargin = titleParams.leftMargin + (listParams.width - realSizeSelf(282f)) / 2;
        priceParams.topMargin = realSizeSelf(38f);
        mainLayout.addView(rl_price_parent, priceParams);
        rl_price_parent.setOnClickListener(this);
        ImageRequestBuilder.load(mTabInfo.getPayProgress("button_bg"))
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__big_btn.png")
                .placeholder("android_asset://kg-gift-store/sdk__big_btn.png")
                .size(priceParams.width, priceParams.height)
                .into(rl_price_parent);

        int tvPadding = realSizeSelf(10f);
        tv_original_price = new TextView(getContext());
        tv_original_price.setId(VTools.getId());
        tv_original_price.setSingleLine();
        tv_original_price.setGravity(Gravity.CENTER);
        tv_original_price.setTextColor(Color.rgb(0xfd, 0xf6, 0xe5));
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
        RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(params.width - redCrossPadding * 2, params.height);
        crossParams.addRule(RelativeLayout.ALIGN_LEFT, tv_original_price.getId());
        crossParams.addRule(RelativeLayout.ALIGN_TOP, tv_original_price.getId());
        crossParams.leftMargin = redCrossPadding;
        rl_price_parent.addView(iv_red_cross, crossParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__red_cross.png")
                .size(crossParams.width, crossParams.height)
                .into(iv_red_cross);

        tv_current_price = new TextView(getContext());
        tv_current_price.setSingleLine();
        tv_current_price.setGravity(Gravity.CENTER);
        tv_current_price.setTextColor(Color.rgb(0xfd, 0xf6, 0xe5));
        tv_current_price.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_current_price.setTypeface(FontHelper.getTypeface());
        params = new RelativeLayout.LayoutParams(params.width, params.height);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_parent.addView(tv_current_price, params);

        // Shows the free text of a free package, or "purchased" once the activity is bought.
        tv_free = new TextView(getContext());
        tv_free.setSingleLine();
        tv_free.setGravity(Gravity.CENTER);
        tv_free.setTextColor(Color.rgb(0xfd, 0xf6, 0xe5));
        tv_free.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        params = new RelativeLayout.LayoutParams(priceParams.width - tvPadding * 2, realSizeSelf(42f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl_price_parent.addView(tv_free, params);
        //endregion

        tv_subtitle = new TextView(getContext());
        tv_subtitle.setSingleLine();
        tv_subtitle.setGravity(Gravity.CENTER);
        tv_subtitle.setTextColor(Color.parseColor("#f2ce7f"));
        params = new RelativeLayout.LayoutParams(listParams.width, realSizeSelf(25f));
        params.addRule(RelativeLayout.BELOW, rl_price_parent.getId());
        params.leftMargin = titleParams.leftMargin;
        params.topMargin = realSizeSelf(10f);
        mainLayout.addView(tv_subtitle, params);
    }

    /**
     * The shown package: the first group's package at defaultIndex.
     */
    private GiftPackage currentPackage() {
        StoreGroup group = mTabInfo.groups.get(0);
        return group.giftPackages.get(group.defaultIndex);
    }

    @Override
    protected void onAttached() {
        updateData(mTabInfo);
        // One countdown chain per attach: a tick still pending from an earlier attach is dropped.
        ThreadPools.getInstance().getMainHandler().removeCallbacks(countdown);
        countdown.run();
        updateUI();
    }

    @Override
    public void onClick(View v) {
        if (v == v_question_mark) {
            GiftHintView hintView = new GiftHintView(KGTools.getActivity())
                    .setTitle(UIUtil.getString(KGTools.getActivity(), "kg_gift_store__cumulative_rules"))
                    .setContent(Html.fromHtml(mTabInfo.detail));
            KGTools.showKGView(hintView);
            return;
        }
        // The price button buys the shown package, until the activity is bought.
        if (v == rl_price_parent && !mTabInfo.isBought && mOnActivityViewClickListener != null) {
            mOnActivityViewClickListener.onClick(this, rl_price_parent, mTabInfo.groups.get(0).defaultIndex);
        }
    }

    @Override
    public void updateData(ActivityInfo info) {
        mTabInfo = info;
        mPropsAdapter.updateAllData(currentPackage().items);
        mPropsAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateUI() {
        handleTime();

        ViewGroup.LayoutParams lp = mIvBanner.getLayoutParams();
        ImageRequestBuilder.load(mTabInfo.getPackageBackground())
                .asGif()
                .size(lp.width, lp.height)
                .into(mIvBanner);

        lp = mTvTitle.getLayoutParams();
        mTvTitle.getPaint().setTextSize(realSizeFSelf(56f));
        TvUtil.autoFitText(mTvTitle, mTabInfo.title2, lp.width, lp.height);

        lp = tv_slogan.getLayoutParams();
        tv_slogan.getPaint().setTextSize(realSizeFSelf(26f));
        TvUtil.autoFitText(tv_slogan, mTabInfo.slogan, lp.width, lp.height);

        lp = tv_subtitle.getLayoutParams();
        tv_subtitle.getPaint().setTextSize(realSizeFSelf(20f));
        TvUtil.autoFitText(tv_subtitle, mTabInfo.subtitle, lp.width, lp.height);

        v_question_mark.setVisibility(TextUtils.isEmpty(mTabInfo.detail) ? INVISIBLE : VISIBLE);

        GiftPackage giftPackage = currentPackage();
        // A gold value of "0" or empty hides the line but keeps its room.
        if ("0".equals(giftPackage.gold) || TextUtils.isEmpty(giftPackage.gold)) {
            mTvGold.setVisibility(INVISIBLE);
        } else {
            CharSequence goldLabel = UIUtil.getText(getContext(), R.string.kg_gift_store__gold);
            lp = mTvGold.getLayoutParams();
            mTvGold.getPaint().setTextSize(realSizeFSelf(40f));
            TvUtil.autoFitText(mTvGold, GiftStoreHelper.formatWithSeparator(giftPackage.gold, goldLabel + " +"), lp.width, lp.height);
            mTvGold.setVisibility(VISIBLE);
        }

        lp = tv_discount.getLayoutParams();
        tv_discount.getPaint().setTextSize(realSizeFSelf(25f));
        TvUtil.autoFitText(tv_discount, giftPackage.discount + "%", lp.width, lp.height);

        boolean priced = !mTabInfo.isBought && !giftPackage.isFreePackage();
        tv_original_price.setVisibility(priced ? VISIBLE : GONE);
        iv_red_cross.setVisibility(priced ? VISIBLE : GONE);
        tv_current_price.setVisibility(priced ? VISIBLE : GONE);
        tv_free.setVisibility(priced ? GONE : VISIBLE);
        if (priced) {
            lp = tv_original_price.getLayoutParams();
            tv_original_price.getPaint().setTextSize(realSizeFSelf(26f));
            TvUtil.autoFitHtml(tv_original_price, giftPackage.getPriceSpanned(), lp.width, lp.height);
            lp = tv_current_price.getLayoutParams();
            tv_current_price.getPaint().setTextSize(realSizeFSelf(26f));
            TvUtil.autoFitHtml(tv_current_price, giftPackage.getGoldSpanned(), lp.width, lp.height);
        } else {
            lp = tv_free.getLayoutParams();
            tv_free.getPaint().setTextSize(realSizeFSelf(30f));
            TvUtil.autoFitText(tv_free, mTabInfo.isBought
                    ? UIUtil.getString(getContext(), "kg_gift_store__optional_purchased")
                    : giftPackage.getFreeText(), lp.width, lp.height);
        }
    }

    /**
     * Writes the time left until the activity end; at or after it, 00:00:00.
     */
    private void handleTime() {
        timeBuilder.setLength(0);
        int seconds = (int) ((mTabInfo.endTime - KGGiftStore.get().getConfig().updateCurrentTime()) / 1000);
        GiftStoreHelper.appendCountdown(timeBuilder, seconds, Integer.MAX_VALUE, true);
        ViewGroup.LayoutParams lp = tv_time.getLayoutParams();
        tv_time.getPaint().setTextSize(realSizeFSelf(22f));
        TvUtil.autoFitText(tv_time, timeBuilder.toString(), lp.width, lp.height);
    }

    // 每秒刷新一次倒计时，直到视图脱离
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            handleTime();
            if (!isDetached()) {
                ThreadPools.getInstance().getMainHandler().postDelayed(this, 1000);
            }
        }
    };

    @Override
    public String getActivityType() {
        return "first_charge";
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
