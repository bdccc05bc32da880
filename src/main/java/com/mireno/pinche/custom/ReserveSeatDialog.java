/*
 * Asks for a seat count in one of two modes chosen with setMode before show, which lays out the
 * visible parts for the mode once the views exist. The confirm button dismisses and then calls the
 * caller's DialogInterface. In NEARBY_ORDER the input starts hidden behind a text and a button,
 * and cancel hides it again. In MAKE_ORDER the input shows at once and cancel closes the dialog.
 */
package com.mireno.pinche.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mireno.pinche.R;

public class ReserveSeatDialog extends Dialog {
	public static  final int NEARBY_ORDER = 0;
	
	public static  final int MAKE_ORDER = 1; 
	
	/**
	 * Read only in show, so a change made while the dialog is showing takes effect on the next
	 * show.
	 */
	private int dailogMode = NEARBY_ORDER;

	private TextView txtTitle;
	private DialogInterface mDialogInterface;
	private LinearLayout lySeatNum;
	private TextView txtSeatNum;
	private TextView btnSeatNum;
	/**
	 * Public so the OK callback can read the entered count.
	 */
	public EditText edtSeatNum;
	public TextView yes;
	private TextView no;
	private ImageView btnClose;

	public ReserveSeatDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setMode(int mode){
		this.dailogMode = mode;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_intput);
		initView();
	}

	public void initView() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtSeatNum = (TextView) findViewById(R.id.txtSeatNum);
		edtSeatNum = (EditText) findViewById(R.id.edtSeatNum);
		lySeatNum = (LinearLayout) findViewById(R.id.lySeatNum);
		btnClose = (ImageView) findViewById(R.id.btnClose);

		yes = (TextView) findViewById(R.id.yes);
		no = (TextView) findViewById(R.id.no);
		btnSeatNum = (TextView) findViewById(R.id.btnSeatNum);

		// Without a registered interface the click only closes the dialog.
		yes.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mDialogInterface != null) {
					mDialogInterface.OnOkClickListener();
				}
			}
		});

		btnClose.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		 
		// Swaps the prompt for the input row and reveals cancel; this is the NEARBY_ORDER path
		// into entry.
		btnSeatNum.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtSeatNum.setVisibility(View.GONE);
				btnSeatNum.setVisibility(View.GONE);
				lySeatNum.setVisibility(View.VISIBLE);
				no.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void show() {
		// super.show runs onCreate on the first show, so the views that shoeMode touches are set
		// by then.
		super.show();
		shoeMode();
	}
	
	private void shoeMode(){
		// A mode other than the two constants changes no visibility, leaving the layout as
		// inflated or as last shown.
		if(dailogMode == NEARBY_ORDER){
			txtTitle.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.VISIBLE);
			txtSeatNum.setVisibility(View.VISIBLE);
			btnSeatNum.setVisibility(View.VISIBLE);
			lySeatNum.setVisibility(View.GONE);
			no.setVisibility(View.GONE);
			
			// The cancel listener is replaced on every show to match the current mode.
			no.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					txtSeatNum.setVisibility(View.VISIBLE);
					btnSeatNum.setVisibility(View.VISIBLE);
					lySeatNum.setVisibility(View.GONE);
					no.setVisibility(View.GONE);
				}
			});
		}else if(dailogMode == MAKE_ORDER){
			txtTitle.setVisibility(View.GONE);
			btnClose.setVisibility(View.GONE);
			txtSeatNum.setVisibility(View.GONE);
			btnSeatNum.setVisibility(View.GONE);
			lySeatNum.setVisibility(View.VISIBLE);
			no.setVisibility(View.VISIBLE);
			
			no.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * Uses views found in initView, so it must be called after the dialog has been created, for
	 * example after show. txtLeft labels the button that opens the input, not a cancel button.
	 */
	public void setAlertDialog(String hint, String txtLeft, String txtRight, DialogInterface dialogInterface) {
		mDialogInterface = dialogInterface;
		yes.setText(txtRight);
		btnSeatNum.setText(txtLeft);
		edtSeatNum.setHint(hint);
	}

	public interface DialogInterface {

		public void OnOkClickListener();

		public void OnCancelClickListener();
	}

}
