package com.obterex.sdk.bi;

import android.util.Log;

/**
 * The SDK's BI: traces of the SDK's own warnings and errors, each with its level.
 */
public final class ObterexBi {

    public enum SDKLogLevel {
        warning, error
    }

    private static final String TAG = "sdk-log-bi";
    private static final ObterexBi instance = new ObterexBi();

    private ObterexBi() {
    }

    public static ObterexBi getInstance() {
        return instance;
    }

    public void traceSDKLogEvent(SDKLogLevel level, String message) {
        Log.println(level == SDKLogLevel.error ? Log.ERROR : Log.WARN, TAG, message);
    }
}
