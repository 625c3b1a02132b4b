/*
 * Builds and fills one card in the gift store's horizontal list, for a single StoreGroup. The
 * constructor builds every view in code, sized through realSize, and places them with
 * RelativeLayout rules that refer to sibling ids. bind then fills the card from the group's
 * default GiftPackage, or, when the group is disabled, switches the card to a scrollable
 * description overlay. bindPayload handles two partial refreshes: the "desc" payload toggles that
 * overlay with a fade, and "update_time" redraws only the countdown line. The alert icon, buy
 * text, both arrows and the overlay's close button all send their clicks to this holder's onClick.
 */
package com.lorlabex.giftstore.impl.adapter;

import static com.lorlabex.giftstore.KGGiftStore.realSize;
import static com.lorlabex.giftstore.KGGiftStore.realSizeF;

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

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.model.Coupon;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.ui.BaseGiftStoreView;
import com.lorlabex.giftstore.ui.GradientTextView;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.imgloader.widget.GifImageView;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

public final class GiftPackageHolder extends KGHolder<GiftPackageHolder> implements View.OnClickListener {

    private final RelativeLayout rootLayout;
    /**
     * Card background, sized in the constructor to the item height minus the top strip. Its id
     * anchors the alert icon.
     */
    private final ImageView giftImage;//背景
    /**
     * Animated banner at the top-left of the card. The gold strip and discount widgets are laid
     * out BELOW it, so it must keep its id.
     */
    private final GifImageView giftGifImage;
    /**
     * Public so other classes can tell which view was clicked. It is shown only when the bound
     * group has a non-empty desc.
     */
    public final View alertIcon;
    private final ImageView labelImage;
    private final GradientTextView labelText;
    private final GradientTextView nameText;
    /**
     * Created lazily by showDesc, so it stays null until a disabled group or a "desc" payload is
     * first bound. bind null-checks it before hiding it.
     */
    private TextView descText;
    /**
     * Created together with descText in showDesc and null until then.
     */
    public ImageView descCloseButton;
    private final ImageView goldBgImage;

    private final ImageView discountImage;
    private final TextView discountText;
    private final TextView discountShadowText;

    private final TextView goldText;
    private final TextView goldShadowText;

    /**
     * Feeds the vertical item list inside the card. bind refills it from the default package's
     * items on every full bind.
     */
    private final ChainItemAdapter chainAdapter;

    /**
     * Public, like the arrows, so click handling can compare against it. bind disables it once the
     * package is claimed.
     */
    public final TextView buyText;
    /**
     * Sits to the left of buyText inside the button row. It uses GONE rather than INVISIBLE so
     * that, when hidden, the text centres alone in the row.
     */
    private final ImageView couponIcon;
    public final ImageView leftArrow;
    public final ImageView rightArrow;

    private final TextView timeText;
    private final ImageView timeIcon;
    /**
     * Reused for every updateTime call and cleared at its start, so text from the previous bind
     * never leaks into the next one.
     */
    private final StringBuilder timeBuilder;

