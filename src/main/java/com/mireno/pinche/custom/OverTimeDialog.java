/*
 * A dialog with a wait button and a telephone button whose clicks both go to the waiting-passenger
 * activity's own onClick, so that activity must tell the two apart by view id.
 */
package com.mireno.pinche.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import com.mireno.pinche.R;
import com.mireno.pinche.activity.PassengerWaitAcceptOrderActivity;

public class OverTimeDialog extends Dialog {

	private Button btnWait;
	private Button btnTelephone;
	private PassengerWaitAcceptOrderActivity context;
	
	public OverTimeDialog(Context context, int theme) {
		super(context, theme);
		// The context must be that activity, or this cast throws ClassCastException.
		this.context = (PassengerWaitAcceptOrderActivity) context;
	}
	
	public OverTimeDialog(Context context) {
		super(context);
		this.context = (PassengerWaitAcceptOrderActivity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_overtime);
		initView();
	}

	public void  initView(){
		btnWait = (Button) findViewById(R.id.btnWait);
		btnTelephone = (Button) findViewById(R.id.btnTelephone);

		btnWait.setOnClickListener(context);
		btnTelephone.setOnClickListener(context);
	}
	
}
