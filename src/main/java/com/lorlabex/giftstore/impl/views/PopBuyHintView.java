/*
 * Builds a modal purchase-hint popup: a dimmed full-window group with a centered panel holding a
 * background image, close button, title, subtitle, a left banner, a gold reward label and a
 * scrolling list of gift rows on the right. Callers configure it through chained setters and then
 * call show(), which places the buttons, loads the banner and hands the view to
 * KGTools.showKGView. Title, subtitle and gold text are rendered at once, while button texts wait
 * in buttonTexts and the buttons are laid out only in show(), so those setters must run first.
 * Tapping a list row opens a gift popup anchored at that row's right edge, and detaching clears
 * the image memory cache and notifies closedListener.
 */
package com.lorlabex.giftstore.impl.views;

import android.app.Activity;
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

import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.helper.FontHelper;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.KGGiftStoreViewImpl;
import com.lorlabex.giftstore.impl.adapter.GiftListAdapter2;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.ui.GradientTextView;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.List;

/**
 * Acts as its own window in the KGGiftStore window group; it also implements OnItemClickListener
 * with the same row-to-popup logic as the adapter listener wired in the constructor.
 */
public class PopBuyHintView extends KGViewGroup implements OnItemClickListener {

    /**
     * Panel holding every child; it is realSize(24) wider than the background image, leaving a
     * strip on the left that the gold badge is offset past.
     */
    private final RelativeLayout                  container;
    private final TextView                        titleView;
    private final TextView                        subtitleView;
    private final ImageView                       bannerView;
    /**
     * Created lazily by the first primary-button setter; show() adds it to container, so at least
     * one such setter must run before show().
     */
    private       TextView                        primaryButton;
    private       TextView                        secondaryButton;
    private final GradientTextView                goldView;
    private       OnKGViewClosedListener          closedListener;
    private final RecyclerView                    propsList;
    /**
     * Labels held until show(): index 0 for the primary button, index 1 for the secondary; a slot
     * never set stays null when handed to TvUtil.autoFitText.
     */
    private final String[]                        buttonTexts = new String[2];
    /**
     * When true, show() lays out only the primary button; otherwise both buttons must already
     * exist.
     */
    private       boolean                         singleButtonMode;
    /**
     * Passed to GiftImageUrlUtil.getImageUrl and used as the loader's custom cache key when show()
     * loads the banner.
     */
    private       String                          bannerKey;

