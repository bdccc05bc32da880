/*
 * Collects a phone number and feedback text, checks them and posts them to the feedback endpoint.
 * The reply arrives in onResponseSuccess under the tag "FEEDBACK". There it toasts success and
 * calls backPage when code is 1, or toasts the server's msg otherwise.
 */
package com.mireno.pinche.activity;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.util.TXVerifyUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.factory.FeedBackFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends BaseActivity{

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.btnSubmit:
			sendFeedbck();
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
	public void updateView() {
		
		
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		
		return false;
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_feedback);
	}

	@Override
	public void initView() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		((TextView)findViewById(R.id.txtTitle)).setText("意见反馈");
		editFeedBack = (EditText)findViewById(R.id.feedback);
		editMobile = (EditText)findViewById(R.id.editMobile);
		findViewById(R.id.btnSubmit).setOnClickListener(this);
	}

	@Override
	public void initData() {
		
	}
	
	private EditText editFeedBack,editMobile;
	
	private void sendFeedbck(){
		// The phone is checked before the content, so a bad phone shows only the phone error even
		// when the feedback is also empty.
		if(!TXVerifyUtil.isEmpty(editMobile, "手机号") && TXVerifyUtil.checkCellphone(editMobile.getText().toString())){
			if(TextUtils.isEmpty(editFeedBack.getText().toString())){
				TXToastUtil.getInstatnce().showMessage("请输入意见内容");
			}else{
				// The phone and the text go to the factory, which builds the body for a POST
				// tagged "FEEDBACK" so the reply can be matched below.
				FeedBackFactory factory = new FeedBackFactory();
				factory.setTelephone(editMobile.getText().toString());
				factory.setContent(editFeedBack.getText().toString());
				String url = factory.getUrlWithQueryString(Constants.URL_FEEDBACK);
				PincheManager.getInstance().makePostRequest(url, factory.create(), "FEEDBACK");
			}
		}else{
			TXToastUtil.getInstatnce().showMessage("请输入正确的手机号码");
		}
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject)evt;
		if(requestTag.equals("FEEDBACK")){
			try {
				// A reply without a "data" key makes get throw JSONException, which is only
				// printed, so no toast appears and the page stays open.
				if(jsonObject.get("data")!=null){
					BaseBean bean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
					if(bean.code == 1){
						TXToastUtil.getInstatnce().showMessage("反馈成功");
						backPage();
					}else{
						TXToastUtil.getInstatnce().showMessage(bean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
