/*
 * Builds a scaled privacy popup in code: a centered window image with a title at its top, a button
 * row at its bottom, and a scroll area between them holding the message text and a list of
 * selectable privacy items. initView creates the views and anchors them to each other through
 * generated ids, filling fields inherited from the base class such as tv_title, tv_message,
 * rl_btns and privacyRv. The other overrides supply buttons, the close icon and list rows in the
 * same style. When there are no selectable items, the message is centered and enlarged. Button
 * asset paths passed in are redirected to this module's asset folder.
 */
package com.lorlabex.privacy.impl.view;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.privacy.view.BasePrivacyPopView;
import com.lorlabex.privacy.view.SelectPrivacyAdapter;
import com.lorlabex.privacy.view.StrokeTextView;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

public class KGLocalPrivacyPopView extends BasePrivacyPopView {

    /**
     * The window image; the title, the button row and the close button are all anchored to its id.
     */
    private ImageView ivWindow;

    /**
     * Matches the title text size set in initView; both are realSize(36f).
     */
    @Override
    protected int getTitleHeight() {
        return realSize(36f);
    }

    /**
     * Builds the whole view tree; each view that another view's RelativeLayout rule refers to gets
     * a VTools id first, because the rules resolve by id.
     */
    @Override
    protected void initView() {
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_150"));
        Context ctx = getContext();

        ivWindow = new ImageView(ctx);
        ivWindow.setId(VTools.getId());
        ivWindow.setScaleType(ImageView.ScaleType.FIT_XY);
        // The window has a fixed size of 693 by 432 scaled units and is centered in the popup; its
        // width is reused for the button row.
        RelativeLayout.LayoutParams windowLp = new RelativeLayout.LayoutParams(realSize(693f), realSize(432f));
        windowLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(ivWindow, windowLp);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__pop_window_bg.png")
                .skipMemoryCache()
                .size(windowLp.width, windowLp.height)
                .into(ivWindow);

        int paddingH = realSize(10f);

        tv_title = new TextView(ctx);
        tv_title.setId(VTools.getId());
        tv_title.setSingleLine();
        tv_title.setTextColor(Color.parseColor("#e1e6ea"));
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(36f));
        RelativeLayout.LayoutParams tvTitleLp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tvTitleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // CENTER_IN_PARENT centers the title horizontally, while ALIGN_TOP and the 24-unit margin
        // pull it to the window's top edge.
        tvTitleLp.addRule(RelativeLayout.ALIGN_TOP, ivWindow.getId());
        tvTitleLp.topMargin = realSize(24f);
        addView(tv_title, tvTitleLp);

        rl_btns = new RelativeLayout(ctx);
        rl_btns.setId(VTools.getId());
        // Forcing left-to-right keeps the button order and positions the same under right-to-left
        // locales.
        rl_btns.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // The button row spans the window's width, aligns to its end, and sits 28 units above its
        // bottom edge.
        RelativeLayout.LayoutParams rlBtnsLp = new RelativeLayout.LayoutParams(windowLp.width, realSize(54f));
        rlBtnsLp.addRule(RelativeLayout.ALIGN_BOTTOM, ivWindow.getId());
        rlBtnsLp.addRule(RelativeLayout.ALIGN_END, ivWindow.getId());
        rlBtnsLp.bottomMargin = realSize(28f);
        addView(rl_btns, rlBtnsLp);

