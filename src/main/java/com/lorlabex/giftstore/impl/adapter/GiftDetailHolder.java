/*
 * Builds and fills one large gift-package page for a recycler list. The constructor assembles, in
 * code and sized through realSize, a RelativeLayout with a background, a GIF banner, text drawn
 * twice as shadow-and-gradient pairs, a buy button between two page arrows, a countdown row, a
 * coupon row and a nested vertical list of package items. bind(StoreGroup) fills these from the
 * group's default package when the group is enabled, or covers the page with an HTML description
 * overlay when it is not. bindPayload handles partial updates: "desc" fades that overlay in or
 * out, and "update_time" refreshes only the countdown. The overlay and its close button are built
 * on the first showDesc call and then reused; currentGift is set by every bind and read later by
 * the coupon tap handler.
 */
package com.lorlabex.giftstore.impl.adapter;

import static com.lorlabex.giftstore.KGGiftStore.realSize;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.model.Coupon;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.ui.BaseGiftStoreView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.widget.GifImageView;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

/**
 * Holder for one StoreGroup page; clicks on the help icon, buy button, both arrows and the
 * description close button are routed to this holder as their OnClickListener, and those views are
 * public fields so they are reachable outside the holder.
 */
public final class GiftDetailHolder extends KGHolder<GiftDetailHolder> implements View.OnClickListener {

    private final RelativeLayout      rootLayout;
    private final ImageView           packageBgImage;
    private final GifImageView        bannerGifImage;
    private final ImageView           discountImage;
    private final TextView            titleText;
    private final ImageView           bigCardImage;
    /**
     * Gold amount and discount percent are each drawn by two TextViews at the same spot: the
     * shadow copy is added first and the gradient copy after it, so the gradient text is drawn on
     * top.
     */
    private final TextView            goldText;
    private final TextView            goldShadowText;
    private final TextView            percentShadowText;
    private final TextView            percentText;
    private final TextView            rewardDescText;
    private final RelativeLayout      buyButtonLayout;
    public final RelativeLayout       buyButton;
    private final TextView            buyButtonText;
    private final TextView            buyButtonSubText;
    private final RelativeLayout      timeLayout;
    private final TextView            timeText;
    private final ImageView           hourglassIcon;
    public final View                 helpIcon;
    /**
     * Lists the items of the bound group's default package; its data is replaced and refreshed on
     * every enabled bind.
     */
    private final GridAdapter         itemAdapter;
    public final ImageView            prevArrow;
    public final ImageView            nextArrow;
    private final ImageView           labelImage;
    private final TextView            labelText;

    private final LinearLayout couponLayout;
    private final TextView     couponCountText;

    /**
     * descView and descCloseButton stay null until the first showDesc call, so every other use of
     * them either checks for null or runs after showDesc.
     */
    private TextView      descView;
    public ImageView      descCloseButton;
    /**
     * Reused by every countdown update and cleared with setLength(0) at its start, so no new
     * builder is needed per tick.
     */
    private StringBuilder timeBuilder;

    /**
     * Last group passed to bind or bindPayload; it is null before the first bind, which the coupon
     * warning tap checks for.
     */
    private StoreGroup currentGift;

    GiftDetailHolder(View itemView) {
        super(itemView);
        rootLayout = (RelativeLayout) itemView;
        Context                context      = itemView.getContext();
        // The item view must already carry layout params with concrete pixel sizes; MATCH_PARENT
        // or WRAP_CONTENT are negative constants and would make the background size below
        // negative.
        int              pageWidth    = rootLayout.getLayoutParams().width;
        int              pageHeight   = rootLayout.getLayoutParams().height;
        Typeface         typeface     = FontHelper.getTypeface();

        // realSize converts design units to pixels; the page content is laid out against this
        // 26-unit left and 20-unit top inset.
        int bgLeftMargin = realSize(26);
        int bgTopMargin  = realSize(20);

        packageBgImage = new ImageView(context);
        packageBgImage.setId(VTools.getId());
        packageBgImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The background is inset on the left and top only, so it is 26 units narrower and 20
        // units shorter than the page.
        RelativeLayout.LayoutParams packageBgParams = new RelativeLayout.LayoutParams(pageWidth - bgLeftMargin, pageHeight - bgTopMargin);
        packageBgParams.leftMargin = bgLeftMargin;
        packageBgParams.topMargin = bgTopMargin;
        rootLayout.addView(packageBgImage, packageBgParams);

        bannerGifImage = new GifImageView(context);
        bannerGifImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams bannerGifImageParams = new RelativeLayout.LayoutParams(realSize(480), realSize(480));
        bannerGifImageParams.topMargin = realSize(30);
        // The negative left margin lets the banner stick out 20 units past the background's left
        // edge, while its top sits 30 units below the background top.
        bannerGifImageParams.leftMargin = -realSize(20);
        bannerGifImageParams.addRule(RelativeLayout.ALIGN_LEFT, packageBgImage.getId());
        bannerGifImageParams.addRule(RelativeLayout.ALIGN_TOP, packageBgImage.getId());
        rootLayout.addView(bannerGifImage, bannerGifImageParams);

        int iconSize = realSize(32);
        helpIcon = new View(context);
        RelativeLayout.LayoutParams helpIconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        helpIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        helpIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        helpIconParams.rightMargin = realSize(66);
        // The help icon's top margin adds bgTopMargin, so the 16 units are counted from the
        // background's top edge, not the page's.
        helpIconParams.topMargin = realSize(16) + bgTopMargin;
        rootLayout.addView(helpIcon, helpIconParams);

        // The help icon is a plain View, so the asset is loaded as a drawable (its background)
        // rather than into an ImageView.
        ImgLoader.load("android_asset://kg-gift-store/sdk__question_mark.png")
                .size(helpIconParams.width, helpIconParams.height)
                .asDrawable()
                .into(helpIcon);
        helpIcon.setOnClickListener(this);

        discountImage = new ImageView(context);
        discountImage.setId(VTools.getId());
        RelativeLayout.LayoutParams discountImageParams = new RelativeLayout.LayoutParams(realSize(93), realSize(93));
        discountImageParams.topMargin = realSize(45) + bgTopMargin;
        // The discount badge starts 295 units into the background and is 93 units square, ending
        // at 388 units, just left of the title at 420.
        discountImageParams.leftMargin = realSize(295) + bgLeftMargin;
        discountImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        discountImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootLayout.addView(discountImage, discountImageParams);

        int padding = realSize(10);

        // Shadow copy of the discount percent; percentText below copies its padding, size,
        // rotation and typeface so both glyph runs line up exactly, both tilted by -20 degrees.
        percentShadowText = new TextView(context);
        percentShadowText.setId(VTools.getId());
        percentShadowText.setPadding(padding, padding, padding, padding);
        percentShadowText.setGravity(Gravity.CENTER);
        percentShadowText.setSingleLine();
        percentShadowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(35));
        percentShadowText.setRotation(-20);
        percentShadowText.setTypeface(typeface);
        // Shadow radius 0.5, offset 0.5 right and 2 units down, giving a hard drop shadow under
        // the percent text.
        percentShadowText.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams percentShadowTextParams = new RelativeLayout.LayoutParams(discountImageParams.width, discountImageParams.height);
        percentShadowTextParams.addRule(RelativeLayout.ALIGN_LEFT, discountImage.getId());
        percentShadowTextParams.addRule(RelativeLayout.ALIGN_TOP, discountImage.getId());
        rootLayout.addView(percentShadowText, percentShadowTextParams);

