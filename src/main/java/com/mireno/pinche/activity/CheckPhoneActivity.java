/*
 * Lets the user confirm a phone number by SMS code, either to log in or, when the launching intent
 * carries action "modifyPhone", to change the stored number. The code button starts a 60-second
 * countdown driven by delayed messages on mMainHandler and sends a GET for a code; the OK button
 * posts either a login or a change request. Replies arrive in onResponseSuccess keyed by request
 * tag, and the login reply stores token, status, phone and role before routing onward. An
 * SmsReceiver is registered in initData and removed in onDestroy, and a digits-only text delivered
 * under RECEIVED_SMS fills the code field.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.util.TXVerifyUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.factory.ChangePhoneFactory;
import com.mireno.pinche.factory.CheckPhoneFactory;
import com.mireno.pinche.factory.GetVcodeFactory;
import com.mireno.pinche.factory.UploadPushIdFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.CheckPhoneBean;
import com.mireno.pinche.receiver.SmsReceiver;
import com.mireno.pinche.util.Debug;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * 验证码登录界面
 * 
 */
public class CheckPhoneActivity extends BaseActivity {
	private ImageView imgBack; // 返回图标
	private Button btnGetValCode; // 获取验证码
	private Button btnOk; // 登录按钮
	private TextView txtTitle;
	private TextView txtHint;
	private EditText edtPhone; // 手机号码
	private EditText edtValCode; // 验证码

	private CheckPhoneBean checkPhoneBean;

	/**
	 * Compared against data.status in the login reply to pick the next screen.
	 */
	private static final int USER_STATUS_NORMAL = 0;// 审核通过
	private static final int USER_STATUS_ABNORMAL = 1;// 审核被封

	/**
	 * Seconds left on the code countdown; handleMessage lowers it once per tick and puts it back
	 * to 60 when it goes below zero.
	 */
	private int totalTime = 60;

	/**
	 * Kept so unregisterListener removes the same instance that registerListener added.
	 */
	private SmsReceiver receiver;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnGetValCode:// 点击获取验证码

			// The countdown starts before the request is sent and runs whatever the GET_VCODE
			// reply says, so a failed send still locks the button for the full period.
			if (TXVerifyUtil.checkCellphone(edtPhone)) {
				showLoadingAndStay();
				btnGetValCode.setEnabled(false);
				btnGetValCode.setText(new StringBuilder()
						.append(totalTime).append("s").toString());
				// what=0 is the only message this class sends, and handleMessage treats every
				// message it gets as a countdown tick.
				mMainHandler.sendEmptyMessageDelayed(0, 1000);
				getValidateCode();
			}

