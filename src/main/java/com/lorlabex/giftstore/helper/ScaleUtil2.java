package com.lorlabex.giftstore.helper;

import com.lorlabex.giftstore.KGGiftStore;

/**
 * Sizes of the toasts, given in the store's 1136x640 design pixels, in screen pixels.
 */
public final class ScaleUtil2 {

    private ScaleUtil2() {
    }

    public static float scale(float designSize) {
        return KGGiftStore.realSizeF(designSize);
    }

    public static float scaledSize(int designSize) {
        return KGGiftStore.realSizeF(designSize);
    }
}
