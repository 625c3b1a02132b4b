package com.lorlabex.tools.http;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadPools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP call over HttpURLConnection, set up with fluent setters and run by start() (on a
 * ThreadPools worker) or startOnCurrentThread(). A failed attempt (I/O failure or a status other
 * than 200) is tried again retryCount times; then the last answer goes to the callback: on the
 * main thread, or on the worker thread after backOnThread(), or on the calling thread for
 * startOnCurrentThread(). A body handed to the main thread is read on the worker first.
 */
public class KGRequest {

    private static final String TAG = "[sdk-log-http]";
    private static final int DEFAULT_TIMEOUT = 15 * 1000;

    private String mUrl;
    private KGRequestBody mBody;
    private String mMethod = "GET";
    private Callback mCallback;
    private int mRetryCount;
    private int mTimeout = DEFAULT_TIMEOUT;
    private boolean mBackOnThread;
    private final List<String[]> mHeaders = new ArrayList<>();

    public KGRequest url(String url) {
        mUrl = url;
        return this;
    }

    public String url() {
        return mUrl;
    }

    /** The form fields; only a POST sends them. */
    public KGRequest body(KGRequestBody body) {
        mBody = body;
        return this;
    }

    public KGRequest post() {
        mMethod = "POST";
        return this;
    }

    public KGRequest get() {
        mMethod = "GET";
        return this;
    }

    public KGRequest callback(Callback callback) {
        mCallback = callback;
        return this;
    }

    /** How many more times a failed attempt is made. */
    public KGRequest retryCount(int count) {
        mRetryCount = count;
        return this;
    }

    /** Connect and read timeout in ms (15 s when not set). */
    public KGRequest timeout(int ms) {
        mTimeout = ms;
        return this;
    }

    /** Delivers the callback on the worker thread instead of the main thread. */
    public KGRequest backOnThread() {
        mBackOnThread = true;
        return this;
    }

    public KGRequest addHeader(String name, String value) {
        mHeaders.add(new String[]{name, value});
        return this;
    }

    public void start() {
        ThreadPools.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                perform(mBackOnThread);
            }
        });
    }

    /** Runs the request and its callback on the calling thread, which it blocks. */
    public void startOnCurrentThread() {
        perform(true);
    }

    private void perform(boolean callbackHere) {
        KGResponse response = null;
        for (int attempt = 0; attempt <= mRetryCount; attempt++) {
            if (response != null) {
                response.close();
            }
            // The main thread must not read from the network, so its body is read here.
            response = execute(!callbackHere);
            if (response.code() == HttpURLConnection.HTTP_OK) {
                break;
            }
            KGLog.w(TAG, "[KGRequest|perform]==> attempt " + (attempt + 1) + " failed: " + mUrl
                    + " code=" + response.code() + " message=" + response.message());
        }

        final KGResponse result = response;
        if (callbackHere) {
            try {
                deliver(result);
            } finally {
                result.close();
            }
        } else {
            result.close();
            ThreadPools.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    deliver(result);
                }
            });
        }
    }

    private void deliver(KGResponse response) {
        if (response.code() == HttpURLConnection.HTTP_OK) {
            mCallback.onResponse(response);
        } else {
            mCallback.onError(response);
        }
    }

    /** One attempt. Any failure to get an answer (and its body, when readBody) gives code -1. */
    private KGResponse execute(boolean readBody) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            conn.setRequestMethod(mMethod);
            conn.setUseCaches(false);
            for (String[] header : mHeaders) {
                conn.addRequestProperty(header[0], header[1]);
            }
            if ("POST".equals(mMethod)) {
                byte[] data = mBody == null ? new byte[0] : mBody.encode();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }

            int code = conn.getResponseCode();
            InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            KGResponse response = new KGResponse(this, code, conn.getResponseMessage(), in, conn);
            if (readBody) {
                response.buffer();
            }
            return response;

        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            return KGResponse.failure(this, e);
        }
    }
}
