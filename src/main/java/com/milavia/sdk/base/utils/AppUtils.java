package com.milavia.sdk.base.utils;

import android.content.Context;

/** Facts about the app that hosts the SDK. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The app's versionName, or null when the context is null or the manifest has none. */
    public static String getVersionName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
