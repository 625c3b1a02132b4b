package com.lorlabex.giftstore.helper;

import android.text.TextUtils;

import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.KGGiftStore;

/**
 * Turns an image key from the server ("item_gold.png") into a URI the image loader can load: the
 * image base (config.imageBaseUrl, the server's cdn_path_image) plus the key. A value that is already a URI
 * (http, https or android_asset) is returned as it is, and null or "" gives "". The views load the
 * result with the key as custom key, so an image unpacked from a resource zip
 * (GiftBiEvent.updateResources) is found in the loader's disk cache before any download.
 *
 * <p>Every name below is the same function.
 */
public final class GiftImageUrlUtil {

    private GiftImageUrlUtil() {
    }

    public static String getImageUrl(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        if (key.startsWith("http://") || key.startsWith("https://") || key.startsWith("android_asset://")) {
            return key;
        }
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        String base = config == null || config.imageBaseUrl == null ? "" : config.imageBaseUrl;
        return base + key;
    }

    public static String toResourceUrl(String key) {
        return getImageUrl(key);
    }

    public static String buildImageUrl(String key) {
        return getImageUrl(key);
    }

    public static String getUrl(String key) {
        return getImageUrl(key);
    }

    public static String toImageUrl(String key) {
        return getImageUrl(key);
    }

    public static String resolveUrl(String key) {
        return getImageUrl(key);
    }

    /** A page calls it when it is detached; every URI is made from the key, so nothing is kept to forget. */
    public static void clear() {
    }
}
