/*
 * Confirmation dialog whose text can be set before or after it is shown. Its yes and no buttons
 * report to the hosting context, which receives the clicked view and can tell the buttons apart by
 * id. The context is cast to a click listener in the constructor, so any other kind of context
 * throws ClassCastException there.
 */
package com.mireno.pinche.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mireno.pinche.R;

/**
 * A question with cancel ("no") and confirm ("yes") buttons. The host context must be a
 * View.OnClickListener: both buttons go to its onClick, which dismisses the dialog.
 */
public class ConfirmDialog extends Dialog {

    private View.OnClickListener listener;
    private TextView txtContent;
    private String content;

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
        this.listener = (View.OnClickListener) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        txtContent = (TextView) findViewById(R.id.txtConfirmContent);
        findViewById(R.id.yes).setOnClickListener(listener);
        findViewById(R.id.no).setOnClickListener(listener);
        if (content != null) {
            txtContent.setText(content);
        }
    }

    /**
     * Before onCreate the text is only stored, and onCreate applies it later. After onCreate the
     * text goes straight to the view.
     */
    public void setContent(String content) {
        this.content = content;
        if (txtContent != null) {
            txtContent.setText(content);
        }
    }
}
