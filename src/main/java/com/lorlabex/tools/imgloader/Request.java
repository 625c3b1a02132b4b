package com.lorlabex.tools.imgloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One image load, set up by chaining in any order and started by {@link #into(View)}. The image
 * is decoded on a worker thread (an http image is first downloaded into the disk cache) and shown
 * on the main thread: as the target's image when the target is an ImageView, or as its background
 * with asDrawable() or when it is no ImageView. With asFile(), into(FileCallback) hands on the
 * downloaded file instead.
 */
public class Request {

    /** Gets the image's file (on the main thread), or null and the error. */
    public interface FileCallback {
        void onFile(File file, Exception error);
    }

    private static final String ASSET = "android_asset://";

    /** The load each target is waiting for; a result for any older load of it is dropped. Main thread only. */
    private static final Map<View, Object> TARGETS = new WeakHashMap<>();

    private final String mUri;
    private String mKey;
    private int mWidth;
    private int mHeight;
    private boolean mAsDrawable;
    private boolean mAsGif;
    private boolean mSkipMemoryCache;
    private TransformTo9Patch mTransform;
    /** An asset uri (String) or a File, or null. */
    private Object mPlaceholder;
    /** An image uri (String) or a File, or null. */
    private Object mError;

    Request(String uri) {
        mUri = uri;
    }

    /** Decodes to width x height pixels; 0 or less (MATCH_PARENT, WRAP_CONTENT) leaves that side free. */
    public Request size(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    /** Decodes to a square of size pixels. */
    public Request size(int size) {
        return size(size, size);
    }

    /** The asset shown while the image loads, e.g. "android_asset://kg-gift-store/x.png". */
    public Request placeholder(String uri) {
        mPlaceholder = uri;
        return this;
    }

    /** The file shown while the image loads; null shows none. */
    public Request placeholder(File file) {
        mPlaceholder = file;
        return this;
    }

    /** The image (an asset or http uri) shown when the load fails. */
    public Request error(String uri) {
        mError = uri;
        return this;
    }

    /** The file shown when the load fails; null shows none. */
    public Request error(File file) {
        mError = file;
        return this;
    }

    /** Shows the image as the target's background, for any kind of view. */
    public Request asDrawable() {
        mAsDrawable = true;
        return this;
    }

    /** Decodes an animated GIF that plays in the target GifImageView; a still image works too. */
    public Request asGif() {
        mAsGif = true;
        return this;
    }

    /** Caches the image under this key (memory, and disk as md5(key)) instead of the uri. */
    public Request setCustomKey(String key) {
        mKey = key;
        return this;
    }

    /** Neither reads nor fills the memory cache. */
    public Request skipMemoryCache() {
        mSkipMemoryCache = true;
        return this;
    }

    /**
     * Shows the image as a nine-patch made by the transform. The bitmap is then decoded at its
     * natural size (size() does not apply to it) and stretches to the view.
     */
    public Request transformDrawable(TransformTo9Patch transform) {
        mTransform = transform;
        return this;
    }

    /** The load gives the image's file, through {@link #into(FileCallback)}. */
    public Request asFile() {
        return this;
    }

    /** Starts reading the image into its file (an http image into the disk cache) on a worker thread. */
    public void into(final FileCallback callback) {
        final Context context = KGTools.getAppContext();
        ThreadPools.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                File file = null;
                Exception error = null;
                try {
                    file = readFile(context, mUri, key());
                } catch (Exception e) {
                    KGLog.w(ImgLoader.TAG, "[Request|into]==> no file for " + mUri + ": " + e);
                    error = e;
                }
                final File result = file;
                final Exception failure = error;
                ThreadPools.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFile(result, failure);
                    }
                });
            }
        });
    }

    /** Starts the load into the target. Call it on the main thread. */
    public void into(final View target) {
        if (target == null) {
            return;
        }
        final Object token = new Object();
        TARGETS.put(target, token);
        final Context context = target.getContext();
        final Resources res = target.getResources();
        if (TextUtils.isEmpty(mUri) && mError == null) {
            show(target, null);
            return;
        }
        if (!TextUtils.isEmpty(mUri) && !mAsGif && !mSkipMemoryCache) {
            Bitmap cached = ImgLoader.getCache().getBitmap(memoryKey(key()));
            if (cached != null) {
                show(target, toDrawable(res, cached));
                return;
            }
        }
        if (mPlaceholder instanceof File || (mPlaceholder instanceof String && ((String) mPlaceholder).startsWith(ASSET))) {
            try {
                show(target, toDrawable(res, loadBitmap(context, mPlaceholder, sourceKey(mPlaceholder))));
            } catch (IOException e) {
                KGLog.w(ImgLoader.TAG, "[Request|into]==> no placeholder " + mPlaceholder + ": " + e);
            }
        }
        ThreadPools.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = load(context, res);
                ThreadPools.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (TARGETS.get(target) != token) {
                            return;
                        }
                        TARGETS.remove(target);
                        if (drawable != null) {
                            show(target, drawable);
                        }
                    }
                });
            }
        });
    }

    /** The image, or else the error image, or null. Runs on a worker thread. */
    private Drawable load(Context context, Resources res) {
        if (!TextUtils.isEmpty(mUri)) {
            try {
                if (mAsGif) {
                    Drawable gif = ImgLoader.getDecoder().decodeGif(res, readSource(context, mUri, key()), mWidth, mHeight);
                    if (gif != null) {
                        return gif;
                    }
                } else {
                    return toDrawable(res, loadBitmap(context, mUri, key()));
                }
                KGLog.w(ImgLoader.TAG, "[Request|load]==> can't decode " + mUri);
            } catch (Exception e) {
                KGLog.w(ImgLoader.TAG, "[Request|load]==> failed " + mUri + ": " + e);
            }
        }
        if (mError != null) {
            try {
                return toDrawable(res, loadBitmap(context, mError, sourceKey(mError)));
            } catch (Exception e) {
                KGLog.w(ImgLoader.TAG, "[Request|load]==> no error image " + mError + ": " + e);
            }
        }
        return null;
    }

    /** A still image through the memory cache, decoded to this request's size. */
    private Bitmap loadBitmap(Context context, Object source, String key) throws IOException {
        String memoryKey = memoryKey(key);
        Bitmap bitmap = mSkipMemoryCache ? null : ImgLoader.getCache().getBitmap(memoryKey);
        if (bitmap != null) {
            return bitmap;
        }
        int[] size = decodeSize();
        bitmap = ImgLoader.getDecoder().decode(readSource(context, source, key), null, size[0], size[1]);
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        if (!mSkipMemoryCache) {
            ImgLoader.getCache().putBitmap(memoryKey, bitmap);
        }
        return bitmap;
    }

    /** The bytes of a File, an asset uri or an http(s) uri (through the disk cache, as md5(key)). */
    private static byte[] readSource(Context context, Object source, String key) throws IOException {
        if (source instanceof File) {
            return KGTools.readAll(new FileInputStream((File) source));
        }
        String uri = (String) source;
        if (uri.startsWith(ASSET)) {
            return ImgDecoder.readAsset(context, uri.substring(ASSET.length()));
        }
        return KGTools.readAll(new FileInputStream(readFile(context, uri, key)));
    }

    /** The disk cache file of an http(s) uri, downloaded first when it is not there. */
    private static File readFile(Context context, String uri, String key) throws IOException {
        if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://")) || context == null) {
            throw new IOException("unsupported uri");
        }
        File file = ImgLoader.getCache().getDiskFile(context, key);
        if (!file.isFile()) {
            download(uri, file);
        }
        return file;
    }

    /** Downloads the url into a temporary file beside the target, then renames it to the target. */
    private static void download(String url, File file) throws IOException {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("http " + code);
            }
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            KGTools.copy(in, out);
            out.close();
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file)) {
                    throw new IOException("can't write " + file);
                }
            }
        } finally {
            KGTools.closeIO(in, out);
            if (conn != null) {
                conn.disconnect();
            }
            tmp.delete();
        }
    }

    private Drawable toDrawable(Resources res, Bitmap bitmap) {
        return mTransform != null ? mTransform.transform(res, bitmap) : ImgDecoder.toDrawable(res, bitmap);
    }

    private void show(View target, Drawable drawable) {
        if (mAsDrawable || !(target instanceof ImageView)) {
            target.setBackground(drawable);
        } else {
            ((ImageView) target).setImageDrawable(drawable);
        }
    }

    private String key() {
        return mKey != null ? mKey : mUri;
    }

    private static String sourceKey(Object source) {
        return source instanceof File ? ((File) source).getAbsolutePath() : (String) source;
    }

    /** The size a still image is decoded to, 0 for a free side; a nine-patch keeps the natural size. */
    private int[] decodeSize() {
        return mTransform != null ? new int[]{0, 0} : new int[]{Math.max(mWidth, 0), Math.max(mHeight, 0)};
    }

    /** The decoded size is part of the key. */
    private String memoryKey(String key) {
        int[] size = decodeSize();
        return key + "#" + size[0] + "x" + size[1];
    }
}
