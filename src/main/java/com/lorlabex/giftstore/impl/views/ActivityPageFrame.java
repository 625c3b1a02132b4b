package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.lorlabex.giftstore.model.GiftItem;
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
import com.lorlabex.tools.imgloader.Request;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;

import java.util.Set;

/**
 * Base of the one-panel activity pages (first charge, daily packs, task card and its kin): the
 * 950 by 566 panel with its background, the countdown to the activity end with the rules button
 * ("?") beside it, the title and the slogan. A page adds its own part in initContent, refreshes
 * it in updateContent and takes its own taps in onContentClick; the helpers below build the
 * parts that several pages share.
 */
public abstract class ActivityPageFrame extends BaseGiftView implements View.OnClickListener {

    /** The panel's side margin (countdown, title, slogan), in design pixels. */
    protected static final float MARGIN = 37f;
    protected static final int BUTTON_TEXT_COLOR = Color.rgb(0xfd, 0xf6, 0xe5);
    private static final String BUTTON_ART = "android_asset://kg-gift-store/sdk__big_btn.png";

    private TextView tv_time;
    private View v_question_mark;
    private GradientTextView mTvTitle;
    protected TextView tv_slogan;

    private ColorMatrixColorFilter grayFilter;
    private final StringBuilder timeBuilder = new StringBuilder();

    public ActivityPageFrame(ActivityInfo tabInfo, String actionFrom, int offsetGiftPkg) {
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
        // The background goes on the page's underlay when it has one, else on the panel.
        ViewGroup underlay = createUnderlay();
        if (underlay != null) {
            addView(underlay, mainParams);
        }
        RelativeLayout mainLayout = new RelativeLayout(getContext());
        addView(mainLayout, mainParams);
        loadArt("background", "android_asset://kg-gift-store/sdk__def_single_gift_pkg_bg.png", true,
                underlay != null ? underlay : mainLayout, mainParams.width, mainParams.height);

        //region 倒计时
        RelativeLayout rl_timer_parent = new RelativeLayout(getContext());
        rl_timer_parent.setId(VTools.getId());
        RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(realSizeSelf(180f), realSizeSelf(34f));
        timerParams.leftMargin = realSizeSelf(MARGIN);
        timerParams.topMargin = realSizeSelf(15f);
        mainLayout.addView(rl_timer_parent, timerParams);

        ImageView ivHourglass = new ImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(timerParams.height, timerParams.height);
        rl_timer_parent.addView(ivHourglass, params);
        loadArt("time_hourglass", "android_asset://kg-gift-store/sdk__hourglass_icon.png", false,
                ivHourglass, params.width, params.height);

        tv_time = newText(Gravity.LEFT | Gravity.CENTER, Color.parseColor("#78c83c"));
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
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(realSizeSelf(titleWidth()), realSizeSelf(titleHeight()));
        titleParams.topMargin = realSizeSelf(titleTopMargin());
        titleParams.leftMargin = realSizeSelf(MARGIN);
        mainLayout.addView(mTvTitle, titleParams);
        mTvTitle.setKgShader(new LinearGradient(0, 0, 0, titleParams.height,
                Color.parseColor("#FFF18F"), Color.parseColor("#D59121"), Shader.TileMode.CLAMP));

        tv_slogan = newText(Gravity.LEFT | Gravity.CENTER, Color.parseColor("#FCF1D1"));
        tv_slogan.setId(VTools.getId());
        tv_slogan.setTypeface(FontHelper.getTypeface());
        tv_slogan.setShadowLayer(0.5f, realSizeFSelf(1f), realSizeFSelf(1f), KGGiftStoreViewImpl.SHADOW_COLOR);
        params = new RelativeLayout.LayoutParams(titleParams.width, realSizeSelf(sloganHeight()));
        params.addRule(RelativeLayout.BELOW, mTvTitle.getId());
        params.leftMargin = titleParams.leftMargin;
        mainLayout.addView(tv_slogan, params);
        //endregion

        initContent(mainLayout);
    }

    /**
     * A layer under the panel, as large, that takes the background instead of it, for art that
     * must draw between the two; null (the default) for none. Runs inside initView.
     */
    protected ViewGroup createUnderlay() {
        return null;
    }

    /**
     * Adds the page's own part to the panel, below the countdown, title and slogan. Runs inside
     * initView, so the page's field initialisers have not run yet.
     */
    protected abstract void initContent(RelativeLayout mainLayout);

    /**
     * Refreshes the page's own part from mTabInfo, after the countdown, title and slogan.
     */
    protected abstract void updateContent();

