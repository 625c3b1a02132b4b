/*
 * Builds and refreshes a promotion panel for one gift package at a time. It shows a background
 * with an animated banner, a title, a gold line, a horizontal strip of item slots and a rotated
 * discount badge, plus a price button between two page arrows, a remaining-times line and a
 * countdown strip. initView creates the children with fixed sizes passed through realSizeSelf.
 * onAttached then loads the slot list, starts a one-second countdown and fills every label.
 * Package content comes from the first StoreGroup of mTabInfo at its defaultIndex, and the arrows
 * move that index in place, so the list, the labels, the slot popups and the index passed to
 * mOnActivityViewClickListener all refer to the same package.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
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
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.model.ThemeImages;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.SlotAdapter;
import com.lorlabex.giftstore.impl.decoration.SpaceItemDecoration;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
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
 * Acts as the click listener for both arrows and the price button; onClick tells them apart by
 * comparing the clicked view's identity.
 */
public class ActivitySingleGiftPkgViewImpl extends BaseGiftView implements View.OnClickListener {

    private GifImageView mIvBigBanner;

    private RelativeLayout mMainLayout;
    private ImageView      mIvHourglass;
    private TextView       tv_time;
    public  ImageView      mIvLeftArrow;
    public  ImageView      mIvRightArrow;
    public  RelativeLayout rl_price_parent;
    private GradientTextView tv_discount;
    private TextView         tv_free;
    private TextView         tv_original_price;
    private TextView         tv_current_price;
    private ImageView        iv_red_cross;
    private GradientTextView mTvTitle;
    private TextView         tv_slogan;
    private GradientTextView mTvGold;
    private TextView         tvCount;
    private SlotAdapter      mPropsAdapter;

    /**
     * Reused buffer for the countdown text. handleTimeAndCount empties it with setLength(0) on
     * every tick instead of allocating a new builder each second.
     */
    private StringBuilder timeAndCount;

