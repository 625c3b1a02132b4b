/*
 * Builds one tab cell in code: a divider image along the bottom, a label filling the cell that
 * takes the clicks, and a small red-dot image in the top-right corner. The constructor reads the
 * cell size from layout params already set on the view and indents the label by the caller's left
 * offset. bindData colours the label and sets its background from the window's selection flag,
 * fits the title into up to two lines, and shows or hides the dot from hasDot.
 */
package com.lorlabex.giftstore.impl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

public final class TabHolder extends KGHolder<TabHolder> implements View.OnClickListener {

    private final TextView  label;
    private final ImageView redDot;

    TabHolder(RelativeLayout view, int marginLeftPx) {
        super(view);

        Context context = view.getContext();

        ImageView dividerView = new ImageView(context);
        dividerView.setScaleType(ScaleType.FIT_XY);
        // The view must already carry layout params with pixel sizes; the divider and label sizes
        // come from them.
        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;
        int dividerHeight = KGGiftStore.realSize(3);
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(width, dividerHeight);
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.addView(dividerView, dividerParams);
        ImgLoader.load("android_asset://kg-gift-store/sdk__left_tab_divider.png").into(dividerView);

        label = new TextView(context);
        int hPadding = KGGiftStore.realSize(6);
        int vPadding = KGGiftStore.realSize(3);
        // The caller's offset is added to the left padding, so the text is shifted while the label
        // still spans the whole cell.
        label.setPadding(marginLeftPx + hPadding, vPadding, hPadding, vPadding);
        label.setMaxLines(2);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(22));
        label.setGravity(Gravity.CENTER);
        label.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/CALIST.TTF"));
        label.setOnClickListener(this);
        // The label fills the cell and is the click target; the dot is added after it, so it is
        // drawn on top of the label.
        view.addView(label, new RelativeLayout.LayoutParams(width, height));

        int dotSize = KGGiftStore.realSize(20);
        redDot = new ImageView(context);
        redDot.setScaleType(ScaleType.FIT_XY);
        RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(dotSize, dotSize);
        dotParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.addView(redDot, dotParams);
    }

    /**
     * Selected tabs get (244, 236, 213) and unselected tabs get (183, 161, 127).
     */
    private int pickColor(boolean selected) {
        int g = selected ? 236 : 161;
        int b = selected ? 213 : 127;
        int r = selected ? 244 : 183;
        return Color.rgb(r, g, b);
    }

    /**
     * Both states go through the loader: the selected path loads the tab image as the label's
     * drawable, and the unselected path passes null.
     */
    private void setSelectedBackground(boolean selected) {
        ImgLoader.load(selected
                ? "android_asset://kg-gift-store/sdk__left_tab_selected.png"
                : null)
                .asDrawable()
                .into(label);
    }

    void bindData(GiftWindow data) {
        label.setTextColor(pickColor(data.flag));
        setSelectedBackground(data.flag);
        // The paint size is reset before each fit, so every bind starts the fit from 22.
        label.getPaint().setTextSize(KGGiftStore.realSizeF(22));
        TvUtil.autoFitMoreLine(label, data.title, label.getLayoutParams().width, label.getLayoutParams().height);
        if (data.hasDot) {
            // Visibility is changed only when it differs, and the dot image is loaded only while
            // the view holds no drawable, so a recycled holder loads it once.
            if (redDot.getVisibility() != View.VISIBLE) {
                redDot.setVisibility(View.VISIBLE);
            }
            if (redDot.getDrawable() == null) {
                ImgLoader.load("android_asset://kg-gift-store/sdk__red_point.png").into(redDot);
            }
        } else {
            if (redDot != null && redDot.getVisibility() == View.VISIBLE) {
                // GONE is used to hide the dot.
                redDot.setVisibility(View.GONE);
            }
        }
    }
}
