package com.lorlabex.giftstore.helper;

import android.text.TextUtils;

import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.KGGiftStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns an image key from the server ("item_gold.png") into a URI the image loader can load: the
 * image base (config.name, the server's cdn_path_image) plus the key. A value that is already a URI
 * (http, https or android_asset) is returned as it is, and null or "" gives "". The views load the
 * result with the key as custom key, so an image unpacked from a resource zip
 * (GiftBiEvent.updateResources) is found in the loader's disk cache before any download.
 *
 * <p>Every name below is the same function; resolved URIs are remembered until clear() or until
 * the image base changes.
 */
public final class GiftImageUrlUtil {

    private static final Map<String, String> sUrls = new HashMap<>();
    private static String sBase = "";

    private GiftImageUrlUtil() {
    }

    public static synchronized String getImageUrl(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        if (key.startsWith("http://") || key.startsWith("https://") || key.startsWith("android_asset://")) {
            return key;
        }
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        String base = config == null || config.name == null ? "" : config.name;
        if (!base.equals(sBase)) {
            sUrls.clear();
            sBase = base;
        }
        String url = sUrls.get(key);
        if (url == null) {
            url = base + key;
            sUrls.put(key, url);
        }
        return url;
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

    /** Forgets the resolved URIs (a page calls it when it is detached). */
    public static synchronized void clear() {
        sUrls.clear();
    }
}
