/*
 * Logs this module's SDK name, SDK version and GCID from BuildConfig at debug level under the tag
 * "sdk-log-version"; any Throwable raised while logging is swallowed.
 */
package kg.sdk.privacy;

import android.util.Log;

public final class Version {

    public static void print() {
        try {
            Log.d(
                "sdk-log-version",
                "module: " + BuildConfig.SDK_NAME
                        + "; sdkVersion: " + BuildConfig.SDK_VERSION
                        + "; gcid: " + BuildConfig.GCID
            );
        } catch (Throwable ignore) {
            // ничего не делаем
        }
    }

}
