package com.lorlabex.giftstore.ui;

import android.content.Context;

import com.lorlabex.giftstore.impl.views.ShadowTextView;

/**
 * A text view drawn with a shadow pass and then a shader (e.g. gradient) pass on top, as
 * ShadowTextView; setKgShadow and setKgShadowLayer are other names of setShadow.
 */
public class GradientTextView extends ShadowTextView {

    public GradientTextView(Context context) {
        super(context);
    }

    public void setKgShadow(float radius, float dx, float dy, int color) {
        setShadow(radius, dx, dy, color);
    }

    public void setKgShadowLayer(float radius, float dx, float dy, int color) {
        setShadow(radius, dx, dy, color);
    }
}
