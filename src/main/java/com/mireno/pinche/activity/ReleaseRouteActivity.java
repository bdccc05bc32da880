/*
 * Publishes a new carpool route or edits an existing one, with the mode chosen by intent extras:
 * "updateRoute" with a RouteBean edits, "commonly" with a saved trip prefills both ends, and
 * otherwise a start LocationBean prefills the start. Either end can be replaced through
 * LocationSelectActivity, the departure time through a date-time dialog and the time offset
 * through an option dialog whose pick is kept in timeDeviation. The release button validates the
 * form, shows a loading state and calls release or modifyRelease. Those copy the form into a
 * ReleaseRouteFactory and post it under a tag chosen by the stored user role. onResponseSuccess
 * matches that tag, hides the loading state and either opens a follow-up screen or finishes.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.util.TXVerifyUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.custom.DateTimePickDialogUtil;
import com.mireno.pinche.custom.OptionSelectDialog;
import com.mireno.pinche.factory.ReleaseRouteFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.CommonlyRouteBean;
import com.mireno.pinche.model.LocationBean;
import com.mireno.pinche.model.ReleaseRouteBean;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.util.DateUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * Receives time-offset picks from optionSelectDialog through onOptionItemClick, while clicks on
 * the views registered in initView arrive in onClick.
 */
public class ReleaseRouteActivity extends BaseActivity implements OptionSelectDialog.OnOptionItemClickListener {
	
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
	private LinearLayout lyReleaseStep;
	
	/**
	 * Request codes passed to startActivityForResult so onActivityResult knows whether the
	 * returned place is the start or the end.
	 */
	private final int REQUEST_CODE_START_POINT = 1001;
	private final int REQUEST_CODE_END_POINT = 1002;
	
	private DateTimePickDialogUtil dateTimePicKDialog;
	/**
	 * Null until a place is picked, except in the default mode where initData reads it from the
	 * intent; while null, release and modifyRelease take the start from the saved trip or the
	 * edited route.
	 */
	private LocationBean poiStart;
	/**
	 * Null until an end is picked on this screen; while null, the end comes from the saved trip or
	 * the edited route.
	 */
	private LocationBean poiEnd;
	/**
	 * Set only when the intent carries "commonly"; release reads it for any end not picked here.
	 */
	private CommonlyRouteBean.CommonlyTrip commonlyTrip;
	/**
	 * Set only in edit mode; supplies the route id and any end that was not re-picked.
	 */
	private RouteBean routeBean;
	
	private OptionSelectDialog optionSelectDialog;
	/**
	 * Labels shown by optionSelectDialog; onOptionItemClick maps their index, 0 to 3, to an
	 * offset.
	 */
	private final String[] timeDeviationArr = {"准时出发", "前后半小时", "前后一小时", "前后两小时"};
	/**
	 * Offset in minutes, kept as a string and sent as the start-time offset. onOptionItemClick
	 * sets "15", "30", "60" or "120"; until an option is picked it stays "0", or in edit mode the
	 * route's own offset.
	 */
	private String timeDeviation = "0";
	/**
	 * 初始化出发时间，当前系统时间
	 * */
	private String initStartDateTime = DateUtil.date2Str(new Date(System.currentTimeMillis()), "yyyy年MM月dd日  HH:mm");
	
	@Override
	public void setContentView() {
		// ADJUST_RESIZE shrinks the window when the keyboard opens, so the lower input fields and
		// the button stay reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_release_route);
	}
	
	@Override
	public void initData() {
		// Uses the views found in initView, so it needs initView to have run first or these fields
		// are null.
		if (getIntent().hasExtra("updateRoute")) {
			txtTitle.setText("修改行程");
			btnRelease.setText("确认修改");
			lyReleaseStep.setVisibility(View.GONE);
			routeBean = (RouteBean) getIntent().getSerializableExtra("routeBean");
			setData();
		} else if (getIntent().hasExtra("commonly")) {
			lyReleaseStep.setVisibility(View.VISIBLE);
			commonlyTrip = (CommonlyRouteBean.CommonlyTrip) getIntent().getSerializableExtra("commonlyRoute");
			txtStartPoint.setText(commonlyTrip.spoi_title);
			txtEndPoint.setText(commonlyTrip.epoi_title);
		} else {			
			// Precondition: the intent must carry a "startLocation" extra, since its name and
			// address are read on the next line.
			poiStart = (LocationBean) getIntent().getSerializableExtra("startLocation");
			txtStartPoint.setText(poiStart.name + poiStart.address);
			lyReleaseStep.setVisibility(View.VISIBLE);
		}
		// Runs after every branch, so in edit mode the stored phone replaces the telephone that
		// setData put in.
		edtPhone.setText(TXShareFileUtil.getInstance().getString("user_phone", ""));
	}
	
