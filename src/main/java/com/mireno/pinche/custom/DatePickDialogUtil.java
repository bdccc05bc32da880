/*
 * Subclasses the wheel date dialog only to rebind its two buttons, which happens after
 * super.onCreate has built the parent's layout. The host context is cast to a click listener in
 * the constructor, so any other kind of context fails there. Cancel dismisses the dialog without
 * telling the host.
 */
package com.mireno.pinche.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.R;

/**
 * The age wheel dialog of the profile screen. OK stores the age shown in its title as prefs
 * user_age and then hands the click to the host's onClick (which dismisses and saves it);
 * Cancel just closes.
 */
public class DatePickDialogUtil extends DatePickDialog {

    private final View.OnClickListener host;

    public DatePickDialogUtil(Context context, int theme, String initDateTime) {
        super(context, theme);
        this.host = (View.OnClickListener) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is written before the host's onClick runs, so the host already reads
                // the new user_age when it saves.
                TXShareFileUtil.getInstance().putString("user_age", txtDialogTitle.getText().toString());
                host.onClick(v);
            }
        });
        findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
