/*
 * Collects a ride's start and end places, departure time, allowed delay, seats, price, phone and
 * remark, then posts them as a route release request. Start and end places come back from
 * LocationSelectActivity into poiStart and poiEnd, and the delay choice comes from the option
 * dialog into timeDeviation. The release button checks the fields, shows a loading state and
 * builds the request in release(). The request tag picked there from the stored user role decides
 * which branch of onResponseSuccess handles the reply.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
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
import com.mireno.pinche.custom.DateTimePickDialog;
import com.mireno.pinche.custom.OptionSelectDialog;
import com.mireno.pinche.factory.ReleaseRouteFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.LocationBean;
import com.mireno.pinche.model.ReleaseRouteBean;
import com.mireno.pinche.util.DateUtil;

import org.json.JSONObject;

public class UpdateRouteActivity extends BaseActivity implements OptionSelectDialog.OnOptionItemClickListener { 
	
	private ImageView imgBack;
	private TextView txtTitle; 
	
	private TextView txtStartPoint;
	private TextView txtEndPoint;
	private TextView txtGoOffTime;
	private TextView txtTimeDeviation;
	private EditText edtSeat;
	private EditText edtPrice;
	private EditText edtPhone;
	private EditText edtRemark;
	private Button btnRelease;
	
	private DateTimePickDialog dateTimePicKDialog;
	private OptionSelectDialog optionSelectDialog;
	
	/**
	 * Request codes let onActivityResult tell which of the two place fields a
	 * LocationSelectActivity result belongs to.
	 */
	private final int REQUEST_CODE_START_POINT = 1001,REQUEST_CODE_END_POINT = 1002; 
	/**
	 * Labels shown by the option dialog; onOptionItemClick maps each index to the offset string
	 * sent with the request.
	 */
	private final String timeDeviationArr[] = { "准时出发", "等半小时", "等一小时", "等两小时" };
	
	@Override
	public void setContentView() {
		this.setContentView(R.layout.activity_update_route);
	}

	@Override
	public void initData() {
	}

	@Override
	public void initView() {
		imgBack = (ImageView)this.findViewById(R.id.imgBack);
		txtTitle = (TextView)this.findViewById(R.id.txtTitle);
		
		txtStartPoint = (TextView)this.findViewById(R.id.txtStartPoint);
		txtEndPoint = (TextView)this.findViewById(R.id.txtEndPoint);
		txtGoOffTime = (TextView)this.findViewById(R.id.txtGoOffTime);
		txtTimeDeviation = (TextView)this.findViewById(R.id.txtTimeDeviation);
		edtSeat = (EditText)this.findViewById(R.id.edtSeat);
		edtPrice = (EditText)this.findViewById(R.id.edtPrice);
		edtPhone = (EditText)this.findViewById(R.id.edtPhone);
		edtRemark = (EditText)this.findViewById(R.id.edtRemark);
		btnRelease = (Button)this.findViewById(R.id.btnRelease);
		
		txtTitle.setText("发布行程");
		imgBack.setOnClickListener(this);
		txtStartPoint.setOnClickListener(this);
		txtEndPoint.setOnClickListener(this);
		txtGoOffTime.setOnClickListener(this);
		txtTimeDeviation.setOnClickListener(this);
		edtSeat.setOnClickListener(this);
		btnRelease.setOnClickListener(this);
		
		// The picker is given txtGoOffTime, and release() later parses that field's text with the
		// pattern "yyyy-MM-dd HH:mm".
		dateTimePicKDialog = new DateTimePickDialog(this, R.style.DialogTheme, txtGoOffTime);
		optionSelectDialog = new OptionSelectDialog(this, R.style.DialogTheme, timeDeviationArr);
		optionSelectDialog.setOnOptionItemClickListener(this);
	}

	@Override
	public void updateView() {		
	}
	
	@Override
	public boolean handleAsynMsg(Message message) {		
		return false;
	}
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			backPage();
			break;
		case R.id.txtStartPoint:
			startActivityForResult(new Intent(this, LocationSelectActivity.class), REQUEST_CODE_START_POINT);
			break;
		case R.id.txtEndPoint:
			startActivityForResult(new Intent(this, LocationSelectActivity.class), REQUEST_CODE_END_POINT);
			break;
		case R.id.txtGoOffTime:
			dateTimePicKDialog.show();
			break;
		case R.id.txtTimeDeviation:
			optionSelectDialog.show();
			break;
		case R.id.btnRelease:
			// The checks run in order and stop at the first failure, so only the first problem is
			// reported. Since || short-circuits, the phone is checked only after every required
			// field is filled.
			if(TXVerifyUtil.isEmpty(txtStartPoint, "起点") || 
			   TXVerifyUtil.isEmpty(txtEndPoint, "终点") ||
			   TXVerifyUtil.isEmpty(txtGoOffTime, "出发时间") || 
			   TXVerifyUtil.isEmpty(txtTimeDeviation, "时间偏差") ||
			   TXVerifyUtil.isEmpty(edtSeat, "座位数") || 
			   TXVerifyUtil.isEmpty(edtPrice, "单价")  ||  
			   !TXVerifyUtil.checkCellphone(edtPhone)){
				return;
			}
			// The loading state is cleared only in onResponseSuccess, and only for the two release
			// tags.
			showLoadingAndStay();
			release();
			break;
		default:
			break;
		}
	}
	/**
	 * Set only by onActivityResult; release() reads their fields directly, so a place must be
	 * chosen before releasing.
	 */
	private LocationBean poiStart, poiEnd;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are used, so a cancelled selection keeps the place and text
		// chosen earlier.
		if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_START_POINT){
			poiStart = (LocationBean)data.getSerializableExtra("locationBean");
			// The shown text joins province, city, district, address and name with no separators.
			txtStartPoint.setText(poiStart.province + poiStart.city + poiStart.district + poiStart.address + poiStart.name);
		}else if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_END_POINT){
			poiEnd = (LocationBean)data.getSerializableExtra("locationBean");
			txtEndPoint.setText(poiEnd.province + poiEnd.city + poiEnd.district + poiEnd.address + poiEnd.name);
		}
	} 
	@Override
	public void onOptionItemClick(int position) {
		// Any index updates the label, but only indexes 0 to 3 change timeDeviation; for example,
		// index 2 sets "60".
		txtTimeDeviation.setText(timeDeviationArr[position]);
		switch (position) {
		case 0:
			timeDeviation = "0";
			break;
		case 1:
			timeDeviation = "30";
			break;
		case 2:
			timeDeviation = "60";
			break;
		case 3:
			timeDeviation = "120";
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts as "0", the same value as index 0, but the field check makes the user pick a label
	 * before release.
	 */
	private String timeDeviation = "0";
	private void release() {
		ReleaseRouteFactory releaseRouteFactory = new ReleaseRouteFactory();
		releaseRouteFactory.setSProvince(poiStart.province);
	    releaseRouteFactory.setSCity(poiStart.city); 
		releaseRouteFactory.setSarea(poiStart.district); 
		releaseRouteFactory.setSlongitude(poiStart.longtitude); 
		releaseRouteFactory.setSlatitude(poiStart.latitude); 
		releaseRouteFactory.setSPoiTitle(poiStart.name);
		releaseRouteFactory.setSPoiAddress(poiStart.address);
		releaseRouteFactory.setEProvince(poiEnd.province);
		releaseRouteFactory.setECity(poiEnd.city);
		releaseRouteFactory.setEArea(poiEnd.district);
	    releaseRouteFactory.setElongitude(poiEnd.longtitude); 
	    releaseRouteFactory.setElatitude(poiEnd.latitude);
	    releaseRouteFactory.setEPoidTitle(poiEnd.name);
	    releaseRouteFactory.setEPoiAddress(poiEnd.address);
	    // The picked time is parsed to a Calendar, and its milliseconds are divided by 1000 to
	    // give whole seconds. Integer division drops the rest, so 1500 ms becomes 1.
	    releaseRouteFactory.setSTime(DateUtil.str2Calendar(txtGoOffTime.getText().toString(), "yyyy-MM-dd HH:mm").getTimeInMillis() / 1000);
		releaseRouteFactory.setSTimeOffset(timeDeviation); 
		releaseRouteFactory.setPrice(edtPrice.getText().toString()); 
		releaseRouteFactory.setSeats(edtSeat.getText().toString());
		releaseRouteFactory.setTelephone(edtPhone.getText().toString()); 
		releaseRouteFactory.setRemark(edtRemark.getText().toString());
		// Role 1 publishes through the car owner endpoint
		if(TXShareFileUtil.getInstance().getInt("user_role", 0) == 1){
			// This branch also sends each place's address as its towns value before building the
			// URL.
			releaseRouteFactory.setStowns(poiStart.address);
			releaseRouteFactory.setETowns(poiEnd.address);
			String url = releaseRouteFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_RELEASE_ROUTE);
			// The tag passed here must match one of the strings compared in onResponseSuccess, or
			// the reply is ignored.
			PincheManager.getInstance().makePostRequest(url, releaseRouteFactory.create(), "CAR_OWNER_RELEASE_ROUTE");
		}else{
			String url = releaseRouteFactory.getUrlWithQueryString(Constants.URL_RELEASE_ROUTE);
			PincheManager.getInstance().makePostRequest(url, releaseRouteFactory.create(), "RELEASE_ROUTE");
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		return false;
	}
	
	@Override
	public void onResponseSuccess(String requestTag, Object evt) { 
		// The reply is cast to JSONObject and then parsed again through its string form into a
		// ReleaseRouteBean.
		JSONObject result = (JSONObject) evt;
		if(requestTag.equals("RELEASE_ROUTE")){
			hideLoading();
			ReleaseRouteBean releaseRouteBean = new Gson().fromJson(result.toString(), ReleaseRouteBean.class);
			// A code of 1 means success: a toast is shown and the page closes. Any other code
			// shows the message from the server and keeps the form for another try.
			if(releaseRouteBean.code == 1){
				TXToastUtil.getInstatnce().showMessage("发布行程成功");
				this.backPage();
			}else{
				TXToastUtil.getInstatnce().showMessage(releaseRouteBean.msg);
			}
		}else if(requestTag.equals("CAR_OWNER_RELEASE_ROUTE")){
			hideLoading();
			ReleaseRouteBean releaseRouteBean = new Gson().fromJson(result.toString(), ReleaseRouteBean.class);
			if(releaseRouteBean.code == 1){
				TXToastUtil.getInstatnce().showMessage("发布行程成功");
				this.backPage();
			}else{
				TXToastUtil.getInstatnce().showMessage(releaseRouteBean.msg);
			}
		}	
	}
  
}
