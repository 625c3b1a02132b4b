package com.obterex.sdk.utils;

import android.app.Activity;

import com.lorlabex.tools.KGTools;

/**
 * Context lookups for the SDK's modules.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /** The game's running activity, as the activity base registers it when it is created. */
    public static Activity getCurrentActivity() {
        return KGTools.getActivity();
    }
}
