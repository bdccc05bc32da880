package com.mireno.android.util;

import java.io.File;

public class TXFileUtils {

    /** Creates the directory and its parents; true when it exists afterwards. */
    public static boolean createDir(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
