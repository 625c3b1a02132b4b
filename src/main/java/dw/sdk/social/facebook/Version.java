/*
 * Logs this module's name, version and gcid at debug level on each call, swallowing any Throwable.
 */
package dw.sdk.social.facebook;

import android.util.Log;

/**
 * 版本号管理
 */
public final class Version {
    public static void print() {
        try{
            Log.d("sdk-log-version", "module: sdk-social-facebook; sdkVersion: 24.11.0; gcid: a73d3bc0b99ae893ce79418a9a9db3f66db1ea5f");
        }catch (Throwable ignored){}
    }
}
