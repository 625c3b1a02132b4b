/*
 * An image span that centers its bitmap vertically within the line instead of sitting on the
 * baseline. getSize widens the line's font metrics when the image is taller than the text, and
 * draw centers the image between the line's top and bottom. Both methods share one drawable
 * through a weakly held cache.
 */
package com.lorlabex.giftstore.widget.span;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class CenteredImageSpan extends ImageSpan {

    /**
     * Held weakly so the drawable can be reclaimed. getCachedDrawable rebuilds it with getDrawable
     * once the reference is cleared.
     */
    private WeakReference<Drawable> cachedDrawable;

    public CenteredImageSpan(Activity activity, Bitmap source) {
        super(activity, source);
    }

    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = cachedDrawable;
        Drawable d = null;
        if (wr != null) {
            d = wr.get();
        }
        if (d == null) {
            d = getDrawable();
            cachedDrawable = new WeakReference<>(d);
        }

        return d;
    }


    @Override
    public void draw(@NonNull Canvas canvas,
                     CharSequence text,
                     int start,
                     int end,
                     float x, int top,
                     int y, int bottom,
                     @NonNull Paint paint) {
        Drawable b = getCachedDrawable();
        canvas.save();

        // Example: top 0, bottom 60 and an image 40 high give transY = 30 − 20 = 10, so the image
        // spans 10 to 50.
        int transY = (bottom - top) / 2 - b.getBounds().height() / 2;

        canvas.translate(x, top + transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint,
                       CharSequence text,
                       int start,
                       int end,
                       Paint.FontMetricsInt fm) {
        Drawable drawable = getCachedDrawable();
        Rect rect = drawable.getBounds();
        // fm is null when the caller needs only the width; then the metrics are left alone.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            // draw text vertical center align with bitmap, bottom align with baseline
            if(drHeight> fontHeight) {
                // The extra height is split evenly above and below. For a font 40 high and an
                // image 60 high the offset is 10, so top and ascent rise by 10 and bottom and
                // descent drop by 10.
                int offsetFromTopBound = (drHeight - fontHeight) / 2;
                fm.ascent = fmPaint.ascent - offsetFromTopBound;
                fm.top = fmPaint.top - offsetFromTopBound;
                fm.bottom = fmPaint.bottom + offsetFromTopBound;
                fm.descent = fmPaint.descent + offsetFromTopBound;
            } else {
                // When the image is no taller than the font, the metrics run from −rect.bottom to
                // the baseline, with nothing below it.
                fm.ascent = -rect.bottom;
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            }
        }
        // The width is the right edge of the bounds, which equals the image width only when the
        // bounds start at x = 0.
        return rect.right;
    }
}
