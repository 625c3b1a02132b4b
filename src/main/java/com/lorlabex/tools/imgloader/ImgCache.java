package com.lorlabex.tools.imgloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGTools;

import java.io.File;

/**
 * The loader's caches: decoded bitmaps in memory (an LruCache of an eighth of the heap) and
 * downloaded files on disk, in a folder of the app's cache dir, each named by the md5 of its key
 * (the request's custom key, or else its uri).
 */
public class ImgCache {

    private static final String DISK_DIR = "kg-img-cache";

    private final LruCache<String, Bitmap> mMemory;

    ImgCache() {
        int maxKb = (int) Math.min(Runtime.getRuntime().maxMemory() / 8 / 1024, Integer.MAX_VALUE);
        mMemory = new LruCache<String, Bitmap>(Math.max(maxKb, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(value.getByteCount() / 1024, 1);
            }
        };
    }

    /**
     * The disk cache file of the given name, that is {@code KGTools.md5(key)}, or null when there
     * is none.
     */
    public File findFileFromDisk(String name) {
        Context context = KGTools.getAppContext();
        if (context == null || name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(FileUtil.getFilesCacheDir(context, DISK_DIR), name);
        return file.isFile() ? file : null;
    }

    public void clearAllMemoryCache() {
        mMemory.evictAll();
    }

    Bitmap getBitmap(String key) {
        return mMemory.get(key);
    }

    void putBitmap(String key, Bitmap bitmap) {
        mMemory.put(key, bitmap);
    }

    /** Where the file for the key is kept, whether or not it is there yet. */
    public File getDiskFile(Context context, String key) {
        return new File(FileUtil.getFilesCacheDir(context, DISK_DIR), KGTools.md5(key));
    }
}
