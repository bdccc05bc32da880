/*
 * Edits the user's display name. initData fills the field from the incoming name extra. Saving
 * hands the trimmed name back to the caller, stores it in shared preferences and posts it to the
 * server together with the stored age and sex. The server reply only produces a toast.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.factory.ModifyUserInfoFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.UserInfoBean;

import org.json.JSONObject;

/**
 * 个人信息-修改姓名
 */
public class ModifyNameActivity extends BaseActivity {

	private TextView txtTitle, txtSave;
	private EditText edtName;

	@Override
	public void onClick(View view) {
		Intent data = new Intent();
		switch (view.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.btnDelete:
			edtName.setText("");
			break;
		case R.id.txtMore:
			String name = edtName.getText().toString().trim();
			// Length counts Java chars after trimming, so six characters pass and seven are
			// rejected without saving or closing the screen.
			if (name.length() > 6) {
				TXToastUtil.getInstatnce().showMessage("姓名最多为6个字符");
				return;
			}
			// The result is set before the request is sent, so the caller receives the new name
			// whatever the server answers.
			data.putExtra("name", name);
			setResult(RESULT_OK, data);
			finish();
			showLoadingAndStay();
			// Must be stored before requestModifyUserInfo, which reads the name back from
			// preferences instead of taking it as an argument.
			TXShareFileUtil.getInstance().putString("user_name", name);
			requestModifyUserInfo();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject) evt;
		// Only the USER_EDIT reply is handled; code 1 means success, otherwise the server's msg is
		// shown.
		if (requestTag.equals("USER_EDIT")) {
			hideLoading();
			UserInfoBean userInfoBean = new Gson().fromJson(
					jsonObject.toString(), UserInfoBean.class);
			if (userInfoBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("修改成功");
			} else {
				TXToastUtil.getInstatnce().showMessage(userInfoBean.msg);
			}
		}
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_modify_name);
	}

	public void requestModifyUserInfo() {
		ModifyUserInfoFactory modifyUserInfoFactory = new ModifyUserInfoFactory();
		// The edit is built from saved preferences: the name defaults to empty, and age and sex to
		// "0" when never stored.
		modifyUserInfoFactory.setNickName(TXShareFileUtil.getInstance()
				.getString("user_name", ""));
		modifyUserInfoFactory.setAge(TXShareFileUtil.getInstance().getString(
				"user_age", "0"));
		modifyUserInfoFactory.setSex(TXShareFileUtil.getInstance().getString(
				"user_sex", "0"));
		String url = modifyUserInfoFactory
				.getUrlWithQueryString(Constants.URL_USER_EDIT);
		PincheManager.getInstance().makePostRequest(url,
				modifyUserInfoFactory.create(), "USER_EDIT");
	}

	@Override
	public void initData() {
		txtTitle.setText("修改姓名");
		txtSave.setText("保存");
		String name = getIntent().getStringExtra("name");
		edtName.setText(name);
		// Puts the cursor after the prefilled name; this expects the caller to pass a name extra.
		edtName.setSelection(name.length());
	}

	@Override
	public void initView() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtSave = (TextView) findViewById(R.id.txtMore);
		edtName = (EditText) findViewById(R.id.edtName);
		txtSave.setVisibility(View.VISIBLE);
		txtSave.setOnClickListener(this);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
	}

	@Override
	public void updateView() {

	}

	@Override
	public boolean handleAsynMsg(Message message) {
		return false;
	}

}
