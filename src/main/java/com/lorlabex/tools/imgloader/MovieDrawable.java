/*
 * Plays a GIF Movie as a looping Drawable. draw() picks the frame from the time since the first
 * draw, scales it to the bounds and, while running, schedules the next redraw; start() and stop()
 * switch that cycle on and off. The intrinsic size is the size given at construction, not the
 * movie's.
 */
package com.lorlabex.tools.imgloader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/** An animated GIF before API 28: a Movie drawn to the bounds, looping while started. */
final class MovieDrawable extends Drawable implements Animatable {

    /**
     * The delay between redraws, about 60 frames a second.
     */
    private static final long FRAME_MS = 16;

    private final Movie mMovie;
    private final int mWidth;
    private final int mHeight;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * One instance, so stop() can unschedule exactly what draw() scheduled.
     */
    private final Runnable mNextFrame = this::invalidateSelf;
    private long mStart;
    private boolean mRunning;

    MovieDrawable(Movie movie, int width, int height) {
        mMovie = movie;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (mStart == 0) {
            mStart = now;
        }
        // The elapsed time wraps by the duration, e.g. 2500 ms into a 1000 ms movie shows the
        // frame at 500 ms.
        mMovie.setTime((int) ((now - mStart) % mMovie.duration()));
        Rect bounds = getBounds();
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Maps the movie's own size onto the bounds, e.g. a 100-pixel-wide movie in 200-pixel
        // bounds draws at 2x.
        canvas.scale(bounds.width() / (float) mMovie.width(), bounds.height() / (float) mMovie.height());
        mMovie.draw(canvas, 0, 0, mPaint);
        canvas.restoreToCount(save);
        // Once stopped, no redraw is queued and the last frame stays.
        if (mRunning) {
            scheduleSelf(mNextFrame, now + FRAME_MS);
        }
    }

    @Override
    public void start() {
        if (!mRunning) {
            mRunning = true;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(mNextFrame);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
