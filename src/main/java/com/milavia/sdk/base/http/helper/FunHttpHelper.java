/*
 * Runs a FunRequest on a ThreadPools worker and hands the outcome to its FunCallback. Any status,
 * including 4xx and 5xx, reaches onResponse with its body as UTF-8 text. Only a thrown exception,
 * such as a bad URL, a timeout or a lost connection, reaches onFailure.
 */
package com.milavia.sdk.base.http.helper;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadPools;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sends requests over HttpURLConnection on the SDK's worker threads (ThreadPools). */
public final class FunHttpHelper {

    /**
     * Applied to the connect and the read separately, so a slow call can take longer than 15
     * seconds in all.
     */
    private static final int TIMEOUT = 15 * 1000;

    private FunHttpHelper() {
    }

    /** Sends the request on a worker thread; the callback runs there, or on the UI thread after toUIThread(). */
    public static void send(FunRequest request, FunCallback callback) {
        ThreadPools.getInstance().execute(() -> {
            // The callback is chosen inside the try but run after it, so an exception thrown by
            // the game's callback is not turned into an onFailure.
            Runnable deliver;
            try {
                FunResponse response = execute(request);
                deliver = () -> callback.onResponse(response);
            } catch (Exception e) {
                FunLog.w("[FunHttpHelper|send] {0} failed", request.url(), e);
                // With no HTTP answer, the status is -1 and the body is the exception's text.
                FunHttpException error = new FunHttpException(-1, String.valueOf(e), e);
                deliver = () -> callback.onFailure(error);
            }
            if (request.isToUIThread()) {
                ThreadPools.postToUI(deliver);
            } else {
                deliver.run();
            }
        });
    }

    private static FunResponse execute(FunRequest request) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(request.method());
            conn.setUseCaches(false);
            for (String[] header : request.headers()) {
                conn.addRequestProperty(header[0], header[1]);
            }
            if (request.body() != null) {
                byte[] data = request.body().bytes();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.body().contentType());
                // The body length is fixed up front, so the bytes are streamed without buffering
                // and sent with a Content-Length.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = conn.getResponseCode();
            // From 400 up, the body is in the error stream. That stream can be null, and then the
            // body is empty.
            InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
            byte[] body = in == null ? new byte[0] : KGTools.readAll(in);
            return new FunResponse(code, conn.getResponseMessage(), new String(body, StandardCharsets.UTF_8));
        } finally {
            // Disconnects on every path, including after a thrown exception.
            conn.disconnect();
        }
    }
}
