package com.lorlabex.tools.imgloader;

/**
 * The SDK's image loader. {@code load(uri)} starts a {@link Request}; uris are
 * {@code android_asset://<path>} for the app's assets and {@code http://} or {@code https://} for
 * images downloaded into the disk cache.
 */
public final class ImgLoader {

    static final String TAG = "[sdk-log]";

    private static final ImgCache CACHE = new ImgCache();
    private static final ImgDecoder DECODER = new ImgDecoder();

    private ImgLoader() {
    }

    /** A new request for the uri; a null or empty uri clears the target or shows the error image. */
    public static Request load(String uri) {
        return new Request(uri);
    }

    public static ImgCache getCache() {
        return CACHE;
    }

    public static ImgDecoder getDecoder() {
        return DECODER;
    }
}