        percentText = new TextView(context);
        percentText.setPadding(percentShadowText.getPaddingLeft(), percentShadowText.getPaddingTop(),
                percentShadowText.getPaddingRight(), percentShadowText.getPaddingBottom());
        percentText.setGravity(Gravity.CENTER);
        percentText.setSingleLine();
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, percentShadowText.getTextSize());
        percentText.setRotation(percentShadowText.getRotation());
        percentText.setTypeface(percentShadowText.getTypeface());
        percentText.setTextColor(Color.rgb(255, 185, 110));
        RelativeLayout.LayoutParams percentTextParams = new RelativeLayout.LayoutParams(percentShadowTextParams.width, percentShadowTextParams.height);
        percentTextParams.addRule(RelativeLayout.ALIGN_LEFT, percentShadowText.getId());
        percentTextParams.addRule(RelativeLayout.ALIGN_TOP, percentShadowText.getId());
        rootLayout.addView(percentText, percentTextParams);

        int[]   percentColors = new int[]{Color.rgb(255, 255, 162), Color.rgb(255, 185, 110)};
        float[] percentStops  = new float[]{0f, 0.3f};
        // Vertical gradient from the top to height minus padding: with a 93-unit box and 10-unit
        // padding it spans 83 units, blending from pale yellow to orange over the first 30% (about
        // 25 units), and CLAMP keeps the rest orange.
        LinearGradient percentGradient = new LinearGradient(0, 0, 0, percentText.getLayoutParams().height - padding, percentColors, percentStops, Shader.TileMode.CLAMP);
        percentText.getPaint().setShader(percentGradient);

        titleText = new TextView(context);
        titleText.setId(VTools.getId());
        titleText.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        titleText.setSingleLine();
        titleText.setTextColor(Color.rgb(255, 255, 163));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(30));
        // The title uses a font read from the app assets instead of the shared FontHelper
        // typeface; the time text below loads the same asset again.
        titleText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/CALIST.TTF"));
        titleText.setShadowLayer(0.5f, 0.75f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(realSize(280), realSize(40));
        titleTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleTextParams.topMargin = realSize(15) + bgTopMargin;
        // The title starts 420 units into the background, clear of the discount badge that ends at
        // 388 units.
        titleTextParams.leftMargin = bgLeftMargin + realSize(420);
        rootLayout.addView(titleText, titleTextParams);

        bigCardImage = new ImageView(context);
        bigCardImage.setId(VTools.getId());
        RelativeLayout.LayoutParams bigCardImageParams = new RelativeLayout.LayoutParams(realSize(400), realSize(270));
        bigCardImage.setScaleType(ImageView.ScaleType.FIT_XY);
        bigCardImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The big card is pinned to the right edge, 145 units below the background top; the item
        // list and the gold and reward texts are placed against it.
        bigCardImageParams.topMargin = bgTopMargin + realSize(145);
        bigCardImageParams.rightMargin = realSize(5);
        rootLayout.addView(bigCardImage, bigCardImageParams);

        // A translucent black fill (alpha 0x40, about 25%) darkens the area behind the item list.
        bigCardImage.setBackgroundColor(Color.parseColor("#40000000"));

        goldShadowText = new TextView(context);
        goldShadowText.setId(VTools.getId());
        goldShadowText.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        goldShadowText.setSingleLine();
        goldShadowText.setTypeface(typeface);
        goldShadowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(50));
        goldShadowText.setTextColor(KGGiftStoreViewImpl.SHADOW_COLOR);
        // Example: 400 (card) minus 93 (badge) minus 0 (badge right margin is never set) leaves
        // 307 units for the gold line.
        int goldWidth = bigCardImageParams.width - discountImageParams.width - discountImageParams.rightMargin;
        RelativeLayout.LayoutParams goldShadowTextParams = new RelativeLayout.LayoutParams(goldWidth, realSize(65));
        // RelativeLayout adds an anchor's bottom margin when placing views BELOW it, so this
        // negative margin pulls rewardDescText 5 units up toward the gold line.
        goldShadowTextParams.bottomMargin = -realSize(5);
        goldShadowTextParams.addRule(RelativeLayout.ALIGN_LEFT, bigCardImage.getId());
        goldShadowTextParams.addRule(RelativeLayout.BELOW, titleText.getId());
        rootLayout.addView(goldShadowText, goldShadowTextParams);

        goldShadowText.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);

        goldText = new TextView(context);
        goldText.setId(VTools.getId());
        goldText.setGravity(goldShadowText.getGravity());
        goldText.setSingleLine();
        goldText.setTextSize(TypedValue.COMPLEX_UNIT_PX, goldShadowText.getTextSize());
        goldText.setTypeface(goldShadowText.getTypeface());
        goldText.setTextColor(Color.parseColor("#fdea63"));
        goldText.setPadding(goldShadowText.getPaddingLeft(), goldShadowText.getPaddingTop(), goldShadowText.getPaddingRight(), goldShadowText.getPaddingBottom());
        RelativeLayout.LayoutParams goldTextParams = new RelativeLayout.LayoutParams(goldShadowTextParams.width, goldShadowTextParams.height);
        goldTextParams.addRule(RelativeLayout.ALIGN_LEFT, goldShadowText.getId());
        goldTextParams.addRule(RelativeLayout.ALIGN_TOP, goldShadowText.getId());
        rootLayout.addView(goldText, goldTextParams);

        int[] colors = new int[]{Color.parseColor("#fdea63"), Color.parseColor("#e2b63e")};
        float[] positions = new float[]{0f, 0.65f};
        // The gold gradient spans the full 65-unit height and reaches the darker gold at 65%
        // (about 42 units); CLAMP keeps the lower part that color.
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, goldTextParams.height, colors, positions, Shader.TileMode.CLAMP);
        goldText.getPaint().setShader(linearGradient);

        int padDescVertical   = realSize(5);
        int padDescHorizontal = realSize(5);

        rewardDescText = new TextView(context);
        rewardDescText.setId(VTools.getId());
        rewardDescText.setGravity(Gravity.CENTER);
        rewardDescText.setTextColor(Color.parseColor("#dfd6ba"));
        rewardDescText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
        rewardDescText.setPadding(padDescHorizontal, padDescVertical, padDescHorizontal, padDescVertical);

        RelativeLayout.LayoutParams rewardDescTextParams = new RelativeLayout.LayoutParams(bigCardImageParams.width, realSize(30));
        // The reward description sits right under the gold line and is as wide as the big card
        // (400 units).
        rewardDescTextParams.addRule(RelativeLayout.BELOW, goldShadowText.getId());
        rewardDescTextParams.addRule(RelativeLayout.ALIGN_LEFT, bigCardImage.getId());
        rootLayout.addView(rewardDescText, rewardDescTextParams);

        /* -------------------------------- Init Buy button ------------------------------------ */

        int btnWidth  = realSize(280);
        int btnHeight = realSize(54);
        int canSlideArrowWidth = realSize(40);
        int canSlideArrowHeight = realSize(40);
        int arrowSpacing = realSize(30);

        buyButtonLayout = new RelativeLayout(context);
        buyButtonLayout.setId(VTools.getId());
        // Example: 2 × 40 (arrows) + 2 × 30 (gaps) + 280 (button) = 420 units; the arrows sit at
        // both edges and the centered button leaves a 30-unit gap on each side.
        RelativeLayout.LayoutParams    buyButtonLayoutParams = new RelativeLayout.LayoutParams(canSlideArrowWidth * 2 + arrowSpacing * 2 + btnWidth, btnHeight);
        buyButtonLayoutParams.rightMargin = realSize(5);
        buyButtonLayoutParams.bottomMargin = realSize(45);
        buyButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buyButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(buyButtonLayout, buyButtonLayoutParams);

        buyButton = new RelativeLayout(context);
        RelativeLayout.LayoutParams buyButtonParams = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        buyButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buyButtonLayout.addView(buyButton, buyButtonParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__big_btn.png").asDrawable().size(btnWidth, btnHeight).into(buyButton);
        buyButton.setOnClickListener(this);

        buyButtonText = new TextView(context);
        buyButtonText.setId(VTools.getId());
        buyButtonText.setSingleLine();
        buyButtonText.setGravity(Gravity.CENTER);
        buyButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(24));
        buyButtonText.setTextColor(Color.rgb(253, 246, 229));
        buyButtonText.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        buyButtonText.setTypeface(typeface);
        RelativeLayout.LayoutParams
                                           buyButtonTextParams = new RelativeLayout.LayoutParams(buyButton.getLayoutParams().width / 2 - realSize(15), realSize(42));
        buyButtonTextParams.leftMargin = realSize(10);
        buyButtonTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buyButtonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buyButton.addView(buyButtonText, buyButtonTextParams);

        // This image covers exactly the price text's box and is added after it, so it is drawn
        // over the price.
        ImageView priceCross = new ImageView(context);
        RelativeLayout.LayoutParams priceCrossParams = new RelativeLayout.LayoutParams(buyButtonTextParams.width, buyButtonTextParams.height);
        priceCrossParams.leftMargin = buyButtonTextParams.leftMargin;
        priceCrossParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        priceCrossParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buyButton.addView(priceCross, priceCrossParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__red_cross.png").asDrawable().size(priceCrossParams.width, priceCrossParams.height).into(priceCross);

        buyButtonSubText = new TextView(context);
        buyButtonSubText.setSingleLine();
        buyButtonSubText.setGravity(Gravity.CENTER);
        buyButtonSubText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(24));
        buyButtonSubText.setTextColor(Color.rgb(253, 246, 229));
        buyButtonSubText.setShadowLayer(0.5f, 0.5f, KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        buyButtonSubText.setTypeface(typeface);
        RelativeLayout.LayoutParams
                                           buyButtonSubTextParams = new RelativeLayout.LayoutParams(btnWidth / 2 - realSize(15), realSize(45));
        buyButtonSubTextParams.rightMargin = buyButtonTextParams.leftMargin;
        buyButtonSubTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buyButtonSubTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buyButton.addView(buyButtonSubText, buyButtonSubTextParams);

        prevArrow = new ImageView(context);
        // The arrows start INVISIBLE, not GONE, so the button stays centered; their images are
        // loaded only when bind first shows them.
        prevArrow.setVisibility(View.INVISIBLE);
        prevArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams prevArrowParams = new RelativeLayout.LayoutParams(canSlideArrowWidth, canSlideArrowHeight);
        prevArrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        prevArrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buyButtonLayout.addView(prevArrow, prevArrowParams);
        prevArrow.setOnClickListener(this);

        nextArrow = new ImageView(context);
        nextArrow.setVisibility(View.INVISIBLE);
        nextArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams nextArrowParams = new RelativeLayout.LayoutParams(canSlideArrowWidth, canSlideArrowHeight);
        nextArrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        nextArrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buyButtonLayout.addView(nextArrow, nextArrowParams);
        nextArrow.setOnClickListener(this);

        // This 35-unit height is shared by the time row, the coupon row and the square hourglass
        // icon.
        int height = realSize(35);
        timeLayout = new RelativeLayout(context);
        timeLayout.setId(VTools.getId());
        RelativeLayout.LayoutParams timeLayoutParams = new RelativeLayout.LayoutParams(buyButtonLayoutParams.width, height);
        timeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, buyButtonLayout.getId());
        timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        timeLayoutParams.bottomMargin = realSize(5);
        // The time row and the coupon row are placed at the same bottom spot; when a coupon is
        // shown, bind lifts the time row to a 105-unit bottom margin.
        rootLayout.addView(timeLayout, timeLayoutParams);

        timeText = new TextView(context);
        timeText.setId(VTools.getId());
        // The left padding equals the row height, so the text starts after the square hourglass
        // icon laid over its left edge.
        timeText.setPadding(height, 0, 0, 0);
        timeText.setGravity(Gravity.CENTER);
        timeText.setSingleLine();
        timeText.setTextColor(Color.parseColor("#78c83c"));
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(23));
        timeText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/CALIST.TTF"));
        timeText.setShadowLayer(0.5f, 0.75f, KGGiftStore.realSizeF(1.5f), KGGiftStoreViewImpl.SHADOW_COLOR);
        RelativeLayout.LayoutParams packageTimeTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
        packageTimeTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        timeLayout.addView(timeText, packageTimeTextParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png")
                .size(packageTimeTextParams.width, packageTimeTextParams.height)
                .asDrawable()
                .into(timeText);

        hourglassIcon = new ImageView(context);
        hourglassIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams hourglassIconParams = new RelativeLayout.LayoutParams(height, height);
        hourglassIconParams.addRule(RelativeLayout.ALIGN_LEFT, timeText.getId());
        hourglassIconParams.addRule(RelativeLayout.ALIGN_TOP, timeText.getId());
        timeLayout.addView(hourglassIcon, hourglassIconParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__hourglass_icon.png")
                .size(hourglassIconParams.width, hourglassIconParams.height)
                .into(hourglassIcon);

        // 数据列表
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setId(VTools.getId());
        // Item animations are turned off, so the notifyDataSetChanged after each bind redraws rows
        // without change animations.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 添加线性布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        int offset = realSize(10);
        int rvWidth = bigCardImageParams.width - offset;

        // Example: 400 − 10 − 5 = 385 units wide; aligning top, bottom and right to the big card
        // makes the list follow the card's height (270 units, or 238 with a coupon), inset 10
        // units from its right edge.
        RelativeLayout.LayoutParams rvParams = new RelativeLayout.LayoutParams(rvWidth - realSize(5), RelativeLayout.LayoutParams.WRAP_CONTENT);
        rvParams.addRule(RelativeLayout.ALIGN_BOTTOM, bigCardImage.getId());
        rvParams.addRule(RelativeLayout.ALIGN_RIGHT, bigCardImage.getId());
        rvParams.addRule(RelativeLayout.ALIGN_TOP, bigCardImage.getId());
        rvParams.rightMargin = offset;
        rvParams.leftMargin = offset;
        rootLayout.addView(recyclerView, rvParams);

        int rowPadding = realSize(5);
        // Each row is the list width minus 5 units of padding on each side: 385 − 10 = 375 units.
        int rvItemWidth = rvParams.width - 2 * rowPadding;
        int rvItemHeight = realSize(56);

        itemAdapter = new GridAdapter(rvItemWidth, rvItemHeight);
        recyclerView.setAdapter(itemAdapter);
        itemAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View view, int position) {
                GiftStoreConfig config = KGGiftStore.get().getConfig();
                // The page comes from the store config's selectedIndex, so that index must still
                // be valid when a row is tapped.
                GiftWindow      window = config.getPageList().get(config.selectedIndex);
                // The group comes from this outer holder's own position, while the item comes from
                // the tapped row's position.
                StoreGroup      group  = window.groups.get(getLayoutPosition());
                GiftPackage     gift   = group.giftPackages.get(group.defaultIndex);

                int[] pos = new int[2];
                view.getLocationInWindow(pos);
                // Shifting x by the row's width anchors the popup at the row's right edge, in
                // window coordinates.
                pos[0] += view.getWidth();

                // The tapped position indexes the default package's items, the same list that bind
                // passed to the adapter.
                GiftStoreHelper.showPopup(KGWindowManager.getNativeWindow(BaseGiftStoreView.class), pos, gift.items.get(position));
            }
        });

        // The negative offset pulls the corner label 6 units above and to the left of the
        // background's top-left corner.
        int labelOffset = -realSize(6);

        /* 左上角标签 */
        labelImage = new ImageView(context);
        labelImage.setId(VTools.getId());
        labelImage.setScaleType(ImageView.ScaleType.FIT_XY);
        int labelSize = realSize(68);
        RelativeLayout.LayoutParams labelTagImageParams = new RelativeLayout.LayoutParams(labelSize, labelSize);
        labelTagImageParams.addRule(RelativeLayout.ALIGN_TOP, packageBgImage.getId());
        labelTagImageParams.addRule(RelativeLayout.ALIGN_LEFT, packageBgImage.getId());
        labelTagImageParams.topMargin = labelOffset;
        labelTagImageParams.leftMargin = labelOffset;
        rootLayout.addView(labelImage, labelTagImageParams);

        labelText = new TextView(context);
        labelText.setGravity(Gravity.CENTER);
        labelText.setTextColor(Color.rgb(255, 255, 54));
        // The label text covers the 68-unit label image exactly, so the text is centered on the
        // tag graphic.
        labelText.setSingleLine();
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(22));
        labelText.setTypeface(typeface);
        RelativeLayout.LayoutParams labelTextParams = new RelativeLayout.LayoutParams(labelSize, labelSize);
        labelTextParams.addRule(RelativeLayout.ALIGN_LEFT, labelImage.getId());
        labelTextParams.addRule(RelativeLayout.ALIGN_TOP, labelImage.getId());
        rootLayout.addView(labelText, labelTextParams);

        // 初始化时间stringbuilder
        timeBuilder = new StringBuilder();

        // The coupon row starts GONE and is shown only by bind when the group has a coupon with a
        // count above zero.
        couponLayout = new LinearLayout(context);
        couponLayout.setOrientation(LinearLayout.HORIZONTAL);
        couponLayout.setGravity(Gravity.CENTER);
        couponLayout.setId(VTools.getId());
        RelativeLayout.LayoutParams couponLayoutParams = new RelativeLayout.LayoutParams(buyButtonLayoutParams.width, height);
        couponLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, buyButtonLayout.getId());
        couponLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        couponLayoutParams.bottomMargin = realSize(5);
        rootLayout.addView(couponLayout, couponLayoutParams);
        couponLayout.setVisibility(View.GONE);

        View couponWarning = new View(context);


        LinearLayout.LayoutParams couponParams = new LinearLayout.LayoutParams(realSize(24), realSize(24));
        couponParams.rightMargin = realSize(6);
        couponLayout.addView(couponWarning, couponParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk_coupon_warning_icon.png")
                .asDrawable()
                .into(couponWarning);

        // The tip shows the description of the coupon linked to the last bound group; before any
        // bind, or if the coupon is not found in the config, a tap does nothing.
        couponWarning.setOnClickListener(v -> {
            if (currentGift != null) {
                Coupon coupon = KGGiftStore.get().getConfig().getCoupon(currentGift.couponId);
                if (coupon != null) {
                    ViewGroup contentView = KGTools.getActivityContentView(KGTools.getActivity());

                    int[] pos = new int[2];
                    v.getLocationInWindow(pos);
                    // Adding the icon's height places the tip just below the warning icon.
                    pos[1] += v.getHeight();
                    GiftStoreHelper.showSpannableTip(contentView, pos, coupon.getSpannableDesc());
                }
            }
        });

        TextView couponText = new TextView(context);
        couponText.setGravity(Gravity.CENTER);
        couponText.setTextColor(Color.parseColor("#FFC2A565"));
        couponText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(18));
        CharSequence couponFormat = UIUtil.getText(KGTools.getActivity(), R.string.kg_gift_store__activity_promotional_coupon_default);
        // The localized label is followed by a full-width colon before the coupon icon and count.
        couponText.setText(String.format("%s：", couponFormat));
        couponLayout.addView(couponText);

        View couponIcon = new View(context);
        LinearLayout.LayoutParams couponIconParams = new LinearLayout.LayoutParams(realSize(30), realSize(35));
        couponIconParams.rightMargin = realSize(7);
        couponIconParams.leftMargin = realSize(8);
        couponLayout.addView(couponIcon, couponIconParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__icon_small_coupon.png")
                .asDrawable()
                .into(couponIcon);

        couponCountText = new TextView(context);
        couponCountText.setGravity(Gravity.CENTER);
        couponCountText.setTextColor(Color.parseColor("#FFC2A565"));
        couponCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(18));
        // "1" is only an initial value; bind replaces it with "1/" plus the coupon count.
        couponCountText.setText("1");
        couponLayout.addView(couponCountText);
    }



    /**
     * Covers the page with the group's description; the first call creates the overlay and its
     * close button, later calls only replace the text and show it.
     */
    private void showDesc(String desc) {
        if (descView == null) {
            Context ctx = itemView.getContext();

            descView = new TextView(ctx);
            int ph = realSize(25);
            int pt = realSize(44);
            int pb = realSize(30);
            descView.setPadding(ph, pt, ph, pb);
            descView.setTextColor(Color.rgb(226, 214, 172));
            descView.setGravity(Gravity.START);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(18));
            // A scrolling movement method lets a description longer than the fixed box scroll
            // inside it.
            descView.setMovementMethod(ScrollingMovementMethod.getInstance());
            RelativeLayout.LayoutParams pkLp = (RelativeLayout.LayoutParams) packageBgImage.getLayoutParams();
            RelativeLayout.LayoutParams descLp = new RelativeLayout.LayoutParams(pkLp.width, pkLp.height);
            descLp.leftMargin = pkLp.leftMargin;
            descLp.rightMargin = pkLp.rightMargin;
            descLp.topMargin = pkLp.topMargin;
            descLp.bottomMargin = pkLp.bottomMargin;
            // The overlay copies the background's size and margins and is added after all the
            // other children, so it draws over the whole package page.
            rootLayout.addView(descView, descLp);
            ImgLoader.load("android_asset://kg-gift-store/sdk__big_gift_desc_bg.png")
                    .size(descLp.width, descLp.height)
                    .asDrawable()
                    .into(descView);

            descCloseButton = new ImageView(ctx);
            descCloseButton.setOnClickListener(this);
            descCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
            // The close button stays hidden until the fade-in in bindPayload finishes (a full
            // bind of a disabled group shows it at once).
            descCloseButton.setVisibility(View.INVISIBLE);
            descCloseButton.setBackground(null);
            ph = realSize(10);
            descCloseButton.setPadding(ph, ph, ph, ph);
            pt = realSize(54);
            RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(pt, pt);
            // Example: the background has no right margin, so the close button gets −5 units; its
            // top margin is 20 − 5 = 15 units, putting the 54-unit button slightly past the
            // background's top-right corner.
            closeLp.rightMargin = pkLp.rightMargin - realSize(5);
            closeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeLp.topMargin = pkLp.topMargin - realSize(5);
            rootLayout.addView(descCloseButton, closeLp);

            ImgLoader.load("android_asset://kg-gift-store/sdk__desc_back.png").size(pt).into(descCloseButton);
        }

        // The description is parsed as HTML, so markup in it renders as styled text.
        descView.setText(Html.fromHtml(desc));

        if (descView.getVisibility() != View.VISIBLE) {
            descView.setVisibility(View.VISIBLE);
        }
        // The corner label would stick out over the overlay, so it is hidden here; bind and
        // bindPayload show it again when the group has a label.
        if (labelImage.getVisibility() == View.VISIBLE) {
            labelImage.setVisibility(View.INVISIBLE);
            labelText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the countdown and remaining-times line for one package; endTime and the cached server
     * time are in milliseconds and are turned into whole seconds before formatting.
     */
    private void updateCountdown(GiftPackage gift_package, long endTime) {
        long serverTime = KGGiftStore.get().getConfig().cachedTime;
        timeBuilder.setLength(0);
        // An endTime of zero or less, or one already passed, adds no countdown and hides the
        // hourglass. Example: endTime 90,061,000 ms after the server time gives 90,061 seconds for
        // appendCountdown.
        if (endTime > 0 && endTime > serverTime) {
            // 未到结束时间
            GiftStoreHelper.appendCountdown(timeBuilder, (int) ((endTime - serverTime) / 1000), 7);
            // The hourglass shows only when appendCountdown actually wrote something, and a space
            // then separates the countdown from the remaining-times text.
            if (timeBuilder.length() > 0) {
                timeBuilder.append(' ');
                hourglassIcon.setVisibility(View.VISIBLE);
            } else {
                hourglassIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            hourglassIcon.setVisibility(View.INVISIBLE);
        }
        // 次数循环
        if (gift_package.times >= 0 && gift_package.times < 100) {
            timeBuilder.append(gift_package.getRemainingText());
        }

        if (timeBuilder.length() > 0) {
            if (timeText.getVisibility() != View.VISIBLE) {
                timeText.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams timeTextLp = timeText.getLayoutParams();
            // The paint size is reset to the base size before each fit, so a size shrunk for an
            // earlier long string does not carry over.
            timeText.getPaint().setTextSize(KGGiftStore.realSizeF(23));
            TvUtil.autoFitText(timeText, timeBuilder.toString(), timeTextLp.width, timeTextLp.height);
        } else {
            // With nothing to show, the time text and hourglass are hidden but the row keeps its
            // space.
            if (timeText.getVisibility() == View.VISIBLE) {
                timeText.setVisibility(View.INVISIBLE);
                hourglassIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Full bind of one group; the holder is reused across groups, so every view whose state
     * depends on the group is set explicitly in both directions.
     */
    void bind(StoreGroup group) {
        this.currentGift = group;

        // 正常显示礼包大图样式
        if (group.enabled) {
            // Removes any description overlay left by an earlier disabled group bound to this
            // recycled holder.
            if (descView != null && descView.getVisibility() == View.VISIBLE) {
                descView.setVisibility(View.INVISIBLE);
            }

            if (descCloseButton != null && descCloseButton.getVisibility() == View.VISIBLE) {
                descCloseButton.setVisibility(View.INVISIBLE);
            }


            if (bannerGifImage.getVisibility() != View.VISIBLE) {
                bannerGifImage.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(group.desc)) {
                if (helpIcon.getVisibility() == View.VISIBLE) {
                    helpIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                if (helpIcon.getVisibility() != View.VISIBLE) {
                    helpIcon.setVisibility(View.VISIBLE);
                }
            }

            // Both params objects are changed in place, then set again so the layout is requested
            // with the new card height and time-row margin.
            ViewGroup.LayoutParams cardParams = bigCardImage.getLayoutParams();
            RelativeLayout.LayoutParams timeLP = ((RelativeLayout.LayoutParams) timeLayout.getLayoutParams());

            int bottomMargin = realSize(5);

            Coupon coupon = KGGiftStore.get().getConfig().getCoupon(group.couponId);
            // The coupon row appears only when the group has a coupon, the config knows that
            // coupon and its count is above zero; the card then shrinks from 270 to 238 units and
            // the time row moves from 5 to 105 units up to make room.
            if (group.hasCoupon && coupon != null && coupon.getCouponNum() > 0) {
                couponLayout.setVisibility(View.VISIBLE);
                timeLP.bottomMargin = realSize(105);
                cardParams.height = realSize(238);
                couponCountText.setText("1/" + coupon.getCouponNum());
            } else {
                couponLayout.setVisibility(View.GONE);
                cardParams.height = realSize(270);
                timeLP.bottomMargin = bottomMargin;
            }

            timeLayout.setLayoutParams(timeLP);
            bigCardImage.setLayoutParams(cardParams);

            // defaultIndex must be a valid index into giftPackages; the chosen package supplies
            // the price, gold, discount, rewards, countdown and item list below.
            GiftPackage gift_package = group.giftPackages.get(group.defaultIndex);

            // 多礼包显示左右翻页按钮
            if (group.isPageTurn == 0) {

                if (prevArrow.getVisibility() == View.VISIBLE) {
                    prevArrow.setVisibility(View.INVISIBLE);
                }
                if (nextArrow.getVisibility() == View.VISIBLE) {
                    nextArrow.setVisibility(View.INVISIBLE);
                }

            } else {
                /* Set prev && next button visible */
                if (group.defaultIndex == 0) {
                    if (prevArrow.getVisibility() == View.VISIBLE) {
                        prevArrow.setVisibility(View.INVISIBLE);
                    }
                } else if (group.defaultIndex > 0) {
                    if (prevArrow.getVisibility() != View.VISIBLE) {
                        prevArrow.setVisibility(View.VISIBLE);
                        // An arrow's image is loaded only the first time the arrow becomes
                        // visible, and later binds reuse it.
                        if (prevArrow.getDrawable() == null) {
                            ImgLoader.load("android_asset://kg-gift-store/sdk__left_arrow_1.png").into(prevArrow);
                        }
                    }
                }

                if (group.defaultIndex < group.giftPackages.size() - 1) {
                    if (nextArrow.getVisibility() != View.VISIBLE) {
                        nextArrow.setVisibility(View.VISIBLE);
                        if (nextArrow.getDrawable() == null) {
                            ImgLoader.load("android_asset://kg-gift-store/sdk__right_arrow_1.png").into(nextArrow);
                        }
                    }
                } else {
                    if (nextArrow.getVisibility() == View.VISIBLE) {
                        nextArrow.setVisibility(View.INVISIBLE);
                    }
                }
            }

            updateCountdown(gift_package, group.endTime);

            // Each text is reset to its base size before autoFit, so a size shrunk for a longer
            // earlier value does not stay.
            titleText.getPaint().setTextSize(KGGiftStore.realSizeF(30));
            TvUtil.autoFitText(titleText, group.name, titleText.getLayoutParams().width, titleText.getLayoutParams().height);

            buyButtonText.getPaint().setTextSize(KGGiftStore.realSizeF(24));
            TvUtil.autoFitHtml(buyButtonText, gift_package.getPriceSpanned(), buyButtonText.getLayoutParams().width, buyButtonText.getLayoutParams().height);

            buyButtonSubText.getPaint().setTextSize(KGGiftStore.realSizeF(24));
            // A claimed package disables the buy button, but its price and label are still filled
            // in below.
            buyButton.setEnabled(!gift_package.isClaimed());
            TvUtil.autoFitHtml(buyButtonSubText, gift_package.getBuyLabel(), buyButtonSubText.getLayoutParams().width, buyButtonSubText.getLayoutParams().height);

            String percent = gift_package.discount + "%";
            percentText.getPaint().setTextSize(KGGiftStore.realSizeF(35));
            TvUtil.autoFitText(percentText, percent, percentText.getLayoutParams().width, percentText.getLayoutParams().height);
            // The shadow copy takes the fitted size and text rather than being fitted itself, so
            // both layers match exactly.
            percentShadowText.getPaint().setTextSize(percentText.getTextSize());
            percentShadowText.setText(percent);

            goldText.getPaint().setTextSize(KGGiftStore.realSizeF(50));
            final CharSequence gold = UIUtil.getText(goldText.getContext(), R.string.kg_gift_store__gold);
            // The gold amount is formatted together with the localized gold label followed by "
            // +", and the same string goes to both gold layers.
            String goldLine = GiftStoreHelper.formatWithSeparator(gift_package.gold, gold + " +");
            TvUtil.autoFitText(goldText, goldLine, goldText.getLayoutParams().width, goldText.getLayoutParams().height);
            goldShadowText.getPaint().setTextSize(goldText.getTextSize());
            goldShadowText.setText(goldLine);

            rewardDescText.getPaint().setTextSize(KGGiftStore.realSizeF(20));
            TvUtil.autoFitText(rewardDescText, gift_package.getRewardWorthsText(), rewardDescText.getLayoutParams().width, rewardDescText.getLayoutParams().height);

            /* 礼包标签 */
            if (TextUtils.isEmpty(group.label)) {
                if (labelImage.getVisibility() == View.VISIBLE) {
                    labelImage.setVisibility(View.INVISIBLE);
                    labelText.setVisibility(View.INVISIBLE);
                }
            } else {
                if (labelImage.getVisibility() != View.VISIBLE) {
                    labelImage.setVisibility(View.VISIBLE);
                    labelText.setVisibility(View.VISIBLE);
                }
                // The label graphic is loaded from the image URL built for the group's big label
                // and keyed by that name, with a bundled asset shown while loading or on error.
                String url = GiftImageUrlUtil.getImageUrl(group.getBigLabel());
                ImgLoader
                        .load(url)
                        .setCustomKey(group.getBigLabel())
                        .placeholder("android_asset://kg-gift-store/sdk__big_label.png")
                        .error("android_asset://kg-gift-store/sdk__big_label.png")
                        .size(labelImage.getLayoutParams().width, labelImage.getLayoutParams().height)
                        .into(labelImage);
                labelText.getPaint().setTextSize(KGGiftStore.realSizeF(22));
                // The label text is fitted into 65 units, 3 less than the 68-unit tag box.
                TvUtil.autoFitText(labelText, group.label, realSize(65), labelText.getLayoutParams().height);
            }

            // 设置礼包背景
            String bigBg = group.getBigBg();
            // The background, discount badge and banner follow the same pattern: URL built from
            // the group's image name, cache key set to that name, bundled asset as placeholder and
            // fallback.
            String bgUrl = GiftImageUrlUtil.getImageUrl(bigBg);
            ImgLoader.load(bgUrl).setCustomKey(bigBg)
                    .placeholder("android_asset://kg-gift-store/sdk__big_gift_pkg_bg.png")
                    .error("android_asset://kg-gift-store/sdk__big_gift_pkg_bg.png")
                    .size(packageBgImage.getLayoutParams().width, packageBgImage.getLayoutParams().height)
                    .into(packageBgImage);

            // 设置折扣角标
            String bigDiscountTag = group.getBigDiscountTag();
            String discountTagUrl = GiftImageUrlUtil.getImageUrl(bigDiscountTag);
            ImgLoader.load(discountTagUrl).setCustomKey(bigDiscountTag)
                    .placeholder("android_asset://kg-gift-store/sdk__discount_bg.png")
                    .error("android_asset://kg-gift-store/sdk__discount_bg.png")
                    .size(discountImage.getLayoutParams().width, discountImage.getLayoutParams().height)
                    .into(discountImage);

            // 设置gif背景
            String bigBanner = group.getBigBanner();
            String bannerUrl = GiftImageUrlUtil.getImageUrl(bigBanner);
            // The banner is loaded as a GIF into the GifImageView, so an animated banner plays.
            ImgLoader.load(bannerUrl).setCustomKey(bigBanner).asGif()
                    .error("android_asset://kg-gift-store/sdk__def_big_banner.png")
                    .placeholder("android_asset://kg-gift-store/sdk__def_big_banner.png")
                    .size(bannerGifImage.getLayoutParams().width, bannerGifImage.getLayoutParams().height)
                    .into(bannerGifImage);

            // 设置商品数据列表
            itemAdapter.updateAllData(gift_package.items);
            itemAdapter.notifyDataSetChanged();
        } else {
            // showDesc creates the close button together with descView, so it exists by the next
            // line. A disabled group shows the overlay, close button and hidden banner at once,
            // without the fade used by bindPayload.
            showDesc(group.desc);
            descCloseButton.setVisibility(View.VISIBLE);
            bannerGifImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Partial update that leaves the rest of the page as it is: "desc" switches the description
     * overlay by the group's enabled state, "update_time" only redraws the countdown, and any
     * other payload only records the group.
     */
    void bindPayload(StoreGroup group, Object payload) {
        this.currentGift = group;

        if ("desc".equals(payload)) {
            if (!group.enabled) {
                showDesc(group.desc);
                // 200 ms fade-in of the overlay; the close button appears and the banner hides
                // only when the fade ends, not when it starts.
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(200);
                animation.setRepeatCount(0);
                animation.setFillAfter(false);
                descView.setAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }


                    @Override
                    public void onAnimationEnd(Animation animation) {
                        descCloseButton.setVisibility(View.VISIBLE);
                        if (bannerGifImage.getVisibility() == View.VISIBLE) {
                            bannerGifImage.setVisibility(View.INVISIBLE);
                        }
                    }


                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } else {

                // The enabled case reverses the overlay: the banner and close button are restored,
                // and the label is shown again if the group has one.
                if (bannerGifImage.getVisibility() != View.VISIBLE) {
                    bannerGifImage.setVisibility(View.VISIBLE);
                }

                if (descCloseButton != null && descCloseButton.getVisibility() == View.VISIBLE) {
                    descCloseButton.setVisibility(View.INVISIBLE);
                }


                if (!TextUtils.isEmpty(group.label)) {
                    if (labelImage.getVisibility() != View.VISIBLE) {
                        labelImage.setVisibility(View.VISIBLE);
                        labelText.setVisibility(View.VISIBLE);
                    }
                }

                // The overlay is made INVISIBLE before the fade-out is attached; a ViewGroup still
                // draws a child with an attached animation, so the 200 ms fade plays and the view
                // then stays hidden.
                if (descView != null && descView.getVisibility() == View.VISIBLE) {
                    descView.setVisibility(View.INVISIBLE);
                    AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                    animation.setDuration(200);
                    animation.setRepeatCount(0);
                    animation.setFillAfter(false);
                    descView.setAnimation(animation);
                }

            }
        } else if ("update_time".equals(payload)) {
            // defaultIndex must still be a valid index into giftPackages; only the time text and
            // hourglass change.
            GiftPackage gift_package = group.giftPackages.get(group.defaultIndex);
            updateCountdown(gift_package, group.endTime);
        }
    }
}
