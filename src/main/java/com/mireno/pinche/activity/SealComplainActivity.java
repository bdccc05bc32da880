/*
 * Lets a user file an appeal against an account seal by sending three text fields in a POST
 * request, and closes the page when the reply reports success. onClick validates the fields and
 * then calls complain, which posts a SubmitComplain body tagged "SEAL_COMPLAIN". onResponseSuccess
 * matches that tag, hides the loading indicator, and either confirms and goes back or shows the
 * server's message.
 */
package com.mireno.pinche.activity;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.util.TXVerifyUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.factory.SubmitComplain;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.SealReasonLabelBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申诉界面
 */
public class SealComplainActivity extends BaseActivity {
	
	private EditText editComplainPurpose;
	private EditText editComplainContent;
	private EditText editMobile;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			backPage();
			break;
		case R.id.btnComplain:
			// The && chain checks purpose, then description, then contact, and stops at the first
			// field isEmpty reports; only when all three pass is loading shown and the request
			// sent.
			if(	!TXVerifyUtil.isEmpty(editComplainPurpose, "申诉目的") && !TXVerifyUtil.isEmpty(editComplainContent, "申诉描述") && !TXVerifyUtil.isEmpty(editMobile, "联系方式")){
				//申诉
				showLoadingAndStay();
				complain();
			}
			
			
			break;
		}
	}
	/**
	 * 申诉
	 */
	private void complain() {
		SubmitComplain submitComplain=new SubmitComplain();
		submitComplain.setPurpose(editComplainPurpose.getText().toString());
		submitComplain.setContent(editComplainContent.getText().toString());
		submitComplain.setTelephone(editMobile.getText().toString());
		// One SubmitComplain object supplies both the query-string URL and the POST body; the tag
		// passed here must match the one onResponseSuccess tests.
		String url=submitComplain.getUrlWithQueryString(Constants.URL_SEAL_COMPLAIN);
		PincheManager.getInstance().makePostRequest(url, submitComplain.create(), "SEAL_COMPLAIN");
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject=(JSONObject) evt;
		if(requestTag.equals("SEAL_COMPLAIN")){
			// Loading is hidden only for this tag, and before the body is parsed.
			hideLoading();
			try {
				// JSONObject.get throws JSONException when "data" is absent, so such a reply is
				// only logged: no toast appears and the page stays open.
				if(jsonObject.get("data")!=null)
				{
					SealReasonLabelBean sealReasonLabelBean=new Gson().fromJson(jsonObject.toString(),SealReasonLabelBean.class);
					// Code 1 means success; any other code shows the msg field from the reply.
					if(sealReasonLabelBean.code==1){
						TXToastUtil.getInstatnce().showMessage("申诉成功");
						backPage();
					}
					else
						TXToastUtil.getInstatnce().showMessage(sealReasonLabelBean.msg);
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_seal_complain);
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void initView() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.btnComplain).setOnClickListener(this);
		
		editComplainPurpose=(EditText) findViewById(R.id.editComplainPurpose);
		editComplainContent=(EditText) findViewById(R.id.editComplainContent);
		editMobile=(EditText) findViewById(R.id.editMobile);
		
		// Each field's text colour is reset to color_666666 on every focus change, whether focus
		// is gained or lost.
		editComplainPurpose.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				editComplainPurpose.setTextColor(getResources().getColor(R.color.color_666666));
			}
		});
		editComplainContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				editComplainContent.setTextColor(getResources().getColor(R.color.color_666666));
			}
		});
		editMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				editMobile.setTextColor(getResources().getColor(R.color.color_666666));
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

}