    /**
     * Takes the taps on the page's own views (those given this as their click listener).
     */
    protected abstract void onContentClick(View v);

    /**
     * The width of the title and the slogan, in design pixels. The title's height, top margin
     * and text size and the slogan's height below default to those of the daily packs and task
     * card pages.
     */
    protected abstract float titleWidth();

    protected float titleHeight() {
        return 70f;
    }

    protected float titleTopMargin() {
        return 55f;
    }

    protected float titleTextSize() {
        return 50f;
    }

    protected float sloganHeight() {
        return 36f;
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
        onContentClick(v);
    }

    @Override
    public void updateData(ActivityInfo info) {
        mTabInfo = info;
    }

    @Override
    public void updateUI() {
        handleTime();
        fitText(mTvTitle, titleTextSize(), mTabInfo.activityTitle);
        fitText(tv_slogan, 26f, mTabInfo.slogan);
        v_question_mark.setVisibility(TextUtils.isEmpty(mTabInfo.detail) ? INVISIBLE : VISIBLE);
        updateContent();
    }

    /**
     * The package a buy button shows and buys: the first group's package at defaultIndex.
     */
    protected GiftPackage defaultPackage() {
        StoreGroup group = mTabInfo.groups.get(0);
        return group.giftPackages.get(group.defaultIndex);
    }

    /**
     * A tap on a buy button buys defaultPackage(), until the activity is bought.
     */
    protected void onBuyClick(View button) {
        if (!mTabInfo.isBought && mOnActivityViewClickListener != null) {
            mOnActivityViewClickListener.onClick(this, button, mTabInfo.groups.get(0).defaultIndex);
        }
    }

    /**
     * The package's gold line, e.g. "Gold +1,000", or null when its gold is "0" or empty.
     */
    protected String goldText(GiftPackage giftPackage) {
        if ("0".equals(giftPackage.gold) || TextUtils.isEmpty(giftPackage.gold)) {
            return null;
        }
        CharSequence goldLabel = UIUtil.getText(getContext(), R.string.kg_gift_store__gold);
        return GiftStoreHelper.formatWithSeparator(giftPackage.gold, goldLabel + " +");
    }

    /**
     * A single-line text of the given gravity and colour.
     */
    protected TextView newText(int gravity, int color) {
        TextView textView = new TextView(getContext());
        textView.setSingleLine();
        textView.setGravity(gravity);
        textView.setTextColor(color);
        return textView;
    }

    /**
     * newText in the store's font, with the drop shadow of the store's labels and buttons.
     */
    protected TextView newLabel(int gravity, int color) {
        TextView textView = newText(gravity, color);
        textView.setTypeface(FontHelper.getTypeface());
        textView.setShadowLayer(0.5f, 0.5f, realSizeFSelf(2f), KGGiftStoreViewImpl.SHADOW_COLOR);
        return textView;
    }

    /**
     * The tilted text of a value badge ("300%"), padding design pixels in from each side.
     */
    protected TextView newBadgeText(float padding) {
        TextView textView = newLabel(Gravity.CENTER, Color.parseColor("#fff7de"));
        textView.setRotation(-20f);
        int badgePadding = realSizeSelf(padding);
        textView.setPadding(badgePadding, badgePadding, badgePadding, badgePadding);
        return textView;
    }

