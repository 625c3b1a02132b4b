package com.lorlabex.giftstore.helper;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the gift store.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * The bitmap scaled to width x height (filtered). A null bitmap gives null; a bitmap already of
     * that size, or a size of 0 or less (before the screen scale is known), is returned as it is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