    /**
     * Builds the whole layout eagerly against the activity from KGTools.getActivity(); only the
     * buttons and the banner image are deferred to the setters and show().
     */
    public PopBuyHintView() {
        super(KGTools.getActivity());

        // Registers this view under the KGGiftStore group, using its own class name as the id.
        setWindowGroupAndId(KGGiftStore.class.getName(), PopBuyHintView.class.getName());
        Activity activity = KGTools.getActivity();
        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__transparent_150"));

        // Design sizes pass through realSize; the container gets width + extraWidth, e.g.
        // realSize(810) + realSize(24), while the background keeps realSize(810).
        int width = KGGiftStore.realSize(810);
        int extraWidth = KGGiftStore.realSize(24);
        int height = KGGiftStore.realSize(492);
        container = new RelativeLayout(activity);
        RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(width + extraWidth, height);
        containerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(container, containerLp);

        ImageView bgImage = new ImageView(activity);
        // Aligned top-right, so the extraWidth strip stays uncovered on the container's left side.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container.addView(bgImage, lp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__big_pop_hint_bg.png")
                .size(width, height)
                .into(bgImage);

        // Top-right close button; its id lets titleView align its right edge to it.
        ImageView closeBtn = new ImageView(activity);
        closeBtn.setId(VTools.getId());
        closeBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(50), KGGiftStore.realSize(50));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(closeBtn, lp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__buy_pop_close_bg.png")
                .size(lp.width, lp.height)
                .into(closeBtn);
        // Dismisses the popup through the window group's closeCurrentWindow.
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });

        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setTypeface(FontHelper.getTypeface());
        titleView.setTextColor(Color.parseColor("#f6e9cd"));
        // Width realSize(825) - realSize(50), right edge aligned with the close button, so the
        // title runs across the top row and ends at the panel's right side.
        lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(825) - KGGiftStore.realSize(50), KGGiftStore.realSize(50));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_RIGHT, closeBtn.getId());
        container.addView(titleView, lp);

        subtitleView = new TextView(activity);
        subtitleView.setId(VTools.getId());
        subtitleView.setSingleLine();
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTypeface(FontHelper.getTypeface());
        subtitleView.setTextColor(Color.parseColor("#fee4bc"));
        // Starts realSize(50) down, just below the title row; its id anchors both the reward-text
        // strip and the list beneath it.
        lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(495), KGGiftStore.realSize(46));
        lp.topMargin = KGGiftStore.realSize(50);
        lp.rightMargin = KGGiftStore.realSize(5);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(subtitleView, lp);

        ImageView rewardTxtBg = new ImageView(getContext());
        rewardTxtBg.setScaleType(ImageView.ScaleType.FIT_XY);
        // Decorative strip pinned to the subtitle's bottom edge; the negative bottom margin pushes
        // it realSize(2) below that edge.
        lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(428), KGGiftStore.realSize(18));
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, subtitleView.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = KGGiftStore.realSize(30);
        lp.bottomMargin = -KGGiftStore.realSize(2);
        container.addView(rewardTxtBg, lp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__reward_txt_bg.png").into(rewardTxtBg);

        bannerView = new ImageView(activity);
        bannerView.setId(VTools.getId());
        bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Fills the left column under the title row; its image is loaded only in show(), from
        // bannerKey.
        lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(374), KGGiftStore.realSize(390));
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.topMargin = KGGiftStore.realSize(50);
        container.addView(bannerView, lp);

        ImageView goldBg = new ImageView(activity);
        goldBg.setScaleType(ImageView.ScaleType.FIT_XY);
        goldBg.setId(VTools.getId());
        lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(300), KGGiftStore.realSize(63));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Offsetting by extraWidth lines the badge up with the background image's left edge rather
        // than the container's.
        lp.leftMargin = extraWidth;
        lp.bottomMargin = KGGiftStore.realSize(18);
        container.addView(goldBg, lp);
        ImgLoader.load("android_asset://kg-gift-store/sdk__reward_gold_bg.png")
                .size(lp.width, lp.height)
                .into(goldBg);
        goldView = new GradientTextView(activity);
        goldView.setSingleLine();
        goldView.setGravity(Gravity.CENTER);
        goldView.setTypeface(FontHelper.getTypeface());
        // Shares the badge's width and bottom-left corner but is realSize(55) tall against the
        // badge's realSize(63), so the text sits toward the badge's lower part.
        lp = new RelativeLayout.LayoutParams(goldBg.getLayoutParams().width, KGGiftStore.realSize(55));
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, goldBg.getId());
        lp.addRule(RelativeLayout.ALIGN_LEFT, goldBg.getId());
        goldView.setTextColor(Color.parseColor("#d5b356"));
        // Vertical gradient over the label height, lighter at the top and the base text color at
        // the bottom; CLAMP keeps the end colors beyond that range.
        goldView.setKgShader(new LinearGradient(0, 0, 0, lp.height, Color.parseColor("#f5ea8f"), Color.parseColor("#d5b356"), Shader.TileMode.CLAMP));
        goldView.setKgShadow(0.5f, KGGiftStore.realSizeF(2), KGGiftStore.realSizeF(2), KGGiftStoreViewImpl.SHADOW_COLOR);
        container.addView(goldView, lp);

        // Vertical list of gift rows under the subtitle on the right; fixed size because its
        // bounds come from the layout params, not the content.
        propsList = new RecyclerView(activity);
        propsList.setId(VTools.getId());
        propsList.setClipToPadding(false);
        propsList.setHasFixedSize(true);
        propsList.setItemAnimator(null);  // 禁止 Item 局部变化动画
        propsList.setBackgroundColor(Color.parseColor("#20000000"));
        propsList.setOverScrollMode(View.OVER_SCROLL_NEVER);   // 禁止显示滚动到顶部的波纹动画
        propsList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(494), KGGiftStore.realSize(304));
        lp.addRule(RelativeLayout.BELOW, subtitleView.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = KGGiftStore.realSize(13);
        container.addView(propsList, lp);
        // Rows of realSize(475) by realSize(80), narrower than the list's realSize(494).
        GiftListAdapter2 adapter = new GiftListAdapter2(KGGiftStore.realSize(475), KGGiftStore.realSize(80));
        propsList.setAdapter(adapter);
        // Row taps open the gift popup; location[0] moves from the row's left edge to its right,
        // e.g. x 100 plus width 475 gives 575, so the popup anchors beside the row.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(KGHolder holder, View v, int position) {
                GiftItem item = (GiftItem) adapter.getData().get(position);
                int[] location = new int[2];
                v.getLocationInWindow(location);
                location[0] = location[0] + v.getWidth();
                GiftStoreHelper.showPopupInternal(PopBuyHintView.this, location, item, true, false);
            }
        });
    }

    /**
     * Forwards the scale only when the list adapter is a GiftListAdapter2, which the constructor
     * installs; returns this for chaining.
     */
    public PopBuyHintView setItemScale(double scale) {
        if (propsList != null) {
            androidx.recyclerview.widget.RecyclerView.Adapter adapter = propsList.getAdapter();
            if (adapter instanceof GiftListAdapter2) {
                ((GiftListAdapter2) adapter).setScale(scale);
            }
        }
        return this;
    }

    /**
     * Creates the primary button on first use and replaces any earlier click handler; the listener
     * gets this popup and the tapped view.
     */
    public PopBuyHintView setPrimaryClickListener(final OnKGClickListener<PopBuyHintView> listener) {
        if (primaryButton == null) {
            primaryButton = createTextView();
        }
        primaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(PopBuyHintView.this, v);
            }
        });
        return this;
    }

    /**
     * Only stores the key; the banner is fetched in show().
     */
    public PopBuyHintView setBannerKey(String key) {
        bannerKey = key;
        return this;
    }

    public PopBuyHintView setPropsData(List<GiftItem> props) {
        // A null or empty list is logged and ignored, so rows set earlier stay in the adapter.
        if (props == null || props.isEmpty()) {
            KGLog.w("[sdk-log-gift-store]", "[PopBuyHintView|setPropsData]==> props is empty");
            return this;
        }
        final KGAdapter<?> adapter = (KGAdapter<?>) propsList.getAdapter();
        // Replaces the adapter's rows with props.
        adapter.updateAllData(props);
        return this;
    }

    /**
     * Must be called before show(); nothing clears the flag afterwards.
     */
    public PopBuyHintView setSingleButtonMode() {
        singleButtonMode = true;
        return this;
    }

    public PopBuyHintView setSecondaryClickListener(final OnKGClickListener<PopBuyHintView> listener) {
        if (secondaryButton == null) {
            secondaryButton = createTextView();
        }
        secondaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(PopBuyHintView.this, v);
            }
        });
        return this;
    }

    /**
     * Loads imageKey as a drawable into the primary button, creating the button first if needed.
     */
    public PopBuyHintView setPrimaryButtonImage(String imageKey) {
        if (primaryButton == null) {
            primaryButton = createTextView();
        }
        ImgLoader.load(imageKey)
                .asDrawable()
                .into(primaryButton);
        return this;
    }

    /**
     * Stores the label only; it is sized and applied when show() runs.
     */
    public PopBuyHintView setPrimaryButtonText(String text) {
        if (primaryButton == null) {
            primaryButton = createTextView();
        }
        buttonTexts[0] = text;
        return this;
    }

    /**
     * Call once: each button can be added to container only once, since Android rejects adding a
     * view that already has a parent.
     */
    public void show() {
        RelativeLayout.LayoutParams lp;
        // Single mode: one realSize(218) by realSize(60) button placed realSize(150) from the
        // right edge, under the list.
        if (singleButtonMode) {
            lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(218), KGGiftStore.realSize(60));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.bottomMargin = KGGiftStore.realSize(18);
            lp.rightMargin = KGGiftStore.realSize(150);
            container.addView(primaryButton, lp);
            primaryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
            TvUtil.autoFitText(primaryButton, buttonTexts[0], lp.width, lp.height);
        } else {
            // Two buttons: the secondary at the bottom-right corner and the primary realSize(40)
            // to its left, which relies on the id createTextView gave the secondary.
            lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(218), KGGiftStore.realSize(60));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.bottomMargin = KGGiftStore.realSize(18);
            lp.rightMargin = KGGiftStore.realSize(24);
            container.addView(secondaryButton, lp);
            lp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(218), KGGiftStore.realSize(60));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.LEFT_OF, secondaryButton.getId());
            lp.bottomMargin = KGGiftStore.realSize(18);
            lp.rightMargin = KGGiftStore.realSize(40);
            container.addView(primaryButton, lp);
            primaryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));

            // Both buttons are realSize(218) by realSize(60), so the primary's layout params also
            // bound the secondary's text.
            TvUtil.autoFitText(primaryButton, buttonTexts[0], lp.width, lp.height);
            secondaryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
            TvUtil.autoFitText(secondaryButton, buttonTexts[1], lp.width, lp.height);
        }

        // The default banner asset shows while loading and on failure; bannerKey also serves as
        // the cache key.
        ImgLoader.load(GiftImageUrlUtil.getImageUrl(bannerKey))
                .setCustomKey(bannerKey)
                .placeholder("android_asset://kg-gift-store/sdk__def_big_banner.png")
                .error("android_asset://kg-gift-store/sdk__def_big_banner.png")
                .into(bannerView);

        // Shown last so the layout is complete when the view appears.
        KGTools.showKGView(PopBuyHintView.this);
    }

    /**
     * Leaves the label unchanged for null, empty or "0"; otherwise "120", for example, becomes the
     * localized gold label followed by " +120", started at realSize(30) and fitted to the label
     * box.
     */
    public PopBuyHintView setGoldText(String gold) {
        if (!TextUtils.isEmpty(gold) && !"0".equals(gold)) {
            String text = UIUtil.getString(getContext(), "kg_gift_store__gold") + " +" + gold;
            goldView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(30));
            TvUtil.autoFitText(goldView, text,goldView.getLayoutParams().width, goldView.getLayoutParams().height);
        }
        return this;
    }

    public PopBuyHintView setSubtitle(String subtitle) {
        // Starts at realSizeF(20) and lets autoFitText fit the text into the subtitle's fixed
        // layout size.
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
        TvUtil.autoFitText(subtitleView, subtitle, subtitleView.getLayoutParams().width, subtitleView.getLayoutParams().height);
        return this;
    }

    public PopBuyHintView setSecondaryButtonImage(String imageKey) {
        if (secondaryButton == null) {
            secondaryButton = createTextView();
        }
        ImgLoader.load(imageKey)
                .asDrawable()
                .into(secondaryButton);
        return this;
    }

    public PopBuyHintView setSecondaryButtonText(String text) {
        if (secondaryButton == null) {
            secondaryButton = createTextView();
        }
        buttonTexts[1] = text;
        return this;
    }

    /**
     * Same pattern as the subtitle with a realSizeF(30) starting size; it works before show()
     * because the title's layout params are set in the constructor.
     */
    public PopBuyHintView setTitle(String title) {
        ViewGroup.LayoutParams lp = titleView.getLayoutParams();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(30));
        TvUtil.autoFitText(titleView, title, lp.width, lp.height);
        return this;
    }

    @Override
    protected void onDetached() {
        // Clears every cached image in memory, not only this popup's, then notifies closedListener
        // with a null argument when one is set.
        ImgLoader.getCache().clearAllMemoryCache();
        if (closedListener != null) {
            closedListener.onClosed(null);
        }
    }

    /**
     * Button factory: single-line centered text with realSize(10) padding on every side; the fresh
     * id lets the two-button layout place the primary LEFT_OF the secondary.
     */
    private TextView createTextView() {
        TextView tv = new TextView(KGTools.getActivity());
        tv.setId(VTools.getId());
        tv.setSingleLine();
        tv.setTextColor(Color.rgb(0xf4, 0xec, 0xd5));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(22));
        tv.setGravity(Gravity.CENTER);
        // Unlike the other labels, buttons use the font asset loaded here rather than FontHelper's
        // typeface.
        tv.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/CALIST.TTF"));
        int padding = KGGiftStore.realSize(10);
        tv.setPadding(padding, padding, padding, padding);
        return tv;
    }

    /**
     * Same anchor computation as the adapter listener in the constructor: the popup is placed at
     * the tapped row's right edge in window coordinates.
     */
    @Override
    public void onItemClick(KGHolder holder, View view, int position) {
        KGAdapter<?> adapter = (KGAdapter<?>) propsList.getAdapter();
        GiftItem item = (GiftItem) adapter.getData().get(position);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        location[0] = location[0] + view.getWidth();
        GiftStoreHelper.showPopupInternal(PopBuyHintView.this, location, item, true, false);
    }
}
