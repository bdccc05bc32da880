/*
 * Lets the user pick a gender, marking the stored choice with a selected icon. Both buttons'
 * clicks go to the PersonalInfoActivity's onClick, which must handle them by id. This dialog
 * neither saves nor dismisses itself.
 */
package com.mireno.pinche.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.R;
import com.mireno.pinche.activity.PersonalInfoActivity;

public class SelectGenderDialog extends Dialog {
	private PersonalInfoActivity activity;
	private TextView btnMan;
	private TextView btnWoman;

	private DialogInterface mDialogInterface;

	public SelectGenderDialog(Context context) {
		super(context);
	}

	public SelectGenderDialog(Context context, int theme) {
		super(context, theme);
		// The context must be a PersonalInfoActivity, or this cast throws ClassCastException.
		activity = (PersonalInfoActivity) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_gender);
		initView();
		initDate();
	}

	private void initView() {
		btnMan = (TextView) findViewById(R.id.btnMan);
		btnWoman = (TextView) findViewById(R.id.btnWoman);
		btnMan.setOnClickListener(activity);
		btnWoman.setOnClickListener(activity);
	}

	private void initDate() {
		// "user_sex" defaults to "0" when nothing is stored, so man is marked. "1" marks woman,
		// and any other value leaves both icons as in the layout.
		String sex = TXShareFileUtil.getInstance().getString("user_sex", "0");
		if(sex.equals("0")){
			btnMan.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.icon_gender_selected), null, null, null);
			btnWoman.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.icon_gender_select), null, null, null);
		}else if(sex.equals("1")){
			btnWoman.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.icon_gender_selected), null, null, null);
			btnMan.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.icon_gender_select), null, null, null);
		}
	}

	@Override
	public void show() {
		super.show();
		// Rereads the stored value on every show, so a choice saved since the last show is marked.
		// On the first show, onCreate has already run it once.
		initDate();
	}

	
}