        scrollView = new ScrollView(ctx);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollBarFadeDuration(1000);
        // The thumb drawable setter exists only from API 29, so older devices keep the default
        // thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scrollView.setVerticalScrollbarThumbDrawable(new ColorDrawable(Color.parseColor("#f0f0eb")));
        }

        // Stored in the inherited scrollLp field; the scroll area sits between the title and the
        // button row, 15 units below the title.
        scrollLp = new RelativeLayout.LayoutParams(realSize(640f), realSize(250f));
        scrollLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scrollLp.addRule(RelativeLayout.BELOW, tv_title.getId());
        scrollLp.addRule(RelativeLayout.ABOVE, rl_btns.getId());
        scrollLp.topMargin = realSize(15f);
        addView(scrollView, scrollLp);

        // The ScrollView's single content child, padded 10 units on each side, stacks the message
        // above the item list.
        RelativeLayout layout = new RelativeLayout(ctx);
        layout.setPadding(paddingH, 0, paddingH, 0);
        RelativeLayout.LayoutParams layoutLp = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        scrollView.addView(layout, layoutLp);

        tv_message = new TextView(ctx);
        tv_message.setId(VTools.getId());
        tv_message.setGravity(Gravity.TOP | Gravity.START);
        tv_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(18f));
        tv_message.setTextColor(Color.parseColor("#78614b"));
        tv_message.setMinLines(3);
        // LinkMovementMethod lets clickable spans in the message text respond to taps.
        tv_message.setMovementMethod(LinkMovementMethod.getInstance());
        int horMargin = realSize(17f);
        RelativeLayout.LayoutParams tv_messageLp = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tv_messageLp.setMargins(horMargin, 0, horMargin, 0);
        layout.addView(tv_message, tv_messageLp);

        privacyRv = new RecyclerView(ctx);
        privacyRv.setId(VTools.getId());
        // Nested scrolling is off so the outer ScrollView scrolls the message and the list as one.
        // With no item animator, a rebound row changes without a change animation, and over-scroll
        // effects are turned off.
        privacyRv.setNestedScrollingEnabled(false);
        privacyRv.setItemAnimator(null);
        privacyRv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        privacyRv.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.VERTICAL, false));
        RelativeLayout.LayoutParams privacyRvLp = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        privacyRvLp.addRule(RelativeLayout.BELOW, tv_message.getId());
        privacyRvLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        privacyRvLp.topMargin = paddingH;
        layout.addView(privacyRv, privacyRvLp);
    }

    /**
     * Supplies list rows 47 units high, with an 8-unit gap below each and a background image. The
     * anonymous holder's initView runs from the SelectPrivacyHolder constructor after selectIvBg,
     * checkIv and messageTv exist, and replaces the adapter's default row layout.
     */
    @Override
    protected SelectPrivacyAdapter.SelectPrivacyHolder getPrivacyHolder(ViewGroup parent, int viewType, SelectPrivacyAdapter adapter) {
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        int paddingH = realSize(10.0f);
        layout.setPadding(paddingH, 0, paddingH, 0);
        RelativeLayout.LayoutParams layoutLp = new RelativeLayout.LayoutParams(MATCH_PARENT, realSize(47f));
        layoutLp.bottomMargin = realSize(8.0f);
        layout.setLayoutParams(layoutLp);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__select_item_bg.png")
                .skipMemoryCache()
                .asDrawable()
                .size(layoutLp.width, layoutLp.height)
                .into(layout);
        return new SelectPrivacyAdapter.SelectPrivacyHolder(layout, adapter) {
            @Override
            protected void initView(View holderView, SelectPrivacyAdapter adapter) {
                RelativeLayout layout = (RelativeLayout) holderView;
                // Left-to-right so that ALIGN_LEFT and RIGHT_OF below put the box at the left and
                // the text after it in every locale.
                layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                selectIvBg.setScaleType(ImageView.ScaleType.FIT_XY);
                selectIvBg.setId(VTools.getId());
                int size = KGLocalPrivacyPopView.this.realSize(40f);
                RelativeLayout.LayoutParams selectIvBgLp = new RelativeLayout.LayoutParams(size, size);
                selectIvBgLp.addRule(RelativeLayout.CENTER_VERTICAL);
                layout.addView(selectIvBg, selectIvBgLp);
                ImgLoader.load("android_asset://sdk-privacy-policy/sdk__select_privacy_bg.png")
                        .size(selectIvBgLp.width, selectIvBgLp.height)
                        .into(selectIvBg);
                // Taps on the box go to the holder's onClick.
                selectIvBg.setOnClickListener(this);

                // The tick has the same 40-unit size and left edge as the box, so it is drawn over
                // it.
                RelativeLayout.LayoutParams checkIvLp = new RelativeLayout.LayoutParams(size, size);
                checkIvLp.addRule(RelativeLayout.CENTER_VERTICAL);
                checkIvLp.addRule(RelativeLayout.ALIGN_LEFT, selectIvBg.getId());
                layout.addView(checkIv, checkIvLp);
                ImgLoader.load("android_asset://sdk-privacy-policy/sdk__green_tick.png").into(checkIv);

                messageTv.setId(VTools.getId());
                messageTv.setMaxLines(2);
                messageTv.setGravity(Gravity.CENTER_VERTICAL);
                // Text size uses the float variant realSizeF, while layout sizes use the int
                // realSize.
                messageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGLocalPrivacyPopView.this.realSizeF(18f));
                messageTv.setTextColor(Color.parseColor("#b05b00"));
                RelativeLayout.LayoutParams messageTvLp = new RelativeLayout.LayoutParams(WRAP_CONTENT, KGLocalPrivacyPopView.this.realSize(60f));
                messageTvLp.addRule(RelativeLayout.RIGHT_OF, selectIvBg.getId());
                layout.addView(messageTv, messageTvLp);
            }
        };
    }

    /**
     * Passes a width and height pair that swaps with isLandscape: 1136 by 640 in landscape, 640 by
     * 1136 in portrait.
     */
    @Override
    public float calculateScale() {
        return UIUtil.calculateScale(isLandscape ? new int[]{1136, 640} : new int[]{640, 1136});
    }

    @Override
    public KGHintView setMessage(CharSequence message) {
        tv_message.setText(message);
        return this;
    }

    /**
     * Sets the same tv_message as setMessage, so a later call of either replaces the other's text.
     */
    @Override
    public KGHintView setSpanMessage(CharSequence spanMessage) {
        tv_message.setText(spanMessage);
        return this;
    }

    @Override
    public KGHintView setTitleText(String title) {
        tv_title.setText(title);
        return this;
    }

    /**
     * Creates one outlined button label, 245 by 63 units with 55-unit side margins, and only sets
     * its layout params; it is not added to any parent here.
     */
    @Override
    protected TextView createBtnView() {
        StrokeTextView textView = new StrokeTextView(getContext());
        textView.setStrokeColor(Color.parseColor("#202321"));
        textView.setStrokeWidth(realSize(1f));
        textView.setId(VTools.getId());
        textView.setSingleLine();
        textView.setTextColor(Color.parseColor("#FCFDFF"));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(26f));
        RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(realSize(245f), realSize(63f));
        btnLp.setMargins(realSize(55f), 0, realSize(55f), 0);
        textView.setLayoutParams(btnLp);
        return textView;
    }

    /**
     * Places a 45-unit close icon in the window's top-right corner, inset 28 units. ivWindow must
     * already be set, so this depends on initView having run first.
     */
    @Override
    protected void createCloseButton() {
        iv_close = new ImageView(getContext());
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        int iconSize = realSize(45f);
        RelativeLayout.LayoutParams ivCloseLp = new RelativeLayout.LayoutParams(iconSize, iconSize);
        ivCloseLp.addRule(RelativeLayout.ALIGN_TOP, ivWindow.getId());
        ivCloseLp.addRule(RelativeLayout.ALIGN_RIGHT, ivWindow.getId());
        int margin = realSize(28f);
        ivCloseLp.setMargins(margin, margin, margin, 0);
        addView(iv_close, ivCloseLp);
        ImgLoader.load("android_asset://sdk-privacy-policy/sdk__pop_close.png")
                .skipMemoryCache()
                .size(ivCloseLp.width, ivCloseLp.height)
                .into(iv_close);
    }

    @Override
    public KGHintView setFirstBtnBackground(String res) {
        return super.setFirstBtnBackground(res.replace("kg-common-view", "sdk-privacy-policy"));
    }

    @Override
    public KGHintView setSecondBtnBackground(String res) {
        return super.setSecondBtnBackground(res.replace("kg-common-view", "sdk-privacy-policy"));
    }

    /**
     * After the base layout runs, a null or empty item list switches the message to centered,
     * larger text.
     */
    @Override
    protected void layoutViews() {
        super.layoutViews();
        if (selectPrivacyData == null || selectPrivacyData.isEmpty()) {
            setMessageGravity(Gravity.CENTER);
        }
    }

    /**
     * Only exactly Gravity.CENTER picks 22-unit text; any other value, including CENTER combined
     * with other flags, picks 18.
     */
    @Override
    public KGHintView setMessageGravity(int gravity) {
        if (gravity == Gravity.CENTER) {
            tv_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(22f));
        } else {
            tv_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(18f));
        }
        return super.setMessageGravity(gravity);
    }

}
