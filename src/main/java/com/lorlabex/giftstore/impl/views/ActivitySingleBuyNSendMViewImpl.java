/*
 * Builds and runs a gift-store panel for a "buy N, send M" offer. The panel shows one package at a
 * time, taken from the first store group of mTabInfo at index defaultIndex. initView builds a
 * fixed tree of scaled child views once: title, slogan, gold amount, a horizontal item list, a
 * tip, the price button with arrows, a detail line, a countdown and a corner label. updateData
 * loads that package's items into the SlotAdapter, and updateUI fills the texts, prices and images
 * from the same package; the arrow clicks change defaultIndex and then refresh both. A Runnable
 * that posts itself again on the UI handler recomputes the remaining time every second until the
 * view is detached, and onAttached runs data, then countdown, then UI in that order.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.SlotAdapter;
import com.lorlabex.giftstore.impl.decoration.SpaceItemDecoration;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.giftstore.ui.StrokeTextView2;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.Set;

public class ActivitySingleBuyNSendMViewImpl extends BaseGiftView implements View.OnClickListener {


    /**
     * Keys passed to mTabInfo.getPayProgress, whose result is loaded as the image of the matching
     * part (background, price button, arrows, corner label, hourglass).
     */
    public static final String BACKGROUND       = "background";
    public static final String BUTTON_BG        = "button_bg";
    public static final String BUTTON_LEFT      = "button_left";
    public static final String BUTTON_RIGHT     = "button_right";
    public static final String ITEM_BG          = "item_bg";
    public static final String SMALL_LABEL      = "small_label";
    public static final String FREE_TXT_RECEIVE_BG = "free_txt_receive_bg";
    public static final String TIME_HOURGLASS = "time_hourglass";


    private RelativeLayout  mMainLayout;
    private ImageView       mIvHourglass;
    /**
     * Arrow buttons that step the shown package. showArrowIfNeed sets their visibility and loads
     * their images the first time they are shown.
     */
    public ImageView mIvLeftArrow;
    public ImageView mIvRightArrow;

    private StrokeTextView2  mTvTitle;
    private StrokeTextView2  mTvGold;
    private StrokeTextView2 mSlogan;
    private TextView tipTv;
    private TextView tvCount;
    /**
     * Holds the items of the package at defaultIndex. It is refilled with updateAllData every time
     * that index changes, so adapter positions match that package's items list.
     */
    private 			SlotAdapter 		mPropsAdapter;

    private TextView 		tv_free;
    private TextView 		tv_time;
    private TextView        tv_label;
    private ImageView       iv_label_icon;
    private ImageView       iv_red_cross;

    /**
     * Price button. A click forwards the current defaultIndex to mOnActivityViewClickListener. It
     * shows either the original and current prices with a red cross, or tv_free alone.
     */
    public RelativeLayout 	rl_price_parent;
    private TextView 		tv_original_price;
    private TextView 		tv_current_price;


    /**
     * Runs on the UI handler: it refreshes the time text, then posts itself again 1000 ms later
     * unless the view is detached, giving one tick per second. onAttached removes a pending copy
     * before calling run, so reattaching does not start a second chain.
     */
    private Runnable countdown   = new Runnable() {
        @Override
        public void run() {
            handleTimeAndCount();
            if (!isDetached()) {
                ThreadUtil.UIHandler().postDelayed(this, 1000);
            }
        }
    };

    /**
     * Reused buffer for the countdown text. handleTimeAndCount clears it at the start of each
     * tick.
     */
    private StringBuilder   timeAndCount;



    /**
     * Same as the four-argument constructor with a scale of 1.f.
     */
    public ActivitySingleBuyNSendMViewImpl(ActivityInfo info, String actionFrom, int offsetGiftPkg) {
        this(info, actionFrom, offsetGiftPkg, 1.f);
    }

    public ActivitySingleBuyNSendMViewImpl(ActivityInfo info, String actionFrom, int offsetGiftPkg, float scale) {
        super(info, actionFrom, offsetGiftPkg, scale);
        setId(VTools.getId());
        // handleTimeAndCount appends to this buffer, so it must exist before the first countdown
        // tick.
        timeAndCount = new StringBuilder();
    }

    /**
     * This view shows a single package page, so it reports no visible item set, and both position
     * methods below return 0.
     */
    @Override
    public Set<Integer> findVisibleItemIndexSet() {
        return null;
    }


    @Override
    public String getActivityType() {
        return "single_buy_n_send_m";
    }

    @Override
    public int findFirstVisibleItemPosition() {
        return 0;
    }

    @Override
    public int findLastVisibleItemPosition() {
        return 0;
    }

    /**
     * Builds the whole view tree once, with all sizes taken from realSizeSelf on a 950 by 576
     * design grid. Several image requests read mTabInfo here, so mTabInfo must already be set. The
     * root is 6 units taller than mMainLayout, which sits at its bottom, so a strip is left at the
     * top where the corner label (added to the root) can stick out.
     */
    @Override
    protected void initView(int offsetGiftPkg) {
	    int viewWidth       = realSizeSelf(950);
        int viewHeight      = realSizeSelf(576);
        int margin          = realSizeSelf(6);
        setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, margin + viewHeight));

	    mMainLayout                     = new RelativeLayout(getContext());
	    mMainLayout.setClipChildren(false);
	    mMainLayout.setId(VTools.getId());
        RelativeLayout.LayoutParams lp  = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    addView(mMainLayout, lp);

        // This asset font is used by the gold text and the prices, while the title, slogan and
        // corner label use FontHelper's typeface.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALISTB.TTF");

	    mTvTitle                        = new StrokeTextView2(getContext());
        mTvTitle.setId(VTools.getId());
        mTvTitle.setGravity(Gravity.CENTER);
        mTvTitle.setKGTypeface(FontHelper.getTypeface());
        mTvTitle.setTextColor(Color.parseColor("#FFFCE7"));
        mTvTitle.setStroke(Color.parseColor("#c77808"), realSizeFSelf(2.f));
        mTvTitle.setShadow(0.5f, realSizeFSelf(2), realSizeFSelf(2), Color.parseColor("#c77808"));

        RelativeLayout.LayoutParams titleLP    = new RelativeLayout.LayoutParams(realSizeSelf(800), realSizeSelf(50));
        titleLP.topMargin      = realSizeSelf(40);
        titleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    mMainLayout.addView(mTvTitle, titleLP);

        final int SHADER_COLOR_1 = Color.parseColor("#FFFCE7");
        final int SHADER_COLOR_2 = Color.parseColor("#FFF3C9");
        // Vertical gradient over the 50-unit title box height: the first color at the top fades to
        // the second at the bottom, and CLAMP repeats the end colors beyond that range.
        LinearGradient shader = new LinearGradient(0, 0, 0, titleLP.height, SHADER_COLOR_1, SHADER_COLOR_2, Shader.TileMode.CLAMP);
        mTvTitle.setKgShader(shader);

        mSlogan = new StrokeTextView2(getContext());
        mSlogan.setGravity(Gravity.CENTER);
        mSlogan.setKGTypeface(FontHelper.getTypeface());
        mSlogan.setTextColor(Color.parseColor("#1B100B"));
        mSlogan.setStroke(Color.parseColor("#c77808"), realSizeFSelf(2.f));
        mSlogan.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(36));
        RelativeLayout.LayoutParams sloganLP    = new RelativeLayout.LayoutParams(titleLP.width, realSizeFSelf(40));
        sloganLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        sloganLP.addRule(RelativeLayout.BELOW,mTvTitle.getId());
        sloganLP.topMargin      = realSizeSelf(8);
        mMainLayout.addView(mSlogan, sloganLP);

	    mTvGold                         = new StrokeTextView2(getContext());
        mTvGold.setId(VTools.getId());
        mTvGold.setKGTypeface(typeface);
        mTvGold.setGravity(Gravity.CENTER);
        mTvGold.setTextColor(Color.parseColor("#FFF4D5"));
        mTvGold.setStroke(Color.parseColor("#c77808"), realSizeFSelf(2.f));

        // The gold line is pinned 290 units from the top of mMainLayout rather than below the
        // slogan, so its place does not depend on the slogan's height. The item list, tip, button
        // row and detail line are chained below it.
        RelativeLayout.LayoutParams titleGoldLP = new RelativeLayout.LayoutParams(realSizeSelf(500), realSizeSelf(40));
        titleGoldLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleGoldLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleGoldLP.topMargin   = realSizeSelf(290);
	    mMainLayout.addView(mTvGold, titleGoldLP);

        int itemSize                    = realSizeSelf(70);
        int padding                     = realSizeSelf(15);
        int listWidth   = realSizeSelf(520);
        int listHeight  = realSizeSelf(93);
        // Centers the cells vertically in the list. For example, a 93-pixel list with 70-pixel
        // cells gives (93-70)/2 = 11 pixels top and bottom; integer division drops the odd pixel.
        int topPadding = (listHeight - itemSize) / 2;
        RecyclerView recyclerView                = new RecyclerView(getContext());
        recyclerView.setId(VTools.getId());
        recyclerView.setHasFixedSize(true);
        // The whole item set is swapped with notifyDataSetChanged when the package changes, and
        // with no item animator those changes are not animated.
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.HORIZONTAL,false));
        recyclerView.setPadding(padding, topPadding, padding, topPadding);
        RelativeLayout.LayoutParams propsListLP          = new RelativeLayout.LayoutParams(listWidth, listHeight);
        propsListLP.addRule(RelativeLayout.BELOW,mTvGold.getId());
        propsListLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        propsListLP.topMargin   = realSizeSelf(8);
        mMainLayout.addView(recyclerView, propsListLP);
        int spaceBetweenChildView   = realSizeSelf(20);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spaceBetweenChildView));

        mPropsAdapter = new SlotAdapter(itemSize, itemSize, this.scale, false);
        recyclerView.setAdapter(mPropsAdapter);
        // Shows a popup for the tapped item, anchored at that cell's right edge and top in window
        // coordinates. The item is read from the current package of group 0 at the adapter
        // position, which works because the adapter was filled from that same list.
        mPropsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View view, int position) {
                ViewGroup contentView           = KGTools.getActivityContentView(KGTools.getActivity());
                int[] location = new int[2];
                view.getLocationInWindow(location);
                location[0] += view.getWidth();
                StoreGroup group = mTabInfo.groups.get(0);
                GiftStoreHelper.showPopup(contentView, location, group.giftPackages.get(group.defaultIndex).items.get(position));
            }
        });

        // Stretches the list background as a nine-patch whose stretchable band is the one pixel
        // around the center. For a 40-pixel-wide image the X band is 19 to 20.
        ImgLoader.load("android_asset://kg-gift-store/sdk__item_bg.png")
                .asDrawable()
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int w) {
                        return new int[]{w/2-1, w/2};
                    }

                    @Override
                    public int[] getDivY(int h) {
                        return new int[]{h/2-1, h/2};
                    }
                })
                .into(recyclerView);

        tipTv = new TextView(getContext());
        tipTv.setId(VTools.getId());
        tipTv.setGravity(Gravity.CENTER);
        tipTv.setTextColor(Color.rgb(250, 241, 212));
        tipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(20));
        RelativeLayout.LayoutParams tipLp    = new RelativeLayout.LayoutParams(propsListLP.width, realSizeSelf(26));
        tipLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tipLp.addRule(RelativeLayout.BELOW,recyclerView.getId());
        tipLp.topMargin      = realSizeSelf(5);
        mMainLayout.addView(tipTv, tipLp);

        // Row of 390 by 56 that holds the arrows at its two ends and the price button centered
        // between them.
        RelativeLayout subParent = new RelativeLayout(getContext());
        subParent.setId(VTools.getId());
        RelativeLayout.LayoutParams rootLp = new RelativeLayout.LayoutParams(realSizeSelf(390), realSizeSelf(56));
        rootLp.addRule(RelativeLayout.BELOW, tipTv.getId());
        rootLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLp.topMargin      = realSizeSelf(5);
        mMainLayout.addView(subParent, rootLp);

        int labelPadding = realSizeSelf(10);
        int iconSize = realSizeSelf(40);
        mIvLeftArrow = new ImageView(getContext());
        mIvLeftArrow.setId(VTools.getId());
        mIvLeftArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams leftIVLp = new RelativeLayout.LayoutParams(iconSize, iconSize);
        leftIVLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftIVLp.addRule(RelativeLayout.CENTER_VERTICAL);
        subParent.addView(mIvLeftArrow, leftIVLp);
        mIvLeftArrow.setOnClickListener(this);

        mIvRightArrow = new ImageView(getContext());
        mIvRightArrow.setId(VTools.getId());
        mIvRightArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams rightIVLp = new RelativeLayout.LayoutParams(iconSize, iconSize);
        rightIVLp.addRule(RelativeLayout.CENTER_VERTICAL);
        rightIVLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        subParent.addView(mIvRightArrow, rightIVLp);
        mIvRightArrow.setOnClickListener(this);

        rl_price_parent = new RelativeLayout(getContext());
        rl_price_parent.setId(VTools.getId());
        int rlWidth =  realSizeSelf(217);
        RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(rlWidth, realSizeSelf(56));
        rlLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        subParent.addView(rl_price_parent, rlLp);
        rl_price_parent.setOnClickListener(this);

        // Loads the price button image from the BUTTON_BG key. The bundled button asset is used as
        // placeholder and on error, sized to the button.
        ImageRequestBuilder.load(mTabInfo.getPayProgress(BUTTON_BG))
                .asDrawable().error("android_asset://kg-gift-store/sdk__big_btn.png")
                .placeholder("android_asset://kg-gift-store/sdk__big_btn.png")
                .size(rlLp.width, rlLp.height)
                .into(rl_price_parent);


        tv_original_price = new TextView(getContext());
        tv_original_price.setId(VTools.getId());
        tv_original_price.setSingleLine();
        tv_original_price.setGravity(Gravity.CENTER);
        tv_original_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(26));
        tv_original_price.setTextColor(Color.rgb(253, 246, 229));
        tv_original_price.setTypeface(typeface);
        tv_original_price.setPadding(labelPadding, 0, labelPadding, 0);
        // The original and current prices each take half of the button width, one on the left and
        // one on the right.
        RelativeLayout.LayoutParams originalLp    = new RelativeLayout.LayoutParams(rlLp.width / 2, realSizeSelf(42));
        originalLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        originalLp.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_parent.addView(tv_original_price, originalLp);

        int redCrossPadding = realSizeSelf(8);
        iv_red_cross = new ImageView(getContext());
        // The red cross strikes through the original price. It is as tall as that text, 8 units
        // narrower on each side, and shifted 8 units right so it sits centered over it. For a
        // 217-pixel button the half is 108, so the cross is 92 wide at left margin 8.
        RelativeLayout.LayoutParams crossLp = new RelativeLayout.LayoutParams(originalLp.width - redCrossPadding * 2, originalLp.height);
        crossLp.addRule(RelativeLayout.ALIGN_LEFT, tv_original_price.getId());
        crossLp.addRule(RelativeLayout.ALIGN_TOP,  tv_original_price.getId());
        crossLp.leftMargin = redCrossPadding;
        rl_price_parent.addView(iv_red_cross, crossLp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__red_cross.png")
                .size(crossLp.width, crossLp.height)
                .into(iv_red_cross);

        tv_current_price = new TextView(getContext());
        tv_current_price.setSingleLine();
        tv_current_price.setGravity(Gravity.CENTER);
        tv_current_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(26));
        tv_current_price.setTextColor(Color.rgb(253, 246, 229));
        tv_current_price.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        tv_current_price.setTypeface(typeface);
        RelativeLayout.LayoutParams currentLp    = new RelativeLayout.LayoutParams(originalLp.width, originalLp.height);
        currentLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        currentLp.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_price_parent.addView(tv_current_price, currentLp);

        tv_free = new TextView(getContext());
        tv_free.setSingleLine();
        tv_free.setGravity(Gravity.CENTER);
        tv_free.setTextColor(Color.rgb(253, 246, 229));
        tv_free.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams freeLp = new RelativeLayout.LayoutParams(realSizeSelf(305), realSizeSelf(42));
        freeLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl_price_parent.addView(tv_free, freeLp);

        tvCount = new TextView(getContext());
        tvCount.setSingleLine();
        tvCount.setGravity(Gravity.CENTER);
        tvCount.setTextColor(Color.parseColor("#C0B08E"));
        RelativeLayout.LayoutParams countLP    = new RelativeLayout.LayoutParams(propsListLP.width, realSizeSelf(26));
        countLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        countLP.addRule(RelativeLayout.BELOW,subParent.getId());
        countLP.topMargin      = realSizeSelf(5);
	    mMainLayout.addView(tvCount, countLP);

	    // Countdown box in the top-right corner of mMainLayout. The hourglass is a square as tall
	    // as the box, at its left end.
	    RelativeLayout countdownLayout          = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams countdownLP = new RelativeLayout.LayoutParams(realSizeSelf(180), realSizeSelf(34));
        countdownLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        countdownLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        countdownLP.rightMargin = realSizeSelf(37);
        countdownLP.topMargin   = realSizeSelf(15);
	    mMainLayout.addView(countdownLayout, countdownLP);

        mIvHourglass                    = new ImageView(getContext());
        mIvHourglass.setId(VTools.getId());
        RelativeLayout.LayoutParams hourglassLP = new RelativeLayout.LayoutParams(countdownLP.height, countdownLP.height);
        hourglassLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    countdownLayout.addView(mIvHourglass, hourglassLP);
        ImageRequestBuilder.load(mTabInfo.getPayProgress(TIME_HOURGLASS))
                .placeholder("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .error("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .size(hourglassLP.width, hourglassLP.height)
                .into(mIvHourglass);

        tv_time = new TextView(getContext());
        tv_time.setId(VTools.getId());
        tv_time.setSingleLine();
        tv_time.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv_time.setTextColor(Color.parseColor("#78c83c"));
        // tv_time spans the full box over the hourglass, and this left padding equal to the icon
        // width makes the text start just after the icon.
        tv_time.setPadding(hourglassLP.width, 0, 0, 0);
        RelativeLayout.LayoutParams timeLp    = new RelativeLayout.LayoutParams(countdownLP.width, realSizeSelf(34));
        timeLp.addRule(RelativeLayout.ALIGN_LEFT, mIvHourglass.getId());
        countdownLayout.addView(tv_time, timeLp);
        // The time background stretches as a nine-patch on the one-pixel band from the center
        // pixel to the next one in each direction.
        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png")
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int w) {
                        return new int[]{w/2, w/2 + 1};
                    }

                    @Override
                    public int[] getDivY(int h) {
                        return new int[]{h/2, h/2 + 1};
                    }
                })
                .asDrawable()
                .into(tv_time);

        iv_label_icon = new ImageView(getContext());
        iv_label_icon.setId(VTools.getId());
        iv_label_icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // Corner label icon, 68 units square. It is added to the root, not to mMainLayout, at the
        // top-left, and tv_label is stacked on top of it through ALIGN_LEFT and ALIGN_TOP on its
        // id.
        int labelIconSize = realSizeSelf(68);
        RelativeLayout.LayoutParams discountIvLP    = new RelativeLayout.LayoutParams(labelIconSize, labelIconSize);
        discountIvLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        discountIvLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(iv_label_icon, discountIvLP);
        ImageRequestBuilder.load(mTabInfo.getPayProgress(SMALL_LABEL))
                .into(iv_label_icon);

        tv_label = new TextView(getContext());
        tv_label.setGravity(Gravity.CENTER);
        tv_label.setTextColor(Color.rgb(255, 255, 54));
        tv_label.setSingleLine();
        tv_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(22));
        tv_label.setTypeface(FontHelper.getTypeface());
        RelativeLayout.LayoutParams labelLp    = new RelativeLayout.LayoutParams(labelIconSize, labelIconSize);
        labelLp.addRule(RelativeLayout.ALIGN_LEFT, iv_label_icon.getId());
        labelLp.addRule(RelativeLayout.ALIGN_TOP, iv_label_icon.getId());
        addView(tv_label, labelLp);
    }

    @Override
    protected void onAttached() {
        // updateData must run first, because updateUI and the countdown read the package at
        // defaultIndex from mTabInfo. countdown.run() updates the time at once and schedules the
        // next tick, after a tick still pending from an earlier attach is dropped.
        updateData(mTabInfo);
        ThreadUtil.UIHandler().removeCallbacks(countdown);
        countdown.run();
        updateUI();
    }

    @Override
    public void onClick(View v) {
        // Only store group 0 is used. groups must be non-empty, and its giftPackages must
        // contain defaultIndex.
        StoreGroup group = mTabInfo.groups.get(0);
        // Steps back only when not on the first package. Each step reloads the adapter with the
        // new package's items, refreshes the time text, and reruns updateUI, which also resets the
        // arrows.
        if (v == mIvLeftArrow) {
            if (group.defaultIndex > 0) {
                group.defaultIndex--;
                mPropsAdapter.updateAllData(group.giftPackages.get(group.defaultIndex).items);
                mPropsAdapter.notifyDataSetChanged();
                handleTimeAndCount();
                updateUI();
            }
        } else if (v == mIvRightArrow) {
            // Steps forward only below the last index. With 3 packages (indices 0 to 2), a right
            // click at index 2 does nothing.
            if (group.defaultIndex < group.giftPackages.size() - 1) {
                group.defaultIndex++;
                mPropsAdapter.updateAllData(group.giftPackages.get(group.defaultIndex).items);
                mPropsAdapter.notifyDataSetChanged();
                handleTimeAndCount();
                updateUI();
            }
        } else if (v == rl_price_parent) {
            // Passes the current package index to the listener; without a listener the click is
            // ignored.
            if (mOnActivityViewClickListener != null) {
                mOnActivityViewClickListener.onClick(this, v, group.defaultIndex);
            }
        }
    }

    /**
     * Replaces mTabInfo and reloads the item list only. Texts, prices and images change only when
     * updateUI runs afterwards.
     */
    @Override
    public void updateData(ActivityInfo tabInfo) {
        this.mTabInfo   = tabInfo;
        // Requires groups to be non-empty and defaultIndex to be a valid package index.
        // Otherwise the get calls throw.
        StoreGroup group = mTabInfo.groups.get(0);
        mPropsAdapter.updateAllData(group.giftPackages.get(group.defaultIndex).items);
        mPropsAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws every text and image from mTabInfo and the package at defaultIndex. Before each
     * autoFitText call, the text size is set to a fixed base value, and then the text and its box
     * size are passed to the fit helper.
     */
    @Override
    public void updateUI() {
        handleTimeAndCount();
        ImageRequestBuilder.load(mTabInfo.getPayProgress(BACKGROUND))
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__single_B_N_S_M_bg.png")
                .placeholder("android_asset://kg-gift-store/sdk__single_B_N_S_M_bg.png")
                .into(mMainLayout);

        mTvTitle.getPaint().setTextSize(realSizeFSelf(46));

	    ViewGroup.LayoutParams lp = mTvTitle.getLayoutParams();
	    TvUtil.autoFitText(mTvTitle, mTabInfo.activityTitle, lp.width, lp.height);


        mSlogan.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(36));

        lp = mSlogan.getLayoutParams();
        TvUtil.autoFitText(mSlogan, mTabInfo.slogan,lp.width,lp.height);

        StoreGroup group = mTabInfo.groups.get(0);
        GiftPackage giftPackage = group.giftPackages.get(group.defaultIndex);
        // The gold line is shown only when gold is non-empty and not "0". Otherwise it becomes
        // INVISIBLE rather than GONE, so it keeps its space and the list placed below it does not
        // move.
        if (!"0".equals(giftPackage.gold) && !TextUtils.isEmpty(giftPackage.gold)) {
            CharSequence goldLabel = UIUtil.getText(getContext(), R.string.kg_gift_store__gold);
            String goldText = GiftStoreHelper.formatWithSeparator(giftPackage.gold, goldLabel + " +");

            ViewGroup.LayoutParams lps = mTvGold.getLayoutParams();
            mTvGold.getPaint().setTextSize(realSizeFSelf(40));
            TvUtil.autoFitText(mTvGold, goldText, lps.width, lps.height);

            if (mTvGold.getVisibility() != View.VISIBLE) {
                mTvGold.setVisibility(View.VISIBLE);
            }
        } else {
            if (mTvGold.getVisibility() == View.VISIBLE) {
                mTvGold.setVisibility(View.INVISIBLE);
            }
        }

        // Fills the {0} and {1} placeholders of the tip string with the package's needTimes and
        // mTabInfo.rules[1]. This needs rules to have at least two entries.
        String tip = StrUtil.format(UIUtil.getString(KGTools.getActivity(), R.string.kg_gift_store__buy_m_more_get_n_extra),
                new String[]{"{0}", "{1}"}, giftPackage.needTimes, mTabInfo.rules[1]);

        tipTv.getPaint().setTextSize(realSizeFSelf(20));
        TvUtil.autoFitTextWithNoPadding(tipTv, tip, tipTv.getLayoutParams().width, tipTv.getLayoutParams().height);


        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(20));

        lp = tvCount.getLayoutParams();
	    TvUtil.autoFitText(tvCount, mTabInfo.detail, lp.width, lp.height);


        // A free package hides both prices and the cross and fits getFreeText into tv_free. A paid
        // one hides tv_free and shows getPriceSpanned crossed out on the left and getGoldSpanned
        // on the right.
        if (giftPackage.isFreePackage()) {
            tv_original_price.setVisibility(View.GONE);
            tv_current_price.setVisibility(View.GONE);
            iv_red_cross.setVisibility(View.GONE);
            tv_free.setVisibility(View.VISIBLE);

            tv_free.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(30));
            lp = tv_free.getLayoutParams();
            TvUtil.autoFitText(tv_free, giftPackage.getFreeText(), lp.width, lp.height);
        } else {
            tv_original_price.setVisibility(View.VISIBLE);
            tv_current_price.setVisibility(View.VISIBLE);
            iv_red_cross.setVisibility(View.VISIBLE);
            tv_free.setVisibility(View.GONE);
            ViewGroup.LayoutParams lps = tv_original_price.getLayoutParams();
            tv_original_price.getPaint().setTextSize(realSizeFSelf(22));
            TvUtil.autoFitHtml(tv_original_price, giftPackage.getPriceSpanned(),lps.width, lps.height);

            lps = tv_current_price.getLayoutParams();
            tv_current_price.getPaint().setTextSize(realSizeFSelf(22));
            TvUtil.autoFitHtml(tv_current_price, giftPackage.getGoldSpanned(),lps.width, lps.height);
        }

        // Runs after the package is drawn so the arrows match the current defaultIndex.
        showArrowIfNeed(group);

    }

    /**
     * Hides both arrows when isPageTurn is 0. Otherwise it hides the left arrow on the first
     * package and the right arrow on the last one; with a single package both are hidden. An image
     * is requested only while the arrow has no drawable, so repeat calls do not reload it.
     */
    private void showArrowIfNeed(StoreGroup group) {
        if (group.isPageTurn == 0) {
            mIvLeftArrow.setVisibility(View.GONE);
            mIvRightArrow.setVisibility(View.GONE);
            return;
        }
        if (group.defaultIndex == 0) {
            mIvLeftArrow.setVisibility(View.GONE);
        } else {
            mIvLeftArrow.setVisibility(View.VISIBLE);
            if (mIvLeftArrow.getDrawable() == null) {
                ImageRequestBuilder.load(mTabInfo.getPayProgress(BUTTON_LEFT))
                        .size(mIvLeftArrow.getLayoutParams().width, mIvLeftArrow.getLayoutParams().height)
                        .error("android_asset://kg-gift-store/sdk__left_arrow_1.png")
                        .into(mIvLeftArrow);
            }
        }
        if (group.defaultIndex == group.giftPackages.size() - 1) {
            mIvRightArrow.setVisibility(View.GONE);
        } else {
            mIvRightArrow.setVisibility(View.VISIBLE);
            if (mIvRightArrow.getDrawable() == null) {
                ImageRequestBuilder.load(mTabInfo.getPayProgress(BUTTON_RIGHT))
                        .size(mIvRightArrow.getLayoutParams().width, mIvRightArrow.getLayoutParams().height)
                        .error("android_asset://kg-gift-store/sdk__right_arrow_1.png")
                        .into(mIvRightArrow);
            }
        }
    }

    /**
     * Does nothing until mTabInfo is set. Each call rebuilds the countdown text from the current
     * time and fits it into tv_time.
     */
    private void handleTimeAndCount() {
        if (mTabInfo != null) {
            timeAndCount.setLength(0);
            long current = KGGiftStore.get().getConfig().updateCurrentTime();
            // endTime and current are compared in milliseconds, then turned into whole seconds.
            // For example, 90,500 ms left gives 90 seconds, and the value is negative once the end
            // has passed.
            int second= (int) ((mTabInfo.endTime - current) / 1000);
            GiftStoreHelper.appendCountdown(timeAndCount, second, Integer.MAX_VALUE, true);
            // When appendCountdown writes nothing, the hourglass and the time are both hidden; any
            // text shows them again. The hourglass visibility serves as the state for both views,
            // so visibility changes only when it differs.
            if (timeAndCount.length() == 0) {
                if (mIvHourglass.getVisibility() == View.VISIBLE) {
                    mIvHourglass.setVisibility(View.INVISIBLE);
                    tv_time.setVisibility(View.INVISIBLE);
                }
            } else {
                if (timeAndCount.length() > 0 && mIvHourglass.getVisibility() != View.VISIBLE) {
                    mIvHourglass.setVisibility(View.VISIBLE);
                    tv_time.setVisibility(View.VISIBLE);
                }
            }

            // Fits the text even when it is empty, at a base size of 22 scaled units.
            ViewGroup.LayoutParams lp = tv_time.getLayoutParams();
	        tv_time.getPaint()
                    .setTextSize(realSizeFSelf(22));
	        TvUtil.autoFitText(tv_time, timeAndCount.toString(), lp.width, lp.height);
        }
    }
}
