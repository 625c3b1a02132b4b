package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.ViewGroup;

import com.lorlabex.tools.widget.KGViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * The SDK's common tools: the game's activity (set by init from the activity base), its content
 * view, showing the SDK's windows on it, md5, the language and small helpers.
 */
public final class KGTools {

    /** The app's package name, set by init. */
    public static String pkgName = "";

    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    private static Context sAppContext;

    private KGTools() {
    }

    public static void init(Activity activity) {
        if (activity == null) {
            return;
        }
        sActivity = new WeakReference<>(activity);
        sAppContext = activity.getApplicationContext();
        pkgName = activity.getPackageName();
    }

    public static Activity getActivity() {
        return sActivity.get();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static ViewGroup getActivityContentView(Activity activity) {
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }

    /**
     * Shows a window over the game's activity; a null window is ignored. One window an identifier
     * is open at a time: a window still open under the same identifier is closed first.
     */
    public static void showKGView(KGViewGroup view) {
        showKGView(getActivity(), view);
    }

    public static void showKGView(Activity activity, KGViewGroup view) {
        ViewGroup content = getActivityContentView(activity);
        if (view == null || content == null) {
            KGLog.w("[sdk-log]", "[KGTools|showKGView]==> no view or no activity");
            return;
        }
        KGWindowManager.closeWindow(view.getWindowIdentifier());
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Points the app's string lookups at the game's language, e.g. "en" or "zh-cn". */
    public static void setLang(String lang) {
        Context context = sAppContext;
        if (lang == null || lang.isEmpty() || context == null) {
            return;
        }
        String[] parts = lang.split("[-_]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT)) : new Locale(parts[0]);
        for (Resources res : new Resources[]{context.getResources(), getActivity() == null ? null : getActivity().getResources()}) {
            if (res != null) {
                Configuration config = res.getConfiguration();
                config.setLocale(locale);
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
    }

    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** The md5 of a file's bytes, or "" when it can't be read. */
    public static String md5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return "";
        } finally {
            closeIO(in);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            closeIO(in);
        }
    }

    /** Writes the rest of the stream to out; closes neither. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static void closeIO(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** A static field's value read by reflection, or null when the class or field is missing. */
    public static Object getField(String className, String fieldName) {
        try {
            return Class.forName(className).getField(fieldName).get(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
