/*
 * Writes this module's name, version and gcid to the debug log, returning quietly if logging
 * throws.
 */
package dw.sdk.core;

import android.util.Log;

public class Version {
  public static void print() {
    try {
      Log.d(
          "sdk-log-version",
          "module: sdk-core; sdkVersion: 24.7.0; gcid: 00f2431cedee65d5d4a23becd85f7d85f7f3251b");
    } catch (Throwable throwable) {
      return;
    }
  }
}
