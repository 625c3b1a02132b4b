package com.lorlabex.tools.imgloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes images to a requested size: sampled down by a power of two while still at least that
 * size, then scaled to it. A width or height of 0 or less is free and follows the image's aspect
 * ratio; both free keeps the natural size.
 */
public class ImgDecoder {

    ImgDecoder() {
    }

    /**
     * The asset (a path inside assets/, e.g. "kg-gift-store/x.png") decoded to reqW x reqH, or
     * null when it can't be read. opts are the options to decode with, or null for the defaults.
     */
    public Bitmap decodeFromAssets(String assetPath, BitmapFactory.Options opts, int reqW, int reqH) {
        Context context = KGTools.getAppContext();
        if (context == null || assetPath == null) {
            return null;
        }
        try {
            return decode(readAsset(context, assetPath), opts, reqW, reqH);
        } catch (IOException e) {
            KGLog.w(ImgLoader.TAG, "[ImgDecoder|decodeFromAssets]==> " + assetPath + ": " + e);
            return null;
        }
    }

    Bitmap decode(byte[] data, BitmapFactory.Options opts, int reqW, int reqH) {
        BitmapFactory.Options o = opts != null ? opts : new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        o.inSampleSize = 1;
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        int[] size = targetSize(o.outWidth, o.outHeight, reqW, reqH);
        int sample = 1;
        while (o.outWidth / (sample * 2) >= size[0] && o.outHeight / (sample * 2) >= size[1]) {
            sample *= 2;
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
        if (bitmap != null && (bitmap.getWidth() != size[0] || bitmap.getHeight() != size[1])) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * An animated GIF as a drawable that plays once started (AnimatedImageDrawable from API 28 on,
     * a Movie before), or a still BitmapDrawable when the data holds a still image.
     */
    Drawable decodeGif(Resources res, byte[] data, final int reqW, final int reqH) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)),
                        (decoder, info, source) -> {
                            int[] size = targetSize(info.getSize().getWidth(), info.getSize().getHeight(), reqW, reqH);
                            decoder.setTargetSize(size[0], size[1]);
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        });
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                }
                return drawable;
            } catch (Throwable e) {
                KGLog.w(ImgLoader.TAG, "[ImgDecoder|decodeGif]==> falls back to a still image: " + e);
            }
        } else {
            Movie movie = Movie.decodeByteArray(data, 0, data.length);
            if (movie != null && movie.width() > 0 && movie.height() > 0 && movie.duration() > 0) {
                int[] size = targetSize(movie.width(), movie.height(), reqW, reqH);
                return new MovieDrawable(movie, size[0], size[1]);
            }
        }
        Bitmap bitmap = decode(data, null, reqW, reqH);
        return bitmap == null ? null : toDrawable(res, bitmap);
    }

    static BitmapDrawable toDrawable(Resources res, Bitmap bitmap) {
        // One bitmap pixel is one screen pixel: the size was chosen in screen pixels.
        bitmap.setDensity(res.getDisplayMetrics().densityDpi);
        return new BitmapDrawable(res, bitmap);
    }

    static int[] targetSize(int srcW, int srcH, int reqW, int reqH) {
        if (reqW > 0 && reqH > 0) {
            return new int[]{reqW, reqH};
        }
        if (reqW > 0) {
            return new int[]{reqW, Math.max(1, Math.round(srcH * reqW / (float) srcW))};
        }
        if (reqH > 0) {
            return new int[]{Math.max(1, Math.round(srcW * reqH / (float) srcH)), reqH};
        }
        return new int[]{srcW, srcH};
    }

    static byte[] readAsset(Context context, String assetPath) throws IOException {
        return KGTools.readAll(context.getAssets().open(assetPath));
    }
}
