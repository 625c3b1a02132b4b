/*
 * A text view that can paint its text twice per frame. The first pass uses a configurable shadow
 * layer and no shader; the second draws on top with a shader and no shadow, so a gradient fill
 * sits above its own shadow. With neither set, it draws as a plain AppCompatTextView.
 */
package com.lorlabex.giftstore.impl.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Shader;

import androidx.appcompat.widget.AppCompatTextView;

public class ShadowTextView extends AppCompatTextView {

    public ShadowTextView(Context context) {
        super(context);
    }

    private ShadowParams shadow;


    public void setShadow(float radius, float dx, float dy, int color) {
        shadow = new ShadowParams(radius, dx, dy, color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == shadow && null == shader) {
            super.onDraw(canvas);
            return;
        }

        if (null != shadow) {
            // Both passes share one Paint, so each pass resets the other's setting first. The last
            // pass's settings stay on the Paint afterwards.
            getPaint().setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
            getPaint().setShader(null);
            super.onDraw(canvas);
        }

        if (null != shader) {
            getPaint().clearShadowLayer();
            getPaint().setShader(shader);
            super.onDraw(canvas);
        }
    }

    private static class ShadowParams {
        private float radius, dx, dy;
        private int color;

        public ShadowParams(float radius, float dx, float dy, int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }

    /**
     * Set through setKgShader; null skips the shader pass.
     */
    private Shader shader;

    public void setKgShader(Shader shader) {
        this.shader = shader;
    }
}