			break;
		case R.id.btnOk:// 点击登陆按钮
			if (TXVerifyUtil.checkCellphone(edtPhone)
					&& !TXVerifyUtil.isEmpty(edtValCode, "验证码")) {
				showLoadingAndStay();
				// In change-phone mode the return skips validate, so one click sends only one of
				// the two requests.
				if("modifyPhone".equals(getIntent().getStringExtra("action"))){
					requestChangePhone();
					return;
				}
				validate();
			}
			break;
		case R.id.txtCarpool:
			Intent intent = new Intent(this, CarpoolActivity.class);
			startActivity(intent);
			break;
		// initView hides the back icon, and it only gets this listener in change-phone mode, so
		// this case is reached only there.
		case R.id.imgBack:

			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Trace: the click shows 60s. Each tick lowers the count, so after 60 ticks the label
		// reads 0s. The 61st tick takes it to -1, which resets it to 60, drops any pending tick
		// and re-enables the button, about 61 seconds after the click.
		totalTime--;
		if (totalTime < 0) {
			totalTime = 60;
			mMainHandler.removeMessages(0);
			btnGetValCode.setEnabled(true);
			btnGetValCode.setText("获取验证码");
		} else {
			btnGetValCode.setText(new StringBuilder()
					.append(totalTime).append("s").toString());
			mMainHandler.sendEmptyMessageDelayed(0, 1000);
		}
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object obj) {
		JSONObject jsonObject = (JSONObject) obj;
		if (requestTag.equals("GET_VCODE")) { // 验证码callback
			hideLoading();
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);
			// code 1 means the code was sent; any other code shows the server's msg text instead.
			if (baseBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("验证码已发送请稍候");
			} else {
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		}

		else if (requestTag.equals("CHECK_PHONE")) { // 登录callback
			hideLoading();
			checkPhoneBean = new Gson().fromJson(jsonObject.toString(),
					CheckPhoneBean.class);
			// On success the token, status, phone and role are stored, a stored push_id is
			// uploaded, and the screen goes on whatever becomes of that upload. Role -1 goes to
			// role choice, status 1 goes to SealDetaliActivity, and any other status only closes
			// this screen.
			if (checkPhoneBean.code == 1) {
				TXShareFileUtil.getInstance().putString("user_token",checkPhoneBean.data.token); // 存储token
				TXShareFileUtil.getInstance().putInt("user_status",checkPhoneBean.data.status); // 存储用户状态

				// The number saved is the one typed in the field, not one returned by the server.
				TXShareFileUtil.getInstance().putString("user_phone",edtPhone.getText().toString());

				TXShareFileUtil.getInstance().putInt("user_role",checkPhoneBean.data.role);
				if(!TextUtils.isEmpty(TXShareFileUtil.getInstance().getString("push_id", "")))
					configPush();
				// 跳转
				if (checkPhoneBean.data.status == USER_STATUS_NORMAL) {
					if(checkPhoneBean.data.role==-1){
						startActivity(new Intent(this,ChooseRoleActivity.class));
					}else{
//						更新用户信息
						startActivity(new Intent(this,HomeActivity.class));
						EventBus.getDefault().post("update_person_content");
					}
				} else if (checkPhoneBean.data.status== USER_STATUS_ABNORMAL) {
					startActivity(new Intent(this,SealDetaliActivity.class));
					finish();
				}
				finish();
				
			} else {
				TXToastUtil.getInstatnce().showMessage(checkPhoneBean.msg);
			}
		}

		else if (requestTag.equals("CHANGE_PUSH_ID")) { // 上传pushId callback
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);
			// The login reply has already moved the screen on; this reply is only logged.
			if (baseBean.code == 1) {
				String push = TXShareFileUtil.getInstance().getString("push_id", "");
				Log.i("push", push);
				Debug.o(new Exception(), "上传pushid成功");
			}
		}else if (requestTag.equals("CHANGE_PHONE")) { // 更换手机callback
			hideLoading();
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);
			if (baseBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("手机号更换成功");
				EventBus.getDefault().post("update_person_content");
				// user_phone is replaced only after the server confirms, so a failed change keeps
				// the old number that requestChangePhone sent as the old telephone.
				TXShareFileUtil.getInstance().putString("user_phone", edtPhone.getText().toString());
				Intent intent = new Intent();
				intent.putExtra("phone", edtPhone.getText().toString());
				// The caller reads the new number from the "phone" extra.
				setResult(RESULT_OK, intent);
				finish();
			} else {
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		}
	}
	
	@Override
	public void onResponseSuccess(String requestTag, String obj){
		// Accepts only a non-empty, digits-only string: "482913" fills the field while "code 4829"
		// is ignored. The received code replaces any text already there.
		if(requestTag.equals("RECEIVED_SMS") && !TextUtils.isEmpty(obj) && TextUtils.isDigitsOnly(obj)){
			edtValCode.getText().clear();
			edtValCode.setText(obj);
		}
	}

	private void registerListener() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Priority Integer.MAX_VALUE asks to be placed ahead of other receivers of the ordered SMS
		// broadcast.
		intentFilter.setPriority(Integer.MAX_VALUE);
		receiver = new SmsReceiver();
		registerReceiver(receiver, intentFilter);
	}

	private void unregisterListener() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so this depends on initData having run.
		unregisterReceiver(receiver);
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_check_phone);
	}

	@Override
	public void initData() {
		registerListener();

		// Cleared as soon as this screen sets up, before any login has succeeded.
		TXShareFileUtil.getInstance().putBoolean("is_first_start", false);
		
		// Change-phone mode relabels the screen and shows the back icon. Plain login keeps the
		// back icon hidden from initView, so it offers no way back there.
		if(getIntent().hasExtra("action")&&getIntent().getStringExtra("action").equals("modifyPhone")){
			txtTitle.setText("更换手机");
			txtHint.setText("三个月内只允许更换一次手机号");
			btnOk.setText("确认更换");
			edtPhone.setHint("新手机号");
			imgBack.setOnClickListener(this);
			imgBack.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterListener();
	}

	@Override
	public void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		btnGetValCode = (Button) findViewById(R.id.btnGetValCode);
		btnOk = (Button) findViewById(R.id.btnOk);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtHint = (TextView) findViewById(R.id.txtHint);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		edtValCode = (EditText) findViewById(R.id.edtValCode);

		
		txtTitle.setText("验证手机");
		imgBack.setVisibility(View.GONE);
		btnGetValCode.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		findViewById(R.id.txtCarpool).setOnClickListener(this);
		// The watcher gates both buttons on the phone length; see phoneTextWatcher.
		edtPhone.addTextChangedListener(phoneTextWatcher);
		edtPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus gives the green border and sets the text colour to color_666666. Losing
				// focus restores the border but leaves the colour as it was set.
				if (hasFocus) {
					edtPhone.setBackgroundResource(R.drawable.edt_green_border_selector);
					edtPhone.setTextColor(getResources().getColor(R.color.color_666666));
				} else {
					edtPhone.setBackgroundResource(R.drawable.edit_border_selector);
				}
			}
		});
		edtValCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					edtValCode.setBackgroundResource(R.drawable.edt_green_border_selector);
					edtValCode.setTextColor(getResources().getColor(R.color.color_666666));
				} else {
					edtValCode.setBackgroundResource(R.drawable.edit_border_selector);
				}
			}
		});
	}

	@Override
	public void updateView() {

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	/**
	 * Makes both buttons clickable only at exactly 11 characters, so with 10 or 12 they get the
	 * grey style and ignore taps. Clickable is separate from the enabled flag that the countdown
	 * clears, so typing during a countdown does not unlock the code button.
	 */
	private TextWatcher phoneTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if (edtPhone.length() == 11) {
				btnGetValCode.setBackgroundResource(R.drawable.btn_green_selector);
				btnGetValCode.setClickable(true);
				btnOk.setBackgroundResource(R.drawable.btn_green_selector);
				btnOk.setClickable(true);
			}else{
				btnGetValCode.setBackgroundResource(R.drawable.btn_login_selector);
				btnGetValCode.setClickable(false);
				btnOk.setBackgroundResource(R.drawable.btn_login_selector);
				btnOk.setClickable(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (edtPhone.length() == 11) {
				btnGetValCode.setBackgroundResource(R.drawable.btn_green_selector);
				btnGetValCode.setClickable(true);
				btnOk.setBackgroundResource(R.drawable.btn_green_selector);
				btnOk.setClickable(true);
			}else{
				btnGetValCode.setBackgroundResource(R.drawable.btn_login_selector);
				btnGetValCode.setClickable(false);
				btnOk.setBackgroundResource(R.drawable.btn_login_selector);
				btnOk.setClickable(false);
			}
		}
	};

	/**
	 * 验证
	 */
	private void validate() {

		CheckPhoneFactory validateFactory = new CheckPhoneFactory();
		validateFactory.setTelephone(edtPhone.getText().toString());
		validateFactory.setCode(edtValCode.getText().toString());
		String url = validateFactory.getUrlWithQueryString(Constants.URL_CHECK_PHONE);
		// The reply comes back through onResponseSuccess under CHECK_PHONE, where the loading
		// indicator shown by onClick is hidden.
		PincheManager.getInstance().makePostRequest(url,validateFactory.create(), "CHECK_PHONE");
	}

	/**
	 * 更换手机
	 */
	private void requestChangePhone() {

		ChangePhoneFactory changePhoneFactory = new ChangePhoneFactory();
		// The old number is the user_phone stored at login and the new one is the typed field; the
		// server checks the code against them.
		changePhoneFactory.setOldTelephone(TXShareFileUtil.getInstance().getString("user_phone", ""));
		changePhoneFactory.setNewTelephone(edtPhone.getText().toString());
		changePhoneFactory.setCode(edtValCode.getText().toString());
		String url = changePhoneFactory.getUrlWithQueryString(Constants.URL_CHANGE_PHONE);
		PincheManager.getInstance().makePostRequest(url,changePhoneFactory.create(), "CHANGE_PHONE");
	}
	
	
	/**
	 * 获取验证码
	 */
	private void getValidateCode() {

		GetVcodeFactory getVcodeFactory = new GetVcodeFactory();
		getVcodeFactory.setTelephone(edtPhone.getText().toString());
		String url = getVcodeFactory.getUrlWithQueryString(Constants.URL_GET_VCODE);
		// Unlike the other requests this is a GET, and its reply lands under GET_VCODE.
		PincheManager.getInstance().makeGetRequest(url,getVcodeFactory.create(), "GET_VCODE");
	}

	/**
	 * Called here only from the login reply, and only when a non-empty push_id is stored; its
	 * CHANGE_PUSH_ID reply is only logged.
	 */
	public void configPush() {
		UploadPushIdFactory uploadPushIdFactory = new UploadPushIdFactory();
		String url = uploadPushIdFactory.getUrlWithQueryString(Constants.URL_CHANGE_PUSH_ID);
		TXShareFileUtil.getInstance().getString("push_id", "");
		uploadPushIdFactory.setPushId(TXShareFileUtil.getInstance().getString("push_id", ""));
		PincheManager.getInstance().makePostRequest(url,uploadPushIdFactory.create(), "CHANGE_PUSH_ID");
	}
}
