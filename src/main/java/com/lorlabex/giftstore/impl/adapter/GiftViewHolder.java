/*
 * Builds and binds one card of a horizontal gift-package list. The constructor assembles every
 * view in code, scaling dp values by this holder's factor, and bind() fills them from the
 * StoreGroup at the adapter position. A card has three faces: a front (contentLayout with title,
 * banner, price row and count line), a back (descLayout listing the items of the group's
 * defaultIndex package, built on first use by bindDescPanel) and a sold-out layer (built on first
 * use by bindSoldOut). storeGroup.enabled picks front or back, and an empty package list picks
 * sold-out. The buy button, its text, the page dots and both arrows sit on the root above the
 * faces and swap between two layout-param sets depending on the face; clicks on the info icon, buy
 * text, arrows and back button all go to this holder.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.model.ThemeImages;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.widget.GifImageView;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.io.File;
import java.util.List;

/**
 * Holder for one gift-package card; it registers itself as the click listener on the info icon,
 * buy text, both arrows and the back button of the item panel.
 */
public class GiftViewHolder extends KGHolder<GiftViewHolder> implements View.OnClickListener {

    /**
     * The item view itself, cast to RelativeLayout; every root-level view is added here in a fixed
     * order that sets their drawing order.
     */
    private final RelativeLayout root;
    private final ImageView backgroundImage;
    private final RelativeLayout contentLayout;
    public final ImageView infoIcon;
    private final TextView titleText;

    private final GifImageView bannerImage;
    private final TextView goldText;
    private final TextView amountText;
    private final TextView bonusText;

    /**
     * Horizontal row that holds the two stacked gold-label texts and the two stacked amount texts.
     */
    private final LinearLayout priceRow;
    public final TextView buyText;

    private final TextView countText;
    private final ImageView buyButton;

    /**
     * Page-indicator dots, one per package in the group; its adapter is replaced on every bind.
     */
    public final RecyclerView dotRecycler;
    /**
     * Dot placement for the front face: above the buy button with a 60dp bottom margin.
     */
    private final RelativeLayout.LayoutParams recyclerParams;
    /**
     * Dot placement for the item panel: directly above the buy button, with no extra margin.
     */
    private final RelativeLayout.LayoutParams recyclerShownParams;

    public ImageView leftArrow;
    private final RelativeLayout.LayoutParams leftArrowParams;
    public ImageView rightArrow;
    private final RelativeLayout.LayoutParams rightArrowParams;

    /**
     * Arrow placements used while the item panel shows. They sit above the buy button instead of
     * lining up with the top of the dots.
     */
    private final RelativeLayout.LayoutParams leftArrowBottomParams;
    private final RelativeLayout.LayoutParams rightArrowBottomParams;

    /**
     * Recreated on each bind from the package count and defaultIndex.
     */
    public DotIndicatorAdapter adapter;

    /**
     * Item list adapter for the back face; it is created once in bindDescPanel and fed new items
     * on every bindDescPanel call.
     */
    private PropAdapter itemAdapter;

    private RecyclerView tierRecycler;

    private final RelativeLayout descLayout;

    private TextView descText;

    public ImageView descBackground;

    /**
     * Built lazily by bindSoldOut. It stays null for holders that have never shown an empty group,
     * which is why bind() checks it before restoring the other views.
     */
    private RelativeLayout soldOutLayer;
    // The sold-out layer's views that show the bound group: background, title and banner.
    private ImageView themeBack;
    private TextView soldOutTitle;
    private GifImageView giftBanner;

    /**
     * Zero-saturation filter that turns the buy button grey. It is built at most once per holder
     * and reused on later binds.
     */
    private ColorMatrixColorFilter greyFilter;

    /**
     * Multiplier that dpToPx and fontSize apply after their KGGiftStore size conversion.
     */
    private float scale;

    /**
     * The item view must already carry layout params with a concrete width and height, because
     * both are read here and reused for the background, content and panel sizes. The view must
     * also be a RelativeLayout, because of the cast below.
     */
    GiftViewHolder(View itemView, float scale) {
        super(itemView);

        this.scale = scale;

        int itemHeight = itemView.getLayoutParams().height;
        int itemWidth = itemView.getLayoutParams().width;
        // Views added to root are stacked in call order: background, content face, item panel, buy
        // button, buy text, dots, arrows. The sold-out layer is added later, above all of them.
        root = (RelativeLayout) itemView;
        Context context = itemView.getContext();

        ThemeImages themeImages = KGGiftStore.get().getConfig().themeImages;

        // 主背景
        backgroundImage = new ImageView(context);
        backgroundImage.setId(VTools.getId());
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The same params object is shared by backgroundImage and contentLayout, so both get the
        // full card size and are centred.
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
        backParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(backgroundImage, backParams);
        // 内容区域
        contentLayout = new RelativeLayout(context);
        contentLayout.setId(VTools.getId());
        // The content face shares backParams with the background. That gives it a size for the
        // theme background that bind() loads into it as a drawable.
        root.addView(contentLayout, backParams);

        // info
        int topMargin = dpToPx(20);

        infoIcon = new ImageView(context);
        int btnSize = dpToPx(32);
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(btnSize, btnSize);
        infoParams.leftMargin = dpToPx(6);
        infoParams.topMargin = topMargin;
        infoParams.addRule(RelativeLayout.ALIGN_LEFT, backgroundImage.getId());
        contentLayout.addView(infoIcon, infoParams);
        // 加载图片
        String exclamation = themeImages.getBuyNSendMButton();
        // The icon URL comes from the theme config. If loading fails, a bundled asset is used
        // instead.
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(exclamation))
                .setCustomKey(exclamation)
                .size(btnSize)
                .error("android_asset://kg-gift-store/sdk__exclamation_mark.png")
                .into(infoIcon);
        // 点击
        infoIcon.setOnClickListener(this);

