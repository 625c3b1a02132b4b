/*
 * Builds a centred hint dialog with a background panel, a title, a scrollable content text, a
 * close control, and one or two image buttons. The constructor lays out the panel, title, close
 * control and content. The chained setters fill in text and create the buttons on first use,
 * keeping button labels in buttonTexts. No button is attached until show, which calls layoutViews
 * to fix the content height, place the buttons under the content and fit their labels, then hands
 * the view to KGTools.showKGView. Setters therefore take effect on the buttons only if called
 * before show.
 */
package com.lorlabex.giftstore.impl.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;

public class GiftHintView extends KGViewGroup {

    public GiftHintView(Activity activity) {
        super(activity);
        setWindowGroup(KGGiftStore.class.getName());
        // Panel size is 550 by 330 in KGGiftStore.realSize base units. layoutViews later reads the
        // width back from the container's layout params to space the buttons.
        final int width = KGGiftStore.realSize(550);
        final int height = KGGiftStore.realSize(330);

        container = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(container, containerParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__new_pop_hint_bg.png")
                .asDrawable()
                .into(container);


        // The title gets a generated id so the content view can be placed BELOW it, both here and
        // again in layoutViews.
        titleView = new TextView(getContext());
        titleView.setId(VTools.getId());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.parseColor("#3D2C17"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(23));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                KGGiftStore.realSize(55));
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.topMargin = KGGiftStore.realSize(10);
        container.addView(titleView, titleParams);

        // The close control is a bare TextView that shows only the close image loaded by
        // ImgLoader, pinned to the panel's top-right corner.
        TextView close = new TextView(getContext());
        close.setId(VTools.getId());
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(KGGiftStore.realSize(37),
                KGGiftStore.realSize(57));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.topMargin = KGGiftStore.realSize(2);
        closeParams.rightMargin = KGGiftStore.realSize(17);
        container.addView(close, closeParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__new_pop_hint_close.png")
                .asDrawable()
                .into(close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through the inherited closeCurrentWindow; neither button listener is
                // invoked on this path.
                closeCurrentWindow();
            }
        });

