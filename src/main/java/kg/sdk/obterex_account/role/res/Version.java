/*
 * Logs this module's name, version and build id from BuildConfig at debug level, ignoring any
 * Throwable.
 */
package kg.sdk.obterex_account.role.res;

import android.util.Log;

public final class Version {

    public static void print() {
        try {
            Log.d("sdk-log-version", "module: " + BuildConfig.SDK_NAME + "; sdkVersion: " + BuildConfig.SDK_VERSION + "; gcid: " + BuildConfig.GCID);
        } catch (Throwable ignored) {
        }
    }
}
