package com.lorlabex.giftstore.impl.views.cumulative;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An image view with rounded corners. The clip is applied in draw, so it covers the background
 * (where images loaded with asDrawable go) as well as the image.
 */
public class RoundImageView extends ImageView {

    private final float radius;
    private final Path clipPath = new Path();

    public RoundImageView(Context context, int radiusPx) {
        super(context);
        this.radius = radiusPx;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
