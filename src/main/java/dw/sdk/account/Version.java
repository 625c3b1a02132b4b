/*
 * Logs one debug line with this module's name, version and gcid, discarding any Throwable.
 */
package dw.sdk.account;

import android.util.Log;

/**
 * 版本号管理
 */
public final class Version {

	public static void print() {
		try{
			Log.d("sdk-log-version", "module: sdk-account; sdkVersion: 24.11.2; gcid: 2b49d4d85d8cab453cb00db6668780f01f679c66");
		}catch (Throwable ignored){}
	}

}
