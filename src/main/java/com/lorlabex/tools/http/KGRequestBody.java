package com.lorlabex.tools.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Form fields of a POST, sent as application/x-www-form-urlencoded (UTF-8) in the order added. */
public class KGRequestBody {

    private final List<String[]> mFields = new ArrayList<>();

    /** A null value is sent as an empty one. */
    public KGRequestBody add(String key, String value) {
        mFields.add(new String[]{key, value == null ? "" : value});
        return this;
    }

    byte[] encode() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] field : mFields) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(field[0], "UTF-8"))
                  .append('=')
                  .append(URLEncoder.encode(field[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there.
            throw new IllegalStateException(e);
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
