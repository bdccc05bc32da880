/*
 * Shows why the current account is sealed and how many days remain, and lets the user switch role
 * or open the appeal page. initData shows loading and requests the seal detail under the tag
 * "SEAL_COMPLAIN_DETAIL". The switch button sends a role change under the tag "CHANGE_ROLESEAL".
 * onResponseSuccess hides loading for any reply and then dispatches on the tag: detail replies
 * rebuild the reason list through refreshSealReason, and a successful role change updates the
 * stored role and token and restarts at HomeActivity.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.factory.ChangeRoleFactory;
import com.mireno.pinche.factory.GetSealDetailFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.SealReasonLabelBean;
import com.mireno.pinche.model.UserInfoBean;
import com.mireno.pinche.util.AndroidUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封号页面
 */
public class SealDetaliActivity extends BaseActivity {
	
	private LinearLayout lySealDetail;
	private TextView txtRemainderTime;
	private Button btnSwitchRole;
	private TextView txtSealHint;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.btnSwitchRole:
			changeRole();
			break;
		case R.id.txtMore:
			// The 申诉 text in the title bar opens SealComplainActivity, and this page stays
			// underneath it.
			startActivity(new Intent(this, SealComplainActivity.class));
			break;
		default:
			break;
		}
	}
	/**
	 * 切换用户角色
	 */
	private void changeRole() {
		showLoading();
		ChangeRoleFactory changeRoleFactory=new ChangeRoleFactory();
		String url=changeRoleFactory.getUrlWithQueryString(Constants.URL_CHANGE_ROLE);
		// The reply is handled in onResponseSuccess under this tag.
		PincheManager.getInstance().makeGetRequest(url, changeRoleFactory.create(), "CHANGE_ROLESEAL");
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject=(JSONObject) evt;
		// Loading is hidden for every tag before dispatch, so it is cleared even when parsing
		// below fails.
		hideLoading();
		if(requestTag.equals("SEAL_COMPLAIN_DETAIL")){
			try {
				// JSONObject.get throws JSONException when "data" is missing; the exception is
				// only logged and the page keeps its current content.
				if(jsonObject.get("data")!=null)
				{
					SealReasonLabelBean sealReasonLabelBean=new Gson().fromJson(jsonObject.toString(),SealReasonLabelBean.class);
					if(sealReasonLabelBean.code==1){
						refreshSealReason(sealReasonLabelBean);
					}
					else
						TXToastUtil.getInstatnce().showMessage(sealReasonLabelBean.msg);
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(requestTag.equals("CHANGE_ROLESEAL")){
			try {
				
				if(jsonObject.get("data")!=null)
				{
					hideLoading();
					UserInfoBean infoBean=new Gson().fromJson(jsonObject.toString(), UserInfoBean.class);
					if(infoBean.code==1){
						TXToastUtil.getInstatnce().showMessage("切换角色成功");
						// The stored user_role flips: 1 becomes 0, and any other value, including
						// the default 0 when unset, becomes 1. The reply's token replaces
						// user_token before HomeActivity starts, and this page finishes so Back
						// does not return to it.
						if(TXShareFileUtil.getInstance().getInt("user_role", 0)==1){
							TXShareFileUtil.getInstance().putInt("user_role", 0);
						}else{
							TXShareFileUtil.getInstance().putInt("user_role", 1);
						}
						TXShareFileUtil.getInstance().putString("user_token", infoBean.data.token);
						
						Intent intent=new Intent(this,HomeActivity.class);
						startActivity(intent);
						finish();
					}
					else{
						TXToastUtil.getInstatnce().showMessage(infoBean.msg);
						// On failure the server's message is shown and the seal hint becomes
						// visible.
						txtSealHint.setVisibility(View.VISIBLE);
					}
					
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * 根据获取到的数据来对相应封号 View 进行数据填充
	 * @param sealReasonLabelBean 
	 */
	private void refreshSealReason(SealReasonLabelBean sealReasonLabelBean) {
		
		// A positive remainder_time is shown as it is, and zero or less is shown as 0 days; e.g.
		// totle_day 7 with remainder_time 3 reads 封号7天，还有3天, while remainder_time -1 reads 还有0天.
		if(Integer.valueOf(sealReasonLabelBean.data.remainder_time)>0){
			txtRemainderTime.setText("抱歉，您已被封号"+sealReasonLabelBean.data.totle_day+"天，还有"+sealReasonLabelBean.data.remainder_time+"天才可使用\r\n\n在此期间您可以继续使用乘客身份");
		}else{
			txtRemainderTime.setText("抱歉，您已被封号"+sealReasonLabelBean.data.totle_day+"天，还有0天才可使用\r\n\n在此期间您可以继续使用乘客身份");
		}
		// Clearing the container first keeps a repeated reply from stacking duplicate rows.
		lySealDetail.removeAllViews();
		
		LinearLayout.LayoutParams details_params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Divider rows are 1dp tall, converted to pixels for the screen's density.
		LinearLayout.LayoutParams line_params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtil.dip2px(this, 1f));
		
		TextView txtTitle=new TextView(this);
		txtTitle.setTextSize(16);
		txtTitle.setTextColor(getResources().getColor(R.color.light_black));
		txtTitle.setGravity(Gravity.CENTER);
		txtTitle.setText("封号原因");
		txtTitle.setPadding(0, AndroidUtil.dip2px(this, 10f), 0, AndroidUtil.dip2px(this, 10f));
		lySealDetail.addView(txtTitle, details_params);
		
		// Each reason adds a divider and then a padded row reading "<num> 人投诉您：<name>", so a
		// divider sits under the title and none follows the last row.
		for (int i = 0; i < sealReasonLabelBean.data.list.size(); i++) {
			
			View line =new View(this);
			line.setBackgroundColor(getResources().getColor(R.color.light_gray));
			
			TextView txtContent=new TextView(this);
			txtContent.setTextSize(16);
			txtContent.setTextColor(getResources().getColor(R.color.light_black));
			txtContent.setText(sealReasonLabelBean.data.list.get(i).num +" 人投诉您："+sealReasonLabelBean.data.list.get(i).name);
			txtContent.setPadding(AndroidUtil.dip2px(this, 10f),AndroidUtil.dip2px(this, 10f),AndroidUtil.dip2px(this, 10f),AndroidUtil.dip2px(this, 10f));
			txtContent.setGravity(Gravity.CENTER_VERTICAL);
			
			lySealDetail.addView(line,line_params);
			lySealDetail.addView(txtContent,details_params);
		}
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_seal_detail);
	}

	@Override
	public void initData() {
		// The loading shown here is hidden in onResponseSuccess once the detail reply arrives.
		showLoadingAndStay();
		requestSealDetail();
	}
	/**
	 * 获取封号详情
	 */
	private void requestSealDetail() {
		GetSealDetailFactory sealDetailFactory=new GetSealDetailFactory();
		String url=sealDetailFactory.getUrlWithQueryString(Constants.URL_SEAL_COMPLAIN_DETAIL);
		PincheManager.getInstance().makeGetRequest(url, sealDetailFactory.create(), "SEAL_COMPLAIN_DETAIL");
	}

	@Override
	public void initView() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		
		TextView title=(TextView) findViewById(R.id.txtTitle);
		TextView txtMore=(TextView) findViewById(R.id.txtMore);
		txtRemainderTime=(TextView) findViewById(R.id.txtRemainderTime);
		lySealDetail=(LinearLayout) findViewById(R.id.lySealDetail);
		btnSwitchRole=(Button) findViewById(R.id.btnSwitchRole);
		txtSealHint=(TextView) findViewById(R.id.txtSealHint);
		
		title.setText("封号申明");
		txtMore.setText("申诉");
		txtMore.setVisibility(View.VISIBLE);
		
		txtMore.setOnClickListener(this);
		btnSwitchRole.setOnClickListener(this);
		
	}

	@Override
	public void updateView() {
		
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}
}
