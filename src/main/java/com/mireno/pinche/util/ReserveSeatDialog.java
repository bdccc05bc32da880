/*
 * Shows a seat-count input dialog whose confirm and cancel views send their clicks straight to the
 * RouteMatchingActivity that opened it.
 */
package com.mireno.pinche.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.mireno.pinche.R;
import com.mireno.pinche.activity.RouteMatchingActivity;

public class ReserveSeatDialog extends Dialog {
    private RouteMatchingActivity context;
    
    /**
     * Public, together with yes, so the activity's click handler can read the entered seat count
     * and tell the confirm view apart. Both stay null until onCreate runs.
     */
    public EditText edtSeatNum;
    public TextView yes;
    private TextView no;
    
    public ReserveSeatDialog(Context context) {
        super(context);
        // The passed Context must be a RouteMatchingActivity; any other Context throws
        // ClassCastException here.
        this.context = (RouteMatchingActivity) context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_intput);
        initView();
    }

    public void initView() {
        edtSeatNum =(EditText) findViewById(R.id.edtSeatNum);
        yes = (TextView) findViewById(R.id.yes);
        no = (TextView) findViewById(R.id.no);
        yes.setOnClickListener(context);
        no.setOnClickListener(context);
    }
}
