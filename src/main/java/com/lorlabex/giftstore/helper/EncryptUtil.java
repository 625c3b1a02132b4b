package com.lorlabex.giftstore.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The gift store's request encoding: AES/CBC/PKCS5Padding with a fixed key and IV, the cipher
 * text carried as Base64 (NO_WRAP), and a lowercase hex HMAC-SHA256 sign over the fields. The
 * backend uses the same key, IV and sign rule.
 */
public final class EncryptUtil {

    private static final byte[] KEY = "g1ftSt0reReqKey!".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV  = "g1ftSt0reReqIv00".getBytes(StandardCharsets.UTF_8);

    private EncryptUtil() {
    }

    /**
     * Encrypts the UTF-8 bytes of plain and returns them as Base64 text.
     */
    public static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // The algorithm, key and IV are fixed, so this is not reached on a working runtime.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encrypt. Any failure (null, bad Base64, wrong padding) gives "", which callers
     * parse as an empty JSON object.
     */
    public static String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            byte[] out = cipher.doFinal(Base64.decode(cipherText.trim(), Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * HMAC-SHA256 with the same key over "k1=v1&k2=v2" in the map's key order (callers pass a
     * TreeMap), as lowercase hex. A null value counts as "".
     */
    public static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=');
            if (entry.getValue() != null) {
                text.append(entry.getValue());
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            byte[] digest = mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
