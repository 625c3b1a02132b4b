package com.lorlabex.giftstore.helper;

import android.content.Context;
import android.graphics.Typeface;

import com.lorlabex.tools.KGTools;

/**
 * The gift store's fonts, loaded once from the app's assets. A font that cannot be loaded gives
 * Typeface.DEFAULT.
 */
public final class FontHelper {

    private static Typeface sRegular;
    private static Typeface sBold;

    private FontHelper() {
    }

    /** The bold face of numbers, prices, buttons and labels. */
    public static Typeface getTypeface() {
        if (sBold == null) {
            sBold = load("fonts/CALISTB.TTF");
        }
        return sBold != null ? sBold : Typeface.DEFAULT;
    }

    /** The regular face of card titles. */
    public static Typeface getTitleTypeface() {
        if (sRegular == null) {
            sRegular = load("fonts/CALIST.TTF");
        }
        return sRegular != null ? sRegular : Typeface.DEFAULT;
    }

    /** The face of the "sold out" badge. */
    public static Typeface getSoldOutTypeface() {
        return getTypeface();
    }

    /** Null while the SDK has no context yet, so a later call loads the font. */
    private static Typeface load(String path) {
        Context context = KGTools.getAppContext();
        if (context == null) {
            return null;
        }
        try {
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }
}