    /**
     * Sets text into view, from textSize (design pixels) down until it fits the view's layout size.
     */
    protected void fitText(TextView view, float textSize, CharSequence text) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        view.getPaint().setTextSize(realSizeFSelf(textSize));
        TvUtil.autoFitText(view, text, lp.width, lp.height);
    }

    /**
     * fitText for a text that may carry HTML spans (prices).
     */
    protected void fitHtml(TextView view, float textSize, CharSequence text) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        view.getPaint().setTextSize(realSizeFSelf(textSize));
        TvUtil.autoFitHtml(view, text, lp.width, lp.height);
    }

    /**
     * Loads the activity's art for key (ActivityInfo.getPayProgress) into target at width by
     * height, with fallback shown while it loads and if it fails; asBackground puts it in the
     * target's background rather than an ImageView's image.
     */
    private void loadArt(String key, String fallback, boolean asBackground, View target, int width, int height) {
        Request request = ImageRequestBuilder.load(mTabInfo.getPayProgress(key))
                .placeholder(fallback)
                .error(fallback)
                .size(width, height);
        if (asBackground) {
            request.asDrawable();
        }
        request.into(target);
    }

    /**
     * Loads the activity's card art ("item_bg") into the background of a card or row.
     */
    protected void loadItemBackground(View target, int width, int height) {
        ImageRequestBuilder.load(mTabInfo.getPayProgress("item_bg"))
                .asDrawable()
                .error("android_asset://kg-gift-store/sdk__big_gift_pkg_bg.png")
                .size(width, height)
                .into(target);
    }

    /**
     * Adds to parent, placed by params, the button that buys the shown package: the activity's
     * button art, with its taps to onClick. The caller fills it with the price.
     */
    protected RelativeLayout addBuyButton(RelativeLayout parent, RelativeLayout.LayoutParams params) {
        RelativeLayout button = new RelativeLayout(getContext());
        button.setId(VTools.getId());
        parent.addView(button, params);
        button.setOnClickListener(this);
        loadArt("button_bg", BUTTON_ART, true, button, params.width, params.height);
        return button;
    }

    /**
     * Adds to parent, placed by params, a card's button: the activity's button art, greyed out
     * unless enabled, and a text over it in the store's font that carries tag and takes the taps
     * (to onClick). Returns the text, for the caller to fill.
     */
    protected TextView addCardButton(RelativeLayout parent, RelativeLayout.LayoutParams params, boolean enabled, int tag) {
        ImageView ivButton = new ImageView(getContext());
        ivButton.setId(VTools.getId());
        ivButton.setScaleType(ImageView.ScaleType.FIT_XY);
        parent.addView(ivButton, params);
        loadArt("button_bg", BUTTON_ART, false, ivButton, params.width, params.height);
        if (!enabled) {
            if (grayFilter == null) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                grayFilter = new ColorMatrixColorFilter(matrix);
            }
            ivButton.setColorFilter(grayFilter);
        }

        TextView tvButton = newLabel(Gravity.CENTER, BUTTON_TEXT_COLOR);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(params.width, params.height);
        textParams.addRule(RelativeLayout.ALIGN_LEFT, ivButton.getId());
        textParams.addRule(RelativeLayout.ALIGN_TOP, ivButton.getId());
        parent.addView(tvButton, textParams);
        tvButton.setTag(tag);
        tvButton.setOnClickListener(this);
        return tvButton;
    }

    /**
     * Adds to parent, placed by params, a list that scrolls (down, or else sideways) once its
     * children outgrow it, and returns the list to fill.
     */
    protected LinearLayout addScrollingList(RelativeLayout parent, RelativeLayout.LayoutParams params, boolean vertical) {
        FrameLayout scrollView;
        LinearLayout list = new LinearLayout(getContext());
        ViewGroup.LayoutParams listParams;
        if (vertical) {
            scrollView = new ScrollView(getContext());
            scrollView.setVerticalScrollBarEnabled(false);
            list.setOrientation(LinearLayout.VERTICAL);
            listParams = new ViewGroup.LayoutParams(params.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            scrollView = new HorizontalScrollView(getContext());
            scrollView.setHorizontalScrollBarEnabled(false);
            list.setOrientation(LinearLayout.HORIZONTAL);
            listParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
        }
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        parent.addView(scrollView, params);
        scrollView.addView(list, listParams);
        return list;
    }

    /**
     * A sideways row of item slots, space apart, with no adapter yet.
     */
    protected RecyclerView newItemList(int space) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(space));
        return recyclerView;
    }

    /**
     * A sideways row of the package's items in slotSize slots, 10 apart; a tapped slot shows its
     * item's tip.
     */
    protected RecyclerView newItemList(final GiftPackage giftPackage, int slotSize) {
        RecyclerView recyclerView = newItemList(realSizeSelf(10f));
        SlotAdapter slotAdapter = new SlotAdapter(slotSize, slotSize);
        slotAdapter.updateAllData(giftPackage.items);
        recyclerView.setAdapter(slotAdapter);
        slotAdapter.setOnItemClickListener((holder, slot, position) -> showItemTip(slot, giftPackage.items.get(position)));
        return recyclerView;
    }

    /**
     * Shows the tip of an item, anchored at the right edge of its tapped slot.
     */
    protected void showItemTip(View slot, GiftItem item) {
        int[] location = new int[2];
        slot.getLocationInWindow(location);
        location[0] += slot.getWidth();
        GiftStoreHelper.showPopup(KGTools.getActivityContentView(KGTools.getActivity()), location, item);
    }

    /**
     * Writes the time left until the activity end; at or after it, 00:00:00.
     */
    private void handleTime() {
        timeBuilder.setLength(0);
        int seconds = (int) ((mTabInfo.endTime - KGGiftStore.get().getConfig().updateCurrentTime()) / 1000);
        GiftStoreHelper.appendCountdown(timeBuilder, seconds, Integer.MAX_VALUE, true);
        fitText(tv_time, 22f, timeBuilder.toString());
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
