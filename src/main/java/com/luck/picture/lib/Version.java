/*
 * Writes one debug log line with this module's name, SDK version and gcid.
 */
package com.luck.picture.lib;

import android.util.Log;

public final class Version {
    public static void print() {
        // Any Throwable from logging is swallowed, so print never throws to its caller.
        try {
            Log.d("sdk-log-version",
                    "module: sdk-picture-selector; sdkVersion: 25.12.0-beta; gcid: 878188933cf2f3367f7c4d86aabcbc37369bf366");
        } catch (Throwable ignored) {}
    }
}
