/*
 * Formats a logcat debug line as location, exception message and extra text, for example
 * "a.B.c(B.java:42) boom download x".
 */
package com.mireno.pinche.util;

import android.util.Log;

/**
 * Debug log. The exception only marks the place: its first stack frame gives class, method and
 * line of the caller.
 */
public class Debug {

    private static final String TAG = "pinche";

    public static void o(Exception e) {
        o(e, "");
    }

    public static void o(Exception e, String msg) {
        StackTraceElement[] trace = e.getStackTrace();
        // A stack trace can be empty, in which case the location part is left blank.
        String where = trace.length > 0 ? trace[0].getClassName() + "." + trace[0].getMethodName()
                + "(" + trace[0].getFileName() + ":" + trace[0].getLineNumber() + ")" : "";
        String text = e.getMessage() != null ? e.getMessage() + " " : "";
        Log.d(TAG, where + " " + text + (msg == null ? "" : msg));
    }
}
