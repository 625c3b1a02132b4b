/*
 * Builds and runs a gift-package popup for one group of packages, which the player pages through
 * with left and right arrows and buys with a single price button. initData must put the window's
 * first group into mChainInfo before initView builds the whole view tree in code from design-unit
 * sizes. onAttached then fills the views through updateUI and starts a countdown that ticks each
 * second on the main handler. mChainInfo.defaultIndex is the shared position: the arrow clicks
 * move it, and updatePropUI, the countdown, item taps and the buy button all read the package at
 * that index. updateData replaces mChainInfo with the matching group from the store config, or
 * closes the window when the shown package is gone. The description and connection-error panels
 * are overlays on the background area.
 */
package com.lorlabex.giftstore.impl.views;

import static com.lorlabex.giftstore.KGGiftStore.SCALE;
import static com.lorlabex.giftstore.KGGiftStore.realSize;
import static com.lorlabex.giftstore.KGGiftStore.realSizeF;
import static com.lorlabex.giftstore.impl.KGGiftStoreViewImpl.SHADOW_COLOR;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.R;
import com.lorlabex.giftstore.model.Coupon;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.adapter.GiftCardHolder;
import com.lorlabex.giftstore.impl.adapter.GridAdapter;
import com.lorlabex.giftstore.ui.GiftPopViewBase;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.List;

/**
 * Implements OnClickListener itself so the two arrow views can share one onClick, which tells them
 * apart by view id.
 */
public class PopViewGiftPkgImpl extends GiftPopViewBase implements OnClickListener {

    private ImageView iv_bg;
    private ImageView iv_banner;
    private TextView tv_price;
    private TextView tv_original_price;

    private TextView tv_bonus;
    private View vPropArea;

    private RecyclerView rv_props;
    private ImageView iv_label_icon;
    private TextView tv_label;
    private TextView tv_chain_name;
    private TextView tv_discount;
    private TextView tv_discount_shadow;
    private TextView tv_gold;
    private TextView tv_gold_shadow;
    /**
     * Overlay for the description panel; it stays empty until showDesc first fills it, and
     * updateUI hides it on every redraw.
     */
    private RelativeLayout rl_desc;
    private TextView tv_desc;
    /**
     * Overlay for the connection-error state, filled by loadErrorView and hidden again by
     * updateUI.
     */
    private RelativeLayout rl_error;
    private ImageView iv_left_arrow;
    private ImageView iv_right_arrow;
    private TextView tv_time_and_count;
    /**
     * Reused text buffer for the countdown-and-limit line; handleTimeAndCount clears it at the
     * start of every call instead of allocating a new builder each second.
     */
    private StringBuilder timeAndCount;
    private ImageView iv_time;
    /**
     * The group on screen. initData sets it from the window's first group and updateData may
     * replace it; most methods here read it without a null check, so it must be set before the
     * view is built or drawn.
     */
    private StoreGroup mChainInfo;

    /**
     * Ticks once a second while the view is attached. It refreshes the server time, then redraws
     * the countdown and limit text for the package at defaultIndex against the chain's endTime. It
     * keeps rescheduling even while mChainInfo is null. It stops only when isDetached() is true at
     * the end of a tick.
     */
    private Runnable countdown = new Runnable() {
        @Override
        public void run() {
            if (mChainInfo != null) {
                // Called before handleTimeAndCount, which reads cachedTime from the same config
                // object.
                KGGiftStore.get().getConfig().updateCurrentTime();
                // Throws if defaultIndex is outside packages.
                GiftPackage giftPackage = mChainInfo.giftPackages.get(mChainInfo.defaultIndex);
                // The group's endTime, not a per-package time, bounds the countdown, so stepping
                // between packages keeps the same deadline.
                handleTimeAndCount(giftPackage, mChainInfo.endTime);
            }

            // The detach test comes after the tick, so a tick that runs after detaching still
            // draws once but schedules nothing further.
            if (!isDetached())
                ThreadPools.getInstance().getMainHandler().postDelayed(this, 1000L);
        }
    };

    private LinearLayout couponLinearLayout;
    private TextView couponNumTextView;
    /**
     * Tap target that opens the description panel; updateUI hides it whenever the group has no
     * desc text.
     */
    private View v_question_mark;

    public PopViewGiftPkgImpl(GiftWindow window) {
        super(window);
    }

