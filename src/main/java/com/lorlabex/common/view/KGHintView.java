package com.lorlabex.common.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;

/**
 * A hint dialog over the game: a title, a message, up to two buttons and a close button. The
 * subclass creates the views and lays them out on its design size; the sizes are scaled by
 * calculateScale. A tap on a button or on the close button closes the dialog, then tells that
 * button's listener, which gets the dialog to read what the player chose.
 */
public abstract class KGHintView extends KGViewGroup implements ICalRealScale {

    /** The buttons' default images; a subclass may point them at its own assets folder. */
    protected static final String FIRST_BTN_BG = "android_asset://kg-common-view/sdk__pop_btn_1.png";
    protected static final String SECOND_BTN_BG = "android_asset://kg-common-view/sdk__pop_btn_2.png";

    /** Set before calculateScale runs, which may read it. */
    protected boolean isLandscape;
    private final float SCALE;
    protected TextView tv_title;
    protected TextView tv_message;
    protected ImageView iv_close;
    protected TextView firstBtn;
    protected TextView secondBtn;
    private OnKGClickListener<KGHintView> mFirstListener;
    private OnKGClickListener<KGHintView> mSecondListener;
    private OnKGClickListener<KGHintView> mCloseListener;

    /** Set on the two buttons and the close button by the subclass that creates them. */
    protected final OnClickListener choiceListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            closeCurrentWindow();
            OnKGClickListener<KGHintView> listener = v == firstBtn ? mFirstListener : v == secondBtn ? mSecondListener : mCloseListener;
            if (listener != null) {
                listener.onClick(KGHintView.this, v);
            }
        }
    };

    public KGHintView(Context context) {
        super(context);
        isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        SCALE = calculateScale();
    }

    public KGHintView setTitleText(String title) {
        tv_title.setText(title);
        return this;
    }

    public KGHintView setMessage(CharSequence message) {
        tv_message.setText(message);
        return this;
    }

    /** A message with spans, e.g. URLSpan links, which the player can tap. */
    public KGHintView setSpanMessage(CharSequence spanMessage) {
        tv_message.setText(spanMessage);
        return this;
    }

    public KGHintView setMessageGravity(int gravity) {
        tv_message.setGravity(gravity);
        return this;
    }

    /** A button is shown only with a text: set one text for one button, two for two. */
    public KGHintView setFirstBtnText(String text) {
        firstBtn.setText(text);
        return this;
    }

    public KGHintView setSecondBtnText(String text) {
        secondBtn.setText(text);
        return this;
    }

    /** The button's image, e.g. "android_asset://kg-common-view/sdk__pop_btn_1.png". */
    public KGHintView setFirstBtnBackground(String res) {
        loadBtnBackground(firstBtn, res);
        return this;
    }

    public KGHintView setSecondBtnBackground(String res) {
        loadBtnBackground(secondBtn, res);
        return this;
    }

    private static void loadBtnBackground(TextView btn, String res) {
        ViewGroup.LayoutParams lp = btn.getLayoutParams();
        ImgLoader.load(res).asDrawable().size(lp.width, lp.height).into(btn);
    }

    public KGHintView setOnFirstBtnClickListener(OnKGClickListener<KGHintView> listener) {
        mFirstListener = listener;
        return this;
    }

    public KGHintView setOnSecondBtnClickListener(OnKGClickListener<KGHintView> listener) {
        mSecondListener = listener;
        return this;
    }

    public KGHintView setOnCloseClickListener(OnKGClickListener<KGHintView> listener) {
        mCloseListener = listener;
        return this;
    }

    /** Shows the dialog over the game's activity; closeCurrentWindow closes it. */
    public void show() {
        KGTools.showKGView(this);
    }

    @Override
    public float currentScale() {
        return SCALE;
    }
}
