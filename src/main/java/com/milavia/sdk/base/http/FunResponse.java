package com.milavia.sdk.base.http;

import com.milavia.sdk.base.utils.FunJson;

import org.json.JSONObject;

/** An HTTP answer: status, reason and the body as text. */
public class FunResponse {

    private final int mHttpCode;
    private final String mMsg;
    private final String mBody;

    public FunResponse(int httpCode, String msg, String body) {
        mHttpCode = httpCode;
        mMsg = msg;
        mBody = body;
    }

    /** A 2xx status. */
    public boolean isSuccessful() {
        return mHttpCode >= 200 && mHttpCode < 300;
    }

    public int httpCode() {
        return mHttpCode;
    }

    public String msg() {
        return mMsg;
    }

    public String bodyString() {
        return mBody;
    }

    /** The body as a JSON object; an empty one when the body is not JSON. */
    public JSONObject bodyJson() {
        return FunJson.toJObject(mBody);
    }
}
