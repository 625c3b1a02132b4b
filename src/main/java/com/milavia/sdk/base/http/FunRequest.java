/*
 * Holds one immutable HTTP call: URL, method, optional body, ordered headers and the thread for
 * the callback. The Builder starts as a GET. post() switches it to POST with a body, and build()
 * freezes a snapshot of the values.
 */
package com.milavia.sdk.base.http;

import java.util.ArrayList;
import java.util.List;

/** One HTTP call, made by its Builder and sent by FunHttpHelper. */
public class FunRequest {

    private final String mUrl;
    private final String mMethod;
    private final FunRequestBody mBody;
    private final List<String[]> mHeaders;
    private final boolean mToUIThread;

    private FunRequest(Builder builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        mBody = builder.mBody;
        // The header list is copied, so adding headers to the builder after build() does not
        // change this request.
        mHeaders = new ArrayList<>(builder.mHeaders);
        mToUIThread = builder.mToUIThread;
    }

    public String url() {
        return mUrl;
    }

    public String method() {
        return mMethod;
    }

    public FunRequestBody body() {
        return mBody;
    }

    public List<String[]> headers() {
        return mHeaders;
    }

    /** Whether the callback runs on the UI thread (else on the worker thread). */
    public boolean isToUIThread() {
        return mToUIThread;
    }

    public static class Builder {
        private String mUrl;
        /**
         * A GET unless post() is called. A null url is kept as is; FunHttpHelper then fails to
         * make a URL from it and reports onFailure.
         */
        private String mMethod = "GET";
        private FunRequestBody mBody;
        private final List<String[]> mHeaders = new ArrayList<>();
        private boolean mToUIThread;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder post(FunRequestBody body) {
            mMethod = "POST";
            mBody = body;
            return this;
        }

        public Builder addHeader(String name, String value) {
            // Headers are kept as name/value pairs in order, and repeats are kept. FunHttpHelper
            // adds each one, so a repeated name is sent more than once.
            mHeaders.add(new String[]{name, value});
            return this;
        }

        public Builder toUIThread() {
            mToUIThread = true;
            return this;
        }

        public FunRequest build() {
            return new FunRequest(this);
        }
    }
}
