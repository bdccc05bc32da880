/*
 * Lets the user save a commonly used route by picking a start and an end place and posting them to
 * the server. Each address field opens LocationSelectActivity for a result, and onActivityResult
 * keeps the returned LocationBean and shows its text. The add button checks that both fields have
 * text, shows loading, and calls addCommonlyRoute. That method copies both beans into a
 * ReleaseRouteFactory and posts it with the tag ADD_COMMONLY_ROUTE. onResponseSuccess matches that
 * tag, hides loading, and on code 1 sets RESULT_OK and leaves the screen.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.util.TXVerifyUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.factory.ReleaseRouteFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.AddCommonlyRouteBean;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.LocationBean;

import org.json.JSONObject;

public class AddCommonlyRouteActivity extends BaseActivity {
	/**
	 * These request codes tell onActivityResult which field, start or end, the chosen place fills.
	 */
	private static final int COMMONLY_TRIP_START_ADDRESS = 1001;
	private static final int COMMONLY_TRIP_END_ADDRESS = 1002;
	private TextView txtTitle;
	private TextView editStartAddress;
	private TextView editEndAddress;
	/**
	 * Both beans are set only in onActivityResult. addCommonlyRoute reads every field of both.
	 */
	private LocationBean poiStartAddress;
	private LocationBean poiEndAddress;

	@Override
	public void onClick(View v) {
		// One Intent serves both address cases. Only the request code passed with it differs.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.editStartAddress:
			intent.setClass(this, LocationSelectActivity.class);
			startActivityForResult(intent, COMMONLY_TRIP_START_ADDRESS);
			break;
		case R.id.editEndAddress:
			intent.setClass(this, LocationSelectActivity.class);
			startActivityForResult(intent, COMMONLY_TRIP_END_ADDRESS);
			break;
		case R.id.btnAddCommonlyTrip:
			// Both checks must pass before loading is shown and the request is sent. In this class
			// the two TextViews only get text in onActivityResult, together with their beans.
			if (!TXVerifyUtil.isEmpty(editStartAddress, "起点")) {
				if (!TXVerifyUtil.isEmpty(editEndAddress, "终点")) {
					// The loading shown here is hidden in onResponseSuccess, or by the base class
					// on failure.
					showLoadingAndStay();
					addCommonlyRoute();
				}
			}
			break;
		case R.id.imgBack:
			backPage();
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
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject) evt;
		if (requestTag.equals("RELEASE_ROUTE")) {
			hideLoading();
			Gson gson = new Gson();
			AddCommonlyRouteBean addCommonlyRouteBean = gson.fromJson(jsonObject.toString(), AddCommonlyRouteBean.class);
			// A code of 1 is success. Any other code shows the server's msg and keeps the screen
			// open so the user can retry.
			if (addCommonlyRouteBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("发布行程成功");
				backPage();
			} else {
				TXToastUtil.getInstatnce().showMessage(addCommonlyRouteBean.msg);
			}
		} else if (requestTag.equals("ADD_COMMONLY_ROUTE")) {
			// This branch handles the reply to the request posted by addCommonlyRoute.
			hideLoading();
			Gson gson = new Gson();
			BaseBean baseBean = gson.fromJson(jsonObject.toString(), BaseBean.class);
			if (baseBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("添加行程成功");
				// RESULT_OK is set before backPage so the caller's onActivityResult knows a route
				// was added.
				setResult(RESULT_OK);
				backPage();
			} else {
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		}

	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_add_commonly_route);
	}

	@Override
	public void initData() {
		txtTitle.setText("添加行程");
	}

	@Override
	public void initView() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.btnAddCommonlyTrip).setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		editStartAddress = (TextView) findViewById(R.id.editStartAddress);
		editEndAddress = (TextView) findViewById(R.id.editEndAddress);
		editStartAddress.setOnClickListener(this);
		editEndAddress.setOnClickListener(this);
	}

	@Override
	public void updateView() {
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	private void addCommonlyRoute() {
		ReleaseRouteFactory releaseRouteFactory = new ReleaseRouteFactory();
		releaseRouteFactory.setSProvince(poiStartAddress.province);
		releaseRouteFactory.setSCity(poiStartAddress.city);
		releaseRouteFactory.setSarea(poiStartAddress.district);
		// 经度
		releaseRouteFactory.setSlongitude(poiStartAddress.longtitude);
		// 纬度
		releaseRouteFactory.setSlatitude(poiStartAddress.latitude);
		releaseRouteFactory.setSPoiTitle(poiStartAddress.name);
		releaseRouteFactory.setSPoiAddress(poiStartAddress.address);

		releaseRouteFactory.setEProvince(poiEndAddress.province);
		releaseRouteFactory.setECity(poiEndAddress.city);
		releaseRouteFactory.setEArea(poiEndAddress.district);
		releaseRouteFactory.setElongitude(poiEndAddress.longtitude);
		releaseRouteFactory.setElatitude(poiEndAddress.latitude);
		releaseRouteFactory.setEPoidTitle(poiEndAddress.name);
		releaseRouteFactory.setEPoiAddress(poiEndAddress.address);

		// A stored user_role of 1 sends type "1". Any other value, including the default 0 when
		// the key is missing, sends "0".
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1)
			releaseRouteFactory.setType("1");
		else
			releaseRouteFactory.setType("0");

		String address = releaseRouteFactory.getUrlWithQueryString(Constants.URL_ADD_COMMONLY_ROUTE);
		// The tag ADD_COMMONLY_ROUTE brings the reply back to the matching branch of
		// onResponseSuccess.
		PincheManager.getInstance().makePostRequest(address, releaseRouteFactory.create(), "ADD_COMMONLY_ROUTE");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled or failed pick leaves the earlier bean and text unchanged.
		if (resultCode == RESULT_OK && requestCode == COMMONLY_TRIP_START_ADDRESS) {
			poiStartAddress = (LocationBean) intent.getSerializableExtra("locationBean");
			// The display text joins province, city, district, address and name with no
			// separators. For example, the parts "A", "B", "C", "D" and "E" show as "ABCDE".
			editStartAddress
					.setText(poiStartAddress.province + poiStartAddress.city + poiStartAddress.district + poiStartAddress.address + poiStartAddress.name);
		} else if (resultCode == RESULT_OK && requestCode == COMMONLY_TRIP_END_ADDRESS) {
			poiEndAddress = (LocationBean) intent.getSerializableExtra("locationBean");
			editEndAddress
					.setText(poiEndAddress.province + poiEndAddress.city + poiEndAddress.district + poiEndAddress.address + poiEndAddress.name);
		}
	}
}
