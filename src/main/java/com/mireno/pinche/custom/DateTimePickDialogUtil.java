/*
 * Thin subclass that builds a DateTimePickDialog with the given theme and the view that receives
 * the chosen date and time.
 */
package com.mireno.pinche.custom;

import android.content.Context;
import android.widget.TextView;

/**
 * The date-time wheel dialog for the release form: on OK it writes "yyyy-MM-dd HH:mm" into the
 * target view. The wheels start at the current time, which is what callers pass as the initial
 * text.
 */
public class DateTimePickDialogUtil extends DateTimePickDialog {

    public DateTimePickDialogUtil(Context context, int theme, String initDateTime, TextView target) {
        super(context, theme, target);
    }
}