        int padding = KGGiftStore.realSize(20);
        contentView = new TextView(getContext());
        contentView.setId(VTools.getId());
        contentView.setGravity(Gravity.START);
        contentView.setTextColor(Color.parseColor("#3D2C17"));
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(17));
        // ScrollingMovementMethod lets text beyond the visible lines be scrolled inside the
        // content view.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Initially the content fills the rest of the panel below the title; layoutViews later
        // sets its height to 190 base units.
        contentParams.addRule(RelativeLayout.BELOW, titleView.getId());
        container.addView(contentView, contentParams);

        // Slot 0 holds the left label and slot 1 the right. Both stay null unless the text setters
        // run, and they are applied to the buttons only in layoutViews.
        buttonTexts = new String[2];
    }

    private final RelativeLayout container;
    private final TextView contentView;
    private TextView titleView;
    /**
     * Both buttons stay null until a matching left or right setter creates them. A null
     * rightButton at show time selects the single-button layout.
     */
    private TextView leftButton, rightButton;
    private String[] buttonTexts;

    /**
     * Like the other button setters, this creates the button on first use and only loads the image
     * into it; the button joins the container in layoutViews.
     */
    public GiftHintView setLeftImage(String url) {
        if (null == leftButton) {
            leftButton = createButton();
        }
        ImgLoader.load(url).asDrawable().into(leftButton);
        return this;
    }

    public GiftHintView setRightImage(String url) {
        if (null == rightButton) {
            rightButton = createButton();
        }

        ImgLoader.load(url).asDrawable().into(rightButton);
        return this;
    }

    /**
     * Only records the label. The text reaches the button through TvUtil.autoFitText in
     * layoutViews, so a label set after show is not applied until layoutViews runs again.
     */
    public GiftHintView setLeftText(String text) {
        if (null == leftButton) {
            leftButton = createButton();
        }
        buttonTexts[0] = text;
        return this;
    }

    public GiftHintView setRightText(String text) {
        if (null == rightButton) {
            rightButton = createButton();
        }
        buttonTexts[1] = text;
        return this;
    }

    /**
     * The listener receives this dialog as well as the clicked view, so the callback can close or
     * update the dialog.
     */
    public GiftHintView setLeftClickListener(OnKGClickListener<GiftHintView> listener) {
        if (null == leftButton) {
            leftButton = createButton();
        }
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(GiftHintView.this, v);
            }
        });
        return this;
    }

    public GiftHintView setRightClickListener(OnKGClickListener<GiftHintView> listener) {
        if (null == rightButton) {
            rightButton = createButton();
        }
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(GiftHintView.this, v);
            }
        });
        return this;
    }

    public GiftHintView setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public GiftHintView setContent(CharSequence content) {
        contentView.setText(content);
        return this;
    }

    /**
     * Replaces the START gravity set in the constructor.
     */
    public GiftHintView setContentWithGravity(CharSequence content, int gravity) {
        contentView.setText(content);
        contentView.setGravity(gravity);
        return this;
    }

    private boolean singleButton;

    /**
     * Layout happens here rather than in the constructor because which buttons exist is only known
     * once the setters have run.
     */
    public void show() {
        layoutViews();
        KGTools.showKGView(this);
    }

    private TextView createButton() {

        // Built with KGTools.getActivity() as its context rather than this view's context.
        TextView button = new TextView(KGTools.getActivity());
        button.setId(VTools.getId());
        button.setSingleLine();
        button.setTextColor(Color.rgb(244, 236, 213));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(17));
        button.setGravity(Gravity.CENTER);
        // The typeface is loaded from the app assets again each time a button is created.
        button.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "fonts/CALIST.TTF"));
        // Buttons are a fixed 175 by 48 base units. layoutViews reuses these params and fits the
        // label into this size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(KGGiftStore.realSize(175), KGGiftStore.realSize(48));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * With no right button set, the left button is laid out alone, centred; otherwise both are.
     */
    private void layoutViews() {
        singleButton = rightButton == null;
        // The content's existing layout params are modified in place and set back, fixing its
        // height so the buttons placed BELOW it sit at a stable position.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.height = KGGiftStore.realSize(190);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        // The content is limited to three lines, then the text and bounds are passed to
        // TvUtil.autoFitMoreLine.
        contentView.setMaxLines(3);
        contentView.setLayoutParams(layoutParams);
        TvUtil.autoFitMoreLine(contentView, contentView.getText().toString(), layoutParams.width, layoutParams.height);

        // Inset that centres two buttons as a pair. In base units, (550 − 410) / 2 = 70 on each
        // side, and two 175-wide buttons then leave 550 − 140 − 350 = 60 between them.
        int buttonInset = (container.getLayoutParams().width - KGGiftStore.realSize(410)) / 2;
        if (singleButton) {

            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
            leftParams.addRule(RelativeLayout.BELOW, contentView.getId());
            leftParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            container.addView(leftButton, leftParams);

            TvUtil.autoFitText(leftButton, buttonTexts[0], leftParams.width, leftParams.height);
        } else {

            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
            leftParams.addRule(RelativeLayout.BELOW, contentView.getId());
            // The left button sits at the start edge and the right button at the right edge, both
            // inset by buttonInset, so the pair is symmetric.
            leftParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            leftParams.leftMargin = buttonInset;
            container.addView(leftButton, leftParams);
            TvUtil.autoFitText(leftButton, buttonTexts[0], leftParams.width, leftParams.height);

            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
            rightParams.addRule(RelativeLayout.BELOW, contentView.getId());
            rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightParams.rightMargin = buttonInset;
            container.addView(rightButton, rightParams);
            TvUtil.autoFitText(rightButton, buttonTexts[1], rightParams.width, rightParams.height);
        }

    }

}