	/**
	 * Fills the form from routeBean in edit mode and seeds timeDeviation with the route's own
	 * offset, so an unchanged form resends that offset.
	 */
	private void setData() {
		txtStartPoint.setText(routeBean.spoi_title);
		txtEndPoint.setText(routeBean.epoi_title);
		// stime holds seconds, and multiplying by 1000 gives the milliseconds Date expects; for
		// example "90" becomes 90000 ms.
		txtGoOffTime.setText(DateUtil.date2Str(new Date(Long.parseLong(routeBean.stime) * 1000)));
		timeDeviation = routeBean.stime_offset;
		// An offset other than 15, 30, 60 or 120 leaves the label that initView set, though
		// timeDeviation still carries the value.
		if (routeBean.stime_offset.equals("15")) {
			txtTimeDeviation.setText("准时出发");
		} else if (routeBean.stime_offset.equals("30")) {
			txtTimeDeviation.setText("等半小时");
		} else if (routeBean.stime_offset.equals("60")) {
			txtTimeDeviation.setText("等一小时");
		} else if (routeBean.stime_offset.equals("120")) {
			txtTimeDeviation.setText("等两小时");
		}
		edtSeat.setText(routeBean.seats);
		edtPrice.setText(routeBean.price);
		edtPhone.setText(routeBean.telephone);
		edtRemark.setText(routeBean.remark);
	}
	
	@Override
	public void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtStartPoint = (TextView) findViewById(R.id.txtStartPoint);
		txtEndPoint = (TextView) findViewById(R.id.txtEndPoint);
		txtGoOffTime = (TextView) findViewById(R.id.txtGoOffTime);
		txtTimeDeviation = (TextView) findViewById(R.id.txtTimeDeviation);
		edtSeat = (EditText) findViewById(R.id.edtSeat);
		edtPrice = (EditText) findViewById(R.id.edtPrice);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		edtRemark = (EditText) findViewById(R.id.edtRemark);
		btnRelease = (Button) findViewById(R.id.btnRelease);
		lyReleaseStep = (LinearLayout) findViewById(R.id.lyReleaseStep);
		
		txtTitle.setText("发布行程");
		
		// Each of these clicks goes to onClick, which switches on the view id.
		imgBack.setOnClickListener(this);
		txtStartPoint.setOnClickListener(this);
		txtEndPoint.setOnClickListener(this);
		txtGoOffTime.setOnClickListener(this);
		txtTimeDeviation.setOnClickListener(this);
		edtSeat.setOnClickListener(this);
		btnRelease.setOnClickListener(this);
		
		txtTimeDeviation.setText("准时");
		
		// The dialog receives the initial time text and txtGoOffTime, the view that onClick opens
		// it from.
		dateTimePicKDialog = new DateTimePickDialogUtil(this, R.style.date_dialog, initStartDateTime, txtGoOffTime);
		
