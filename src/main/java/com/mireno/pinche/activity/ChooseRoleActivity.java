/*
 * Lets the user pick a role, passenger (0) or car owner (1), with a radio group, then posts that
 * role to the server from either of two buttons. Each button appends its own suffix to the request
 * tag. On a successful response, onResponseSuccess uses that suffix to save the role locally under
 * "user_role" and open either HomeActivity or PersonalInfoActivity.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXHttpUtil;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.factory.SetRoleFactory;
import com.mireno.pinche.model.BaseBean;

import org.json.JSONObject;

/**
 * 选择角色界面
 */
public class ChooseRoleActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
	private TextView txtTitle;
	private ImageView imgBack;
	private RadioGroup rgRole;
	private Button btnStartImmediately;
	private Button btnOrganizingData;
	/**
	 * Role code that is both sent and stored: 0 for passenger, 1 for car owner, -1 when the group
	 * reports an id that matches neither button. It starts at 0, so if the radio group is never
	 * touched, the passenger role is submitted.
	 */
	private int chooseRole = 0;
	/**
	 * Suffixes appended to "SET_ROLE" to build the request tag, for example "SET_ROLEHOME", so the
	 * response tells which button started the request.
	 */
	private String HOME = "HOME";
	private String INFO = "INFO";

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_choose_roles);
	}

	@Override
	public void initData() {
	}

	@Override
	public void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		rgRole = (RadioGroup) findViewById(R.id.rgRole);
		btnStartImmediately = (Button) findViewById(R.id.btnStartImmediately);
		btnOrganizingData = (Button) findViewById(R.id.btnOrganizingData);
		txtTitle.setText("选择角色");
		imgBack.setVisibility(View.GONE);
		btnStartImmediately.setOnClickListener(this);
		btnOrganizingData.setOnClickListener(this);
		rgRole.setOnCheckedChangeListener(this);
	}

	@Override
	public void updateView() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnStartImmediately:
			// Only -1 blocks submission; 0 and 1 both go through.
			if (chooseRole == -1) {
				TXToastUtil.getInstatnce().showMessage("请选择角色");
			} else {
				// The loading view stays up until onResponseSuccess hides it for a matching tag.
				showLoadingAndStay();
				setRole(HOME);
			}
			break;
		case R.id.btnOrganizingData:
			if (chooseRole == -1) {
				TXToastUtil.getInstatnce().showMessage("请选择角色");
			} else {
				showLoadingAndStay();
				setRole(INFO);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject) evt;
		// Each branch hides the loading view itself, so a response with any other tag leaves the
		// loading view showing.
		if (requestTag.equals("SET_ROLE" + HOME)) {
			hideLoading();
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);
			if (baseBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("设置角色成功");
				// The role is saved locally only after the server returns code 1, so the stored
				// role follows the accepted one.
				TXShareFileUtil.getInstance().putInt("user_role",
						chooseRole);
				Intent intent = new Intent(ChooseRoleActivity.this,
						HomeActivity.class);
				startActivity(intent);
				finish();
			} else {
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		} else if (requestTag.equals("SET_ROLE" + INFO)) {
			hideLoading();
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);
			if (baseBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("设置角色成功");
				TXShareFileUtil.getInstance().putInt("user_role",
						chooseRole);
				Intent intent = new Intent(ChooseRoleActivity.this,
						PersonalInfoActivity.class);
				// Extra that PersonalInfoActivity can check to know it was opened from this
				// screen.
				intent.putExtra("userInfo", "userInfo");
				startActivity(intent);
				finish();
			} else {
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		}
	}

	/**
	 * 设置角色
	 */
	private void setRole(String homeOrInfo) {
		// The factory carries the role and builds both the query URL and the request body for the
		// post.
		SetRoleFactory setRoleFactory = new SetRoleFactory();
		setRoleFactory.setRole(chooseRole);
		String address = setRoleFactory
				.getUrlWithQueryString(Constants.URL_SET_ROLE);
		TXHttpUtil.getInstance().post(address, setRoleFactory.create(),
				"SET_ROLE" + homeOrInfo);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked radio button to the role code used by setRole and onResponseSuccess.
		switch (checkedId) {
		case R.id.rbPassenger:
			chooseRole = 0;
			break;
		case R.id.rbCarowner:
			chooseRole = 1;
			break;
		default:
			chooseRole = -1;
			break;
		}
	}

}
