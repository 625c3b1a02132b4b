/*
 * Draws one string as three stacked, centred TextViews that each fill the layout. A white shadowed
 * copy sits at the bottom, a gradient-filled copy above it, and an OutlineTextView with
 * transparent fill on top contributes only its stroke. Each styling setter targets one layer,
 * while setText and setTextSize go to all three so the copies stay aligned.
 */
package com.lorlabex.giftstore.impl.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.TvUtil;

public class LayeredTextView extends RelativeLayout {

    private TextView shadowView;
    private TextView gradientView;
    private OutlineTextView strokeView;

    public LayeredTextView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Child order is drawing order, so the stroke draws over the gradient, which covers the shadow
     * layer's white fill. The three children share one MATCH_PARENT params object.
     */
    public void initViews() {
        Context context = getContext();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        shadowView = new TextView(context);
        shadowView.setGravity(Gravity.CENTER);
        shadowView.setTextColor(Color.WHITE);
        addView(shadowView, params);

        gradientView = new TextView(context);
        gradientView.setGravity(Gravity.CENTER);
        addView(gradientView, params);

        strokeView = new OutlineTextView(context);
        strokeView.setTextColor(Color.TRANSPARENT);
        strokeView.setGravity(Gravity.CENTER);
        addView(strokeView, params);
    }

    public void setShadow(float radius, int color) {
        // The offset is fixed at 2 pixels right and down; only the radius and colour can be
        // chosen.
        shadowView.setShadowLayer(radius, 2f, 2f, color);
    }

    public void setStroke(int color, int width) {
        strokeView.setStroke(color, width);
    }

    public void setGradientColors(int topColor, int bottomColor) {
        // The gradient spans y 0 to the current text size, so setTextSize should come first. A
        // later size change leaves the gradient at the old height, with CLAMP repeating the end
        // colours beyond it.
        LinearGradient shader = new LinearGradient(
                0, 0, 0, gradientView.getPaint().getTextSize(), topColor, bottomColor, Shader.TileMode.CLAMP);
        gradientView.getPaint().setShader(shader);
        gradientView.getPaint().setStyle(Paint.Style.FILL);
    }



    public void setText(String text) {
        // Reads this layout's own layout params width, so the view needs layout params before this
        // call. The text and that width are passed to TvUtil.autoWidthFitTextSize for each layer.
        TvUtil.autoWidthFitTextSize(shadowView, text, getLayoutParams().width);
        TvUtil.autoWidthFitTextSize(gradientView, text, getLayoutParams().width);
        TvUtil.autoWidthFitTextSize(strokeView, text, getLayoutParams().width);
    }

    public void setTextColor(int color) {
        // Changes only the gradient layer; once setGradientColors has installed a shader, the
        // shader governs that fill instead.
        gradientView.setTextColor(color);
    }

    public void setTextSize(float size) {
        shadowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        gradientView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        strokeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

}
