package com.lorlabex.tools.http;

import com.lorlabex.tools.KGTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The answer to one {@link KGRequest}: the HTTP status (-1 for an I/O failure), its message and the
 * body. The body is the connection's stream until string() (or toString()) reads it; from then on
 * it is kept, so string() can be read again and getInputStream() gives the same bytes.
 */
public class KGResponse {

    private final KGRequest mRequest;
    private final int mCode;
    private final String mMessage;
    private final HttpURLConnection mConnection;
    private InputStream mStream;
    private byte[] mBytes;
    private String mText;

    KGResponse(KGRequest request, int code, String message, InputStream stream, HttpURLConnection connection) {
        mRequest = request;
        mCode = code;
        mMessage = message;
        mStream = stream;
        mConnection = connection;
    }

    /** A response for a request that got no HTTP answer. */
    static KGResponse failure(KGRequest request, Throwable e) {
        return new KGResponse(request, -1, e.toString(), null, null);
    }

    public int code() {
        return mCode;
    }

    public String message() {
        return mMessage;
    }

    public KGRequest request() {
        return mRequest;
    }

    /** The body as UTF-8 text; empty when there is none or it cannot be read. */
    public synchronized String string() {
        if (mText == null) {
            try {
                buffer();
            } catch (IOException e) {
                mBytes = new byte[0];
            }
            mText = new String(mBytes, StandardCharsets.UTF_8);
        }
        return mText;
    }

    /**
     * The raw body. Before string() it is the connection's own stream, handed over unread (the
     * caller reads it while the callback runs); after string() it is a copy of the kept bytes.
     */
    public synchronized InputStream getInputStream() {
        if (mBytes != null) {
            return new ByteArrayInputStream(mBytes);
        }
        if (mStream != null) {
            return mStream;
        }
        return new ByteArrayInputStream(new byte[0]);
    }

    /** Reads the whole body into memory, once. */
    synchronized void buffer() throws IOException {
        if (mBytes != null) {
            return;
        }
        InputStream in = mStream;
        mStream = null;
        mBytes = in == null ? new byte[0] : KGTools.readAll(in);
    }

    /** Closes the body stream and the connection; a kept body stays readable. */
    synchronized void close() {
        KGTools.closeIO(mStream);
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    @Override
    public String toString() {
        return "KGResponse{code=" + mCode + ", message=" + mMessage + ", body=" + string() + "}";
    }
}
