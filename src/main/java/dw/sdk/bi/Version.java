/*
 * Reports the version from BuildConfig and logs module, version and gcid under a shared debug tag,
 * ignoring any failure.
 */
package dw.sdk.bi;

import android.util.Log;

/**
 * 版本号管理
 */
public final class Version {

	public static String sdkVersion() {
		return BuildConfig.SDK_VERSION;
	}

	public static void print() {
		try{
			Log.d("sdk-log-version", "module: sdk-bi; sdkVersion: 25.6.0; gcid: bd310dba5360d157f13ac3da9944eab87ab95f75");
		}catch (Throwable ignored){}
	}

}
