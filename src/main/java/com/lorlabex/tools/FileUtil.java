package com.lorlabex.tools;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class FileUtil {

    private FileUtil() {
    }

    /** A folder of the app's cache, made when missing. */
    public static File getFilesCacheDir(Context context, String dir) {
        File folder = new File(context.getCacheDir(), dir);
        folder.mkdirs();
        return folder;
    }

    /** Makes the folder and an empty file in it, replacing an old one; false when it can't. */
    public static boolean createFile(File dir, File file) {
        dir.mkdirs();
        if (file.exists()) {
            file.delete();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
