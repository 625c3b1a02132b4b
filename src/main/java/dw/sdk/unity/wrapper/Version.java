/*
 * Writes a single debug log line with module, version and gcid; any Throwable from logging is
 * ignored.
 */
package dw.sdk.unity.wrapper;

import android.util.Log;

public final class Version {
  public static void print() {
    try {
      Log.d("sdk-log-version",
          "module: sdk-unity-wrapper; sdkVersion: 24.8.0; gcid: cc8068879f2d56a39c040e66263e1f506c27216c");
    } catch (Throwable throwable) {
      return;
    }
  }
}
