package com.lorlabex.tools.http;

/**
 * The answer to a {@link KGRequest}. onResponse gets HTTP 200 only; every other status and every
 * I/O failure (code -1) goes to onError.
 */
public interface Callback {

    void onResponse(KGResponse response);

    void onError(KGResponse response);
}