        // 字体和颜色
        titleText = new TextView(context);
        titleText.setId(VTools.getId());
        titleText.setMaxLines(2);
        titleText.setGravity(Gravity.CENTER);
        Typeface calistTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/CALIST.TTF");
        titleText.setTypeface(calistTypeface);
        titleText.setTextColor(Color.parseColor("#fff3d1"));
        titleText.setShadowLayer(0.5f, 0.5f, fontSize(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        // Symmetric horizontal padding equal to the icon width plus twice its margin. The centred
        // title therefore never runs under the icon: 32dp + 2 × 6dp = 44dp on each side.
        int textPadding = btnSize + infoParams.leftMargin * 2;
        titleText.setPadding(textPadding, 0, textPadding, 0);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(backParams.width, dpToPx(36.5f));
        titleParams.topMargin = topMargin;
        contentLayout.addView(titleText, titleParams);
        // 礼包中间的背景
        bannerImage = new GifImageView(context);
        bannerImage.setId(VTools.getId());
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Fixed 200dp square banner under the title. Its width is also reused for the count line
        // and the price row so the three columns match.
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(dpToPx(200), dpToPx(200));
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerParams.addRule(RelativeLayout.BELOW, titleText.getId());
        bannerParams.topMargin = dpToPx(6);
        contentLayout.addView(bannerImage, bannerParams);

        Typeface calistBoldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/CALISTB.TTF");

        int bottomBtnHeight = dpToPx(51);
        int padding = dpToPx(7);

        // 剩余次数
        countText = new TextView(context);
        countText.setId(VTools.getId());
        countText.setSingleLine();
        countText.setGravity(Gravity.CENTER);
        int paddingH = dpToPx(15);
        countText.setPadding(paddingH, 0, paddingH, 0);
        RelativeLayout.LayoutParams countParam = new RelativeLayout.LayoutParams(bannerParams.width, dpToPx(25));
        // Raising the count line by the buy-button height plus a 7dp gap keeps it clear of the
        // button, which is anchored to the root bottom, not to this layout.
        countParam.bottomMargin = bottomBtnHeight + padding;
        countParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        countParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.addView(countText, countParam);

        // Translucent black, alpha 190 of 255. It is both the text colour and the shadow colour of
        // the lower copies of the gold and amount labels.
        int black = Color.argb(190, 0, 0, 0);


        // 金币
        int buttonPaddingH = dpToPx(15);
        priceRow = new LinearLayout(context);
        priceRow.setGravity(Gravity.CENTER);
        priceRow.setOrientation(LinearLayout.HORIZONTAL);
        priceRow.setPadding(buttonPaddingH, 0, buttonPaddingH, 0);
        // The price row is stacked directly above the count line, so its vertical position follows
        // from the count line's bottom margin.
        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(bannerParams.width, dpToPx(45));
        priceParams.addRule(RelativeLayout.ABOVE, countText.getId());
        priceParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.addView(priceRow, priceParams);

        // goldParent
        FrameLayout goldParent = new FrameLayout(context);
        priceRow.addView(goldParent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, priceParams.height));

        String gold_str = UIUtil.getString(context, R.string.kg_gift_store__gold);
        goldText = new TextView(context);
        goldText.setId(VTools.getId());
        goldText.setPadding(0, 0, 0, 0);
        goldText.setGravity(Gravity.CENTER_VERTICAL);
        goldText.setSingleLine();
        goldText.setTypeface(calistBoldTypeface);
        goldText.setTextColor(black);
        goldText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (dpToPx(32)));
        // Both paddings were just set to zero, so this sum is 0. The width below therefore depends
        // only on the measured text.
        int paddingHorizontal = goldText.getPaddingLeft() + goldText.getPaddingRight();

        Paint paint = goldText.getPaint();
        float drawTextWidth = paint.measureText(gold_str);
        // The width is the measured label rounded up, plus padding, plus 5px of slack, so the
        // single-line text is not clipped. For example, a measured 80.3px gives 81 + 0 + 5 = 86px.
        // bind() subtracts this width when it sizes the amount text.
        FrameLayout.LayoutParams goldLayoutParams = new FrameLayout.LayoutParams((int) (Math.ceil(drawTextWidth) + paddingHorizontal + 5), priceParams.height);
        goldParent.addView(goldText, goldLayoutParams);
        goldText.setShadowLayer(0.5f, 0.5f, fontSize(2), black);
        goldText.setText(gold_str);

        // gold hl
        TextView hlGoldText = new TextView(context);
        hlGoldText.setPadding(0, 0, 0, 0);
        hlGoldText.setGravity(goldText.getGravity());
        hlGoldText.setSingleLine();
        hlGoldText.setTypeface(goldText.getTypeface());
        hlGoldText.setTextColor(Color.parseColor("#fff7af"));
        hlGoldText.setTextSize(TypedValue.COMPLEX_UNIT_PX, goldText.getTextSize());
        FrameLayout.LayoutParams hlGoldParams = new FrameLayout.LayoutParams(goldLayoutParams.width, goldLayoutParams.height);
        goldParent.addView(hlGoldText, hlGoldParams);

