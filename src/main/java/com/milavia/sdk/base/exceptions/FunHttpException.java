package com.milavia.sdk.base.exceptions;

/** A request that got no HTTP answer: httpCode is -1 and the body is the cause's text. */
public class FunHttpException extends Exception {

    private final int mHttpCode;
    private final String mBody;

    public FunHttpException(int httpCode, String body, Throwable cause) {
        super(body, cause);
        mHttpCode = httpCode;
        mBody = body;
    }

    public int httpCode() {
        return mHttpCode;
    }

    public String bodyString() {
        return mBody;
    }
}
