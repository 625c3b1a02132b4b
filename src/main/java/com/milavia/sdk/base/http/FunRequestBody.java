package com.milavia.sdk.base.http;

import java.nio.charset.StandardCharsets;

/** The body of a POST: its bytes and its Content-Type. */
public class FunRequestBody {

    private final String mContentType;
    private final byte[] mBytes;

    private FunRequestBody(String contentType, byte[] bytes) {
        mContentType = contentType;
        mBytes = bytes;
    }

    /** The text sent as it is, in UTF-8, as application/json. */
    public static FunRequestBody createJsonBody(String json) {
        return new FunRequestBody("application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    public String contentType() {
        return mContentType;
    }

    public byte[] bytes() {
        return mBytes;
    }
}