		optionSelectDialog = new OptionSelectDialog(this, R.style.DialogTheme, timeDeviationArr);
		optionSelectDialog.setOnOptionItemClickListener(this);
	}
	
	@Override
	public void updateView() {
		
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
			// Checks run left to right and stop at the first empty field; the remark is not
			// checked, so it may stay empty.
			if (TXVerifyUtil.isEmpty(txtStartPoint, "起点") || TXVerifyUtil.isEmpty(txtEndPoint, "终点") ||
					TXVerifyUtil.isEmpty(txtGoOffTime, "出发时间") || TXVerifyUtil.isEmpty(edtSeat, "座位数") ||
					TXVerifyUtil.isEmpty(edtPrice, "单价")) {
				return;
			}
			if (!TXVerifyUtil.checkCellphone(edtPhone)) {
				return;
			}
			// The loading state stays until onResponseSuccess hides it for one of its four tags.
			showLoadingAndStay();
			// Same extra that initData used to enter edit mode, so an edited route is always sent
			// as a modify request.
			if (getIntent().hasExtra("updateRoute")) {				
				modifyRelease();
			} else {				
				release();
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches require RESULT_OK, so a cancelled pick keeps the earlier place and data is
		// only read after a successful pick.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_START_POINT) {
			poiStart = (LocationBean) data.getSerializableExtra("locationBean");
			// Shown text is the name followed directly by the address, with no separator.
			txtStartPoint.setText(poiStart.name + poiStart.address);
			
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_END_POINT) {
			poiEnd = (LocationBean) data.getSerializableExtra("locationBean");
			txtEndPoint.setText(poiEnd.name + poiEnd.address);
			
		}
	}
	
	/**
	 * Copies the form into a new ReleaseRouteFactory and posts it; a fresh factory is built on
	 * each call, so nothing carries over between presses.
	 */
	private void release() {
		ReleaseRouteFactory releaseRouteFactory = new ReleaseRouteFactory();
		// Saved-trip coordinates are strings. A malformed value makes Double.parseDouble throw
		// NumberFormatException. As in modifyRelease, a place picked on this screen replaces the
		// saved trip's start or end.
		if (getIntent().hasExtra("commonly") && poiStart == null) {			
			releaseRouteFactory.setSProvince(commonlyTrip.sprovince);
			releaseRouteFactory.setSCity(commonlyTrip.scity);
			releaseRouteFactory.setSarea(commonlyTrip.sarea);
			releaseRouteFactory.setSlongitude(Double.parseDouble(commonlyTrip.slongitude));
			releaseRouteFactory.setSlatitude(Double.parseDouble(commonlyTrip.slatitude));
			releaseRouteFactory.setSPoiTitle(commonlyTrip.spoi_title);
			releaseRouteFactory.setSPoiAddress(commonlyTrip.spoi_address);
		} else {			
			releaseRouteFactory.setSProvince(poiStart.province);
			releaseRouteFactory.setSCity(poiStart.city);
			releaseRouteFactory.setSarea(poiStart.district);
			releaseRouteFactory.setSlongitude(poiStart.longtitude);
			releaseRouteFactory.setSlatitude(poiStart.latitude);
			releaseRouteFactory.setSPoiTitle(poiStart.name);
			releaseRouteFactory.setSPoiAddress(poiStart.address);
		}
		// Outside saved-trip mode no end comes from the intent, so the end must have been picked
		// in this screen before poiEnd is read.
		if (getIntent().hasExtra("commonly") && poiEnd == null) {			
			releaseRouteFactory.setEProvince(commonlyTrip.eprovince);
			releaseRouteFactory.setECity(commonlyTrip.ecity);
			releaseRouteFactory.setEArea(commonlyTrip.earea);
			releaseRouteFactory.setElongitude(Double.parseDouble(commonlyTrip.elongitude));
			releaseRouteFactory.setElatitude(Double.parseDouble(commonlyTrip.elatitude));
			releaseRouteFactory.setEPoidTitle(commonlyTrip.epoi_title);
			releaseRouteFactory.setEPoiAddress(commonlyTrip.epoi_address);
		} else {			
			releaseRouteFactory.setEProvince(poiEnd.province);
			releaseRouteFactory.setECity(poiEnd.city);
			releaseRouteFactory.setEArea(poiEnd.district);
			releaseRouteFactory.setElongitude(poiEnd.longtitude);
			releaseRouteFactory.setElatitude(poiEnd.latitude);
			releaseRouteFactory.setEPoidTitle(poiEnd.name);
			releaseRouteFactory.setEPoiAddress(poiEnd.address);
		}
		// Parses the shown time with the pattern yyyy-MM-dd HH:mm and divides by 1000 to send
		// seconds, the unit setData reads back; for example 1,500,000 ms sends 1500.
		releaseRouteFactory.setSTime(DateUtil.str2Calendar(txtGoOffTime.getText().toString(), "yyyy-MM-dd HH:mm").getTimeInMillis() / 1000);
		// Sends "0" until an option is picked, or the edited route's offset in edit mode.
		releaseRouteFactory.setSTimeOffset(timeDeviation);
		releaseRouteFactory.setPrice(edtPrice.getText().toString());
		releaseRouteFactory.setSeats(edtSeat.getText().toString());
		releaseRouteFactory.setTelephone(edtPhone.getText().toString());
		releaseRouteFactory.setRemark(edtRemark.getText().toString());
		/** 设置发布身份  1车主 0乘客 */
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
			// Town fields are filled from the picked addresses only for role 1 outside saved-trip
			// mode.
			if (!getIntent().hasExtra("commonly")) {				
				releaseRouteFactory.setStowns(poiStart.address);
				releaseRouteFactory.setETowns(poiEnd.address);
			}
			String url = releaseRouteFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_RELEASE_ROUTE);
			// The request tag selects the branch in onResponseSuccess, so the two strings must
			// match exactly.
			PincheManager.getInstance().makePostRequest(url, releaseRouteFactory.create(), "CAR_OWNER_RELEASE_ROUTE");
		} else {
			String url = releaseRouteFactory.getUrlWithQueryString(Constants.URL_RELEASE_ROUTE);
			PincheManager.getInstance().makePostRequest(url, releaseRouteFactory.create(), "RELEASE_ROUTE");
		}
	}
	
	/**
	 * Builds the edit request around the route id; an end that was not re-picked comes from
	 * routeBean, whose coordinates are passed as they are, with no string parsing as in release.
	 */
	private void modifyRelease() {
		ReleaseRouteFactory releaseRouteFactory = new ReleaseRouteFactory();
		releaseRouteFactory.setRouteId(routeBean.rid);
		if (poiStart == null) {
			releaseRouteFactory.setSProvince(routeBean.sprovince);
			releaseRouteFactory.setSCity(routeBean.scity);
			releaseRouteFactory.setSarea(routeBean.sarea);
			releaseRouteFactory.setSlongitude(routeBean.slongitude);
			releaseRouteFactory.setSlatitude(routeBean.slatitude);
			releaseRouteFactory.setSPoiTitle(routeBean.spoi_title);
			releaseRouteFactory.setSPoiAddress(routeBean.spoi_address);
		} else {			
			releaseRouteFactory.setSProvince(poiStart.province);
			releaseRouteFactory.setSCity(poiStart.city);
			releaseRouteFactory.setSarea(poiStart.district);
			releaseRouteFactory.setSlongitude(poiStart.longtitude);
			releaseRouteFactory.setSlatitude(poiStart.latitude);
			releaseRouteFactory.setSPoiTitle(poiStart.name);
			releaseRouteFactory.setSPoiAddress(poiStart.address);
		}
		if (poiEnd == null) {
			releaseRouteFactory.setEProvince(routeBean.eprovince);
			releaseRouteFactory.setECity(routeBean.ecity);
			releaseRouteFactory.setEArea(routeBean.earea);
			releaseRouteFactory.setElongitude(routeBean.elongitude);
			releaseRouteFactory.setElatitude(routeBean.elatitude);
			releaseRouteFactory.setEPoidTitle(routeBean.epoi_title);
			releaseRouteFactory.setEPoiAddress(routeBean.epoi_address);
		} else {			
			releaseRouteFactory.setEProvince(poiEnd.province);
			releaseRouteFactory.setECity(poiEnd.city);
			releaseRouteFactory.setEArea(poiEnd.district);
			releaseRouteFactory.setElongitude(poiEnd.longtitude);
			releaseRouteFactory.setElatitude(poiEnd.latitude);
			releaseRouteFactory.setEPoidTitle(poiEnd.name);
			releaseRouteFactory.setEPoiAddress(poiEnd.address);
		}
		// Same seconds conversion as in release, so the server gets one time unit for publish and
		// edit.
		releaseRouteFactory.setSTime(DateUtil.str2Calendar(txtGoOffTime.getText().toString(), "yyyy-MM-dd HH:mm").getTimeInMillis() / 1000);
		releaseRouteFactory.setSTimeOffset(timeDeviation);
		releaseRouteFactory.setPrice(edtPrice.getText().toString());
		releaseRouteFactory.setSeats(edtSeat.getText().toString());
		releaseRouteFactory.setTelephone(edtPhone.getText().toString());
		releaseRouteFactory.setRemark(edtRemark.getText().toString());
		/** 设置发布身份  1车主 0乘客 */
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
			String url = releaseRouteFactory.getUrlWithQueryString(Constants.URL_CAROWNER_MODIFY_ROUTE);
			PincheManager.getInstance().makePostRequest(url, releaseRouteFactory.create(), "CAROWNER_MODIFY_ROUTE");
		} else {		
			String url = releaseRouteFactory.getUrlWithQueryString(Constants.URL_PASSENGER_MODIFY_ROUTE);
			PincheManager.getInstance().makePostRequest(url, releaseRouteFactory.create(), "PASSENGER_MODIFY_ROUTE");
		}
	}
	
	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	
	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		// evt is cast to JSONObject, so the caller must pass one for these tags.
		JSONObject jsonObject = (JSONObject) evt;
		// Only the four tags sent from this screen are handled; any other tag returns without
		// hiding the loading state.
		if (requestTag.equals("RELEASE_ROUTE")) {
			hideLoading();
			ReleaseRouteBean releaseRouteBean = new Gson().fromJson(jsonObject.toString(), ReleaseRouteBean.class);
			if (releaseRouteBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("发布行程成功");
				if (getIntent().hasExtra("updateRoute")) {
					finish();
				} else {					
					Intent intent = new Intent();
					// router_count is parsed as an integer: "2" opens the waiting screen and "0"
					// opens route matching; a non-numeric value throws NumberFormatException.
					if (Integer.valueOf(releaseRouteBean.data.router_count) > 0) {						
						intent.setClass(this, PassengerWaitAcceptOrderActivity.class);
					} else {						
						intent.setClass(this, RouteMatchingActivity.class);
					}
					intent.putExtra("ownerCount", releaseRouteBean.data.router_count);
					intent.putExtra("rid", releaseRouteBean.data.rid);
					// Share text is the start and end labels joined by " - ", as they are shown on
					// screen.
					intent.putExtra("shareContent", txtStartPoint.getText().toString() + " - " + txtEndPoint.getText().toString());
					intent.putExtra("action", "matching");
					startActivity(intent);
				}
				// backPage runs after the next screen has been started.
				backPage();
			} else {
				// On failure the server's message is shown and the form stays filled for another
				// try.
				TXToastUtil.getInstatnce().showMessage(releaseRouteBean.msg);
			}
			
		} else if (requestTag.equals("CAR_OWNER_RELEASE_ROUTE")) {
			hideLoading();
			ReleaseRouteBean releaseRouteBean = new Gson().fromJson(jsonObject.toString(), ReleaseRouteBean.class);
			if (releaseRouteBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("发布行程成功");
				// Car owners always go to route matching, with the route id and share text but no
				// count.
				if (!getIntent().hasExtra("updateRoute")) {					
					Intent intent = new Intent();
					intent.putExtra("rid", releaseRouteBean.data.rid);
					intent.putExtra("shareContent", txtStartPoint.getText().toString() + " - " + txtEndPoint.getText().toString());
					intent.setClass(this, RouteMatchingActivity.class);
					startActivity(intent);
				}
				backPage();
			} else {
				TXToastUtil.getInstatnce().showMessage(releaseRouteBean.msg);
			}
			
		} else if (requestTag.equals("CAROWNER_MODIFY_ROUTE")) {
			hideLoading();
			// Modify replies are read as BaseBean, and only code and msg are used.
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
			if (baseBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("修改成功");
				finish();
			} else {
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		} else if (requestTag.equals("PASSENGER_MODIFY_ROUTE")) {
			hideLoading();
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
			if (baseBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("修改成功");
				finish();
			} else {
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		}
	}
	
	@Override
	public void onOptionItemClick(int position) {
		switch (position) {
		case 0:
			timeDeviation = "15";
			txtTimeDeviation.setText("准时");
			break;
		case 1:
			timeDeviation = "30";
			txtTimeDeviation.setText("±30分钟");
			break;
		case 2:
			timeDeviation = "60";
			txtTimeDeviation.setText("±1小时");
			break;
		case 3:
			timeDeviation = "120";
			txtTimeDeviation.setText("±2小时");
			break;
		default:
			break;
		}
	}
	
}