    @Override
    protected void initView() {
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_150"));

        RelativeLayout rl_root = new RelativeLayout(getContext());
        // Sizes throughout are design-unit numbers passed through realSize; the root panel uses
        // 1136 by 640 of them and sits centred in the popup.
        RelativeLayout.LayoutParams rp_root = new RelativeLayout.LayoutParams(realSize(1136f), realSize(640f));
        rp_root.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(rl_root, rp_root);

        iv_bg = new ImageView(getContext());
        // iv_bg gets an id because nearly every other child anchors to it with RelativeLayout
        // rules, and those rules need the anchor's id.
        iv_bg.setId(VTools.getId());
        iv_bg.setBackground(null);
        iv_bg.setScaleType(ScaleType.FIT_XY);
        RelativeLayout.LayoutParams rp_bg = new RelativeLayout.LayoutParams(realSize(820f), realSize(530f));
        rp_bg.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl_root.addView(iv_bg, rp_bg);

        // banner
        int bannerWidth = realSize(480f);
        iv_banner = new ImageView(getContext());
        iv_banner.setScaleType(ScaleType.FIT_XY);
        RelativeLayout.LayoutParams rp_banner = new RelativeLayout.LayoutParams(bannerWidth, bannerWidth);
        // The negative left margin lets the banner overhang the background's left edge by 20
        // units.
        rp_banner.leftMargin = -realSize(20f);
        rp_banner.topMargin = realSize(30f);
        rp_banner.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rp_banner.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rl_root.addView(iv_banner, rp_banner);

        // 问号
        int questionSize = realSize(32f);
        v_question_mark = new View(getContext());
        v_question_mark.setId(VTools.getId());
        RelativeLayout.LayoutParams rp_question = new RelativeLayout.LayoutParams(questionSize, questionSize);
        rp_question.topMargin = realSize(16f);
        rp_question.rightMargin = realSize(66f);
        rp_question.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rp_question.addRule(RelativeLayout.ALIGN_RIGHT, iv_bg.getId());
        rl_root.addView(v_question_mark, rp_question);
        ImgLoader.load("android_asset://kg-gift-store/sdk__question_mark.png").asDrawable().size(questionSize).into(v_question_mark);

        // title
        int textLeftMargin = realSize(425f);
        int itemWidth = realSize(340f);
        tv_chain_name = new TextView(getContext());
        tv_chain_name.setId(VTools.getId());
        tv_chain_name.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        tv_chain_name.setSingleLine();
        tv_chain_name.setTextColor(Color.parseColor("#FFE69b"));
        tv_chain_name.setTypeface(FontHelper.getTitleTypeface());
        tv_chain_name.setShadowLayer(0.5f, 0.75f, realSizeF(2f), SHADOW_COLOR);
        tv_chain_name.setPadding(realSize(10f), 0, 0, 0);

        // 标题
        RelativeLayout.LayoutParams rp_name = new RelativeLayout.LayoutParams(realSize(280f), realSize(35f));
        rp_name.leftMargin = textLeftMargin;
        rp_name.topMargin = realSize(10f);
        rp_name.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rp_name.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rl_root.addView(tv_chain_name, rp_name);

        // One typeface object is created here and shared by the gold, discount, price and label
        // texts.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALISTB.TTF");
        // 金币
        tv_gold_shadow = new TextView(getContext());
        tv_gold_shadow.setId(VTools.getId());
        tv_gold_shadow.setGravity(Gravity.TOP | Gravity.LEFT);
        tv_gold_shadow.setSingleLine();
        tv_gold_shadow.setTypeface(font);
        tv_gold_shadow.setTextColor(SHADOW_COLOR);
        tv_gold_shadow.setPadding(realSize(10f), 0, 0, 0);

        RelativeLayout.LayoutParams rp_goldShadow = new RelativeLayout.LayoutParams(itemWidth, realSize(60f));
        rp_goldShadow.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rp_goldShadow.addRule(RelativeLayout.BELOW, tv_chain_name.getId());
        rp_goldShadow.leftMargin = textLeftMargin;
        rl_root.addView(tv_gold_shadow, rp_goldShadow);

        // Only the shadow layer gets a shadow; tv_gold, added next at the same place, is drawn on
        // top of it and copies its gravity and padding so the two texts line up.
        tv_gold_shadow.setShadowLayer(0.5f, 0.5f, realSizeF(2f), SHADOW_COLOR);
        tv_gold = new TextView(getContext());
        tv_gold.setId(VTools.getId());
        tv_gold.setGravity(tv_gold_shadow.getGravity());
        tv_gold.setSingleLine();
        tv_gold.setTypeface(font);
        tv_gold.setTextColor(Color.parseColor("#fdea63"));
        // Padding copied from the shadow so the glyphs of both layers start at the same offset.
        tv_gold.setPadding(tv_gold_shadow.getPaddingLeft(), tv_gold_shadow.getPaddingTop(), tv_gold_shadow.getPaddingRight(), tv_gold_shadow.getPaddingBottom());

        // Same size as the shadow and aligned to its left and top edges, so tv_gold sits exactly
        // over it.
        RelativeLayout.LayoutParams rp_gold = new RelativeLayout.LayoutParams(rp_goldShadow.width, rp_goldShadow.height);
        rp_gold.addRule(RelativeLayout.ALIGN_LEFT, tv_gold_shadow.getId());
        rp_gold.addRule(RelativeLayout.ALIGN_TOP, tv_gold_shadow.getId());
        rl_root.addView(tv_gold, rp_gold);

        int[] color = {Color.parseColor("#fdea63"), Color.parseColor("#e2b63e")};
        float[] positions = {0, 0.65f};
        // Vertical gradient from the top of the 60-unit text box: the first colour at 0 blends
        // into the second by 65 percent of the height, and CLAMP holds the second colour below
        // that.
        LinearGradient goldGradient = new LinearGradient(0, 0, 0, rp_gold.height, color, positions, Shader.TileMode.CLAMP);
        // A shader on the paint replaces the plain text colour while drawing, which gives the gold
        // text its gradient.
        tv_gold.getPaint().setShader(goldGradient);

        // 折扣
        ImageView iv_discount = new ImageView(getContext());
        iv_discount.setId(VTools.getId());
        int width_iv_discount = realSize(100f);
        RelativeLayout.LayoutParams rp_discount = new RelativeLayout.LayoutParams(width_iv_discount, width_iv_discount);
        rp_discount.topMargin = realSize(45f);
        rp_discount.leftMargin = realSize(294f);
        rp_discount.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rp_discount.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rl_root.addView(iv_discount, rp_discount);
        // mChainInfo must already be set here, so initData has to run before initView; the badge
        // image is chosen only here, and updateUI does not reload it.
        String discountImage = mChainInfo.getBigDiscountTag();
        // The bundled badge asset is given as both placeholder and error image.
        ImgLoader.load(GiftImageUrlUtil.getUrl(discountImage)).setCustomKey(discountImage)
                .placeholder("android_asset://kg-gift-store/sdk__big_discount_bg.png")
                .error("android_asset://kg-gift-store/sdk__big_discount_bg.png")
                .size(width_iv_discount).into(iv_discount);

        tv_discount_shadow = new TextView(getContext());
        tv_discount_shadow.setId(VTools.getId());
        tv_discount_shadow.setGravity(Gravity.CENTER);
        tv_discount_shadow.setSingleLine();
        // Both discount layers are rotated by the same -20 degrees so the text lies slanted across
        // the 100-unit badge.
        tv_discount_shadow.setRotation(-20f);
        tv_discount_shadow.setTypeface(font);
        tv_discount_shadow.setTextColor(SHADOW_COLOR);
        tv_discount_shadow.setShadowLayer(0.5f, 0.5f, realSizeF(2f), SHADOW_COLOR);
        tv_discount_shadow.setPadding(realSize(10f), 0, realSize(10f), 0);

        RelativeLayout.LayoutParams rp_discountShadow = new RelativeLayout.LayoutParams(width_iv_discount, width_iv_discount);
        rp_discountShadow.addRule(RelativeLayout.ALIGN_TOP, iv_discount.getId());
        rp_discountShadow.addRule(RelativeLayout.ALIGN_LEFT, iv_discount.getId());
        rl_root.addView(tv_discount_shadow, rp_discountShadow);

        tv_discount = new TextView(getContext());
        tv_discount.setId(VTools.getId());
        tv_discount.setGravity(tv_discount_shadow.getGravity());
        tv_discount.setSingleLine();
        // Rotation, typeface, gravity and padding are copied from the shadow layer so the two
        // rotated texts overlap exactly.
        tv_discount.setRotation(tv_discount_shadow.getRotation());
        tv_discount.setTypeface(tv_discount_shadow.getTypeface());
        tv_discount.setTextColor(Color.rgb(255, 185, 110));
        tv_discount.setPadding(tv_discount_shadow.getPaddingLeft(), tv_discount_shadow.getPaddingTop(), tv_discount_shadow.getPaddingRight(), tv_discount_shadow.getPaddingBottom());

        RelativeLayout.LayoutParams rp_discountText = new RelativeLayout.LayoutParams(width_iv_discount, width_iv_discount);
        rp_discountText.addRule(RelativeLayout.ALIGN_TOP, tv_discount_shadow.getId());
        rp_discountText.addRule(RelativeLayout.ALIGN_LEFT, tv_discount_shadow.getId());
        rl_root.addView(tv_discount, rp_discountText);

        int[] color2 = {Color.rgb(255, 255, 162), Color.rgb(255, 185, 110)};
        float[] positions2 = {0, 0.3f};
        // The gradient height is the badge size minus the bottom padding, which is 0 here, so it
        // spans the full 100 units; the colours blend over the top 30 percent and CLAMP holds the
        // second colour below.
        LinearGradient discountGradient = new LinearGradient(0, 0, 0, rp_discountText.height - tv_discount_shadow.getPaddingBottom(), color2, positions2, Shader.TileMode.CLAMP);
        tv_discount.getPaint().setShader(discountGradient);

        // 道具背景
        int itemHeight = realSize(270f);
        int itemWidth2 = realSize(390f);

        // 奖励内容
        vPropArea = new View(getContext());
        vPropArea.setId(VTools.getId());
        // vPropArea is only a tinted backdrop; the reward list is laid over it and the bonus line
        // is placed by its left edge.
        vPropArea.setBackgroundColor(Color.parseColor("#40000000"));
        RelativeLayout.LayoutParams rp_item = new RelativeLayout.LayoutParams(itemWidth2, itemHeight);
        rp_item.leftMargin = textLeftMargin;
        rp_item.topMargin = realSize(140f);
        rp_item.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rp_item.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rl_root.addView(vPropArea, rp_item);

        // bonus
        tv_bonus = new TextView(getContext());
        tv_bonus.setId(VTools.getId());
        tv_bonus.setGravity(Gravity.CENTER);
        tv_bonus.setTextColor(Color.parseColor("#dfd6ba"));
        tv_bonus.setPadding(realSize(10f), 0, realSize(10f), 0);

        RelativeLayout.LayoutParams rp_bonus = new RelativeLayout.LayoutParams(itemWidth2, realSize(35f));
        rp_bonus.addRule(RelativeLayout.ALIGN_LEFT, vPropArea.getId());
        // BELOW tv_gold puts the bonus line right under the 60-unit gold text.
        rp_bonus.addRule(RelativeLayout.BELOW, tv_gold.getId());
        rl_root.addView(tv_bonus, rp_bonus);

        rv_props = new RecyclerView(getContext());
        rv_props.setId(VTools.getId());
        // A fixed size fits here because the list's size comes from its layout params, not from
        // its contents.
        rv_props.setHasFixedSize(true);
        rv_props.setItemAnimator(null);
        rv_props.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        rv_props.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        int propsPadding = realSize(3f);
        rv_props.setPadding(0, propsPadding, 0, propsPadding);

        int itemMargin = realSize(10);
        int topMargin = realSize(2);

        // Width leaves 10 units on each side of vPropArea; with ALIGN_TOP and ALIGN_BOTTOM both
        // set, RelativeLayout stretches the list from 2 units below vPropArea's top to its bottom,
        // so it follows the 270 or 238 height chosen in updateUI.
        RelativeLayout.LayoutParams rp_props = new RelativeLayout.LayoutParams(itemWidth2 - itemMargin * 2, itemHeight - realSize(5));
        rp_props.addRule(RelativeLayout.ALIGN_TOP, vPropArea.getId());
        rp_props.addRule(RelativeLayout.ALIGN_LEFT, vPropArea.getId());
        rp_props.addRule(RelativeLayout.ALIGN_BOTTOM, vPropArea.getId());
        rp_props.topMargin = topMargin;
        rp_props.leftMargin = itemMargin;
        rl_root.addView(rv_props, rp_props);

        int itemHeight2 = realSize(56f);
        // The adapter gets the list's inner width and a 56-unit row height; its rows are filled
        // later by updatePropUI.
        KGAdapter<GiftCardHolder> adapter = new GridAdapter(rp_props.width, itemHeight2);
        rv_props.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View view, int position) {
                // position indexes the items of the package at defaultIndex.
                GiftPackage giftPackage = mChainInfo.giftPackages.get(mChainInfo.defaultIndex);

                // Anchors the item popup at the right edge of the tapped row in window
                // coordinates: x plus the row width, same y.
                int[] v_location = new int[2];
                view.getLocationInWindow(v_location);
                v_location[0] += view.getWidth();
                GiftStoreHelper.showPopup(getRealView(), v_location, giftPackage.items.get(position));
            }
        });

        // 原价
        int widthButton = realSize(280f);
        // rl_button is the buy button: its background image, the struck-out original price and the
        // sale price all sit inside it, and the whole area takes the click.
        RelativeLayout rl_button = new RelativeLayout(getContext());
        rl_button.setId(VTools.getId());
        RelativeLayout.LayoutParams rp_button = new RelativeLayout.LayoutParams(widthButton, realSize(54f));
        rp_button.leftMargin = realSize(40f);
        // Sits 45 units above the background's bottom edge and 40 units in from vPropArea's left
        // edge.
        rp_button.bottomMargin = realSize(45f);
        rp_button.addRule(RelativeLayout.ALIGN_LEFT, vPropArea.getId());
        rp_button.addRule(RelativeLayout.ALIGN_BOTTOM, iv_bg.getId());
        rl_root.addView(rl_button, rp_button);

        ImgLoader.load("android_asset://kg-gift-store/sdk__big_btn.png").asDrawable().size(rp_button.width, rp_button.height).into(rl_button);

        tv_original_price = new TextView(getContext());
        tv_original_price.setId(VTools.getId());
        tv_original_price.setSingleLine();
        tv_original_price.setGravity(Gravity.CENTER);
        tv_original_price.setTextColor(Color.rgb(253, 246, 229));
        tv_original_price.setTypeface(font);

        RelativeLayout.LayoutParams rp_originalPrice = new RelativeLayout.LayoutParams(widthButton / 2 - realSize(15f), realSize(42));
        rp_originalPrice.leftMargin = realSize(10f);
        rp_originalPrice.addRule(RelativeLayout.CENTER_VERTICAL);
        rp_originalPrice.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl_button.addView(tv_original_price, rp_originalPrice);

        ImageView iv_redline = new ImageView(getContext());
        // The red cross image uses the same size and anchor as tv_original_price so it lies
        // exactly over the old price.
        RelativeLayout.LayoutParams rp_redLine = new RelativeLayout.LayoutParams(rp_originalPrice.width, rp_originalPrice.height);
        rp_redLine.addRule(RelativeLayout.ALIGN_LEFT, tv_original_price.getId());
        rp_redLine.addRule(RelativeLayout.ALIGN_TOP, tv_original_price.getId());
        rl_button.addView(iv_redline, rp_redLine);

        ImgLoader.load("android_asset://kg-gift-store/sdk__red_cross.png").asDrawable().size(rp_redLine.width, rp_redLine.height).into(iv_redline);

        tv_price = new TextView(getContext());
        tv_price.setSingleLine();
        tv_price.setGravity(Gravity.CENTER);
        tv_price.setTextColor(Color.rgb(253, 246, 229));
        tv_price.setShadowLayer(0.5f, 0.5f, realSizeF(2f), SHADOW_COLOR);
        tv_price.setTypeface(font);

        RelativeLayout.LayoutParams rp_price = new RelativeLayout.LayoutParams(widthButton / 2 - realSize(15f), realSize(45f));
        // Mirrors the original price's 10-unit inset on the right side; each price takes half the
        // button minus 15 units.
        rp_price.rightMargin = rp_originalPrice.leftMargin;
        rp_price.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rp_price.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_button.addView(tv_price, rp_price);

        // 箭头
        int arrowWidth = realSize(40f);
        int arrowHeight = realSize(40f);
        int paddingY = realSize(6f);
        int paddingX = realSize(10f);

        iv_left_arrow = new ImageView(getContext());
        iv_left_arrow.setId(VTools.getId());
        iv_left_arrow.setScaleType(ScaleType.FIT_XY);
        // Padding on the side facing the button and on top and bottom makes the touch area larger
        // than the 40 by 40 arrow image; the params add that padding to the size.
        iv_left_arrow.setPadding(0, paddingY, paddingX, paddingY);
        RelativeLayout.LayoutParams rp_lArrow = new RelativeLayout.LayoutParams(arrowWidth + paddingX, arrowHeight + paddingY * 2);
        rp_lArrow.addRule(RelativeLayout.ALIGN_TOP, rl_button.getId());
        rp_lArrow.addRule(RelativeLayout.LEFT_OF, rl_button.getId());
        // The negative right margin pulls the left arrow 40 units back over the button's left
        // edge.
        rp_lArrow.rightMargin = -realSize(40f);
        rl_root.addView(iv_left_arrow, rp_lArrow);
        ImgLoader.load("android_asset://kg-gift-store/sdk__left_arrow_1.png").into(iv_left_arrow);
        // Both arrows use this class as listener, and onClick tells them apart by id, which is why
        // each arrow gets one.
        iv_left_arrow.setOnClickListener(this);

        iv_right_arrow = new ImageView(getContext());
        iv_right_arrow.setId(VTools.getId());
        iv_right_arrow.setScaleType(ScaleType.FIT_XY);
        iv_right_arrow.setPadding(paddingX, paddingY, 0, paddingY);
        RelativeLayout.LayoutParams rp_rArrow = new RelativeLayout.LayoutParams(arrowWidth + paddingX, arrowHeight + paddingY * 2);
        rp_rArrow.addRule(RelativeLayout.RIGHT_OF, rl_button.getId());
        rp_rArrow.addRule(RelativeLayout.ALIGN_TOP, rl_button.getId());
        rl_root.addView(iv_right_arrow, rp_rArrow);
        ImgLoader.load("android_asset://kg-gift-store/sdk__right_arrow_1.png").into(iv_right_arrow);
        iv_right_arrow.setOnClickListener(this);

        int width_tv_time = realSize(35f);
        tv_time_and_count = new TextView(getContext());
        tv_time_and_count.setId(VTools.getId());
        tv_time_and_count.setGravity(Gravity.CENTER);
        tv_time_and_count.setSingleLine();
        tv_time_and_count.setTextColor(Color.parseColor("#78c83c"));
        tv_time_and_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(23F));
        tv_time_and_count.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/CALIST.TTF"));
        tv_time_and_count.setShadowLayer(0.5f, 0.75f, realSizeF(1.5f), SHADOW_COLOR);

        // The time strip is the button width minus one 35-unit square and aligns to the button's
        // right edge, leaving that square on the left for the hourglass.
        RelativeLayout.LayoutParams rp_time = new RelativeLayout.LayoutParams(widthButton - width_tv_time, width_tv_time);
        rp_time.addRule(RelativeLayout.ALIGN_BOTTOM, iv_bg.getId());
        rp_time.addRule(RelativeLayout.ALIGN_RIGHT, rl_button.getId());
        rl_root.addView(tv_time_and_count, rp_time);

        ImgLoader.load("android_asset://kg-gift-store/sdk__time_bg.png").size(rp_time.width, rp_time.height).transformDrawable(new TransformTo9Patch(SCALE) {

            @Override
            public int[] getDivX(int width) {
                // Splits at the midpoint, one unit wide: width 245 gives {122, 123}.
                return new int[]{width / 2, width / 2 + 1};
            }

            @Override
            public int[] getDivY(int height) {
                // Same split on the vertical axis: height 35 gives {17, 18}.
                return new int[]{height / 2, height / 2 + 1};
            }
        }).asDrawable().into(tv_time_and_count);

        timeAndCount = new StringBuilder();
        iv_time = new ImageView(getContext());
        iv_time.setScaleType(ScaleType.FIT_XY);
        RelativeLayout.LayoutParams rp_hourglass = new RelativeLayout.LayoutParams(width_tv_time, width_tv_time);
        rp_hourglass.addRule(RelativeLayout.ALIGN_LEFT, rl_button.getId());
        rp_hourglass.addRule(RelativeLayout.ALIGN_BOTTOM, iv_bg.getId());
        rl_root.addView(iv_time, rp_hourglass);
        ImgLoader.load("android_asset://kg-gift-store/sdk__hourglass_icon.png").size(rp_hourglass.width, rp_hourglass.height).into(iv_time);

        iv_label_icon = new ImageView(getContext());
        iv_label_icon.setId(VTools.getId());
        iv_label_icon.setScaleType(ScaleType.FIT_XY);
        // The label icon is a 65-unit square offset 8 units up and left from the background's
        // corner; tv_label sits on top of it at the same size.
        int bannerSize = realSize(65f);
        RelativeLayout.LayoutParams rp_labelIcon = new RelativeLayout.LayoutParams(bannerSize, bannerSize);
        rp_labelIcon.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rp_labelIcon.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rp_labelIcon.leftMargin = -realSize(8f);
        rp_labelIcon.topMargin = -realSize(8f);
        rl_root.addView(iv_label_icon, rp_labelIcon);

        tv_label = new TextView(getContext());
        tv_label.setGravity(Gravity.CENTER);
        tv_label.setTextColor(Color.rgb(255, 255, 54));
        tv_label.setSingleLine();
        tv_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(22f));
        tv_label.setTypeface(font);

        RelativeLayout.LayoutParams rp_labelTitle = new RelativeLayout.LayoutParams(bannerSize, bannerSize);
        rp_labelTitle.addRule(RelativeLayout.ALIGN_LEFT, iv_label_icon.getId());
        rp_labelTitle.addRule(RelativeLayout.ALIGN_TOP, iv_label_icon.getId());
        rl_root.addView(tv_label, rp_labelTitle);

        // Rule
        rl_desc = new RelativeLayout(getContext());
        // The description panel covers the whole background area.
        RelativeLayout.LayoutParams rp_rule = new RelativeLayout.LayoutParams(rp_bg.width, rp_bg.height);
        rp_rule.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rp_rule.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rl_root.addView(rl_desc, rp_rule);

        // error
        rl_error = new RelativeLayout(getContext());
        // The error panel starts hidden and empty; loadErrorView fills it on first use.
        rl_error.setVisibility(View.GONE);
        RelativeLayout.LayoutParams rp_error = new RelativeLayout.LayoutParams(rp_bg.width, rp_bg.height);
        rp_error.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rp_error.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        rl_root.addView(rl_error, rp_error);

        // 关闭
        ImageView iv_close = new ImageView(getContext());
        iv_close.setScaleType(ScaleType.FIT_XY);
        iv_close.setBackground(null);
        int closeWidth = realSize(42f);
        RelativeLayout.LayoutParams rp_close = new RelativeLayout.LayoutParams(closeWidth, realSize(34f));
        // A negative right margin equal to the close button's width moves it fully outside the
        // background's right edge, with its left edge touching it.
        rp_close.rightMargin = -closeWidth;
        rp_close.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        rp_close.addRule(RelativeLayout.ALIGN_RIGHT, iv_bg.getId());
        rl_root.addView(iv_close, rp_close);
        ImgLoader.load("android_asset://kg-gift-store/sdk__pop_close.png").size(closeWidth).into(iv_close);
        
        // Coupon row, hidden until updateUI finds a usable coupon; it takes the bottom strip where
        // the time text normally sits, and updateUI moves the time text up when the row shows.
        couponLinearLayout = new LinearLayout(getContext());
        couponLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        couponLinearLayout.setGravity(Gravity.CENTER);
        couponLinearLayout.setId(VTools.getId());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthButton + realSize(100f), width_tv_time);
        // Starts 50 units left of the button and is 100 units wider, so it reaches 50 units past
        // each side of the button.
        layoutParams.leftMargin = - realSize(50);
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, rl_button.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, iv_bg.getId());
        layoutParams.bottomMargin = realSize(5);
        rl_root.addView(couponLinearLayout,layoutParams);
        couponLinearLayout.setVisibility(View.GONE);
        View imageView = new View(getContext());
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(realSize(24), realSize(24));
        layoutParams1.rightMargin = realSize(6);
        couponLinearLayout.addView(imageView, layoutParams1);
        ImgLoader.load("android_asset://kg-gift-store/sdk_coupon_warning_icon.png").asDrawable().into(imageView);
        imageView.setOnClickListener(view -> {
            // The coupon is looked up at tap time, so the tip reflects the current config; with no
            // coupon for couponId the tap does nothing.
            Coupon obtainedCoupon = KGGiftStore.get().getConfig().getCoupon(mChainInfo.couponId);
            if (obtainedCoupon != null) {
                ViewGroup contentView = KGTools.getActivityContentView(KGTools.getActivity());
                int[] ints = new int[2];
                view.getLocationInWindow(ints);
                // The tip is anchored below the icon: same x, y moved down by the icon's height.
                ints[1] += view.getHeight();
                GiftStoreHelper.showSpannableTip(contentView, ints, obtainedCoupon.getSpannableDesc());
            }
        });
        
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor("#FFC2A565"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(18));
        // The caption is formatted once here, with a trailing full-width colon, and does not
        // change with the group.
        textView.setText(String.format("%s：", UIUtil.getText(KGTools.getActivity(), R.string.kg_gift_store__activity_promotional_coupon_default)));
        couponLinearLayout.addView(textView);
        View imageView2 = new View(getContext());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(realSize(30), realSize(35));
        layoutParams2.rightMargin = realSize(7);
        layoutParams2.leftMargin = realSize(8);
        couponLinearLayout.addView(imageView2, layoutParams2);
        ImgLoader.load("android_asset://kg-gift-store/sdk__icon_small_coupon.png").asDrawable().into(imageView2);
        couponNumTextView = new TextView(getContext());
        couponNumTextView.setGravity(Gravity.CENTER);
        couponNumTextView.setTextColor(Color.parseColor("#FFC2A565"));
        couponNumTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(18));
        // couponNumTextView is the only part of the row that updateUI rewrites.
        couponLinearLayout.addView(couponNumTextView);

        // add listener
        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
        v_question_mark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDesc();
            }
        });

        rl_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buys the package currently at defaultIndex; the chain index is the literal 0,
                // the same position initData reads from mTabInfo.groups.
                GiftWindowParams params = new GiftWindowParams();
                params.setWindow(mTabInfo)
                        .setChain(mChainInfo)
                        .setChainIndex(0)
                        .setGiftPkg(mChainInfo.giftPackages.get(mChainInfo.defaultIndex))
                        .setGiftPkgIndex(mChainInfo.defaultIndex)
                        .setActionFrom(actionFrom);
                startBuy(params);
            }
        });
    }

    @Override
    protected void onAttached() {
        // Redraws from mChainInfo, then runs one countdown tick at once, which also schedules the
        // following ticks.
        super.onAttached();
        updateUI();
        countdown.run();
    }

    @Override
    public void notifyUIDataChanged() {
        updateUI();
    }

    @Override
    protected void initData() {
        // Takes the window's first group; throws if the window has no groups.
        mChainInfo = mTabInfo.groups.get(0);
    }

    @Override
    public void onClick(View view) {
        List<GiftPackage> packages = mChainInfo.giftPackages;

        // Tests the target index before defaultIndex is changed, so the index stays within
        // 0..size-1. A click past either end does nothing.
        int curr = mChainInfo.defaultIndex;
        if (view.getId() == iv_right_arrow.getId()) {
            if (++curr > packages.size() - 1)
                return;
            mChainInfo.defaultIndex = mChainInfo.defaultIndex + 1;
        } else if (view.getId() == iv_left_arrow.getId()) {
            if (--curr < 0)
                return;
            mChainInfo.defaultIndex = mChainInfo.defaultIndex - 1;
        } else {
            return;
        }
        // Reached only after a real index change; redraws the package and re-evaluates which
        // arrows show.
        updatePropUI();

    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // The close event is reported only when both the window and its group are known.
        if (mTabInfo == null)
            return;

        if (mChainInfo == null)
            return;

        BiReporter.get().reportWindowClose(mTabInfo, 0, 0, actionFrom);
    }

    @Override
    public void updateData() {
        // Reads the id of the package on screen before searching, so mChainInfo must be set and
        // defaultIndex valid.
        String id = mChainInfo.giftPackages.get(mChainInfo.defaultIndex).id;

        List<GiftWindow> windows = KGGiftStore.get().getConfig().getPageList();
        StoreGroup found = null;
        // The labelled break leaves all three loops at the first match, searching pages in order,
        // then groups, then packages.
        Out:
        for (int i = 0; i < windows.size(); i++) {
            List<StoreGroup> groups = windows.get(i).groups;
            for (int j = 0; j < groups.size(); j++) {
                StoreGroup group = groups.get(j);
                // A group matches only if it has the same groupId and still contains a package
                // with that id; if the shown package was removed from the config, no group
                // matches.
                if (!mChainInfo.groupId.equals(group.groupId))
                    continue;

                List<GiftPackage> packages = group.giftPackages;
                for (int k = 0; k < packages.size(); k++) {
                    if (id.equals(packages.get(k).id)) {
                        found = group;
                        break Out;
                    }
                }
            }
        }

        // The package on screen is no longer in the config, so the window closes instead of
        // showing stale data.
        if (found == null) {
            closeCurrentWindow();
            return;
        }

        // From here on, reads of defaultIndex and packages use the found group's own values.
        mChainInfo = found;
    }

    @Override
    public void updateUI() {
        // Every redraw resets the overlays: loading, description and error panels go away and the
        // banner comes back.
        hideLoading();
        rl_desc.setVisibility(View.GONE);
        rl_error.setVisibility(View.GONE);
        iv_banner.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(mChainInfo.desc)) {
            v_question_mark.setVisibility(View.GONE);
        } else {
            v_question_mark.setVisibility(View.VISIBLE);
        }

        // 装饰
        ViewGroup.LayoutParams rp_bg = iv_bg.getLayoutParams();
        String giftBgKey = mChainInfo.getBigBg();
        ImgLoader.load(GiftImageUrlUtil.getUrl(giftBgKey)).setCustomKey(giftBgKey).size(rp_bg.width, rp_bg.height).error("android_asset://kg-gift-store/sdk__big_gift_pkg_bg.png").into(iv_bg);

        // 标题
        ViewGroup.LayoutParams rp_name = tv_chain_name.getLayoutParams();
        // Text size is reset to 30 units before fitting so each fit starts from the same size, not
        // from a size an earlier name left on the paint.
        tv_chain_name.getPaint().setTextSize(realSizeF(30f));
        TvUtil.autoFitText(tv_chain_name, mChainInfo.name, rp_name.width, rp_name.height);

        // banner
        String bannerKey = mChainInfo.getBigBanner();
        ImgLoader.load(GiftImageUrlUtil.getUrl(bannerKey)).setCustomKey(bannerKey).error("android_asset://kg-gift-store/sdk__def_big_banner.png").size(iv_banner.getLayoutParams().width, iv_banner.getLayoutParams().height).into(iv_banner);

        if (TextUtils.isEmpty(mChainInfo.label)) {
            // Visibility is changed only when it differs; the label icon and text switch together
            // here.
            if (iv_label_icon.getVisibility() == View.VISIBLE) {
                iv_label_icon.setVisibility(View.INVISIBLE);
                tv_label.setVisibility(View.INVISIBLE);
            }
        } else {
            if (iv_label_icon.getVisibility() != View.VISIBLE) {
                iv_label_icon.setVisibility(View.VISIBLE);
                tv_label.setVisibility(View.VISIBLE);
            }

            // The label image is loaded only while the icon has no drawable, so once one is set,
            // later calls keep it.
            if (iv_label_icon.getDrawable() == null) {
                String labelIcon = mChainInfo.getBigLabel();
                ImgLoader.load(GiftImageUrlUtil.getUrl(labelIcon)).setCustomKey(labelIcon).error("android_asset://kg-gift-store/sdk__big_label.png").size(iv_label_icon.getLayoutParams().width, iv_label_icon.getLayoutParams().height).into(iv_label_icon);
            }

            tv_label.getPaint().setTextSize(realSizeF(22f));
            // Fits into 65 units, the width of the label square.
            TvUtil.autoFitText(tv_label, mChainInfo.label, realSize(65f), tv_label.getLayoutParams().height);
        }

        ViewGroup.LayoutParams rp_item = vPropArea.getLayoutParams();
        RelativeLayout.LayoutParams rp_time = (RelativeLayout.LayoutParams) tv_time_and_count.getLayoutParams();
        RelativeLayout.LayoutParams rp_hourglass = (RelativeLayout.LayoutParams) iv_time.getLayoutParams();
        int bottomMargin = realSize(5f);

        Coupon obtainedCoupon = KGGiftStore.get().getConfig().getCoupon(mChainInfo.couponId);
        // All three conditions are needed: the group must offer a coupon, the config must hold one
        // under couponId, and its count must be above zero.
        if (mChainInfo.hasCoupon && obtainedCoupon != null && obtainedCoupon.getCouponNum() > 0) {
            couponLinearLayout.setVisibility(View.VISIBLE);
            // With the coupon row showing, the time strip and hourglass rise from bottom margin 5
            // to 105, and the prop area shrinks to 238; it then ends 140 + 238 = 378 units below
            // the background's top, above the strip's top at 530 - 105 - 35 = 390.
            rp_hourglass.bottomMargin = realSize(105f);
            rp_time.bottomMargin = realSize(105f);
            rp_item.height = realSize(238f);
            // For example, a coupon count of 3 reads 1/3.
            couponNumTextView.setText("1/" + obtainedCoupon.getCouponNum());
        } else {
            couponLinearLayout.setVisibility(View.GONE);
            rp_item.height = realSize(270f);
            rp_hourglass.bottomMargin = bottomMargin;
            rp_time.bottomMargin = bottomMargin;

        }
        // The params were changed in place, so they are set back on the views to make them lay out
        // again.
        tv_time_and_count.setLayoutParams(rp_time);
        iv_time.setLayoutParams(rp_hourglass);
        vPropArea.setLayoutParams(rp_item);
        // Finishes with the per-package part, which also refreshes the time text and the arrows.
        updatePropUI();
    }

    // 展示规则
    private void showDesc() {
        // The panel is built on first use; later calls only replace the text and show it again.
        if (tv_desc == null) {
            tv_desc = new TextView(getContext());
            int paddingX = realSize(25f);
            int paddingY = realSize(60f);
            int paddingY2 = realSize(30f);
            // The 60-unit top padding keeps the text below the 60-unit back button placed at the
            // panel's top-left corner.
            tv_desc.setPadding(paddingX, paddingY, paddingX, paddingY2);
            tv_desc.setTextColor(Color.rgb(226, 214, 172));
            tv_desc.setGravity(Gravity.START);
            tv_desc.setLineSpacing(0, 1.2f);
            tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(18f));
            // ScrollingMovementMethod lets long rule text scroll inside the fixed-size TextView.
            tv_desc.setMovementMethod(ScrollingMovementMethod.getInstance());

            RelativeLayout.LayoutParams rp_desc = new RelativeLayout.LayoutParams(iv_bg.getLayoutParams().width, iv_bg.getLayoutParams().height);
            rl_desc.addView(tv_desc, rp_desc);
            ImgLoader.load("android_asset://kg-gift-store/sdk__big_gift_desc_bg.png").size(rp_desc.width, rp_desc.height).asDrawable().into(tv_desc);

            // back
            ImageView iv_back = new ImageView(getContext());
            iv_back.setScaleType(ScaleType.FIT_XY);
            iv_back.setBackground(null);

            int padding = realSize(13f);
            iv_back.setPadding(padding, padding, padding, padding);
            int size2 = realSize(60f);
            RelativeLayout.LayoutParams rp_back = new RelativeLayout.LayoutParams(size2, size2);
            rl_desc.addView(iv_back, rp_back);
            ImgLoader.load("android_asset://kg-gift-store/sdk__desc_back.png").size(size2).into(iv_back);

            iv_back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing uses INVISIBLE, while updateUI uses GONE for the same panel.
                    rl_desc.setVisibility(View.INVISIBLE);
                    iv_banner.setVisibility(View.VISIBLE);

                    // The label icon comes back only if the group has a label, the same rule
                    // updateUI uses.
                    if (!TextUtils.isEmpty(mChainInfo.label))
                        iv_label_icon.setVisibility(View.VISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(200);
                    alphaAnimation.setRepeatCount(0);
                    alphaAnimation.setFillAfter(false);
                    rl_desc.setAnimation(alphaAnimation);
                }
            });
        }
        // desc is parsed as HTML on each call, so its markup is rendered rather than shown as
        // text.
        tv_desc.setText(Html.fromHtml(mChainInfo.desc));

        // The banner and label icon stay hidden while the panel shows; the back button restores
        // them.
        if (iv_label_icon.getVisibility() == View.VISIBLE)
            iv_label_icon.setVisibility(View.INVISIBLE);
        rl_desc.setVisibility(View.VISIBLE);
        iv_banner.setVisibility(View.INVISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(200);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setFillAfter(false);
        rl_desc.setAnimation(alphaAnimation);
    }

    // error
    @Override
    public void loadErrorView() {
        // Children are built only on the first call; later calls just show the existing panel
        // again.
        if (rl_error.getChildCount() == 0) {
            ViewGroup.LayoutParams rp_bg = iv_bg.getLayoutParams();
            ImageView error_bg = new ImageView(getContext());
            error_bg.setScaleType(ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams rp_bg_error = new RelativeLayout.LayoutParams(rp_bg.width, rp_bg.height);
            rp_bg_error.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
            rp_bg_error.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
            rl_error.addView(error_bg, rp_bg_error);

            String url = KGGiftStore.get().getConfig().getWindowBgImage();
            ImgLoader.load(GiftImageUrlUtil.getUrl(url)).setCustomKey(url).skipMemoryCache().size(rp_bg_error.width, rp_bg_error.height).placeholder("android_asset://kg-gift-store/sdk__window_bg.png").error("android_asset://kg-gift-store/sdk__window_bg.png").into(error_bg);

            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/CALISTB.TTF");
            TextView tv_tip = new TextView(getContext());
            tv_tip.setId(VTools.getId());
            tv_tip.setIncludeFontPadding(false);
            tv_tip.setTextColor(Color.rgb(212, 42, 42));
            // setTextSize(float) takes scaled-pixel units, unlike the pixel-unit calls elsewhere
            // in this class.
            tv_tip.setTextSize(realSize(11f));
            tv_tip.setSingleLine();
            tv_tip.setGravity(Gravity.CENTER);
            tv_tip.setTypeface(font);

            RelativeLayout.LayoutParams rp_tip = new RelativeLayout.LayoutParams(realSize(480f), realSize(60f));
            rp_tip.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_error.addView(tv_tip, rp_tip);
            TvUtil.autoFitText(tv_tip, UIUtil.getString(getContext(), R.string.kg_gift_store__conn_failed_please_try_again), rp_tip.width, rp_tip.height);

            ImageView iv_wifi = new ImageView(getContext());
            iv_wifi.setScaleType(ScaleType.FIT_XY);

            RelativeLayout.LayoutParams rp_wifi = new RelativeLayout.LayoutParams(realSize(101f), realSize(84f));
            rp_wifi.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // ABOVE and BELOW the centred tip stack the wifi image, tip and retry button
            // vertically.
            rp_wifi.addRule(RelativeLayout.ABOVE, tv_tip.getId());
            rl_error.addView(iv_wifi, rp_wifi);
            ImgLoader.load("android_asset://kg-gift-store/sdk__wifi_error.png").skipMemoryCache().asDrawable().into(iv_wifi);

            TextView tv_retry = new TextView(getContext());
            tv_retry.setSingleLine();
            tv_retry.setIncludeFontPadding(false);
            tv_retry.setTextColor(Color.rgb(244, 236, 213));
            tv_retry.setTextSize(realSize(10f));
            tv_retry.setGravity(Gravity.CENTER);
            tv_retry.setTypeface(font);

            int padding = realSize(10f);
            tv_retry.setPadding(padding, padding, padding, padding);

            RelativeLayout.LayoutParams rp_retry = new RelativeLayout.LayoutParams(realSize(176f), realSize(54f));
            rp_retry.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rp_retry.addRule(RelativeLayout.BELOW, tv_tip.getId());
            rp_retry.topMargin = realSize(50f);
            rl_error.addView(tv_retry, rp_retry);
            TvUtil.autoFitText(tv_retry, UIUtil.getString(getContext(), R.string.kg_gift_store__retry), rp_retry.width, rp_retry.height);
            ImgLoader.load("android_asset://kg-gift-store/sdk__small_btn_red.png").skipMemoryCache().asDrawable().into(tv_retry);

            tv_retry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows loading and asks the store to initialise again; updateUI hides this
                    // panel when it next runs.
                    showLoading();
                    KGGiftStore.get().requestInit(false, "retry");
                }
            });
        }

        hideLoading();
        rl_desc.setVisibility(View.GONE);
        rl_error.setVisibility(View.VISIBLE);
        iv_banner.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isActivityView() {
        return false;
    }

    private void handleTimeAndCount(GiftPackage giftPackage, long untilTime) {
        // cachedTime and untilTime are compared directly, so both must use the same unit; the
        // difference is divided by 1000 to give seconds.
        long systemTime = KGGiftStore.get().getConfig().cachedTime;
        timeAndCount.setLength(0);

        // An end time of 0 or below, or one not after the current time, gives no countdown; only
        // the limit text can follow.
        if (untilTime <= 0 || untilTime <= systemTime) {
            iv_time.setVisibility(View.INVISIBLE);
        } else {
            // Example: untilTime 1,000,000 and cachedTime 940,000 give 60,000 / 1000 = 60 seconds
            // passed to appendCountdown.
            GiftStoreHelper.appendCountdown(timeAndCount, (int) ((untilTime - systemTime) / 1000), 7);
            // If the countdown produced no text, the hourglass is hidden. Otherwise it shows, and a
            // space separates the countdown from the limit text that may follow.
            if (timeAndCount.length() > 0) {
                timeAndCount.append(' ');
                iv_time.setVisibility(View.VISIBLE);
            } else {
                iv_time.setVisibility(View.INVISIBLE);
            }
        }

        int limit = giftPackage.times;
        // Only limits from 0 to 99 are shown; times 5 adds the remaining text, while -1 or 100
        // adds nothing.
        if (limit >= 0 && limit < 100)
            timeAndCount.append(giftPackage.getRemainingText());

        // With any text, the strip shows and is refitted from the 23-unit base size on every call;
        // with none, the strip and hourglass are hidden.
        if (timeAndCount.length() > 0) {
            if (tv_time_and_count.getVisibility() != View.VISIBLE) {
                tv_time_and_count.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams lp = tv_time_and_count.getLayoutParams();
            tv_time_and_count.getPaint().setTextSize(realSizeF(23F));
            TvUtil.autoFitTextWithNoPadding(tv_time_and_count, timeAndCount.toString(), lp.width, lp.height);
        } else {
            if (tv_time_and_count.getVisibility() == View.VISIBLE) {
                tv_time_and_count.setVisibility(View.INVISIBLE);
                iv_time.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * isPageTurn 0 hides both arrows whatever the index. Otherwise the left arrow shows only past
     * index 0, and the right arrow only before the last package. For example, with 3 packages at
     * index 2 only the left arrow shows. Visibility is set only when it actually changes.
     */
    private void handleArrowVisibility(StoreGroup storeGroup) {
        if (storeGroup.isPageTurn == 0) {
            if (iv_left_arrow.getVisibility() == View.VISIBLE)
                iv_left_arrow.setVisibility(View.INVISIBLE);
            if (iv_right_arrow.getVisibility() == View.VISIBLE)
                iv_right_arrow.setVisibility(View.INVISIBLE);
        } else {
            if (storeGroup.defaultIndex == 0 && iv_left_arrow.getVisibility() == View.VISIBLE) {
                iv_left_arrow.setVisibility(View.INVISIBLE);
            } else if (storeGroup.defaultIndex > 0 && iv_left_arrow.getVisibility() != View.VISIBLE) {
                iv_left_arrow.setVisibility(View.VISIBLE);
            }

            // A single package (size 1) or an empty list both hide the right arrow, since index 0
            // >= size - 1 in each case.
            if (storeGroup.defaultIndex >= storeGroup.giftPackages.size() - 1) {
                if (iv_right_arrow.getVisibility() == View.VISIBLE)
                    iv_right_arrow.setVisibility(View.INVISIBLE);
            } else if (iv_right_arrow.getVisibility() != View.VISIBLE) {
                iv_right_arrow.setVisibility(View.VISIBLE);
            }
        }
    }


    private void updatePropUI() {
        // Shows the package at defaultIndex, the one the arrows step and the price button buys,
        // and refreshes the arrows; updateUI and the arrow clicks draw the same package.
        int index = mChainInfo.defaultIndex;
        // Throws if defaultIndex is outside giftPackages; onClick keeps the arrows from moving it
        // out of range.
        GiftPackage giftPackage = mChainInfo.giftPackages.get(index);

        ViewGroup.LayoutParams rp_gold = tv_gold.getLayoutParams();
        tv_gold.getPaint().setTextSize(realSizeF(50f));
        CharSequence text = UIUtil.getText(tv_gold.getContext(), R.string.kg_gift_store__gold);
        // The gold string is built from the localised gold word plus " +" and the package's gold
        // amount.
        String txt = GiftStoreHelper.formatWithSeparator(giftPackage.gold, text + " +");
        TvUtil.autoFitText(tv_gold, txt, rp_gold.width, rp_gold.height);
        // The shadow copies the fitted size from tv_gold instead of fitting itself, so both layers
        // show identical text at identical size.
        tv_gold_shadow.getPaint().setTextSize(tv_gold.getTextSize());
        tv_gold_shadow.setText(txt);

        ViewGroup.LayoutParams rp_discount = tv_discount.getLayoutParams();
        // For example, discount 30 becomes "30%".
        String discountStr = giftPackage.discount + "%";
        tv_discount.getPaint().setTextSize(realSizeF(25f));
        TvUtil.autoFitText(tv_discount, discountStr, rp_discount.width, rp_discount.height);
        tv_discount_shadow.getPaint().setTextSize(tv_discount.getTextSize());
        tv_discount_shadow.setText(discountStr);

        ViewGroup.LayoutParams rp_bonus = tv_bonus.getLayoutParams();
        tv_bonus.getPaint().setTextSize(realSizeF(20f));
        TvUtil.autoFitText(tv_bonus, giftPackage.getRewardWorthsText(), rp_bonus.width, rp_bonus.height);

        GridAdapter gridAdapter = (GridAdapter) rv_props.getAdapter();
        // Replaces the list rows with this package's items, the same list that onItemClick indexes
        // into.
        gridAdapter.updateAllData(giftPackage.items);
        gridAdapter.notifyDataSetChanged();

        ViewGroup.LayoutParams rp_originalPrice = tv_original_price.getLayoutParams();
        tv_original_price.getPaint().setTextSize(realSizeF(24f));
        // Both prices are fitted as spanned text from the package, starting from 24 units.
        TvUtil.autoFitHtml(tv_original_price, giftPackage.getPriceSpanned(), rp_originalPrice.width, rp_originalPrice.height);

        ViewGroup.LayoutParams rp_price = tv_price.getLayoutParams();
        tv_price.getPaint().setTextSize(realSizeF(24f));
        TvUtil.autoFitHtml(tv_price, giftPackage.getGoldSpanned(), rp_price.width, rp_price.height);

        // Redraws the time line at once instead of waiting up to a second for the next tick.
        handleTimeAndCount(giftPackage, mChainInfo.endTime);
        // The arrows depend on the new index, so they are refreshed after every package change.
        handleArrowVisibility(mChainInfo);
    }

}
