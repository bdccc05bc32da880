/*
 * Returns a copy of the activity's display metrics, which callers may change freely.
 */
package com.mireno.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class TXSysInfoUtils {

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        dm.setTo(activity.getResources().getDisplayMetrics());
        return dm;
    }
}