        int[] goldColors = new int[]{Color.parseColor("#fff7af"), Color.parseColor("#e6b13c")};
        float[] goldStops = new float[]{0f, 0.65f};
        // Vertical gradient over the label height. The first colour is at the top, the blend
        // finishes at 65% of the height, and CLAMP fills the rest solid with the second colour.
        LinearGradient goldGradient = new LinearGradient(0, 0, 0, hlGoldParams.height, goldColors, goldStops, Shader.TileMode.CLAMP);
        Paint hlGoldPaint = hlGoldText.getPaint();
        hlGoldPaint.setShader(goldGradient);
        hlGoldText.setText(gold_str);

        // 描述
        FrameLayout amountParent = new FrameLayout(context);
        priceRow.addView(amountParent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, priceParams.height));

        // desc black
        amountText = new TextView(context);
        amountText.setId(VTools.getId());
        amountText.setPadding(0, 0, 0, 0);
        amountText.setGravity(goldText.getGravity());
        amountText.setSingleLine();
        amountText.setTypeface(calistBoldTypeface);
        amountText.setTextColor(black);
        amountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (dpToPx(32)));
        // Wrap-content width, so the amount box grows with the text that bind() fits into it.
        FrameLayout.LayoutParams amountParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, priceParams.height);
        amountParent.addView(amountText, amountParams);
        amountText.setShadowLayer(0.5f, 0.5f, fontSize(2), black);

        // desc hl
        bonusText = new TextView(context);
        bonusText.setPadding(0, 0, 0, 0);
        bonusText.setGravity(amountText.getGravity());
        bonusText.setSingleLine();
        bonusText.setTypeface(goldText.getTypeface());
        bonusText.setTextColor(Color.rgb(255, 205, 64));
        amountParent.addView(bonusText, new FrameLayout.LayoutParams(amountParams.width, amountParams.height));

        int[] bonusColors = new int[]{Color.rgb(255, 255, 177), Color.rgb(255, 205, 64)};
        float[] bonusStops = new float[]{0f, 0.65f};
        // This uses the gold label's height, which equals the price row height, so both gradients
        // span the same vertical range.
        LinearGradient bonusGradient = new LinearGradient(0, 0, 0, hlGoldParams.height, bonusColors, bonusStops, Shader.TileMode.CLAMP);
        bonusText.getPaint().setShader(bonusGradient);

        // The back face covers the full card. Its children are created only on the first
        // bindDescPanel call, and bind() keeps it GONE while the front face shows.
        descLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams descLayoutParams = new RelativeLayout.LayoutParams(backParams.width, backParams.height);
        descLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        root.addView(descLayout, descLayoutParams);

        // buy button
        buyButton = new ImageView(context);
        buyButton.setId(VTools.getId());
        buyButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // The buy button and its text are added to the root, not to a face. They stay visible on
        // both the front and the back.
        RelativeLayout.LayoutParams buyButtonParams = new RelativeLayout.LayoutParams(dpToPx(214), bottomBtnHeight);
        buyButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buyButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buyButtonParams.bottomMargin = dpToPx(8);
        root.addView(buyButton, buyButtonParams);

        buyText = new TextView(context);
        buyText.setId(VTools.getId());
        buyText.setSingleLine();
        buyText.setGravity(Gravity.CENTER);
        buyText.setTextColor(Color.rgb(253, 246, 229));
        buyText.setTypeface(calistBoldTypeface);
        buyText.setShadowLayer(0.5f, 0.5f, fontSize(1.5f), KGGiftStoreViewImpl.SHADOW_COLOR);
        int textPaddingH = dpToPx(15);
        int textPaddingV = dpToPx(8);
        buyText.setPadding(textPaddingH, textPaddingV, textPaddingH, textPaddingV);
        // The buy text is the same size as the button image and is aligned to its top-left corner,
        // so the label overlays the image exactly.
        RelativeLayout.LayoutParams buyTextParams = new RelativeLayout.LayoutParams(buyButtonParams.width, buyButtonParams.height);
        buyTextParams.addRule(RelativeLayout.ALIGN_TOP, buyButton.getId());
        buyTextParams.addRule(RelativeLayout.ALIGN_LEFT, buyButton.getId());
        root.addView(buyText, buyTextParams);
        // Taps land on the text view, which covers the whole button image.
        buyText.setOnClickListener(this);

        // 圆点 recycler
        dotRecycler = new RecyclerView(context);
        dotRecycler.setId(VTools.getId());
        // Item animations and overscroll glow are turned off for the dot strip. Fixed size is
        // declared because the strip's size does not depend on its contents.
        dotRecycler.setClipToPadding(false);
        dotRecycler.setHasFixedSize(true);
        dotRecycler.setItemAnimator(null);
        dotRecycler.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        dotRecycler.setLayoutManager(layoutManager);
        root.addView(dotRecycler);
        // The dot strip starts with the front-face placement; bind() and bindPayload swap between
        // recyclerParams and recyclerShownParams.
        recyclerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dpToPx(24));
        recyclerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        recyclerParams.addRule(RelativeLayout.ABOVE, buyButton.getId());
        recyclerParams.bottomMargin = dpToPx(60);
        dotRecycler.setLayoutParams(recyclerParams);

        recyclerShownParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dpToPx(24));
        recyclerShownParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        recyclerShownParams.addRule(RelativeLayout.ABOVE, buyButton.getId());

        // Adds a 16dp gap to the right of every dot except the last, so spacing appears only
        // between dots. With 3 dots the right offsets are 16dp, 16dp and 0.
        dotRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int currentPosition = parent.getChildAdapterPosition(view);
                // getItemCount() from the State is the current adapter size, so the last index is
                // count - 1.
                if (currentPosition < state.getItemCount() - 1) {
                    outRect.set(0, 0, dpToPx(16), 0);
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }
        });

        int arrowWidth = dpToPx(36);
        int arrowHeight = dpToPx(30);

        // Arrows start aligned to the top of the dot strip at the card's left and right edges.
        // Their images are loaded lazily by updateArrows.
        leftArrow = new ImageView(context);
        leftArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The padding is uneven (5dp outside, 10dp inside) and mirrored on the right arrow, which
        // pushes each glyph toward the card edge within its 36dp-wide touch box.
        leftArrow.setPadding(dpToPx(5), 0, dpToPx(10), 0);
        leftArrowParams = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
        leftArrowParams.addRule(RelativeLayout.ALIGN_TOP, dotRecycler.getId());
        leftArrowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        root.addView(leftArrow, leftArrowParams);
        leftArrow.setOnClickListener(this);

        rightArrow = new ImageView(context);
        rightArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rightArrow.setPadding(dpToPx(10), 0, dpToPx(5), 0);
        rightArrowParams = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
        rightArrowParams.addRule(RelativeLayout.ALIGN_TOP, dotRecycler.getId());
        rightArrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(rightArrow, rightArrowParams);
        rightArrow.setOnClickListener(this);

        // The copy takes only the arrow's width and height, not the top-alignment rule. These
        // params then place the arrow just above the buy button, for use while the item panel
        // shows.
        leftArrowBottomParams = new RelativeLayout.LayoutParams(leftArrow.getLayoutParams());
        leftArrowBottomParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftArrowBottomParams.addRule(RelativeLayout.ABOVE, buyButton.getId());

        rightArrowBottomParams = new RelativeLayout.LayoutParams(rightArrow.getLayoutParams());
        rightArrowBottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightArrowBottomParams.addRule(RelativeLayout.ABOVE, buyButton.getId());
    }

    /**
     * Converts a font size with KGGiftStore.realSizeF, scales it by this holder's factor and
     * truncates it to whole pixels.
     */
    private int fontSize(float font) {
        return (int) (KGGiftStore.realSizeF(font) * scale);
    }

    /**
     * Shows the back face for the group at position. It moves the arrows and dots to their
     * above-button placement, shows the group name and loads the items of the group's defaultIndex
     * package.
     */
    private void bindDescPanel(ActivityInfo activityInfo, int position) {
        int childCount = descLayout.getChildCount();
        // 第一次绑定才插入其他控件
        if (childCount == 0) {
            Context context = itemView.getContext();
            ThemeImages themeImages = KGGiftStore.get().getConfig().themeImages;
            int topMargin = dpToPx(20);
            // desc back
            descBackground = new ImageView(context);
            int btnSize = dpToPx(34);
            RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(btnSize, btnSize);
            descParams.leftMargin = dpToPx(5);
            descParams.topMargin = topMargin;
            descLayout.addView(descBackground, descParams);
            // 加载图片
            String desc_back = themeImages.getBuyNSendMBackButton();
            ImgLoader.load(GiftImageUrlUtil.getImageUrl(desc_back))
                    .setCustomKey(desc_back)
                    .size(btnSize)
                    .error("android_asset://kg-gift-store/sdk__desc_back.png")
                    .into(descBackground);
            descBackground.setOnClickListener(this);

            ViewGroup.LayoutParams layoutParams = descLayout.getLayoutParams();

            // desc text
            descText = new TextView(context);
            descText.setId(VTools.getId());
            descText.setSingleLine();
            descText.setGravity(Gravity.CENTER);
            descText.setTypeface(FontHelper.getTitleTypeface());
            descText.setTextColor(Color.parseColor("#fff3d1"));
            descText.setShadowLayer(0.5f, 0.5f, fontSize(2), KGGiftStoreViewImpl.SHADOW_COLOR);
            // Same symmetric padding as the front title: 34dp + 2 × 5dp = 44dp on each side,
            // keeping the centred name clear of the back button.
            int textPadding = btnSize + descParams.leftMargin * 2;
            descText.setPadding(textPadding, 0, textPadding, 0);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(layoutParams.width, dpToPx(36.5f));
            titleParams.topMargin = topMargin;
            descLayout.addView(descText, titleParams);

            // tier recycler
            tierRecycler = new RecyclerView(context);
            int textPaddingH = dpToPx(16);
            int textPaddingV = dpToPx(6);
            tierRecycler.setPadding(textPaddingH, textPaddingV, textPaddingH, textPaddingV);
            tierRecycler.setClipToPadding(false);
            tierRecycler.setHasFixedSize(true);
            tierRecycler.setItemAnimator(null);
            tierRecycler.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            tierRecycler.setLayoutManager(layoutManager);

            // The item list is the panel width minus fontSize(20) and is fixed at 270dp tall,
            // centred under the name.
            RelativeLayout.LayoutParams tierParams = new RelativeLayout.LayoutParams(layoutParams.width - fontSize(20), dpToPx(270));
            tierParams.addRule(RelativeLayout.BELOW, descText.getId());
            tierParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            descLayout.addView(tierRecycler, tierParams);

            int leftPadding = dpToPx(8);
            // The item width handed to the adapter is the list width minus 8dp on each side.
            itemAdapter = new PropAdapter(tierParams.width - leftPadding * 2);
            // On a tap, opens GiftStoreHelper's popup in the activity's content view for the
            // tapped item of the card's current default package.
            itemAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(KGHolder holder, View v, int itemPosition) {
                    ViewGroup activityContentView = KGTools.getActivityContentView(KGTools.getActivity());
                    int[] location = new int[2];
                    v.getLocationInWindow(location);
                    // The x coordinate is moved from the tapped view's left edge to its right
                    // edge, in window coordinates, so the popup is anchored beside the item.
                    location[0] += v.getWidth();
                    // The tapped item is looked up from this card's group at click time, since
                    // the holder may have been rebound to another card.
                    StoreGroup storeGroup = ((PackAdapter) getAdapter()).getData().get(getLayoutPosition());
                    int defaultIndex = storeGroup.defaultIndex;
                    GiftPackage giftPackage = storeGroup.giftPackages.get(defaultIndex);
                    GiftStoreHelper.showPopup(activityContentView, location, giftPackage.items.get(itemPosition));
                }
            });
            tierRecycler.setAdapter(itemAdapter);

            // The panel background is loaded as a drawable into descLayout itself, sized to the
            // panel, with a bundled image as fallback.
            String small_bg = themeImages.getBuyNSendMSmallMaskLayer();
            ImgLoader.load(GiftImageUrlUtil.getImageUrl(small_bg))
                    .setCustomKey(small_bg)
                    .asDrawable()
                    .size(layoutParams.width, layoutParams.height)
                    .error("android_asset://kg-gift-store/sdk__buy_n_send_m_desc_bg.png")
                    .into(descLayout);

            // A second theme image is loaded as the item list's own background. It has no error
            // fallback, so a failed load leaves the list without a background.
            String large_bg = themeImages.getBuyNSendMSmallMaskLayer1();
            ImgLoader.load(GiftImageUrlUtil.getImageUrl(large_bg))
                    .setCustomKey(large_bg)
                    .asDrawable()
                    .size(tierParams.width, tierParams.height)
                    .into(tierRecycler);
        }
        // Every call re-reads the group and its defaultIndex package, so a rebind to a different
        // card or package shows current data even though the views are reused.
        descLayout.setVisibility(View.VISIBLE);
        StoreGroup storeGroup = activityInfo.groups.get(position);
        int defaultIndex = storeGroup.defaultIndex;
        GiftPackage giftPackage = storeGroup.giftPackages.get(defaultIndex);

        ViewGroup.LayoutParams layoutParams = descText.getLayoutParams();
        // The paint is set to fontSize(20) before TvUtil.autoFitMoreLine is given the text and the
        // text view's box.
        descText.getPaint().setTextSize(fontSize(20));
        TvUtil.autoFitMoreLine(descText, storeGroup.name, layoutParams.width, layoutParams.height);

        // Moves the arrows and dots from the dot-row placement to the placement just above the buy
        // button. bind() and bindPayload switch them back when the front face shows.
        leftArrow.setLayoutParams(leftArrowBottomParams);
        rightArrow.setLayoutParams(rightArrowBottomParams);
        dotRecycler.setLayoutParams(recyclerShownParams);

        // The item list is replaced with the default package's items and fully refreshed.
        itemAdapter.updateAllData(giftPackage.items);
        itemAdapter.notifyDataSetChanged();

        // Resets the scroll so a reused holder does not keep the previous card's scroll offset.
        tierRecycler.scrollToPosition(0);

    }

    /**
     * Sets the dot and arrow visibility for a group. Arrows are hidden at the ends of the package
     * range, and their images are loaded only the first time they are shown.
     */
    private void updateArrows(StoreGroup storeGroup) {
        // 左右两边的箭头
        if (storeGroup.isPageTurn == 0) {
            // The hide runs only while at least one arrow is visible.
            if (leftArrow.getVisibility() == View.VISIBLE || rightArrow.getVisibility() == View.VISIBLE) {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
                dotRecycler.setVisibility(View.INVISIBLE);
            }
        } else {
            dotRecycler.setVisibility(View.VISIBLE);
            // 需要翻页的箭头
            if (storeGroup.defaultIndex == 0) {
                leftArrow.setVisibility(View.GONE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                // The arrow image is loaded only while the view has no drawable. Later binds reuse
                // it.
                if (leftArrow.getDrawable() == null) {
                    ImgLoader.load("android_asset://kg-gift-store/sdk__left_arrow_2.png")
                            .size(leftArrow.getLayoutParams().width, leftArrow.getLayoutParams().height)
                            .into(leftArrow);
                }
            }
            if (storeGroup.defaultIndex == storeGroup.giftPackages.size() - 1) {
                rightArrow.setVisibility(View.GONE);
            } else {
                rightArrow.setVisibility(View.VISIBLE);
                if (rightArrow.getDrawable() == null) {
                    ImgLoader.load("android_asset://kg-gift-store/sdk__right_arrow_2.png")
                            .size(rightArrow.getLayoutParams().width, rightArrow.getLayoutParams().height)
                            .into(rightArrow);
                }
            }
        }
    }

    /**
     * Binds the card at position. The first card gets paddingLeft as its left margin and every
     * later card gets padding. An empty package list shows the sold-out layer; otherwise the front
     * or back face is shown according to storeGroup.enabled.
     */
    void bind(ActivityInfo activityInfo, int position, int paddingLeft, int padding) {

        // 宽度和间隔
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // Only the first card uses paddingLeft, which sets the list's leading inset; the rest get
        // padding, which sets the gap between cards.
        if (position == 0) {
            layoutParams.leftMargin = paddingLeft;
        } else {
            layoutParams.leftMargin = padding;
        }
        itemView.setLayoutParams(layoutParams);

        // 配置
        ThemeImages themeImages = KGGiftStore.get().getConfig().themeImages;
        StoreGroup storeGroup = activityInfo.groups.get(position);
        List<GiftPackage> giftPackages = storeGroup.giftPackages;
        // A null or empty package list takes the sold-out path. The overlay is shown and the dots,
        // arrows and buy controls are hidden without being removed, so a later bind can restore
        // them.
        if (giftPackages == null || giftPackages.isEmpty()) {
            bindSoldOut(activityInfo, position);
            dotRecycler.setVisibility(View.INVISIBLE);
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
            buyButton.setVisibility(View.INVISIBLE);
            buyText.setVisibility(View.INVISIBLE);
            return;
        }

        // A holder that once showed the sold-out layer may now be bound to a group with packages.
        // This undoes everything the sold-out path hid before the normal bind continues.
        if (soldOutLayer != null) {
            soldOutLayer.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            dotRecycler.setVisibility(View.VISIBLE);
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.VISIBLE);
            buyText.setVisibility(View.VISIBLE);
        }

        // 底部按钮背景
        ViewGroup.LayoutParams btnLayoutParams = buyButton.getLayoutParams();
        // The buy button image comes from the theme, with a bundled image as fallback.
        String button_bg = themeImages.getBuyNSendMButtonBg();
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(button_bg))
                .setCustomKey(button_bg)
                .size(btnLayoutParams.width, btnLayoutParams.height)
                .error("android_asset://kg-gift-store/sdk__big_btn.png")
                .into(buyButton);

        // The package shown on the card is the one at defaultIndex. That index must be within
        // giftPackages, or this get throws.
        GiftPackage giftPackage = storeGroup.giftPackages.get(storeGroup.defaultIndex);

        // 内容区域背景
        String back_bg = themeImages.getBuyNSendMGiftBackground(position);
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(back_bg))
                .setCustomKey(back_bg)
                .asDrawable()
                .size(contentLayout.getLayoutParams().width, contentLayout.getLayoutParams().height)
                .error("android_asset://kg-gift-store/sdk__def_buy_n_send_m_item_bg.png")
                .placeholder("android_asset://kg-gift-store/sdk__def_buy_n_send_m_item_bg.png")
                .into(contentLayout);

        // 顶端标题文字
        ViewGroup.LayoutParams viewParams = titleText.getLayoutParams();
        // Each text below gets a starting paint size, and then the TvUtil fit call is given the
        // text and the view's layout width and height.
        titleText.getPaint().setTextSize(fontSize(20));
        TvUtil.autoFitMoreLine(titleText, storeGroup.name, viewParams.width, viewParams.height);

        // 礼包中间的图片
        viewParams = bannerImage.getLayoutParams();
        String banner_bg = storeGroup.getPackageBackground();
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(banner_bg))
                .setCustomKey(banner_bg)
                .asGif()
                .size(viewParams.width, viewParams.height)
                .error("android_asset://kg-gift-store/sdk__def_big_banner.png")
                .placeholder("android_asset://kg-gift-store/sdk__def_big_banner.png")
                .into(bannerImage);

        // 购买按钮文字
        viewParams = buyText.getLayoutParams();
        // The buy label is a Spanned value from the package, fitted with the HTML-aware TvUtil
        // call.
        buyText.getPaint().setTextSize(fontSize(30));
        TvUtil.autoFitHtml(buyText, giftPackage.getGoldSpanned(), viewParams.width, viewParams.height);

        // 剩余次数
        viewParams = countText.getLayoutParams();
        countText.getPaint().setTextSize(fontSize(18));
        String countStr;
        // Any times value of 0 or below, except -1, takes the zero-remaining branch: the count
        // reads 0 in orange and the buy button is greyed. For example, times = 0 leads here, while
        // -1 and 3 take the other branch.
        if (giftPackage.times <= 0 && giftPackage.times != -1) {
            countText.setTextColor(Color.rgb(253, 137, 0));
            Context context = countText.getContext();
            String def_countStr = UIUtil.getString(context, R.string.kg_gift_store__remaining_count);
            countStr = StrUtil.format(def_countStr, "{0}", "0");
            // Built once per holder. Setting saturation to 0 in the matrix turns the button image
            // greyscale.
            if (greyFilter == null) {
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0);
                colorMatrix.setSaturation(0);
                greyFilter = new ColorMatrixColorFilter(colorMatrix);
            }
            buyButton.setColorFilter(greyFilter);
        } else {
            countText.setTextColor(Color.rgb(186, 173, 130));
            Context context = countText.getContext();
            // The other branch formats a two-placeholder string, with needTimes for {0} and
            // activityInfo.rules[1] for {1}, so rules must have at least two entries.
            String def_countStr = UIUtil.getString(context, R.string.kg_gift_store__buy_m_more_get_n_extra);
            String[] keys = {"{0}", "{1}"};
            countStr = StrUtil.format(def_countStr, keys, giftPackage.needTimes, activityInfo.rules[1]);
            if (greyFilter == null) {
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0);
                colorMatrix.setSaturation(0);
                greyFilter = new ColorMatrixColorFilter(colorMatrix);
            }
            // The button filter is cleared so a recycled holder that showed a zero count does not
            // stay grey.
            buyButton.clearColorFilter();
        }

        TvUtil.autoFitText(countText, countStr, viewParams.width, viewParams.height);

        // 单个控件的宽度
        int textWidth = priceRow.getLayoutParams().width - priceRow.getPaddingLeft() - priceRow.getPaddingRight() - goldText.getLayoutParams().width;
        // desc的文字
        String bonusStr = GiftStoreHelper.formatWithSeparator(giftPackage.gold, " +");

        ViewGroup.LayoutParams bonusParams = bonusText.getLayoutParams();
        bonusText.getPaint().setTextSize(fontSize(32));
        TvUtil.autoFitText(bonusText, bonusStr, textWidth, bonusParams.height);
        // The highlight copy is fitted first, and the dark copy takes the resulting size, so the
        // two stacked texts match glyph for glyph.
        amountText.getPaint().setTextSize(bonusText.getTextSize());
        amountText.setText(bonusStr);

        // A new dot adapter is made on each bind from the package count and the selected index.
        adapter = new DotIndicatorAdapter(storeGroup.giftPackages.size(), storeGroup.defaultIndex);
        dotRecycler.setAdapter(adapter);

        updateArrows(storeGroup);

        // 是否反转
        if (storeGroup.enabled) {
            descLayout.setVisibility(View.GONE);
            leftArrow.setLayoutParams(leftArrowParams);
            rightArrow.setLayoutParams(rightArrowParams);
            dotRecycler.setLayoutParams(recyclerParams);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            bindDescPanel(activityInfo, position);
            contentLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Partial rebind. Only the "reverse" payload is acted on, switching between the front face and
     * the item panel exactly as the end of bind() does, without reloading images or texts; any
     * other payload does nothing.
     */
    void bindPayload(ActivityInfo activityInfo, int position, Object payload) {
        // Literal-first equals keeps a null payload from throwing.
        if ("reverse".equals(payload)) {
            StoreGroup storeGroup = activityInfo.groups.get(position);
            if (storeGroup.enabled) {
                descLayout.setVisibility(View.GONE);
                leftArrow.setLayoutParams(leftArrowParams);
                rightArrow.setLayoutParams(rightArrowParams);
                dotRecycler.setLayoutParams(recyclerParams);
                contentLayout.setVisibility(View.VISIBLE);
            } else {
                bindDescPanel(activityInfo, position);
                contentLayout.setVisibility(View.INVISIBLE);
            }
            return;
        }

    }

    /**
     * Shows the sold-out overlay for the group at position. Its views are built on the first call,
     * and later calls refresh the background, title and banner and show the overlay again.
     */
    private void bindSoldOut(ActivityInfo activityInfo, int position) {

        StoreGroup storeGroup = activityInfo.groups.get(position);
        ThemeImages themeImages = KGGiftStore.get().getConfig().themeImages;
        // The sold-out layer is built only once per holder. Every bind refreshes its title,
        // background and banner from the group bound now.
        if (soldOutLayer == null || soldOutLayer.getChildCount() == 0) {

            int width = itemView.getLayoutParams().width;
            int height = itemView.getLayoutParams().height;
            RelativeLayout rootParent = (RelativeLayout) itemView;
            Context context = rootParent.getContext();

            // The layer is added to the root after every view the constructor created, so it is
            // drawn on top of the whole card, buy controls and arrows included.
            soldOutLayer = new RelativeLayout(context);
            ViewGroup.LayoutParams parentParams = new ViewGroup.LayoutParams(width, height);
            rootParent.addView(this.soldOutLayer, parentParams);

            // 主背景
            themeBack = new ImageView(context);
            themeBack.setId(VTools.getId());
            themeBack.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(width, height);
            backParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            soldOutLayer.addView(themeBack, backParams);

            // info
            ImageView infoIcon = new ImageView(context);
            infoIcon.setId(VTools.getId());

            int btnSize = dpToPx(32);
            RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(btnSize, btnSize);
            infoParams.leftMargin = dpToPx(6);
            infoParams.topMargin = fontSize(20);
            infoParams.addRule(RelativeLayout.ALIGN_LEFT, themeBack.getId());
            soldOutLayer.addView(infoIcon, infoParams);
            // 加载图片
            String exclamation = themeImages.getBuyNSendMButton();
            ImgLoader.load(GiftImageUrlUtil.getImageUrl(exclamation))
                    .setCustomKey(exclamation)
                    .size(btnSize)
                    .error("android_asset://kg-gift-store/sdk__exclamation_mark.png")
                    .into(infoIcon);

            // 字体和颜色
            soldOutTitle = new TextView(context);
            soldOutTitle.setId(VTools.getId());
            soldOutTitle.setMaxLines(2);
            soldOutTitle.setGravity(Gravity.CENTER);
            Typeface calistTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/CALIST.TTF");
            soldOutTitle.setTypeface(calistTypeface);
            soldOutTitle.setTextColor(Color.parseColor("#fff3d1"));
            soldOutTitle.setShadowLayer(0.5f, 0.5f, fontSize(2), KGGiftStoreViewImpl.SHADOW_COLOR);
            int textPadding = btnSize + infoParams.leftMargin * 2;
            soldOutTitle.setPadding(textPadding, 0, textPadding, 0);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(backParams.width, dpToPx(36.5f));
            // Here the title is aligned to the top of the icon rather than given a top margin as
            // on the front face.
            titleParams.addRule(RelativeLayout.ALIGN_TOP, infoIcon.getId());
            soldOutLayer.addView(soldOutTitle, titleParams);

            // 礼包中间的背景
            giftBanner = new GifImageView(context);
            giftBanner.setId(VTools.getId());
            giftBanner.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(dpToPx(200), dpToPx(200));
            bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bannerParams.addRule(RelativeLayout.BELOW, soldOutTitle.getId());
            bannerParams.topMargin = dpToPx(6);
            soldOutLayer.addView(giftBanner, bannerParams);

            int soldWidth = dpToPx(109);
            int soldHeight = dpToPx(63);
            int marginBottom = dpToPx(22);
            RelativeLayout.LayoutParams soldParams = new RelativeLayout.LayoutParams(soldWidth, soldHeight);
            soldParams.bottomMargin = marginBottom;
            soldParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            soldParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // A full-card mask image is drawn over the background, title and banner. The sold-out
            // badge and its text are added after it, so they sit on top.
            ImageView backImage = new ImageView(context);
            ViewGroup.LayoutParams backImageParams = new ViewGroup.LayoutParams(width, height);
            soldOutLayer.addView(backImage, backImageParams);
            ImgLoader.load("android_asset://kg-gift-store/sdk__buy_n_send_m_mask.png")
                    .into(backImage);
            // Setting a click listener, even null, marks the view clickable. The mask therefore
            // consumes taps instead of passing them to views underneath.
            backImage.setOnClickListener(null);

            ImageView soldFront = new ImageView(context);
            soldFront.setId(VTools.getId());
            soldOutLayer.addView(soldFront, soldParams);

            ImgLoader.load("android_asset://kg-gift-store/sdk__sold_out_bg.png")
                    .size(soldParams.width, soldParams.height)
                    .into(soldFront);

            TextView soldOutTextView = new TextView(context);
            soldOutTextView.setId(VTools.getId());
            soldOutTextView.setSingleLine();
            soldOutTextView.setGravity(Gravity.CENTER);
            // The sold-out label is tilted 10 degrees counter-clockwise and shares the badge's
            // params, so it sits centred on the badge image.
            soldOutTextView.setRotation(-10);
            soldOutTextView.setTypeface(FontHelper.getSoldOutTypeface());
            soldOutTextView.setTextColor(Color.parseColor("#ddc78d"));
            soldOutLayer.addView(soldOutTextView, soldParams);
            soldOutTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize(22));
            String soldOutStr = UIUtil.getString(context, "kg_gift_store__sold_out_new");
            TvUtil.autoFitText(soldOutTextView, soldOutStr, soldParams.width, soldParams.height);
        }
        // 主背景
        String def_background = themeImages.getBuyNSendMGiftBackground(position);
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(def_background))
                .setCustomKey(def_background)
                .size(themeBack.getLayoutParams().width, themeBack.getLayoutParams().height)
                .error("android_asset://kg-gift-store/sdk__def_buy_n_send_m_item_bg.png")
                .placeholder("android_asset://kg-gift-store/sdk__def_buy_n_send_m_item_bg.png")
                .into(themeBack);
        // soldOutTitle
        ViewGroup.LayoutParams titleParams = soldOutTitle.getLayoutParams();
        soldOutTitle.getPaint().setTextSize(fontSize(20));
        TvUtil.autoFitMoreLine(soldOutTitle, storeGroup.name, titleParams.width, titleParams.height);
        // banner
        ViewGroup.LayoutParams bannerParams = giftBanner.getLayoutParams();
        // The fallback banner is the theme's package background as a cached file from
        // GiftStoreHelper, used as both placeholder and error image.
        File def_banner = GiftStoreHelper.getCacheFile(themeImages.getBuyNSendMPackageBackground());
        String banner_bg = storeGroup.getPackageBackground();
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(banner_bg))
                .setCustomKey(banner_bg)
                .asGif()
                .size(bannerParams.width, bannerParams.height)
                .placeholder(def_banner)
                .error(def_banner)
                .into(giftBanner);
        // The front face is hidden but keeps its layout space.
        soldOutLayer.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Converts a dp value with KGGiftStore.realSize, scales it by this holder's factor and
     * truncates it to whole pixels.
     */
    private int dpToPx(float dp) {
        return (int) (KGGiftStore.realSize(dp) * scale);
    }
}
