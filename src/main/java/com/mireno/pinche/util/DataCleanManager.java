/*
 * Sums file sizes recursively and empties directories. getTotalCacheSize adds the internal cache,
 * the external cache when storage is mounted, and CACHE_DIR, then formats the byte count.
 * clearAllCache empties only the internal and external caches, while cleanCustomCache empties
 * whatever directory path it is given.
 */
package com.mireno.pinche.util;

import android.content.Context;
import android.os.Environment;

import com.mireno.pinche.Constants;

import java.io.File;
import java.math.BigDecimal;

/**
 * Measures and clears the app's caches: the internal and external cache folders and the app's
 * own CACHE_DIR.
 */
public class DataCleanManager {

    public static String getTotalCacheSize(Context context) throws Exception {
        long size = getFolderSize(context.getCacheDir());
        // External storage is counted only when it is mounted. getExternalCacheDir may still
        // return null, which getFolderSize counts as 0.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        size += getFolderSize(new File(Constants.CACHE_DIR));
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    public static void cleanCustomCache(String dirPath) {
        deleteContents(new File(dirPath));
    }

    /**
     * Deletes everything inside dir but keeps dir itself. A null dir, a plain file or an
     * unreadable listing does nothing.
     */
    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are removed first because File.delete fails on a non-empty directory. A
                // failed delete is ignored.
                deleteContents(file);
            }
            file.delete();
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for an unreadable directory, which then counts as 0 bytes.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * Below 1 KB the size reads as bytes with one decimal, so an empty cache reads "0.0Byte".
     */
    public static String getFormatSize(double size) {
        // For example, 1536 bytes is 1.5 KB and reads "1.50KB", and 5242880 bytes reads "5.00MB".
        double kb = size / 1024;
        if (kb < 1) {
            return size + "Byte";
        }
        double mb = kb / 1024;
        if (mb < 1) {
            return new BigDecimal(kb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gb = mb / 1024;
        if (gb < 1) {
            return new BigDecimal(mb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        return new BigDecimal(gb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
    }
}