    public ActivitySingleGiftPkgViewImpl(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {

        this(tabInfo, actionFrom, offsetGiftPkg, 1f);
    }

    /**
     * The view gets a generated id so that sibling RelativeLayout rules can refer to it.
     */
    public ActivitySingleGiftPkgViewImpl(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg, float scale) {

        super(tabInfo, actionFrom, offsetGiftPkg, scale);

        setId(VTools.getId());
        timeAndCount = new StringBuilder();
    }

    @Override
    protected void initView(int offsetGiftPkg) {

        // The root and mMainLayout share the same 950 by 566 size, so the layered children below
        // line up with each other.
        setLayoutParams(new RelativeLayout.LayoutParams(realSizeSelf(950f), realSizeSelf(566f)));
        setClipChildren(false);

        ThemeImages images = KGGiftStore.get()
                                        .getConfig().themeImages;

        mMainLayout = new RelativeLayout(getContext());
        mMainLayout.setClipChildren(false);
        mMainLayout.setId(VTools.getId());

        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(realSizeSelf(950f), realSizeSelf(566f));
        mainParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        FrameLayout frameLayout = new FrameLayout(getContext());
        // The package background is drawn on frameLayout, with the bundled asset shown both while
        // loading and on failure. The request is sized to the main layout so it fills the whole
        // panel.
        ImageRequestBuilder
                .load(mTabInfo.getPayProgress("background"))
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__def_single_gift_pkg_bg.png")
                .placeholder("android_asset://kg-gift-store/sdk__def_single_gift_pkg_bg.png")
                .size(mainParams.width, mainParams.height)
                .into(frameLayout);
        // frameLayout is added first so it is drawn beneath mMainLayout. Both use the same params,
        // so the text and controls sit directly over the background and banner.
        addView(frameLayout, mainParams);
        addView(mMainLayout, mainParams);

        //region 大图
        mIvBigBanner = new GifImageView(getContext());
        mIvBigBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        mIvBigBanner.setId(VTools.getId());
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(//
                realSizeSelf(695f), realSizeSelf(628f));
        // The banner is anchored to the bottom-right corner of the frame with a 5-unit inset on
        // both edges, so any size change grows it toward the top-left.
        bannerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        bannerParams.rightMargin = realSizeSelf(5f);
        bannerParams.bottomMargin = realSizeSelf(5f);
        frameLayout.addView(mIvBigBanner, bannerParams);
        //endregion

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALISTB.TTF");

        //region 标题
        mTvTitle = new GradientTextView(getContext());
        mTvTitle.setId(VTools.getId());
        mTvTitle.setGravity(Gravity.LEFT | Gravity.CENTER);
        mTvTitle.setTypeface(FontHelper.getTypeface());
        mTvTitle.setTextColor(Color.parseColor("#FFF18F"));
        mTvTitle.setKgShadowLayer(0.5f, realSizeFSelf(2f), realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);

        RelativeLayout.LayoutParams title_layoutParams = new RelativeLayout.LayoutParams(realSizeSelf(500f), realSizeSelf(114f));
        title_layoutParams.topMargin = realSizeSelf(70f);
        title_layoutParams.leftMargin = realSizeSelf(37f);
        mMainLayout.addView(mTvTitle, title_layoutParams);

        // The vertical gradient runs from the top of the title box (y 0) to its full height. CLAMP
        // keeps the end colors beyond that range.
        LinearGradient titleGradient = new LinearGradient(0, 0, 0, title_layoutParams.height, //
                Color.parseColor("#FFF18F"), Color.parseColor("#D59121"), //
                Shader.TileMode.CLAMP//
        );
        mTvTitle.setKgShader(titleGradient);
        //endregion

        //region 金币文本
        mTvGold = new GradientTextView(getContext());
        mTvGold.setId(VTools.getId());
        mTvGold.setSingleLine();
        mTvGold.setTypeface(font);
        mTvGold.setGravity(Gravity.CENTER);
        mTvGold.setTextColor(Color.parseColor("#FCF1D1"));
        mTvGold.setKgShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);

        RelativeLayout.LayoutParams gold_layoutParams = new RelativeLayout.LayoutParams(realSizeSelf(500f), realSizeSelf(45f));
        // The gold line sits 25 units below the title and shares its left margin, so both start at
        // the same x.
        gold_layoutParams.addRule(RelativeLayout.BELOW, mTvTitle.getId());
        gold_layoutParams.leftMargin = title_layoutParams.leftMargin;
        gold_layoutParams.topMargin = realSizeSelf(25f);
        mMainLayout.addView(mTvGold, gold_layoutParams);
        //endregion

        //region 道具列表
        int slotSize = realSizeSelf(83f);
        int padding = realSizeSelf(15f);

        int listWidth = realSizeSelf(428f);
        int listHeight = realSizeSelf(110f);

        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setBackgroundColor(Color.parseColor("#59000000"));
        recyclerView.setId(VTools.getId());
        recyclerView.setHasFixedSize(true);
        // Removing the item animator makes notifyDataSetChanged swap the slots at once when the
        // arrows change the package.
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // 15 units of padding on every side keep the slots off the edges of the translucent dark
        // strip.
        recyclerView.setPadding(padding, padding, padding, padding);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(listWidth, listHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = title_layoutParams.leftMargin;
        layoutParams.topMargin = realSizeSelf(304f);
        mMainLayout.addView(recyclerView, layoutParams);

        recyclerView.addItemDecoration(new SpaceItemDecoration(realSizeSelf(12f)));
        mPropsAdapter = new SlotAdapter(slotSize, slotSize);
        recyclerView.setAdapter(mPropsAdapter);

        // A tap on a slot opens an item popup anchored to the slot's top-right corner in window
        // coordinates. The item comes from the package the adapter was loaded from, at the slot's
        // position.
        mPropsAdapter.setOnItemClickListener((holder, slot, position) -> {

            ViewGroup contentView = KGTools.getActivityContentView(KGTools.getActivity());

            int location[] = new int[2];
            slot.getLocationInWindow(location);
            // Shifting x by the slot width moves the anchor to the right edge. For example, a slot
            // at x 200 that is 83 wide gives x 283.
            location[0] += slot.getWidth();

            StoreGroup group = mTabInfo.groups.get(0);
            GiftStoreHelper.showPopup(contentView, location, group.giftPackages.get(group.defaultIndex).items.get(position));
        });
        //endregion

        //region 折扣背景
        ImageView ivDiscountBg = new ImageView(getContext());
        ivDiscountBg.setId(VTools.getId());
        ivDiscountBg.setScaleType(ImageView.ScaleType.FIT_XY);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(realSizeSelf(103f), realSizeSelf(103f));
        params.addRule(RelativeLayout.ALIGN_TOP, recyclerView.getId());
        params.addRule(RelativeLayout.RIGHT_OF, recyclerView.getId());
        // Negative margins pull the 103-unit badge 40 units up and 40 units left, so it overlaps
        // the top-right corner of the slot strip.
        params.leftMargin = -realSizeSelf(40f);
        params.topMargin = -realSizeSelf(40f);
        mMainLayout.addView(ivDiscountBg, params);

        ImageRequestBuilder
                .load(images.getSingleGroupSalesDiscountBackground())
                .size(params.width, params.height)
                .into(ivDiscountBg);
        //endregion

        //region 折扣文本
        int tvPadding = realSizeSelf(10f);

        tv_discount = new GradientTextView(getContext());
        tv_discount.setId(VTools.getId());
        tv_discount.setPadding(tvPadding, tvPadding, tvPadding, tvPadding);
        tv_discount.setGravity(Gravity.CENTER);
        tv_discount.setSingleLine();
        // The -20 degree rotation tilts the discount text to match the badge; the text box is
        // aligned to the badge's left and top.
        tv_discount.setRotation(-20f);
        tv_discount.setTypeface(font);
        tv_discount.setTextColor(Color.parseColor("#fff7de"));
        tv_discount.setKgShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);

        params = new RelativeLayout.LayoutParams(params.width, params.height);
        params.addRule(RelativeLayout.ALIGN_LEFT, ivDiscountBg.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, ivDiscountBg.getId());
        mMainLayout.addView(tv_discount, params);

        // Two color stops at 0 and 0.3 make the top 30 percent of the gradient span blend from the
        // light color to the orange one. CLAMP fills the rest of the text with the orange.
        LinearGradient discountGradient = new LinearGradient(0, 0, 0, params.height - tvPadding, //
                new int[]{Color.rgb(0xff, 0xff, 0xa2), Color.rgb(0xff, 0xb9, 0x6e)}, //
                new float[]{0.0f, 0.3f}, //
                Shader.TileMode.CLAMP//
        );
        tv_discount.setKgShader(discountGradient);
        //endregion

        //region 翻页按钮
        RelativeLayout rl_arrow_parent = new RelativeLayout(getContext());
        rl_arrow_parent.setId(VTools.getId());
        // The arrow row sits 38 units below the slot strip. Its 420 width holds the left arrow,
        // the centred price button and the right arrow.
        layoutParams = new RelativeLayout.LayoutParams(realSizeSelf(420f), realSizeSelf(56f));
        layoutParams.addRule(RelativeLayout.BELOW, recyclerView.getId());
        layoutParams.topMargin = realSizeSelf(38f);
        layoutParams.leftMargin = realSizeSelf(37f);
        mMainLayout.addView(rl_arrow_parent, layoutParams);

        int ivArrowSize = realSizeSelf(40);
        tvPadding = realSizeSelf(10f);

        mIvLeftArrow = new ImageView(getContext());
        mIvLeftArrow.setId(VTools.getId());
        mIvLeftArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(ivArrowSize, ivArrowSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_arrow_parent.addView(mIvLeftArrow, params);
        mIvLeftArrow.setOnClickListener(this);

        mIvRightArrow = new ImageView(getContext());
        mIvRightArrow.setId(VTools.getId());
        mIvRightArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        params = new RelativeLayout.LayoutParams(ivArrowSize, ivArrowSize);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl_arrow_parent.addView(mIvRightArrow, params);
        mIvRightArrow.setOnClickListener(this);
        //endregion

        //region 价格
        rl_price_parent = new RelativeLayout(getContext());
        rl_price_parent.setId(VTools.getId());
        params = new RelativeLayout.LayoutParams(realSizeSelf(282f), realSizeSelf(56f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The price button is centred inside the arrow row, so it stays put whether or not the
        // arrows are shown. Its clicks reach the last branch of onClick.
        rl_arrow_parent.addView(rl_price_parent, params);
        rl_price_parent.setOnClickListener(this);

        ImageRequestBuilder
                .load(images.getSingleGroupSalesButtonBg())
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__big_btn.png")
                .placeholder("android_asset://kg-gift-store/sdk__big_btn.png")
                .size(params.width, params.height)
                .into(rl_price_parent);

        tv_original_price = new TextView(getContext());
        tv_original_price.setId(VTools.getId());
        tv_original_price.setSingleLine();
        tv_original_price.setGravity(Gravity.CENTER);
        tv_original_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(26f));
        tv_original_price.setTextColor(Color.rgb(0xfd, 0xf6, 0xe5));
        tv_original_price.setTypeface(font);
        tv_original_price.setPadding(tvPadding, 0, tvPadding, 0);

        // The original price takes the left half of the button. With a 282-unit button that is 141
        // wide and 42 tall.
        params = new RelativeLayout.LayoutParams(params.width / 2, realSizeSelf(42f));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_parent.addView(tv_original_price, params);

        int redCrossPadding = realSizeSelf(8f);
        iv_red_cross = new ImageView(getContext());
        // The red cross is inset 8 units on each side of the original-price box. With a 141-wide
        // box it is 125 wide, shifted 8 right, and so centred over that text.
        RelativeLayout.LayoutParams redCrossParams = new RelativeLayout.LayoutParams(params.width - redCrossPadding * 2, params.height);
        redCrossParams.addRule(RelativeLayout.ALIGN_LEFT, tv_original_price.getId());
        redCrossParams.addRule(RelativeLayout.ALIGN_TOP, tv_original_price.getId());
        redCrossParams.leftMargin = redCrossPadding;
        rl_price_parent.addView(iv_red_cross, redCrossParams);

        ImgLoader.load("android_asset://kg-gift-store/sdk__red_cross.png")
                 .size(redCrossParams.width, redCrossParams.height)
                 .into(iv_red_cross);

        tv_current_price = new TextView(getContext());
        tv_current_price.setSingleLine();
        tv_current_price.setGravity(Gravity.CENTER);
        tv_current_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(26f));
        tv_current_price.setTextColor(Color.rgb(0xfd, 0xf6, 0xe5));
        tv_current_price.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_current_price.setTypeface(font);

        // The current price reuses the half-width box from the original price but is aligned to
        // the right, so the two prices split the button.
        params = new RelativeLayout.LayoutParams(params.width, params.height);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_parent.addView(tv_current_price, params);

        tv_free = new TextView(getContext());
        tv_free.setSingleLine();
        tv_free.setGravity(Gravity.CENTER);
        tv_free.setTextColor(Color.rgb(0xfd, 0xf6, 0xe5));
        tv_free.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);

        // The free label is centred over the whole button. Only it or the two prices are shown,
        // depending on isFreePackage in updateUI.
        params = new RelativeLayout.LayoutParams(realSizeSelf(305f), realSizeSelf(42f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl_price_parent.addView(tv_free, params);
        //endregion

        //region 剩余次数
        tvCount = new TextView(getContext());
        tvCount.setSingleLine();
        tvCount.setGravity(Gravity.CENTER);
        tvCount.setTextColor(Color.parseColor("#f2ce7f"));

        // At this point layoutParams still holds the arrow row's params, so the count line takes
        // that row's 420 width and sits 10 units under it.
        params = new RelativeLayout.LayoutParams(layoutParams.width, realSizeSelf(25f));
        params.addRule(RelativeLayout.BELOW, rl_arrow_parent.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, rl_arrow_parent.getId());
        params.topMargin = realSizeSelf(10f);
        mMainLayout.addView(tvCount, params);
        //endregion

        //region 倒计时
        RelativeLayout rl_timer_parent = new RelativeLayout(getContext());
        layoutParams = new RelativeLayout.LayoutParams(realSizeSelf(180f), realSizeSelf(34f));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = realSizeSelf(37f);
        layoutParams.topMargin = realSizeSelf(15f);
        mMainLayout.addView(rl_timer_parent, layoutParams);

        mIvHourglass = new ImageView(getContext());
        mIvHourglass.setId(VTools.getId());
        // The hourglass is a square whose side is the timer strip's height, 34 units.
        params = new RelativeLayout.LayoutParams(layoutParams.height, layoutParams.height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl_timer_parent.addView(mIvHourglass, params);

        ImageRequestBuilder
                .load(images.getSingleGroupSalesTimeHourglass())
                .placeholder("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .error("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .size(params.width, params.height)
                .into(mIvHourglass);

        tv_time = new TextView(getContext());
        tv_time.setId(VTools.getId());
        tv_time.setSingleLine();
        tv_time.setGravity(Gravity.LEFT | Gravity.CENTER);
        tv_time.setTextColor(Color.parseColor("#78c83c"));
        // tv_time spans the whole strip from the hourglass's left edge. Its left padding equals
        // the hourglass width, so the text starts just after the icon while the background covers
        // the full strip.
        tv_time.setPadding(params.width, 0, 0, 0);

        params = new RelativeLayout.LayoutParams(layoutParams.width, realSizeSelf(34f));
        params.addRule(RelativeLayout.ALIGN_LEFT, mIvHourglass.getId());
        rl_timer_parent.addView(tv_time, params);

        // 背景按中心一像素拉伸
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
        //endregion
    }

    @Override
    protected void onAttached() {

        // The adapter is filled before the countdown runs and before updateUI. All three read the
        // same group and defaultIndex from mTabInfo, so they show the same package.
        updateData(mTabInfo);
        // Calling run() directly fills the time text at once and starts the one-second chain. A
        // tick still pending from an earlier attach is dropped first, so one chain runs.
        ThreadPools.getInstance().getMainHandler().removeCallbacks(countdown);
        countdown.run();
        updateUI();
    }

    @Override
    public void onClick(View v) {

        // Both arrows and the listener work on the first group only. Changing defaultIndex here
        // changes the shared group object, so later calls to updateData or updateUI keep the
        // selected page.
        StoreGroup group = mTabInfo.groups.get(0);

        if(v == mIvLeftArrow) {

            // The left arrow does nothing at index 0. Otherwise it steps back one package, reloads
            // the slots and refreshes every label.
            if(group.defaultIndex > 0) {
                group.defaultIndex -= 1;
                mPropsAdapter.updateAllData(group.giftPackages.get(group.defaultIndex).items);
                mPropsAdapter.notifyDataSetChanged();
                handleTimeAndCount();
                updateUI();
            }
            return;
        }

        if(v == mIvRightArrow) {

            // The right arrow does nothing on the last package. For example, with 3 packages it
            // stops at index 2.
            if(group.defaultIndex < group.giftPackages.size() - 1) {
                group.defaultIndex += 1;
                mPropsAdapter.updateAllData(group.giftPackages.get(group.defaultIndex).items);
                mPropsAdapter.notifyDataSetChanged();
                handleTimeAndCount();
                updateUI();
            }
            return;
        }

        // Any other registered view, here only the price button, is passed on with the current
        // package index. When no listener is set, the tap is dropped.
        if(mOnActivityViewClickListener != null)
            mOnActivityViewClickListener.onClick(this, v, group.defaultIndex);
    }

    @Override
    public void updateData(ActivityInfo tabInfo) {

        // The new info replaces mTabInfo, and the slots are reloaded from its first group's
        // current package. That group must hold a package at defaultIndex, or the get call throws.
        mTabInfo = tabInfo;
        StoreGroup group = mTabInfo.groups.get(0);
        GiftPackage giftPackage = group.giftPackages.get(group.defaultIndex);
        mPropsAdapter.updateAllData(giftPackage.items);
        mPropsAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateUI() {

        handleTimeAndCount();

        // The banner is requested as a GIF at the size fixed in initView, so the decoded image
        // matches the view.
        ImageRequestBuilder
                .load(mTabInfo.getPackageBackground())
                .asGif()
                .size(mIvBigBanner.getLayoutParams().width, mIvBigBanner.getLayoutParams().height)
                .into(mIvBigBanner);

        // The paint size is set right before each autoFitText call, so every refresh starts from
        // the same 56-unit size whatever the last text was.
        mTvTitle.getPaint().setTextSize(realSizeFSelf(56f));
        ViewGroup.LayoutParams layoutParams = mTvTitle.getLayoutParams();
        TvUtil.autoFitText(mTvTitle, mTabInfo.activityTitle, layoutParams.width, layoutParams.height);

        StoreGroup group = mTabInfo.groups.get(0);
        GiftPackage giftPackage = group.giftPackages.get(group.defaultIndex);

        // A gold value of "0" or an empty one hides the line with INVISIBLE, which keeps its
        // space. The visibility is changed only when it actually differs.
        if("0".equals(giftPackage.gold) || TextUtils.isEmpty(giftPackage.gold)) {
            if(mTvGold.getVisibility() == View.VISIBLE)
                mTvGold.setVisibility(View.INVISIBLE);
        }
        else {
            CharSequence goldLabel = UIUtil.getText(getContext(), R.string.kg_gift_store__gold);
            // The localized gold label plus " +" goes to formatWithSeparator together with the raw
            // gold value, and the result is fitted into the 500 by 45 box.
            String gold = GiftStoreHelper.formatWithSeparator(giftPackage.gold, goldLabel + " +");

            layoutParams = mTvGold.getLayoutParams();
            mTvGold.getPaint().setTextSize(realSizeFSelf(40f));
            TvUtil.autoFitText(mTvGold, gold, layoutParams.width, layoutParams.height);
            if(mTvGold.getVisibility() != View.VISIBLE)
                mTvGold.setVisibility(View.VISIBLE);
        }

        //region 更新次数
        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(20f));
        layoutParams = tvCount.getLayoutParams();

        TvUtil.autoFitText(tvCount, giftPackage.getRemainingText(), layoutParams.width, layoutParams.height);
        // The count line shows only for 1 to 99 remaining times. For example, 0 or 100 hides it,
        // though its text is still fitted.
        if(giftPackage.times > 0 && giftPackage.times < 100)
            tvCount.setVisibility(View.VISIBLE);
        else
            tvCount.setVisibility(View.INVISIBLE);
        //endregion

        if(giftPackage.isFreePackage()) {
            tv_original_price.setVisibility(View.GONE);
            tv_current_price.setVisibility(View.GONE);
            iv_red_cross.setVisibility(View.GONE);
            tv_free.setVisibility(View.VISIBLE);

            tv_discount.getPaint().setTextSize(realSizeFSelf(25f));
            layoutParams = tv_discount.getLayoutParams();
            TvUtil.autoFitText(tv_discount, "HOT", layoutParams.width, layoutParams.height);
            tv_free.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(30f));
            layoutParams = tv_free.getLayoutParams();
            // Once no times are left the free package reads "claimed" and its button takes no tap.
            TvUtil.autoFitText(tv_free, giftPackage.getBuyLabel(), layoutParams.width, layoutParams.height);
        }
        else{
            tv_original_price.setVisibility(View.VISIBLE);
            tv_current_price.setVisibility(View.VISIBLE);
            iv_red_cross.setVisibility(View.VISIBLE);
            tv_free.setVisibility(View.GONE);

            tv_discount.getPaint().setTextSize(realSizeFSelf(25f));
            layoutParams = tv_discount.getLayoutParams();
            // Paid packages show the discount with a percent sign; for example, a discount of 30
            // reads "30%". The two prices are set as spanned text from the package.
            TvUtil.autoFitText(tv_discount, giftPackage.discount + "%", layoutParams.width, layoutParams.height);

            layoutParams = tv_original_price.getLayoutParams();
            tv_original_price.getPaint().setTextSize(realSizeFSelf(26f));
            TvUtil.autoFitHtml(tv_original_price, giftPackage.getPriceSpanned(), layoutParams.width, layoutParams.height);

            layoutParams = tv_current_price.getLayoutParams();
            tv_current_price.getPaint().setTextSize(realSizeFSelf(26f));
            TvUtil.autoFitHtml(tv_current_price, giftPackage.getGoldSpanned(), layoutParams.width, layoutParams.height);
        }

        // The price button is disabled once the package is claimed, so no tap on it reaches
        // onClick.
        rl_price_parent.setEnabled(!giftPackage.isClaimed());
        showArrowIfNeed(group);
    }

    /**
     * Shows each page arrow only where a neighbouring package exists. A group with a single
     * package therefore hides both arrows.
     */
    private void showArrowIfNeed(StoreGroup group) {

        // A group whose isPageTurn is 0 hides both arrows whatever its index.
        if(group.isPageTurn == 0) {
            mIvLeftArrow.setVisibility(View.GONE);
            mIvRightArrow.setVisibility(View.GONE);
            return;
        }

        if(group.defaultIndex == 0)
            mIvLeftArrow.setVisibility(View.GONE);
        else {
            mIvLeftArrow.setVisibility(View.VISIBLE);
            // The arrow image is requested only while the view has no drawable, so repeated
            // refreshes do not reload it. The bundled arrow asset is used if the theme image
            // fails.
            if(mIvLeftArrow.getDrawable() == null)
                ImageRequestBuilder
                        .load(KGGiftStore.get().getConfig().themeImages.getSingleGroupSalesButtonLeft())
                        .size(mIvLeftArrow.getLayoutParams().width, mIvLeftArrow.getLayoutParams().height)
                        .error("android_asset://kg-gift-store/sdk__left_arrow_1.png")
                        .into(mIvLeftArrow);
        }

        // The right arrow hides on the last index; at index 0 of a three-package group it stays
        // visible.
        if(group.defaultIndex == group.giftPackages.size() - 1)
            mIvRightArrow.setVisibility(View.GONE);
        else {
            mIvRightArrow.setVisibility(View.VISIBLE);
            if(mIvRightArrow.getDrawable() == null)
                ImageRequestBuilder
                        .load(KGGiftStore.get().getConfig().themeImages.getSingleGroupSalesButtonRight())
                        .size(mIvRightArrow.getLayoutParams().width, mIvRightArrow.getLayoutParams().height)
                        .error("android_asset://kg-gift-store/sdk__right_arrow_1.png")
                        .into(mIvRightArrow);
        }
    }

    /**
     * Rebuilds the countdown text from the activity end time and shows or hides the hourglass and
     * time together. It returns early when there is no activity info.
     */
    private void handleTimeAndCount() {

        ActivityInfo activityInfo = mTabInfo;
        if(activityInfo == null)
            return;

        timeAndCount.setLength(0);
        // updateCurrentTime supplies the current time in milliseconds that the end time is
        // compared against.
        long currentTimeMillis = KGGiftStore.get().getConfig().updateCurrentTime();
        // The remaining time is turned into whole seconds. For example, 90,500 ms left gives 90
        // seconds, and a past end time gives a negative value.
        int seconds = (int) ((activityInfo.endTime - currentTimeMillis) / 1000);
        GiftStoreHelper.appendCountdown(timeAndCount, seconds, Integer.MAX_VALUE, true);

        // When appendCountdown leaves the buffer empty, the hourglass and time are hidden. They
        // are shown again once text returns, and the hourglass's own visibility is used to skip
        // redundant calls.
        if(timeAndCount.length() == 0 && mIvHourglass.getVisibility() == View.VISIBLE) {
            mIvHourglass.setVisibility(View.INVISIBLE);
            tv_time.setVisibility(View.INVISIBLE);
        }
        else if(timeAndCount.length() > 0 && mIvHourglass.getVisibility() != View.VISIBLE) {
            mIvHourglass.setVisibility(View.VISIBLE);
            tv_time.setVisibility(View.VISIBLE);
        }

        // The fitted text is refreshed on every tick, even while hidden, so it is already current
        // when shown.
        ViewGroup.LayoutParams layoutParams = tv_time.getLayoutParams();
        tv_time.getPaint().setTextSize(realSizeFSelf(22f));
        TvUtil.autoFitText(tv_time, timeAndCount.toString(), layoutParams.width, layoutParams.height);
    }

    @Override
    public int findFirstVisibleItemPosition() {

        // Both visible-position methods report position 0, since this panel shows one package at a
        // time.
        return 0;
    }

    @Override
    public int findLastVisibleItemPosition() {

        return 0;
    }

    @Override
    public String getActivityType() {

        // A fixed type string identifies this panel's activity kind to callers.
        return "single_group_sales";
    }

    @Override
    public Set<Integer> findVisibleItemIndexSet() {

        return null;
    }

    // 每秒刷新一次倒计时，直到视图脱离
    private Runnable countdown = new Runnable() {
        // Each run refreshes the countdown and schedules the next run one second later on the main
        // handler. The chain stops once isDetached reports true.
        @Override
        public void run() {

            handleTimeAndCount();
            if(!isDetached())
                ThreadPools.getInstance().getMainHandler().postDelayed(this, 1000);
        }
    };
}
