package com.mireno.android.util;

import android.util.Log;

public class TXDebug {

    public static void o(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /** Logs msg tagged with the class, method and line where e was created. */
    public static void o(Exception e, String msg) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) {
            Log.d("TXDebug", String.valueOf(msg), e);
            return;
        }
        StackTraceElement at = trace[0];
        String cls = at.getClassName();
        Log.d(cls.substring(cls.lastIndexOf('.') + 1),
                at.getMethodName() + "(" + at.getLineNumber() + "): " + msg);
    }
}