    /**
     * Expects itemView to be a RelativeLayout whose layout params already hold a concrete height.
     * Both are read here without checks: the cast fails for any other view type, and the height
     * feeds the background size.
     */
    GiftPackageHolder(View itemView) {
        super(itemView);
        RelativeLayout.LayoutParams rlp;
        rootLayout = (RelativeLayout) itemView;
        int topMargin = 30;
        // The background fills the item height minus the scaled 30-unit strip. The name plate and
        // alert icon overhang into that strip.
        int bgHeight = itemView.getLayoutParams().height - realSize(topMargin);
        Context context = itemView.getContext();
        Typeface calistb = Typeface.createFromAsset(context.getAssets(), "fonts/CALISTB.TTF");
        int bgWidth = realSize(326);//背景宽
        int dp60 = realSize(60);
        giftImage = new ImageView(context);
        // Generated ids are needed wherever a RelativeLayout rule must point at this view.
        // alertIcon aligns to giftImage through this id.
        giftImage.setId(VTools.getId());
        giftImage.setScaleType(ImageView.ScaleType.FIT_XY);
        rlp = new RelativeLayout.LayoutParams(bgWidth, bgHeight);
        rlp.topMargin = realSize(topMargin);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayout.addView(giftImage, rlp);

        giftGifImage = new GifImageView(context);
        giftGifImage.setId(VTools.getId());
        giftGifImage.setScaleType(ImageView.ScaleType.FIT_XY);
        int gifWidth = realSize(360);
        int gifHeight = realSize(189);
        rlp = new RelativeLayout.LayoutParams(gifWidth, gifHeight);
        rlp.leftMargin = realSize(16);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rootLayout.addView(giftGifImage, rlp);

        //感叹号图片
        int iconSize = realSize(38);
        alertIcon = new View(context);
        rlp = new RelativeLayout.LayoutParams(iconSize, iconSize);
        // Negative top and right margins push the icon past giftImage's top-right corner, so it
        // overhangs the background edge instead of sitting inside it.
        rlp.topMargin = (-realSize(10));
        rlp.rightMargin = (-realSize(5));
        rlp.addRule(RelativeLayout.ALIGN_TOP, giftImage.getId());
        rlp.addRule(RelativeLayout.ALIGN_RIGHT, giftImage.getId());
        rootLayout.addView(alertIcon, rlp);
        // The drawable is loaded asynchronously into a plain View at iconSize, so the icon is
        // blank until the load completes.
        ImgLoader.load("android_asset://kg-gift-store/" + "sdk__exclamation_mark.png")
                .size(iconSize)
                .asDrawable()
                .into(alertIcon);
        alertIcon.setOnClickListener(this);

        //礼包名称nameText
        int nameWidth = bgWidth - realSize(40);
        int dp51 = realSize(51);
        nameText = new GradientTextView(context);
        int padding = realSize(3);
        // Padding sets where the name text sits inside the plate: dp60 - dp51/3 on the left,
        // iconSize on the right and 3 units vertically. maxLines of 2 caps how far autoFitMoreLine
        // can wrap it in bind.
        nameText.setPadding(dp60 - dp51 / 3, padding, iconSize, padding);
        nameText.setMaxLines(2);
        nameText.setGravity(Gravity.CENTER_VERTICAL);
        nameText.setTypeface(FontHelper.getTypeface());
        nameText.setTextColor(Color.parseColor("#ffc23c"));
        // setKgShadow and setKgShader are GradientTextView methods, called instead of the plain
        // TextView shadow and paint shader.
        nameText.setKgShadow(0.5f, 0.5f, realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        rlp = new RelativeLayout.LayoutParams(nameWidth, dp51);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The plate starts 8 units above the background's top edge (30 - 8 = 22 from the item
        // top), so it straddles that edge.
        rlp.topMargin = (realSize(topMargin) - realSize(8));
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The gradient runs vertically from 0 to the plate height dp51 in the view's own
        // coordinates. It shades each line from the first colour at the top to the second at the
        // bottom and clamps past the ends.
        nameText.setKgShader(new LinearGradient(0, 0, 0, rlp.height, Color.parseColor("#ffec91"), Color.parseColor("#ffc23c"), Shader.TileMode.CLAMP));
        rootLayout.addView(nameText, rlp);
        ImgLoader.load("android_asset://kg-gift-store/" + "sdk__small_gift_pkg_name_bg.png").size(nameWidth, dp51).asDrawable().into(nameText);

        //左上角标签
        labelImage = new ImageView(context);
        labelImage.setId(VTools.getId());
        labelImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The corner label image is a dp60 square pinned near the item's top-left. labelText is
        // laid over it with identical size through ALIGN_LEFT and ALIGN_TOP on its id.
        rlp = new RelativeLayout.LayoutParams(dp60, dp60);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.leftMargin = realSize(12);
        rlp.topMargin = realSize(16);
        rootLayout.addView(labelImage, rlp);

        //标签文字
        labelText = new GradientTextView(context);
        labelText.setPadding(0, 0, 0, 0);
        labelText.setGravity(Gravity.CENTER);
        labelText.setTextColor(Color.parseColor("#ffc23c"));
        labelText.setSingleLine();
        labelText.setTypeface(calistb);
        rlp = new RelativeLayout.LayoutParams(dp60, dp60);
        rlp.addRule(RelativeLayout.ALIGN_LEFT, labelImage.getId());
        rlp.addRule(RelativeLayout.ALIGN_TOP, labelImage.getId());
        labelText.setKgShader(new LinearGradient(0, 0, 0, rlp.height, Color.parseColor("#ffec91"), Color.parseColor("#ffc23c"), Shader.TileMode.CLAMP));
        labelText.setKgShadow(0.5f, 0.5f, realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        rootLayout.addView(labelText, rlp);
        //黄金道具+折扣标签
        int dp337 = realSize(337);
        int dp69 = realSize(69);
        RelativeLayout goldLayout = new RelativeLayout(context);
        goldLayout.setId(VTools.getId());
        rlp = new RelativeLayout.LayoutParams(dp337, dp69);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.BELOW, giftGifImage.getId());
        // The -3 margin tucks the gold strip slightly under the banner's bottom edge. The discount
        // tag reuses this value below.
        rlp.topMargin = (-realSize(3));
        rootLayout.addView(goldLayout, rlp);

        //黄金道具背景
        goldBgImage = new ImageView(context);
        goldBgImage.setScaleType(ImageView.ScaleType.FIT_XY);
        goldLayout.addView(goldBgImage, new RelativeLayout.LayoutParams(rlp.width, rlp.height));
        // The strip's top margin is saved here, before rlp is reassigned, because the discount
        // tag's offset is computed from it.
        int goldLayoutTopMargin = rlp.topMargin;
        discountImage = new ImageView(context);
        int dp100 = realSize(100);
        rlp = new RelativeLayout.LayoutParams(dp100, dp100);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.BELOW, giftGifImage.getId());
        // Centres the discount tag vertically on the gold strip's top edge. In unscaled units the
        // margin is -100/2 + (-3) = -53, so half the tag rises above that edge.
        rlp.topMargin = -rlp.height / 2 + goldLayoutTopMargin;
        rootLayout.addView(discountImage, rlp);

        //discount折扣
        int dp4 = realSize(4);
        discountText = new TextView(context);
        discountText.setId(VTools.getId());
        discountText.setPadding(dp4, 0, dp4, 0);
        discountText.setGravity(Gravity.CENTER);
        discountText.setSingleLine();
        discountText.setRotation(-20);
        discountText.setTypeface(calistb);
        discountText.setShadowLayer(0.5f, 0.5f, realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        // The discount text copies the tag's size, alignment and margin, so it covers
        // discountImage exactly. The -20 rotation tilts the number to match the tag.
        RelativeLayout.LayoutParams discountTextParams = new RelativeLayout.LayoutParams(rlp.width, rlp.height);
        discountTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        discountTextParams.addRule(RelativeLayout.BELOW, giftGifImage.getId());
        discountTextParams.topMargin = rlp.topMargin;
        rootLayout.addView(discountText, discountTextParams);

        // A second copy of the discount text, added after discountText so it draws on top. It
        // copies padding, rotation and typeface so the glyphs line up, and only its paint shader
        // and colour differ.
        discountShadowText = new TextView(context);
        discountShadowText.setPadding(discountText.getPaddingLeft(), discountText.getPaddingTop(), discountText.getPaddingRight(), discountText.getPaddingBottom());
        discountShadowText.setGravity(Gravity.CENTER);
        discountShadowText.setSingleLine();
        discountShadowText.setRotation(discountText.getRotation());
        discountShadowText.setTypeface(discountText.getTypeface());
        discountShadowText.setTextColor(Color.parseColor("#fff7de"));
        RelativeLayout.LayoutParams paramsShadowDiscount = new RelativeLayout.LayoutParams(discountTextParams.width, discountTextParams.height);
        paramsShadowDiscount.addRule(RelativeLayout.ALIGN_TOP, discountText.getId());
        paramsShadowDiscount.addRule(RelativeLayout.ALIGN_LEFT, discountText.getId());
        rootLayout.addView(discountShadowText, paramsShadowDiscount);
        // The gradient stops are positions along the view height (0 and 0.3 of
        // paramsShadowDiscount.height). Below the last stop, CLAMP repeats the end colour.
        Shader discountShadowShader = new LinearGradient(0, 0, 0, paramsShadowDiscount.height, new int[]{Color.parseColor("#fff7de"), Color.parseColor("#fff7de")}, new float[]{0, 0.3f}, Shader.TileMode.CLAMP);
        discountShadowText.getPaint().setShader(discountShadowShader);

        int goldIconSize = realSize(54);
        //黄金道具的小图标
        View goldIcon = new View(context);
        rlp = new RelativeLayout.LayoutParams(goldIconSize, goldIconSize);
        rlp.leftMargin = realSize(15);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        goldLayout.addView(goldIcon, rlp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__icon_small_gold.png")
                .asDrawable()
                .size(goldIconSize)
                .into(goldIcon);

        //黄金道具数量
        padding = realSize(5);
        goldText = new TextView(context);
        goldText.setId(VTools.getId());
        goldText.setPadding(padding, padding, 0, padding);
        goldText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        goldText.setSingleLine();
        goldText.setTypeface(calistb);
        goldText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(29));
        goldText.setShadowLayer(0.5f, 0.5f, realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        int dp200 = realSize(200);
        rlp = new RelativeLayout.LayoutParams(dp200, goldIconSize);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Starts the text just right of the gold icon, at the icon size plus the icon's own left
        // margin: 54 + 15 = 69 unscaled units.
        rlp.leftMargin = (goldIconSize + ((RelativeLayout.LayoutParams) goldIcon.getLayoutParams()).leftMargin);
        goldLayout.addView(goldText, rlp);
        // Sizes goldText once, by fitting a formatted sample string to the 200 x 54 box, and then
        // clears the text. bind later only calls setText on the real amount, so this fitted size
        // is the one the card keeps.
        String gold = UIUtil.getString(context, R.string.kg_gift_store__gold) + " +";
        gold = GiftStoreHelper.formatWithSeparator("xxxxx", gold);
        TvUtil.autoFitText(goldText, gold, rlp.width, rlp.height);
        goldText.setText(null);

        goldShadowText = new TextView(context);
        goldShadowText.setPadding(padding, padding, 0, padding);
        goldShadowText.setGravity(goldText.getGravity());
        goldShadowText.setSingleLine();
        goldShadowText.setTypeface(goldText.getTypeface());
        goldShadowText.setTextColor(Color.parseColor("#fff7de"));
        // Must run after the autoFitText above, because it copies the text size that the fit
        // produced. Moving it earlier would give the overlay copy a different size from goldText.
        goldShadowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, goldText.getTextSize());
        rlp = new RelativeLayout.LayoutParams(rlp.width, rlp.height);
        rlp.addRule(RelativeLayout.ALIGN_TOP, goldText.getId());
        rlp.addRule(RelativeLayout.ALIGN_LEFT, goldText.getId());
        goldLayout.addView(goldShadowText, rlp);
        // The gradient is shaded over the view height less the bottom padding, with stops at 0 and
        // 0.65 of that span.
        Shader goldShadowShader = new LinearGradient(0, 0, 0, rlp.height - padding, new int[]{Color.rgb(255, 255, 177), Color.rgb(255, 205, 64)}, new float[]{0, 0.65f}, Shader.TileMode.CLAMP);
        goldShadowText.getPaint().setShader(goldShadowShader);
        //道具区域的recyclerView
        RecyclerView rv_chain = new RecyclerView(context);
        rv_chain.setId(VTools.getId());
        padding = realSize(5);
        rv_chain.setPadding(padding, 0, padding, padding);
        rv_chain.setId(VTools.getId());
        // With no item animator, the clear-and-refill in bind swaps the rows at once instead of
        // animating removals and insertions.
        rv_chain.setItemAnimator(null);
        rv_chain.setHasFixedSize(true);
        rv_chain.setClipToPadding(false);
        rv_chain.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        rv_chain.setLayoutManager(layoutManager);
        rlp = new RelativeLayout.LayoutParams(bgWidth, realSize(190));
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.BELOW, goldLayout.getId());
        rootLayout.addView(rv_chain, rlp);

        // Rows are as wide as the list minus the horizontal padding on both sides (bgWidth - 2 * 5
        // scaled units) and a scaled 49 units tall.
        chainAdapter = new ChainItemAdapter(bgWidth - padding * 2, realSize(49));
        rv_chain.setAdapter(chainAdapter);
        chainAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View view, int position) {
                // The popup needs the store window. If no such native window is registered, the
                // click does nothing.
                KGGiftStoreViewImpl storeView = (KGGiftStoreViewImpl) KGWindowManager.getNativeWindow(BaseGiftStoreView.class);

                if (storeView == null) {
                    return;
                }

                GiftStoreConfig config = KGGiftStore.get().getConfig();
                // Finds the clicked item from the store config: the selected page, then the group
                // at this holder's layout position, then that group's default package, then the
                // item at the clicked row. This is the same package that bind shows, as long as
                // config and adapter agree.
                GiftWindow page = config.getPageList().get(config.selectedIndex);
                StoreGroup group = page.groups.get(getLayoutPosition());
                GiftPackage pkg = group.giftPackages.get(group.defaultIndex);
                int[] location = new int[2];
                view.getLocationInWindow(location);
                final int rvChainWidth = storeView.rv_gift_pkg_chain.getWidth();

                // scroll the chain list so the whole card is visible
                int tX = 0;
                if (rootLayout.getRight() > rvChainWidth) {
                    tX = rootLayout.getRight() - rvChainWidth;
                    storeView.rv_gift_pkg_chain.smoothScrollBy(tX, 0);
                } else if (rootLayout.getLeft() < 0) {
                    tX = rootLayout.getLeft();
                    storeView.rv_gift_pkg_chain.smoothScrollBy(tX, 0);
                }

                // Anchors the popup at the clicked row's right edge in window coordinates. It then
                // subtracts tX to allow for the scroll just started, so with tX = 120 the anchor
                // moves 120 left.
                location[0] = location[0] + view.getWidth() - tX;

                GiftStoreHelper.showPopup(storeView, location, pkg.items.get(position));

            }
        });

        //可点击的IAP
        LinearLayout buyLayout = new LinearLayout(context);
        buyLayout.setId(VTools.getId());
        buyLayout.setOrientation(LinearLayout.HORIZONTAL);
        buyLayout.setGravity(Gravity.CENTER);

        //优惠券图标
        couponIcon = new ImageView(context);
        couponIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        couponIcon.setBackground(null);
        // The coupon icon is 34 x 39 scaled units, with a 5-unit gap before the buy text.
        rlp = new RelativeLayout.LayoutParams(realSize(34), realSize(39));
        rlp.rightMargin = realSize(5);
        buyLayout.addView(couponIcon, rlp);

        couponIcon.setVisibility(View.GONE);
        ImgLoader.load("android_asset://kg-gift-store/" + "sdk__icon_small_coupon.png").skipMemoryCache().into(couponIcon);

        //可点击的IAP
        int dp46 = realSize(46);
        buyText = new TextView(context);
        buyText.setId(VTools.getId());
        buyText.setSingleLine();
        buyText.setTextColor(Color.rgb(253, 246, 229));
        buyText.setTypeface(calistb);
        buyText.setShadowLayer(0.5f, 0.5f, realSizeF(1.5f), KGGiftStoreViewImpl.SHADOW_COLOR);
        buyLayout.addView(buyText);
        rlp = new RelativeLayout.LayoutParams(realSize(218), dp46);
        rlp.topMargin = (realSize(10));
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.BELOW, rv_chain.getId());
        rootLayout.addView(buyLayout, rlp);
        // The button art is loaded onto the whole row, but only buyText takes clicks, so taps on
        // the coupon icon or the row's empty ends are not handled here.
        ImgLoader.load("android_asset://kg-gift-store/" + "sdk__big_btn.png").size(rlp.width, rlp.height).asDrawable().into(buyLayout);
        buyText.setOnClickListener(this);

        //左边的箭头
        int margin = dp46 - realSize(42);
        leftArrow = new ImageView(context);
        // Both arrows start INVISIBLE, with no drawable. updateArrows loads the image the first
        // time an arrow is shown.
        leftArrow.setVisibility(View.INVISIBLE);
        leftArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        leftArrow.setPadding(0, margin, margin, 0);
        rlp = new RelativeLayout.LayoutParams(dp46, dp46);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ALIGN_TOP, buyLayout.getId());
        rootLayout.addView(leftArrow, rlp);
        leftArrow.setOnClickListener(this);
        //右边的箭头
        rightArrow = new ImageView(context);
        rightArrow.setVisibility(View.INVISIBLE);
        rightArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        rightArrow.setPadding(margin, margin, 0, 0);
        rlp = new RelativeLayout.LayoutParams(dp46, dp46);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.ALIGN_TOP, buyLayout.getId());
        rootLayout.addView(rightArrow, rlp);
        rightArrow.setOnClickListener(this);

        //时间布局
        int timeIconSize = realSize(30);
        int dp215 = realSize(215);
        timeText = new TextView(context);
        timeText.setId(VTools.getId());
        padding = realSize(3);
        // The left padding reserves timeIconSize plus 3 units, because the hourglass icon is drawn
        // over the left end of this text through ALIGN_LEFT and ALIGN_TOP.
        timeText.setPadding(timeIconSize + padding, padding, padding, padding);
        timeText.setSingleLine();
        timeText.setGravity(Gravity.CENTER);
        timeText.setTextColor(Color.parseColor("#78c83c"));
        timeText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/CALIST.TTF"));
        // The time line sits below the buy button and shares its right edge. Its height equals the
        // icon size, so the icon fills it vertically.
        rlp = new RelativeLayout.LayoutParams(dp215 - timeIconSize, timeIconSize);
        rlp.addRule(RelativeLayout.ALIGN_RIGHT, buyLayout.getId());
        rlp.addRule(RelativeLayout.BELOW, buyLayout.getId());
        rlp.topMargin = realSize(5);
        rootLayout.addView(timeText, rlp);
        // Turns the time background into a nine-patch whose stretchable region is the one-pixel
        // centre line on each axis. For an image 40 wide, getDivX returns {20, 21}, so only column
        // 20 stretches and the rounded ends keep their shape.
        ImgLoader.load("android_asset://kg-gift-store/" + "sdk__time_bg.png")
                .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                    @Override
                    public int[] getDivX(int natureW) {
                        return new int[]{natureW / 2, natureW / 2 + 1};
                    }

                    @Override
                    public int[] getDivY(int natureH) {
                        return new int[]{natureH / 2, natureH / 2 + 1};
                    }
                }).asDrawable().into(timeText);

        timeIcon = new ImageView(context);
        timeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        rlp = new RelativeLayout.LayoutParams(timeIconSize, timeIconSize);
        rlp.addRule(RelativeLayout.ALIGN_LEFT, timeText.getId());
        rlp.addRule(RelativeLayout.ALIGN_TOP, timeText.getId());
        rootLayout.addView(timeIcon, rlp);
        ImgLoader.load("android_asset://kg-gift-store/" + "sdk__hourglass_icon.png").size(rlp.width, rlp.height).into(timeIcon);

        timeBuilder = new StringBuilder();
    }

    /**
     * Builds one line from an optional countdown and an optional remaining-count text, and shows
     * it only if something was produced. nowTime comes from the config's cachedTime instead of the
     * clock, so all cards count down from the same instant.
     */
    private void updateTime(GiftPackage pkg, long endTime) {

        long nowTime = KGGiftStore.get().getConfig().cachedTime;

        timeBuilder.setLength(0);

        // A countdown is drawn only for a positive end time that is still in the future. The
        // difference is divided by 1000 before the cast, so 90,500 units ahead gives 90.
        if (endTime > 0 && endTime > nowTime) {
            GiftStoreHelper.appendCountdown(timeBuilder, (int) ((endTime - nowTime) / 1000), 7);
            // The trailing space separates the countdown from any remaining-count text that
            // follows. The hourglass shows only when the countdown produced text.
            if (timeBuilder.length() > 0) {
                timeBuilder.append(' ');
                timeIcon.setVisibility(View.VISIBLE);
            } else {
                timeIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            timeIcon.setVisibility(View.INVISIBLE);
        }

        int times = pkg.times;
        // Counts from 0 to 99 append the package's remaining text. Negative counts and counts of
        // 100 or more add nothing.
        if (times >= 0 && times < 100) {
            timeBuilder.append(pkg.getRemainingText());
        }

        // Each call resets the paint size to 22 before fitting, so a text shrunk on an earlier
        // bind can grow back. The fit uses the fixed layout box set in the constructor.
        if (timeBuilder.length() > 0) {
            if (timeText.getVisibility() != View.VISIBLE) {
                timeText.setVisibility(View.VISIBLE);
            }
            final ViewGroup.LayoutParams params = timeText.getLayoutParams();
            timeText.getPaint().setTextSize(realSizeF(22));
            TvUtil.autoFitText(timeText, timeBuilder.toString(), params.width, params.height);
        } else {
            if (timeText.getVisibility() == View.VISIBLE) {
                timeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Switches the card to its description view. The first call builds the overlay and its close
     * button, and later calls only update and reveal them. Because the overlay is added after
     * every constructor view, it draws on top of the whole card.
     */
    private void showDesc(String desc) {

        if (descText == null) {
            int topMargin = realSize(20);
            // The cast assumes the holder has been laid out by a RecyclerView. The overlay takes
            // its size from the item's params, minus a 20-unit top margin.
            RecyclerView.LayoutParams itemParams = (RecyclerView.LayoutParams) rootLayout.getLayoutParams();
            Context context = itemView.getContext();

            descText = new TextView(context);
            descText.setId(VTools.getId());
            final int dp25 = realSize(25);
            descText.setPadding(dp25, realSize(50), dp25, realSize(30));
            descText.setTextColor(Color.rgb(226, 214, 172));
            descText.setGravity(Gravity.START);
            descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(18));
            // ScrollingMovementMethod lets the user scroll long descriptions inside the fixed
            // overlay box instead of clipping them.
            descText.setMovementMethod(ScrollingMovementMethod.getInstance());
            RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(itemParams.width, itemParams.height - topMargin);
            descParams.topMargin = topMargin;
            rootLayout.addView(descText, descParams);
            ImgLoader.load("android_asset://kg-gift-store/" + "sdk__small_desc_bg.png").size(descParams.width, descParams.height).asDrawable().into(descText);

            descCloseButton = new ImageView(context);
            descCloseButton.setId(VTools.getId());
            descCloseButton.setOnClickListener(this);
            descCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
            descCloseButton.setVisibility(View.INVISIBLE);
            int padding = realSize(10);
            descCloseButton.setPadding(padding, padding, padding, padding);
            final int dimen = realSize(54);
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(dimen, dimen);
            closeParams.addRule(RelativeLayout.ALIGN_TOP, descText.getId());
            closeParams.addRule(RelativeLayout.ALIGN_RIGHT, descText.getId());
            // Negative margins push the close button past the overlay's top-right corner, the same
            // way the alert icon overhangs the background.
            closeParams.rightMargin = (-realSize(10));
            closeParams.topMargin = (-realSize(15));
            rootLayout.addView(descCloseButton, closeParams);
            ImgLoader.load("android_asset://kg-gift-store/" + "sdk__desc_back.png").size(dimen).into(descCloseButton);
        }

        // desc is parsed as HTML, so markup in the group description is rendered as styled text.
        descText.setText(Html.fromHtml(desc));
        if (descText.getVisibility() != View.VISIBLE) {
            descText.setVisibility(View.VISIBLE);
        }

        if (descCloseButton.getVisibility() != View.VISIBLE) {
            descCloseButton.setVisibility(View.VISIBLE);
        }

        // The label image and the banner are hidden so they do not show through at the overlay's
        // edges. bind makes them visible again when an enabled group is bound.
        if (labelImage.getVisibility() == View.VISIBLE) {
            labelImage.setVisibility(View.INVISIBLE);
        }

        if (giftGifImage.getVisibility() == View.VISIBLE) {
            giftGifImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the left arrow when there is an earlier package and the right arrow when there is a
     * later one, and only for groups whose isPageTurn is non-zero. Example: with 3 packages and
     * defaultIndex 2, the left arrow shows and the right one hides. Visibility is checked before
     * every set, so unchanged arrows are left untouched.
     */
    private void updateArrows(StoreGroup group) {
        if (group.isPageTurn == 0) {
            if (leftArrow.getVisibility() == View.VISIBLE) {
                leftArrow.setVisibility(View.INVISIBLE);
            }
            // A non-paging group always falls through to the shared hide at the end, unless the
            // right arrow is already hidden.
            if (rightArrow.getVisibility() != View.VISIBLE) {
                return;
            }
        } else {
            if (group.defaultIndex == 0 && leftArrow.getVisibility() == View.VISIBLE) {
                leftArrow.setVisibility(View.INVISIBLE);
            } else if (group.defaultIndex > 0 && leftArrow.getVisibility() != View.VISIBLE) {

                leftArrow.setVisibility(View.VISIBLE);

                if (leftArrow.getDrawable() == null) {
                    ImgLoader.load("android_asset://kg-gift-store/" + "sdk__left_arrow_1.png").into(leftArrow);
                }
            }

            // If a later package exists, the right arrow is shown and the method returns early.
            // Otherwise it reaches the shared hide, unless the arrow is already hidden.
            if (group.defaultIndex < group.giftPackages.size() - 1) {
                if (rightArrow.getVisibility() != View.VISIBLE) {
                    rightArrow.setVisibility(View.VISIBLE);

                    if (rightArrow.getDrawable() == null) {
                        ImgLoader.load("android_asset://kg-gift-store/" + "sdk__right_arrow_1.png").into(rightArrow);
                    }
                }

                return;
            } else {
                if (rightArrow.getVisibility() != View.VISIBLE) {
                    return;
                }
            }
        }

        // The single exit that hides the right arrow, reached by both the non-paging and the
        // last-package paths.
        rightArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Fully binds a group. An enabled group gets the normal card, filled from giftPackages at
     * defaultIndex, which must be a valid index. A disabled group gets the description overlay
     * instead, and the card's other views keep whatever they showed before.
     */
    void bind(StoreGroup group) {

        if (group.enabled) {
            // A recycled holder may still show the overlay from an earlier disabled group, so it
            // is hidden before the card is filled.
            if (descText != null && descText.getVisibility() == View.VISIBLE) {
                descText.setVisibility(View.INVISIBLE);
            }

            if (descCloseButton != null && descCloseButton.getVisibility() == View.VISIBLE) {
                descCloseButton.setVisibility(View.INVISIBLE);
            }

            if (giftGifImage.getVisibility() != View.VISIBLE) {
                giftGifImage.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(group.desc)) {
                if (alertIcon.getVisibility() == View.VISIBLE) {
                    alertIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                if (alertIcon.getVisibility() != View.VISIBLE) {
                    alertIcon.setVisibility(View.VISIBLE);
                }
            }

            GiftPackage pkg = group.giftPackages.get(group.defaultIndex);
            // The list is cleared and notified before updateAllData loads the package items and
            // notifies again, so the adapter never keeps rows from the previously bound group.
            chainAdapter.getData().clear();
            chainAdapter.notifyDataSetChanged();
            chainAdapter.updateAllData(pkg.items);
            chainAdapter.notifyDataSetChanged();

            ViewGroup.LayoutParams params;
            // The label is fitted from a starting size of 14, into a width of 55 units, which is
            // narrower than its 60-unit box.
            labelText.getPaint().setTextSize(realSizeF(14));
            TvUtil.autoFitText(labelText, group.label, realSize(55), labelText.getLayoutParams().height);

            Coupon coupon = KGGiftStore.get().getConfig().getCoupon(group.couponId);
            // The coupon icon shows only when the group has a coupon, the config can find that
            // coupon by id, and its count is above zero. A missing coupon counts as none.
            couponIcon.setVisibility(group.hasCoupon && coupon != null && coupon.getCouponNum() > 0 ? View.VISIBLE : View.GONE);
            nameText.getPaint().setTextSize(realSizeF(24));
            params = nameText.getLayoutParams();
            // The name is fitted from a starting size of 24 across as many lines as needed. When
            // it wraps to more than one line, it is centred both ways instead of only vertically.
            int rowCount = TvUtil.autoFitMoreLine(nameText, group.name, params.width, params.height);
            nameText.setGravity(rowCount > 1 ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            buyText.getPaint().setTextSize(realSizeF(25));
            buyText.setEnabled(!pkg.isClaimed());
            // The buy label is fitted as HTML from a starting size of 25 into the button text's
            // own layout box.
            TvUtil.autoFitHtml(buyText, pkg.getBuyLabel(), buyText.getLayoutParams().width, buyText.getLayoutParams().height);
            String discount = pkg.discount + "%";
            discountShadowText.getPaint().setTextSize(realSizeF(25));
            // The overlay copy is fitted first, and discountText then takes the size the fit
            // produced. Reversing the two steps would leave the two copies at different sizes. For
            // a discount of 30, both copies show "30%".
            TvUtil.autoFitText(discountShadowText, discount, discountShadowText.getLayoutParams().width, discountShadowText.getLayoutParams().height);
            discountText.getPaint().setTextSize(discountShadowText.getTextSize());
            discountText.setText(discount);
            String gold = UIUtil.getString(rootLayout.getContext(), R.string.kg_gift_store__gold) + " +";
            gold = GiftStoreHelper.formatWithSeparator(pkg.gold, gold);
            // Only the text changes here. The size stays the one fixed in the constructor from the
            // sample string, so a very long amount is not refitted.
            goldText.setText(gold);
            goldShadowText.setText(gold);

            String filepath = group.getSmallItemBg();
            // Each remote image uses its file path as the cache key and the bundled default art as
            // placeholder and error image. The size comes from the target view's layout params.
            ImgLoader.load(GiftImageUrlUtil.getImageUrl(filepath))
                    .setCustomKey(filepath)
                    .placeholder("android_asset://kg-gift-store/" + "sdk__small_gift_pkg_bg.png")
                    .error("android_asset://kg-gift-store/" + "sdk__small_gift_pkg_bg.png")
                    .size(giftImage.getLayoutParams().width, giftImage.getLayoutParams().height)
                    .into(giftImage);
            filepath = group.getSmallBanner();
            // The banner has no placeholder or error image, so it stays empty if its GIF fails to
            // load.
            ImgLoader.load(GiftImageUrlUtil.getImageUrl(filepath)).setCustomKey(filepath)
                    .asGif()
                    .size(giftGifImage.getLayoutParams().width, giftGifImage.getLayoutParams().height)
                    .into(giftGifImage);

            filepath = group.getSmallMiddleBg();
            ImgLoader.load(GiftImageUrlUtil.getImageUrl(filepath))
                    .setCustomKey(filepath)
                    .placeholder("android_asset://kg-gift-store/" + "sdk__small_gift_pkg_gold_bg.png")
                    .error("android_asset://kg-gift-store/" + "sdk__small_gift_pkg_gold_bg.png")
                    .size(goldBgImage.getLayoutParams().width, goldBgImage.getLayoutParams().height)
                    .into(goldBgImage);

            filepath = group.getSmallDiscountTag();

            ImgLoader.load(GiftImageUrlUtil.getImageUrl(filepath))
                    .setCustomKey(filepath)
                    .placeholder("android_asset://kg-gift-store/" + "sdk__discount_bg.png")
                    .error("android_asset://kg-gift-store/" + "sdk__discount_bg.png")
                    .size(discountImage.getLayoutParams().width, discountImage.getLayoutParams().height)
                    .into(discountImage);
            // Arrows and the time line are refreshed last, from the same group and package as the
            // rest of the card.
            updateArrows(group);
            updateTime(pkg, group.endTime);

            // The label image and label text are always toggled together, based on the image's
            // visibility. The label art is reloaded only when a label exists.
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
                ImgLoader.load(GiftImageUrlUtil.getImageUrl(group.getSmallLabel()))
                        .setCustomKey(group.getSmallLabel())
                        .placeholder("android_asset://kg-gift-store/" + "sdk__big_label.png")
                        .error("android_asset://kg-gift-store/" + "sdk__big_label.png")
                        .size(labelImage.getLayoutParams().width, labelImage.getLayoutParams().height)
                        .into(labelImage);
            }
        } else {
            showDesc(group.desc);
        }
    }

    /**
     * Applies a partial update. "desc" toggles between the card and the overlay with a 200 ms
     * fade, according to the group's enabled flag. "update_time" only recomputes the time line.
     * Any other payload changes nothing.
     */
    void bindPayload(StoreGroup group, Object payload) {

        if ("desc".equals(payload)) {

            if (group.enabled) {

                // Restores the banner and label that showDesc hid, and hides the overlay and its
                // close button.
                if (giftGifImage.getVisibility() != View.VISIBLE) {
                    giftGifImage.setVisibility(View.VISIBLE);
                }

                if (descCloseButton != null && descCloseButton.getVisibility() == View.VISIBLE) {
                    descCloseButton.setVisibility(View.INVISIBLE);
                }

                if (descText != null && descText.getVisibility() == View.VISIBLE) {
                    descText.setVisibility(View.INVISIBLE);
                }

                if (giftGifImage.getVisibility() != View.VISIBLE) {
                    giftGifImage.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(group.label) && labelImage.getVisibility() != View.VISIBLE) {
                    labelImage.setVisibility(View.VISIBLE);
                    labelText.setVisibility(View.VISIBLE);
                }

                // setFillAfter(false) means the fade from 1 to 0 leaves no lasting alpha on
                // descText. Its hidden state comes from the visibility set above.
                Animation alphaAnim = new AlphaAnimation(1, 0);
                alphaAnim.setDuration(200);
                alphaAnim.setRepeatCount(0);
                alphaAnim.setFillAfter(false);
                descText.setAnimation(alphaAnim);
            } else {
                // showDesc creates the overlay if needed and makes it visible, so the fade-in from
                // 0 to 1 runs on a view that exists and is shown.
                showDesc(group.desc);
                Animation alphaAnim = new AlphaAnimation(0, 1);
                alphaAnim.setDuration(200);
                alphaAnim.setRepeatCount(0);
                alphaAnim.setFillAfter(false);
                descText.setAnimation(alphaAnim);
                alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // When the fade-in finishes, the close button is made visible and the
                        // banner is hidden. These are the same end states showDesc sets.
                        descCloseButton.setVisibility(View.VISIBLE);

                        if (giftGifImage.getVisibility() == View.VISIBLE) {
                            giftGifImage.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        } else if ("update_time".equals(payload)) {
            // Only the default package's countdown and remaining text are redrawn. The card's
            // other views are left as they are.
            GiftPackage pkg = group.giftPackages.get(group.defaultIndex);
            updateTime(pkg, group.endTime);
        }
    }
}
