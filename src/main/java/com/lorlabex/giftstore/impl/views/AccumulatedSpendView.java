/*
 * Draws an activity card whose tasks form a row of tiers. It shows a countdown, a title and
 * slogan, a featured reward taken from the task whose extra is 1, a progress track with one tab
 * per other task, and a bottom bar with the selected task's rewards and an action button. initView
 * builds the view tree. onAttached calls updateData, which runs loadItems to rebuild the tab
 * styles and counters and restarts the countdown, and then updateUI binds those fields to the
 * views. Taps go to mOnActivityViewClickListener with a task index and status. Tab taps and
 * selected tasks collect in visibleIndexes, which is reported when the view detaches.
 */
package com.lorlabex.giftstore.impl.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.anim.GiftAnimations;
import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.helper.ImageRequestBuilder;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.BadgeGiftAdapter;
import com.lorlabex.giftstore.impl.adapter.GiftBoxAdapter;
import com.lorlabex.giftstore.impl.decoration.SpaceItemDecoration;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.ActivityTask;
import com.lorlabex.giftstore.model.GiftGroup;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.ThemeImages;
import com.lorlabex.giftstore.ui.BaseGiftView;
import com.lorlabex.giftstore.ui.GradientTextView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccumulatedSpendView extends BaseGiftView {

    /**
     * One style per task except the extra == 1 task, rebuilt by loadItems. Its size is the number
     * of segments the progress track is split into in updateUI, so its positions do not line up
     * with task indexes once the extra task has been skipped.
     */
    private List<GiftBoxAdapter.GiftBoxStyle> items;

    /**
     * Lists the items of the first gift package of the task at currentIndex; updateUI refills it
     * and the click listener indexes the same list.
     */
    private BadgeGiftAdapter               rewardAdapter;
    /**
     * Draws items as the tier tabs along the progress track.
     */
    private GiftBoxAdapter                 tabAdapter;
    /**
     * Gap between tabs, recomputed in updateUI so the tabs spread evenly over the track width.
     */
    private SpaceItemDecoration            tabDecoration;
    /**
     * First gift package of the task whose extra is 1, set by loadItems. updateUI reads its first
     * item for progressView without a null check.
     */
    private GiftPackage                    specialPackage;

    /**
     * Task indexes seen by the user: the selected task found by each loadItems and every tab
     * tapped to a different task. It is never cleared here, so it grows across refreshes; as a set
     * it drops repeats, and it is handed to BiReporter on detach.
     */
    private                                Set<Integer> visibleIndexes;


    /**
     * Index into mTabInfo.tasks, not into items, of the selected task; loadItems sets it to 0 when
     * no task is selected.
     */
    private int currentIndex;
    /**
     * Count of non-extra tasks whose status is not 0. updateUI uses it as the number of fully
     * filled track segments and as the test for whether every tier is reached.
     */
    private int claimableCount;
    /**
     * Task index of the first non-extra task with status 0, or -1 when there is none, in which
     * case the fill spans the whole track.
     */
    private int firstUnclaimedIndex;
    /**
     * Index of the task whose extra is 1. When several tasks have it, the loop in loadItems leaves
     * the last one here.
     */
    private int specialIndex;
    /**
     * Set by updateUI: 0 when the free group has no package, 1 when its first package's
     * isBuyStatus is false, 2 when it is true. Only 1 lets a claimButton tap through.
     */
    private int btnState;

    private     ThemeImages resConfig;
    /**
     * Saturation-zero filter built on first need and then shared by updateUI and updateCountdown
     * to gray buttonImage.
     */
    private ColorMatrixColorFilter grayFilter;

    private RelativeLayout container;
    private ImageView backgroundImage;
    private GradientTextView        titleText;
    private TextView           subtitleText;
    private TextView           descText;
    private ImageView giftIcon;
    private ImageView progressImage;
    private View      progressFill;
    public  ClaimButton claimButton;
    private ImageView buttonImage;
    private TextView  tipText;
    private ImageView descCloseIcon;
    private TextView statusText;
    public  TextView claimText;
    private TextView  timeText;
    private ImageView timeIcon;
    private ImageView hintIcon;

    public GiftIconView progressView;

    /**
     * Same as the four-argument constructor with a scale of 1.0.
     */
    public AccumulatedSpendView(ActivityInfo info, String actionFrom, int pos) {
        this(info, actionFrom, pos, 1.0F);
    }

    /**
     * The id given to this view is the anchor named by the description overlay's ALIGN_LEFT and
     * ALIGN_TOP rules in showDescView.
     */
    public AccumulatedSpendView(ActivityInfo info, String actionFrom, int pos, float scale) {
        super(info, actionFrom, pos, scale);

        setId(VTools.getId());
        visibleIndexes = new HashSet<>();
    }

    /**
     * Builds the whole view tree once; no data is bound here apart from the package background, so
     * the text, track and reward views stay empty until updateUI runs.
     */
    @Override
    protected void initView(int pos) {
        Context context = getContext();

        setLayoutParams(new RelativeLayout.LayoutParams(realSizeSelf(944), realSizeSelf(566)));

        resConfig = KGGiftStore.get().getConfig().themeImages;
        items = new ArrayList<>();

        // Lets children of this view draw outside its bounds rather than being cut at the card
        // edge.
        setClipChildren(false);

        // background
        RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(realSizeSelf(944), realSizeSelf(566));
        bgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        FrameLayout bgLayout = new FrameLayout(context);
        addView(bgLayout, bgParams);

        this.backgroundImage = new ImageView(context);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams bgImgParams = new FrameLayout.LayoutParams(realSizeSelf(695), realSizeSelf(626));
        bgImgParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        bgImgParams.rightMargin = realSizeSelf(5);
        bgLayout.addView(backgroundImage, bgImgParams);
        // The package background is requested at the image view's own layout size, 695 by 626
        // units.
        ImageRequestBuilder.load(mTabInfo.getPackageBackground())
                .asDrawable()
                .size(bgImgParams.width, bgImgParams.height)
                .into(backgroundImage);

        // container
        this.container = new RelativeLayout(context);
        // The container reuses bgParams, so it covers exactly the same area as bgLayout; being
        // added later, it draws above it.
        addView(container, bgParams);
        // The pay-progress background is loaded into bgLayout at the card size, with the bundled
        // asset as both placeholder and fallback.
        ImageRequestBuilder.load(mTabInfo.getPayProgress("background"))
                .asDrawable()
                .placeholder("android_asset://kg-gift-store/sdk__pop_buy_n_send_m_bg.png")
                .error("android_asset://kg-gift-store/sdk__pop_buy_n_send_m_bg.png")
                .size(bgParams.width, bgParams.height)
                .into(bgLayout);

        // 倒计时
        this.timeIcon = new ImageView(context);
        timeIcon.setId(VTools.getId());
        timeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams timeIconParams = new RelativeLayout.LayoutParams(realSizeSelf(32), realSizeSelf(32));
        timeIconParams.leftMargin = realSizeSelf(38);
        timeIconParams.topMargin = realSizeSelf(16);
        timeIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        timeIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        container.addView(timeIcon, timeIconParams);
        ImageRequestBuilder.load(resConfig.getAccumulatedSpendNTimeHourglass())
                .placeholder("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .error("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .size(timeIconParams.width, timeIconParams.height)
                .into(timeIcon);

        // Aligned left with the hourglass and padded left by the icon's width, so the countdown
        // text starts just right of the icon while time_bg.png spans both.
        this.timeText = new TextView(getContext());
        timeText.setId(VTools.getId());
        timeText.setTextColor(Color.parseColor("#78c83c"));
        timeText.setSingleLine();
        timeText.setPadding(timeIconParams.width, 0, 0, 0);
        timeText.setGravity(Gravity.CENTER);
        timeText.setIncludeFontPadding(false);
        RelativeLayout.LayoutParams timeTextParams = new RelativeLayout.LayoutParams(realSizeSelf(135), timeIconParams.height);
        timeTextParams.topMargin = timeIconParams.topMargin;
        timeTextParams.addRule(RelativeLayout.ALIGN_LEFT, timeIcon.getId());
        container.addView(timeText, timeTextParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png").asDrawable().into(timeText);

        // Sits right of the countdown box, top-aligned with it; tapping it opens the description
        // overlay.
        ImageView quesImage = new ImageView(context);
        quesImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams quesImageParams = new RelativeLayout.LayoutParams(realSizeSelf(32), realSizeSelf(32));
        quesImageParams.addRule(RelativeLayout.ALIGN_TOP, timeText.getId());
        quesImageParams.addRule(RelativeLayout.RIGHT_OF, timeText.getId());
        container.addView(quesImage, quesImageParams);
        quesImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDescView();
            }
        });
        ImageRequestBuilder.load(resConfig.getAccumulatedSpendNQuestionMark())
                .placeholder("android_asset://kg-gift-store/sdk__question_mark.png")
                .error("android_asset://kg-gift-store/sdk__question_mark.png")
                .size(quesImageParams.width, quesImageParams.height)
                .into(quesImage);

        // 领取按钮
        ClaimButton.GiftItemBuilder giftItemBuilder = new ClaimButton.GiftItemBuilder()
                .setIconUrl(resConfig.getAccumulatedSpendNFreeBoxReceiveBg())
                .setStateKeys(new String[]{resConfig.getAccumulatedSpendNFreeBoxReceived(), resConfig.getAccumulatedSpendNFreeBoxReceive()})
                .setBadgeUrl(resConfig.getAccumulatedSpendNFreeTxtReceiveBg())
                .setStateTexts(new String[]{UIUtil.getString(context,"kg_gift_store__optional_claimed")
                        , UIUtil.getString(context,"kg_gift_store__optional_can_claim")}
                )
                .setTextColor(Color.parseColor("#78c83c"));

        // The button gets two state keys and two state texts from the builder; updateUI and the
        // overlay's close action pick one through setState(btnState).
        this.claimButton = new ClaimButton(context, giftItemBuilder, scale);
        RelativeLayout.LayoutParams claimButtonParams = new RelativeLayout.LayoutParams(realSizeSelf(120), realSizeSelf(85));
        claimButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        claimButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        claimButtonParams.topMargin = realSizeSelf(10);
        claimButtonParams.rightMargin = realSizeSelf(25);
        container.addView(claimButton, claimButtonParams);
        claimButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only state 1 forwards the tap, always with index 0; in states 0 and 2 the tap is
                // swallowed.
                if (btnState == 1) {
                    mOnActivityViewClickListener.onClick(AccumulatedSpendView.this, claimButton, 0);
                }
            }
        });

        // 标题
        this.titleText = new GradientTextView(context);
        titleText.setId(VTools.getId());
        titleText.setTypeface(FontHelper.getTypeface());
        titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleText.setTextColor(Color.parseColor("#d38d1d"));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(realSizeSelf(460), realSizeSelf(100));
        titleParams.topMargin = realSizeSelf(60);
        titleParams.leftMargin = realSizeSelf(34);
        // The gradient runs from y = 0 to the title box height, light at the top and dark at the
        // bottom, and CLAMP holds the end colours past that range.
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, titleParams.height,
                Color.parseColor("#fff18f"), Color.parseColor("#d38d1d"),
                Shader.TileMode.CLAMP);
        titleText.setKgShader(linearGradient);
        titleText.setKgShadow(0.5F, realSizeFSelf(2), realSizeFSelf(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        container.addView(titleText, titleParams);

        this.subtitleText = new TextView(context);
        subtitleText.setId(VTools.getId());
        subtitleText.setTypeface(FontHelper.getTypeface());
        subtitleText.setTextColor(Color.parseColor("#fcf1d1"));
        RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams(realSizeSelf(330), realSizeSelf(50));
        subtitleText.setShadowLayer(0.5F, realSizeFSelf(1), realSizeFSelf(1), KGGiftStoreViewImpl.SHADOW_COLOR);
        subtitleParams.addRule(RelativeLayout.BELOW, titleText.getId());
        subtitleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        subtitleParams.leftMargin = realSizeSelf(36);
        subtitleText.setLayoutParams(subtitleParams);
        container.addView(subtitleText, subtitleParams);

        // 礼物图片
        this.giftIcon = new ImageView(context);
        giftIcon.setId(VTools.getId());
        giftIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        // A fixed box 216 units down and 124 across. progressView is placed inside it by alignment
        // plus its own margins, and hintIcon reuses these same params so it covers the box
        // exactly.
        RelativeLayout.LayoutParams giftImageParams = new RelativeLayout.LayoutParams(realSizeSelf(138), realSizeSelf(136));
        giftImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        giftImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        giftImageParams.topMargin = realSizeSelf(216);
        giftImageParams.leftMargin = realSizeSelf(124);
        container.addView(giftIcon, giftImageParams);
        ImageRequestBuilder.load(resConfig.getAccumulatedSpendNSelectedBoxBg())
                .size(giftImageParams.width, giftImageParams.height)
                .into(giftIcon);

        // Shows the featured reward from specialPackage; updateUI fills its images and count and
        // sets its click action.
        this.progressView = new GiftIconView(context, realSizeSelf(86));
        progressView.setId(VTools.getId());
        progressView.addCountText(realSizeSelf(20), realSizeFSelf(14));
        RelativeLayout.LayoutParams rewardIconParams = new RelativeLayout.LayoutParams(realSizeSelf(86), realSizeSelf(86));
        rewardIconParams.addRule(RelativeLayout.ALIGN_LEFT, giftIcon.getId());
        rewardIconParams.addRule(RelativeLayout.ALIGN_TOP, giftIcon.getId());
        rewardIconParams.topMargin = realSizeSelf(25);
        rewardIconParams.leftMargin = realSizeSelf(26);
        container.addView(progressView, rewardIconParams);

        this.hintIcon = new ImageView(context);
        hintIcon.setId(VTools.getId());
        container.addView(hintIcon, giftImageParams);

        // The hint animation is started once here; updateUI only switches hintIcon between VISIBLE
        // and INVISIBLE from the featured task's status.
        AnimationDrawable hintAnimation = GiftAnimations.createHintAnimation();
        hintIcon.setImageDrawable(hintAnimation);
        hintAnimation.start();

        // 提示文字
        this.tipText = new TextView(context);
        tipText.setIncludeFontPadding(false);
        tipText.setSingleLine();
        tipText.setGravity(Gravity.CENTER);
        tipText.setTextColor(Color.parseColor("#efe6cc"));
        tipText.setShadowLayer(0.5F, realSizeFSelf(1), realSizeFSelf(1), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams tipLP = new RelativeLayout.LayoutParams(realSizeSelf(340), realSizeSelf(24));
        tipLP.addRule(RelativeLayout.BELOW, progressView.getId());
        tipLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tipLP.leftMargin = realSizeSelf(20);
        container.addView(tipText, tipLP);

        // 底部奖励物品/按钮
        RelativeLayout bottomView = new RelativeLayout(context);
        bottomView.setId(VTools.getId());
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(realSizeSelf(905), realSizeSelf(92));
        bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomParams.bottomMargin = realSizeSelf(20);
        container.addView(bottomView, bottomParams);
        // The bottom bar image is stretched as a nine-patch whose only stretchable band is one
        // pixel at the centre, so the corners keep their size. For example, a 200-pixel-wide
        // source gives divisions at 100 and 101.
        ImageRequestBuilder.load(resConfig.getAccumulatedSpendNBottomBg())
                .asDrawable()
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int widthSize) {
                        return new int[]{widthSize / 2, widthSize / 2 + 1};
                    }

                    @Override
                    public int[] getDivY(int heightSize) {
                        return new int[]{heightSize / 2, heightSize / 2 + 1};
                    }
                })
                .size(bottomParams.width, bottomParams.height)
                .into(bottomView);

        // 奖励物品
        RecyclerView rewardRv = new RecyclerView(context);
        // Nested scrolling is off and the item animator is null, so the notifyDataSetChanged calls
        // in updateUI redraw without animation.
        rewardRv.setId(VTools.getId());
        rewardRv.setNestedScrollingEnabled(false);
        rewardRv.setItemAnimator(null);
        rewardRv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        RelativeLayout.LayoutParams giftItemRVParams = new RelativeLayout.LayoutParams(realSizeSelf(510), realSizeSelf(70));
        giftItemRVParams.leftMargin = realSizeSelf(28);
        giftItemRVParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        giftItemRVParams.addRule(RelativeLayout.CENTER_VERTICAL);
        bottomView.addView(rewardRv, giftItemRVParams);
        rewardRv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rewardRv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every reward icon, the last included, gets a 22-unit gap on its right.
                outRect.set(0, 0, realSizeSelf(22), 0);
            }
        });
        this.rewardAdapter = new BadgeGiftAdapter(realSizeSelf(70), realSizeSelf(70), true);
        rewardRv.setAdapter(rewardAdapter);
        rewardAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View v, int pos) {
                // The popup is anchored at the tapped icon's right edge: getLocationInWindow gives
                // the left edge in window pixels and adding the width moves it to the right. pos
                // indexes the same package list that updateUI gave the adapter.
                ViewGroup rootView = KGTools.getActivityContentView(KGTools.getActivity());
                int[] locations = new int[2];
                v.getLocationInWindow(locations);
                locations[0] += v.getWidth();
                GiftPackage giftPackage = mTabInfo.tasks.get(currentIndex).getGiftPackages().get(0);
                GiftItem giftItem = giftPackage.items.get(pos);
                GiftStoreHelper.showPopup(rootView, locations, giftItem);
            }
        });

        // 领取按钮
        this.buttonImage = new ImageView(context);
        buttonImage.setId(VTools.getId());
        buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Right-aligned in the bottom bar, right of the reward list and bottom-aligned with it,
        // with margins keeping a gap on both sides.
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(realSizeSelf(214), realSizeSelf(53));
        buttonParams.leftMargin = realSizeSelf(76);
        buttonParams.rightMargin = realSizeSelf(58);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.RIGHT_OF, rewardRv.getId());
        buttonParams.addRule(RelativeLayout.ALIGN_BOTTOM, rewardRv.getId());
        bottomView.addView(buttonImage, buttonParams);
        ImageRequestBuilder.load(resConfig.getAccumulatedSpendNButtonBg())
                .placeholder("android_asset://kg-gift-store/sdk__big_btn.png")
                .error("android_asset://kg-gift-store/sdk__big_btn.png")
                .size(buttonParams.width, buttonParams.height)
                .into(buttonImage);

        this.claimText = new TextView(context);
        claimText.setId(VTools.getId());
        claimText.setSingleLine();
        claimText.setGravity(Gravity.CENTER);
        claimText.setTextColor(Color.rgb(253, 246, 229));
        claimText.setShadowLayer(realSizeSelf(1), realSizeSelf(1.5f), realSizeFSelf(1.5f), KGGiftStoreViewImpl.SHADOW_COLOR);
        claimText.setPadding(realSizeSelf(8), realSizeSelf(3), realSizeSelf(8), realSizeSelf(3));
        // Same size and top-left corner as buttonImage, so the label lies directly over the button
        // image and takes its taps.
        RelativeLayout.LayoutParams claimTextParams = new RelativeLayout.LayoutParams(buttonParams.width, buttonParams.height);
        claimTextParams.addRule(RelativeLayout.ALIGN_TOP, buttonImage.getId());
        claimTextParams.addRule(RelativeLayout.ALIGN_LEFT, buttonImage.getId());
        bottomView.addView(claimText, claimTextParams);

        this.statusText = new TextView(context);
        statusText.setSingleLine();
        statusText.setTextColor(Color.parseColor("#381303"));
        statusText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(realSizeSelf(290), realSizeSelf(25));
        statusParams.rightMargin = realSizeSelf(20);
        // The remaining-amount line sits directly above the button; updateUI shows it only while
        // the current task's status is 0.
        statusParams.addRule(RelativeLayout.ABOVE, buttonImage.getId());
        statusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bottomView.addView(statusText, statusParams);

        // 进度条
        RelativeLayout outProgressRL = new RelativeLayout(context);
        // The progress area is 620 units wide and sits above the bottom bar; the track inside it
        // is 36 units narrower, the same 584-unit width that updateUI calls progressRVWidth.
        RelativeLayout.LayoutParams outProgressRLParams = new RelativeLayout.LayoutParams(realSizeSelf(620), realSizeSelf(86));
        outProgressRLParams.leftMargin = realSizeSelf(22);
        outProgressRLParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        outProgressRLParams.addRule(RelativeLayout.ABOVE, bottomView.getId());
        container.addView(outProgressRL, outProgressRLParams);

        this.progressImage = new ImageView(context);
        progressImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The track is 10 units tall and lifted 32 units from the bottom of the progress area,
        // leaving room for the tabs around it.
        RelativeLayout.LayoutParams inProgressRLParams = new RelativeLayout.LayoutParams(outProgressRLParams.width - realSizeSelf(36),
                realSizeSelf(10));
        inProgressRLParams.bottomMargin = realSizeSelf(32);
        inProgressRLParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        inProgressRLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        outProgressRL.addView(progressImage, inProgressRLParams);
        ImageRequestBuilder.load(resConfig.getAccumulatedSpendNProgressBarBg())
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int widthSize) {
                        return new int[]{widthSize / 2, widthSize / 2 + 1};
                    }

                    @Override
                    public int[] getDivY(int heightSize) {
                        return new int[]{heightSize / 2, heightSize / 2 + 1};
                    }
                })
                .asDrawable()
                .size(inProgressRLParams.width, inProgressRLParams.height)
                .into(progressImage);

        // The fill starts at full track width. updateUI narrows it when there is an unreached tier,
        // and sets it back to full when there is none.
        this.progressFill = new View(context);
        // The fill copies the track's width, height and bottom margin, so at full width it lies
        // exactly over the track.
        RelativeLayout.LayoutParams progressNowParams = new RelativeLayout.LayoutParams(inProgressRLParams.width, realSizeSelf(10));
        progressNowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        progressNowParams.bottomMargin = inProgressRLParams.bottomMargin;
        progressNowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        outProgressRL.addView(progressFill, progressNowParams);

        RecyclerView tabRv = new RecyclerView(context);
        // The tab list is as wide as the progress area and fills its height, so tabs line up along
        // the track; their spacing comes from tabDecoration.
        tabRv.setId(VTools.getId());
        RelativeLayout.LayoutParams tabRvParams = new RelativeLayout.LayoutParams(outProgressRLParams.width, LayoutParams.MATCH_PARENT);
        tabRvParams.leftMargin = realSizeSelf(36);
        tabRvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tabRv.setNestedScrollingEnabled(false);
        tabRv.setItemAnimator(null);
        tabRv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tabRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tabDecoration = new SpaceItemDecoration(0);
        tabRv.addItemDecoration(tabDecoration);
        tabAdapter = new GiftBoxAdapter(0, scale);
        tabRv.setAdapter(tabAdapter);
        tabAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View v, int pos) {
                // Tapping a tab other than the current one shows that task's first package as a
                // float tip and records the index for the detach report. The tabs leave out the
                // extra == 1 task, so a tab at or past it stands for the task one further on.
                int index = mTabInfo.tasks.get(specialIndex).getExtra() == 1 && pos >= specialIndex ? pos + 1 : pos;
                // For example, with the extra task at index 2, tab 1 maps to task 1 and tab 2 maps
                // to task 3. Tapping the tab of the selected task does nothing.
                if (index != currentIndex) {
                    GiftPackage giftPackage = mTabInfo.tasks.get(index).getGiftPackages().get(0);
                    GiftStoreHelper.showFloatTip(v, giftPackage);
                    visibleIndexes.add(index);
                }
            }
        });
        outProgressRL.addView(tabRv, tabRvParams);
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // Data must be loaded before updateUI, which reads items, specialPackage and the counters
        // filled by loadItems.
        updateData(mTabInfo);
        updateUI();
    }

    /**
     * Sends the collected task indexes, with the current info and actionFrom, once the view leaves
     * the window.
     */
    @Override
    protected void onDetached() {
        super.onDetached();
        BiReporter.getInstance().report(mTabInfo, visibleIndexes, actionFrom);
    }

    /**
     * Only rebuilds the counters and restarts the countdown; the other views change only when
     * updateUI runs next, which onAttached does right after this call.
     */
    @Override
    public void updateData(ActivityInfo info) {
        this.mTabInfo = info;
        loadItems();
        // Runs the first countdown tick synchronously. The task then reposts itself every second
        // until the view detaches or the end time passes. The pending tick is dropped first, so
        // each refresh keeps a single chain.
        ThreadPools.getInstance().getMainHandler().removeCallbacks(countdownTask);
        countdownTask.run();
    }

    /**
     * Binds the fields left by loadItems to the views in a fixed order: claim button state, title
     * and slogan, tabs and track fill, featured reward, tip line, reward list, then the current
     * task's status line and button. It ends by rerunning the countdown so an expired activity
     * stays grayed.
     */
    @Override
    public void updateUI() {
        // btnState starts at 0 and stays there when the free group or its package list is null or
        // empty.
        this.btnState = 0;
        GiftGroup group = this.mTabInfo.freeGroup;
        List<ActivityTask> tasks = this.mTabInfo.tasks;
        if (group != null && group.giftPackages != null && group.giftPackages.size() != 0) {
            if (group.giftPackages.get(0).isBuyStatus()) {
               btnState = 2;
            }else{
                this.btnState = 1;
            }
        }
        claimButton.setState(btnState);

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(45));
        TvUtil.autoFitMoreLine(titleText, this.mTabInfo.activityTitle, titleText.getLayoutParams().width,
                titleText.getLayoutParams().height);

        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(24));
        TvUtil.autoFitMoreLine(subtitleText, this.mTabInfo.slogan, subtitleText.getLayoutParams().width,
                subtitleText.getLayoutParams().height);

        // With one unit per pixel, the track is 584 wide. For 4 tiers each tab cell gets 584 / 4 =
        // 146, and the gap becomes 146 - 78 = 68.
        int progressRVWidth = realSizeSelf(620) - realSizeSelf(36);
        int progressItemWidth = realSizeSelf(78);
        int space = progressRVWidth / items.size() - progressItemWidth;
        tabDecoration.setSpace(space);
        tabAdapter.updateAllData(items);
        tabAdapter.notifyDataSetChanged();
        ViewGroup.LayoutParams progressNowParams = progressFill.getLayoutParams();
        // The fill covers claimableCount whole segments plus the reached fraction of the first
        // unreached task. For example, with a 584 track and 4 tiers the segment is 146 by integer
        // division; 1 reached tier and 30 of 60 on the next give 146 × 1.5 = 219.
        if (firstUnclaimedIndex >= 0 & firstUnclaimedIndex < tasks.size()) {
            double progressPercent = 1.0 * tasks.get(firstUnclaimedIndex).getTaskProcess() / tasks.get
                    (firstUnclaimedIndex).getTaskNeed();//当前未达成进度
            progressNowParams.width = (int) (progressRVWidth / items.size() * (claimableCount + progressPercent));
        } else {
            progressNowParams.width = progressRVWidth;
        }
        // The fill image is a nine-patch like the track and is loaded at the new fill width and 13
        // units tall.
        ImageRequestBuilder.load(resConfig.getAccumulatedSpendNProgressBarTop())
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int widthSize) {
                        return new int[]{widthSize / 2, widthSize / 2 + 1};
                    }

                    @Override
                    public int[] getDivY(int heightSize) {
                        return new int[]{heightSize / 2, heightSize / 2 + 1};
                    }
                })
                .asDrawable()
                .size(progressNowParams.width, realSizeSelf(13))
                .into(progressFill);

        // Requires a task with extra == 1. Otherwise specialPackage keeps its previous value, or
        // null, from before loadItems.
        GiftItem goodsItem = specialPackage.items.get(0);
        // The featured item supplies the quality frame, image, chip image and quality icon URLs,
        // and its nums is formatted as the count text.
        progressView.loadImages(goodsItem.getImageQuality(), goodsItem.getImage(), goodsItem.getImageChip(), goodsItem
                .getQualityIconUrl());
        progressView.setCountText(GiftStoreHelper.formatCount(goodsItem.nums));

        // While some tier still has status 0, tapping the featured reward shows its detail popup
        // at the view's right edge. Once every tier is counted, the tap is forwarded with
        // specialIndex and 0, but only when the featured task's status is 1.
        progressView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (claimableCount < items.size()) {
                    if (specialPackage != null) {
                        ViewGroup rootView = KGTools.getActivityContentView(KGTools.getActivity());
                        int[] locations = new int[2];
                        v.getLocationInWindow(locations);
                        locations[0] += v.getWidth();
                        GiftStoreHelper.showPopup(rootView, locations, specialPackage.items.get(0));
                    }
                } else {
                    if (tasks.get(specialIndex).getRecStatus() == 1) {
                        mOnActivityViewClickListener.onClick(AccumulatedSpendView.this, v, specialIndex, 0);
                    }
                }
            }
        });

        // The tip follows the featured task's status: 2 shows the claimed text, 0 shows how many
        // tiers remain, any other value shows the can-claim text. The hint animation is visible
        // only in that last case. For example, 5 tiers with 3 counted put 2 in place of {0}.
        String tipStr;
        if (tasks.get(specialIndex).getRecStatus() == 2) {
            hintIcon.setVisibility(View.INVISIBLE);
            tipStr = UIUtil.getString(getContext(), "kg_gift_store__optional_claimed");
        } else if (tasks.get(specialIndex).getRecStatus() == 0) {
            hintIcon.setVisibility(View.INVISIBLE);
            tipStr = StrUtil.format(UIUtil.getString(getContext(), "kg_gift_store__accumulated_complete_recharge"),
                    "{0}", Integer.toString(items.size() - claimableCount));
        } else {
            hintIcon.setVisibility(View.VISIBLE);
            tipStr = UIUtil.getString(getContext(), "kg_gift_store__optional_can_claim");
        }
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(18));
        TvUtil.autoFitText(tipText, tipStr, tipText.getLayoutParams().width,
                tipText.getLayoutParams().height);

        // The bottom list shows the first gift package of the current task, the same list the
        // reward click listener reads.
        rewardAdapter.updateAllData(tasks.get(currentIndex).getGiftPackages().get(0).items);
        rewardAdapter.notifyDataSetChanged();

        if (currentIndex < 0 || currentIndex >= tasks.size()) {
            return;
        }

        ActivityTask t = tasks.get(currentIndex);

        // leftNum goes negative once progress passes the need, so it is clamped at 0 for display.
        // For example, a need of 100 and progress of 130 show 0.
        int leftNum = t.getTaskNeed() - t.getTaskProcess();
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(18));
        String prefix = Math.max(leftNum, 0) + "";
        String status = UIUtil.getString(getContext(), "kg_gift_store__accumulated_complete_by");
        TvUtil.autoFitText(statusText, StrUtil.format(status, "{0}", prefix),
                statusText.getLayoutParams().width,
                statusText.getLayoutParams().height);

        // 按钮图片
        if (t.getRecStatus() == 2) {
            if (grayFilter == null) {
                ColorMatrix mat = new ColorMatrix();
                mat.setSaturation(0);
                grayFilter = new ColorMatrixColorFilter(mat);
            }
            buttonImage.setColorFilter(grayFilter);
        } else {
            if (grayFilter == null) {
                ColorMatrix mat = new ColorMatrix();
                mat.setSaturation(0);
                grayFilter = new ColorMatrixColorFilter(mat);
            }
            buttonImage.clearColorFilter();
        }

        // 按钮文字
        String claimString;
        // The amount line is shown only for status 0; statuses 1 and 2 replace it with the
        // can-claim or claimed label on the button.
        if (t.getRecStatus() == 0) {
            this.statusText.setVisibility(View.VISIBLE);
            claimText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(24));
            claimString = UIUtil.getString(getContext(), "kg_gift_store__accumulated_recharge");
        } else if (t.getRecStatus() == 1) {
            this.statusText.setVisibility(View.INVISIBLE);
            claimText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(24));
            claimString = UIUtil.getString(getContext(), "kg_gift_store__optional_can_claim");
        } else {
            this.statusText.setVisibility(View.INVISIBLE);
            claimText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeSelf(24));
            claimString = UIUtil.getString(getContext(), "kg_gift_store__optional_claimed");
        }
        TvUtil.autoFitText(claimText, claimString, claimText.getLayoutParams().width,
                claimText.getLayoutParams().height);

        // The listener reads the status of t at click time. t is the task object captured in this
        // call, so a later updateData does not change which task is reported until updateUI runs
        // again.
        claimText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnActivityViewClickListener.onClick(AccumulatedSpendView.this, v, currentIndex, t.getRecStatus());
            }
        });
        // Setting the listener made the text clickable again; past the end time the countdown
        // grays the button and takes the click away once more.
        updateCountdown();
    }

    /**
     * One pass over the tasks resets and refills items and the counters. For example, statuses 2,
     * 1, extra, 0, 0 with task 3 selected give 4 items, claimableCount 2, firstUnclaimedIndex 3,
     * specialIndex 2 and currentIndex 3. The recorded indexes count the extra task, while items
     * skips it.
     */
    private void loadItems() {
        this.items.clear();
        claimableCount = 0;
        firstUnclaimedIndex = -1;
        // If no task reports isSelected, the first task is current; if several do, the last one in
        // the list wins.
        currentIndex = 0;
        List<ActivityTask> tasks = this.mTabInfo.tasks;
        for (int i = 0; i < tasks.size(); ++i) {
            ActivityTask t = tasks.get(i);
            if (t.getExtra() == 1) {
                specialIndex = i;
                specialPackage = t.getGiftPackages().get(0);
            } else {
                // The tab style carries the task's status as its type and whether it is selected.
                GiftBoxAdapter.GiftBoxStyle style = new GiftBoxAdapter.GiftBoxStyle().setType(t.getRecStatus());
                if (t.isSelected()) {
                    currentIndex = i;
                    visibleIndexes.add(i);
                    style.setSelected(true);
                } else {
                    style.setSelected(false);
                }

                if (t.getRecStatus() != 0) {
                    claimableCount += 1;
                }
                if (firstUnclaimedIndex == -1 && t.getRecStatus() == 0) {
                    firstUnclaimedIndex = i;
                }

                items.add(style);
            }
        }
    }

    /**
     * Builds the description overlay on the first call only, guarded by descText being null. Every
     * call then shows it over the card, hides claimButton, fades the text in and sets the text
     * again from the current mTabInfo.detail.
     */
    private void showDescView() {
        if (descText == null) {
            this.descText = new TextView(getContext());

            int paddingLeft = realSizeSelf(34);
            int paddingTop = realSizeSelf(58);
            int paddingBottom = realSizeSelf(25);
            descText.setPadding(paddingLeft, paddingTop, paddingLeft, paddingBottom);
            descText.setTextColor(Color.rgb(226, 214, 172));
            descText.setGravity(Gravity.START);
            descText.setLineSpacing(0, 1.2F);
            descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeFSelf(10 * 2));
            // Lets long descriptions scroll inside the fixed-size box instead of being cut off.
            descText.setMovementMethod(ScrollingMovementMethod.getInstance());
            ViewGroup.LayoutParams containerParams = container.getLayoutParams();
            // The overlay takes the container's size, so it covers the whole card.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(containerParams.width, containerParams.height);
            params.addRule(RelativeLayout.ALIGN_LEFT, getId());
            params.addRule(RelativeLayout.ALIGN_TOP, getId());
            container.addView(descText, params);
            ThemeImages res = KGGiftStore.get().getConfig().themeImages;
            ImageRequestBuilder.load(res.getAccumulatedSpendNBigMaskLayer())
                    .asDrawable()
                    .size(params.width, params.height)
                    .error("android_asset://kg-gift-store/sdk__big_desc_bg.png")
                    .into(descText);

            this.descCloseIcon = new ImageView(getContext());
            descCloseIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            int iconPadding = realSizeSelf(14);
            // The close target is 34 units plus 14 of padding on each side, 62 units square, with
            // the image drawn inside the padding.
            int iconSize = realSizeSelf(34) + iconPadding * 2;
            descCloseIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            params = new RelativeLayout.LayoutParams(iconSize, iconSize);
            params.addRule(RelativeLayout.ALIGN_TOP, getId());
            params.addRule(RelativeLayout.ALIGN_LEFT, getId());
            container.addView(descCloseIcon, params);

            ImageRequestBuilder.load(res.getAccumulatedSpendNBackButton())
                    .size(params.width)
                    .placeholder("android_asset://kg-gift-store/sdk__desc_back.png")
                    .error("android_asset://kg-gift-store/sdk__desc_back.png")
                    .into(descCloseIcon);

            descCloseIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing hides the overlay and shows claimButton again, reapplying btnState
                    // so it matches the latest updateUI.
                    descCloseIcon.setVisibility(View.GONE);
                    descText.setVisibility(View.GONE);
                    claimButton.setVisibility(View.VISIBLE);
                    claimButton.setState(btnState);
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
                    fadeOut.setDuration(200);
                    fadeOut.setRepeatCount(0);
                    fadeOut.setFillAfter(false);
                    descText.setAnimation(fadeOut);
                }
            });
        }
        descCloseIcon.setVisibility(View.VISIBLE);
        descText.setVisibility(View.VISIBLE);
        claimButton.setVisibility(View.INVISIBLE);

        // A 200 ms fade from transparent to opaque, played once and not held after it ends.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(200);
        fadeIn.setRepeatCount(0);
        fadeIn.setFillAfter(false);
        descText.setAnimation(fadeIn);

        descText.setText(Html.fromHtml(mTabInfo.detail));
    }

    /**
     * Reused on every tick and cleared with setLength(0), so the countdown builds its text without
     * a new builder each second.
     */
    private StringBuilder timeBuilder = new StringBuilder();

    /**
     * Each tick stops the chain when the view is detached or when updateCountdown reports that
     * time is up; otherwise it reposts itself on the main handler one second later.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (isDetached()) {
                return;
            }

            if (updateCountdown()) {
                ThreadPools.getInstance().getMainHandler().postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Rewrites the countdown text and returns true while time remains. It returns false when there
     * is no info or the end time has passed, and in the latter case it also grays the button and
     * makes claimText unclickable.
     */
    private boolean updateCountdown() {
        ActivityInfo tab = mTabInfo;
        if (tab == null) {
            return false;
        }

        timeBuilder.setLength(0);
        // seconds is the whole seconds left; for example, 90500 ms left gives 90.
        long now = KGGiftStore.get().getConfig().updateCurrentTime();
        int seconds = (int) ((tab.endTime - now) / 1000);
        GiftStoreHelper.appendCountdown(timeBuilder, seconds, Integer.MAX_VALUE, true);
        // The hourglass is hidden when appendCountdown writes nothing and shown again when it
        // writes text; visibility is changed only when it differs.
        if (timeBuilder.length() == 0 && timeIcon.getVisibility() == View.VISIBLE) {
            timeIcon.setVisibility(View.INVISIBLE);
        } else if (timeBuilder.length() > 0 && timeIcon.getVisibility() != View.VISIBLE) {
            timeIcon.setVisibility(View.VISIBLE);
        }

        int timeHeight = timeText.getLayoutParams().height;
        timeText.getPaint().setTextSize(realSizeFSelf(9 * 2));
        TvUtil.autoFitText(timeText, timeBuilder.toString(), realSizeSelf(135), timeHeight);

        // The division truncates toward zero, so 500 ms left already gives 0 and counts as ended,
        // as does any time after the end.
        if (seconds <= 0) {
            if (grayFilter == null) {
                ColorMatrix mat = new ColorMatrix();
                mat.setSaturation(0);
                grayFilter = new ColorMatrixColorFilter(mat);
            }
            buttonImage.setColorFilter(grayFilter);
            claimText.setClickable(false);

            return false;
        }

        return true;
    }

    /**
     * Type key for this activity view.
     */
    @Override
    public String getActivityType() {
        return "accumulated_spend_n";
    }

    /**
     * Both bounds return currentIndex, so the visible range is just the selected task.
     */
    @Override
    public int findFirstVisibleItemPosition() {
        return currentIndex;
    }

    @Override
    public int findLastVisibleItemPosition() {
        return currentIndex;
    }

    /**
     * Returns the live set, which keeps growing as loadItems runs and tabs are tapped.
     */
    @Override
    public Set<Integer> findVisibleItemIndexSet() {
        return visibleIndexes;
    }
}
