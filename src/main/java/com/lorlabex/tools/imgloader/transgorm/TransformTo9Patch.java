package com.lorlabex.tools.imgloader.transgorm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns a loaded image into a nine-patch: the bitmap is scaled by {@code scale}, and the pixel
 * ranges [start, end) that getDivX and getDivY give for the scaled width and height stretch,
 * while the rest keeps its size. The nine-patch chunk is built here, so plain pngs are used.
 */
public abstract class TransformTo9Patch {

    /** The chunk's "no colour hint" value for a region. */
    private static final int NO_COLOR = 0x00000001;

    private final float mScale;

    public TransformTo9Patch(float scale) {
        mScale = scale;
    }

    /** The stretchable columns {start, end} of an image this wide. */
    public abstract int[] getDivX(int width);

    /** The stretchable rows {start, end} of an image this high. */
    public abstract int[] getDivY(int height);

    /** The bitmap, scaled, as a nine-patch with no padding (a view keeps its own padding). */
    public NinePatchDrawable transform(Resources res, Bitmap src) {
        int width = Math.max(1, Math.round(src.getWidth() * mScale));
        int height = Math.max(1, Math.round(src.getHeight() * mScale));
        Bitmap bitmap = src;
        if (width != src.getWidth() || height != src.getHeight()) {
            bitmap = Bitmap.createScaledBitmap(src, width, height, true);
        }
        bitmap.setDensity(res.getDisplayMetrics().densityDpi);
        byte[] chunk = chunk(divs(getDivX(width), width), divs(getDivY(height), height));
        return new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);
    }

    /** The divs kept inside [0, size] and in order, as the chunk needs them. */
    private static int[] divs(int[] divs, int size) {
        int[] out = new int[divs.length];
        int last = 0;
        for (int i = 0; i < divs.length; i++) {
            out[i] = Math.max(last, Math.min(divs[i], size));
            last = out[i];
        }
        return out;
    }

    /** A serialized Res_png_9patch: a 32-byte header, then the x divs, y divs and region colours. */
    private static byte[] chunk(int[] xDivs, int[] yDivs) {
        int colors = (xDivs.length + 1) * (yDivs.length + 1);
        ByteBuffer buffer = ByteBuffer.allocate(32 + (xDivs.length + yDivs.length + colors) * 4)
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) xDivs.length);
        buffer.put((byte) yDivs.length);
        buffer.put((byte) colors);
        // x and y divs offsets, padding left, right, top and bottom, colours offset: the offsets
        // are filled in when the chunk is read.
        for (int i = 0; i < 7; i++) {
            buffer.putInt(0);
        }
        for (int x : xDivs) {
            buffer.putInt(x);
        }
        for (int y : yDivs) {
            buffer.putInt(y);
        }
        for (int i = 0; i < colors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }
}
