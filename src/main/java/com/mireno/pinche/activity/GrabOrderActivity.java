/*
 * Loads a passenger's route by the "rid" intent extra, shows it to a driver, and lets the driver
 * accept or refuse it, phone the passenger, share the route or open the passenger's profile.
 * initView binds the views and builds the share popup, and initData then uses txtTitle and issues
 * the detail request, so views must be bound before initData runs. Every server reply arrives in
 * onResponseSuccess and is routed by its request tag. The detail branch stores routeDetailBean and
 * telePhone, which the click handlers read later. The IUiListener callbacks report the outcome of
 * a QQ share with a toast.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.custom.SharePopupWindow;
import com.mireno.pinche.factory.CarOwnerIsAgreeFactory;
import com.mireno.pinche.factory.GetMatchingRouteFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.ReceiveOrderSuccessBean;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.model.RouteDetailBean;
import com.mireno.pinche.util.DateUtil;
import com.mireno.pinche.util.Debug;
import com.mireno.pinche.view.RatingBar;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 司机首页-司机同意拼车界面。
 *
 */
public class GrabOrderActivity extends BaseActivity implements IUiListener{

	/**
	 * Sent to the server as the isAgreed value, and also appended to "CAR_OWNER_GRAB_ORDER" to
	 * form the request tag, so "1" comes back as CAR_OWNER_GRAB_ORDER1.
	 */
	private static final String CAR_AGREE = "1";
	private static final String CAR_REFUSE = "0";

	/**
	 * Assigned whenever a detail reply carries "data", even when its code is not 1; the share menu
	 * and profile cases check it for null first.
	 */
	private RouteDetailBean routeDetailBean;

	private TextView txtTitle,txtStartAddress,txtEndAddress,txtOrderTime,txtCarMode,txtRemark,txtSeats;
	private TextView txtNickname,txtTelephone,txtSwitch,txtTimeDeviation,txtPrice;
	private ImageView imgAvatar,imgSex,imgMenu;
	private ImageView imgCarOwner,imgRealName;
	private RatingBar starsRatingBar;
	/**
	 * Number dialled by the txtSwitch case, taken from the loaded route.
	 */
	private String telePhone;

	private SharePopupWindow popupMenu;
	/** The share text, built from the loaded route when the share menu opens. */
	private String content = "";
	private DisplayImageOptions optionsHead;
	private int userRole;

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();

		switch (v.getId()) {
		case R.id.txtSeareWX:
			popupMenu.close();
			popupMenu.shareByWeixin(true , Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL + "rid="
					+ routeDetailBean.data.rid , "行程详情", content);
			break;
		case R.id.txtSeareWXFrend:
			popupMenu.close();
			popupMenu.shareByWeixin(false , Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL + "rid="
					+ routeDetailBean.data.rid , "行程详情", content);
			break;
		case R.id.txtSeareQQ:
			popupMenu.close();
			popupMenu.shareToQQ(true , Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL + "rid="
					+ routeDetailBean.data.rid , "行程详情", content);
			break;

		case R.id.txtSeareQQZone:
			popupMenu.close();
			popupMenu.shareToQQ(false , Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL + "rid="
					+ routeDetailBean.data.rid , "行程详情", content);
			break;

		case R.id.txtCloseSeare:
			popupMenu.close();
			break;
		case R.id.imgMenu:
			// Until the route detail has loaded there is nothing to share.
			if (routeDetailBean == null || routeDetailBean.data == null) {
				break;
			}
			popupMenu.showSharePopwd(v);
			// Start city and area followed by end city and area, joined with no separator. It is
			// set right after the popup opens and before any share button in it can be tapped.
			content =  routeDetailBean.data.scity+routeDetailBean.data.sarea
					+routeDetailBean.data.ecity+routeDetailBean.data.earea;

			break;
		case R.id.txtSwitch:
			// ACTION_CALL places the call directly rather than opening the dialer, which needs the
			// CALL_PHONE permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL
					, Uri.parse("tel:" + telePhone));

			startActivity(callIntent);

			break;

		case R.id.imgBack:
			finish();
			break;
		case R.id.imgNext:
			//进入乘客信息,
			if (routeDetailBean == null || routeDetailBean.data == null) {
				break;
			}
			// The "myroute" marker is forwarded only when this screen received it, so
			// UserMainActivity sees the same context.
			if (getIntent().getStringExtra("myroute") != null) {
				intent.putExtra("myroute", "myroute");
			}
			intent.putExtra("role", routeDetailBean.data.role);
			intent.putExtra("rtoken", routeDetailBean.data.token);
			intent.setClass(this, UserMainActivity.class);
			startActivity(intent);
			break;
		case R.id.btnRefuse:
			carGrabOrder(CAR_REFUSE);
			break;
		case R.id.btnAgree:
			carGrabOrder(CAR_AGREE);
			break;
		}
	}

	/**
	 * Builds the accept or refuse request from the "rid" and "carid" extras. Only "1" or "0" sends
	 * anything, and each is posted with its own tag so the reply can be parsed as the right bean.
	 */
	private void carGrabOrder(String isAgree) {
		CarOwnerIsAgreeFactory isAgreeFactory = new CarOwnerIsAgreeFactory();
		isAgreeFactory.setRid(getIntent().getStringExtra("rid"));
		isAgreeFactory.setCarRid(getIntent().getStringExtra("carid"));
		isAgreeFactory.setIsAgreed(isAgree);
		String address = isAgreeFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_GRAB_ORDER);
		if (isAgree.equals(CAR_AGREE)) {
			PincheManager.getInstance().makePostRequest(address, isAgreeFactory.create(), "CAR_OWNER_GRAB_ORDER1");
		} else if (isAgree.equals(CAR_REFUSE)) {
			PincheManager.getInstance().makePostRequest(address, isAgreeFactory.create(), "CAR_OWNER_GRAB_ORDER0");
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		hideLoading();
		JSONObject jsonObject=(JSONObject)evt;
		if(requestTag.equals("GET_PASSENGER_ROUTE_DETAIL")){
			try{
				// org.json's get throws JSONException when "data" is missing. That exception is
				// caught below, so such a reply only prints a stack trace and leaves the views
				// empty.
				if(jsonObject.get("data") != null){
					routeDetailBean = new Gson().fromJson(jsonObject.toString(),
							RouteDetailBean.class);
					// A code of 1 means success. Any other code shows the server's msg instead.
					if(routeDetailBean.code==1){
						imgCarOwner.setVisibility(View.GONE);
						txtTelephone.setVisibility(View.GONE);
						txtCarMode.setVisibility(View.GONE);
						RouteBean routeBean = routeDetailBean.data;
						telePhone = routeBean.telephone;
						// This avoids repeating the district. For example, with scity "Beijing",
						// sarea "Haidian" and spoi_title "Haidian Station", the text shown is
						// "BeijingHaidian Station" rather than "BeijingHaidianHaidian Station".
						if(routeBean.spoi_title.contains(routeBean.sarea)){
							txtStartAddress.setText(routeBean.scity+routeBean.spoi_title);
						}else{
							txtStartAddress.setText(routeBean.scity+routeBean.sarea+routeBean.spoi_title);
						}

						if(routeBean.epoi_title.contains(routeBean.earea)){
							txtEndAddress.setText(routeBean.ecity+routeBean.epoi_title);
						}else{
							txtEndAddress.setText(routeBean.ecity+routeBean.earea+routeBean.epoi_title);
						}
						// stime holds seconds since the epoch. Multiplying by 1000 gives the
						// milliseconds Date expects, so "1700000000" becomes 1700000000000.
						txtOrderTime.setText(DateUtil.date2Str(new Date(Long.parseLong(routeBean.stime)*1000)));
						setTimeDeviation(routeBean.stime_offset);
						if(routeBean.remark.length() == 0){
							txtRemark.setVisibility(View.GONE);
						}else{
							txtRemark.setText(routeBean.remark);
						}


						txtNickname.setText(routeBean.nickname);
						txtPrice.setText("单价："+ routeDetailBean.data.price+"元");
						txtSeats.setText("座位："+ routeDetailBean.data.seats+"个");

						ImageLoader.getInstance().displayImage(routeBean.head,imgAvatar,optionsHead);
						// An empty star string leaves the rating bar at its default rather than
						// failing to parse.
						if(!TextUtils.isEmpty(routeBean.star)) {
							starsRatingBar.setStar(Float.parseFloat(routeBean.star));
						}
						// Only "0" selects the male icon; any other value gets the female one.
						if(routeBean.sex.equals("0")){
							imgSex.setBackgroundResource(R.drawable.icon_driver_male);
						}else{
							imgSex.setBackgroundResource(R.drawable.icon_driver_female);
						}
						// Only status "2" selects icon_card_me; every other status shows the _act
						// variant.
						if(routeBean.id_auth_status.equals("2")){
							imgRealName.setBackgroundResource(R.drawable.icon_card_me);
						}else{
							imgRealName.setBackgroundResource(R.drawable.icon_card_me_act);
						}
					}else{
						TXToastUtil.getInstatnce().showMessage(routeDetailBean.msg);
					}
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(requestTag.equals("CAR_OWNER_GRAB_ORDER1")) {
			// On success, the returned rid opens the order detail under the key "inqurieID".
			// Calling finish removes this screen, so Back does not return to an order that has
			// already been taken.
			ReceiveOrderSuccessBean orderSuccessBean = new Gson().fromJson(jsonObject.toString(),
					ReceiveOrderSuccessBean.class);
			if (orderSuccessBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("接单成功");
				Intent intent = new Intent();
				intent.putExtra("inqurieID",orderSuccessBean.data.rid);
				intent.setClass(this, OrderDetailActiviy.class);
				startActivity(intent);
				finish();
			} else {
				TXToastUtil.getInstatnce().showMessage(orderSuccessBean.msg);
			}
		}else if(requestTag.equals("CAR_OWNER_GRAB_ORDER0")){
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);
			if(baseBean.code==1){
				// Once the refusal is confirmed, the screen closes; on failure it stays open so
				// the driver can try again.
				TXToastUtil.getInstatnce().showMessage("已拒绝该乘客");
				finish();
			}else{
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}

		}
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_is_agree_route);
	}

	@Override
	public void initData() {
		txtTitle.setText("行程详情");
		// Uses the same "rid" extra that carGrabOrder later sends.
		getRouteDetail(getIntent().getStringExtra("rid"));
	}

	@Override
	public void initView() {

		// pic_user is shown while the avatar loads, when its URL is empty, and when loading fails.
		optionsHead = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_user) //
				.showImageForEmptyUri(R.drawable.pic_user)//
				.showImageOnFail(R.drawable.pic_user) //
				.build();
		userRole=  TXShareFileUtil.getInstance().getInt(
				"user_role", 0);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		 txtStartAddress = (TextView) findViewById(R.id.txtStartAddress);
		 txtEndAddress = (TextView) findViewById(R.id.txtEndAddress);
		 txtOrderTime = (TextView) findViewById(R.id.txtOrderTime);
		 txtCarMode = (TextView) findViewById(R.id.txtCarMode);
		txtRemark = (TextView) findViewById(R.id.txtRemark);
		 imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		 imgSex = (ImageView) findViewById(R.id.imgSex);
		 txtSwitch = (TextView) findViewById(R.id.txtSwitch);
		 txtTelephone = (TextView) findViewById(R.id.txtTelephone);
		 txtTimeDeviation = (TextView) findViewById(R.id.txtTimeDeviation);
		 txtNickname = (TextView) findViewById(R.id.txtNickname);
		 imgCarOwner = (ImageView) findViewById(R.id.imgCarOwner);
		 imgRealName = (ImageView) findViewById(R.id.imgRealName);
		 starsRatingBar = (RatingBar) findViewById(R.id.starsRatingBar);
		txtPrice =(TextView) findViewById(R.id.txtPrice);
		txtSeats =(TextView) findViewById(R.id.txtSeats);



		txtSwitch.setBackgroundResource(R.drawable.btn_telephone_selector);
		imgMenu = (ImageView) findViewById(R.id.imgMenu);
		imgMenu.setVisibility(View.VISIBLE);
		imgMenu.setImageResource(R.drawable.icon_nv_share);
		findViewById(R.id.imgNext).setOnClickListener(this);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.btnRefuse).setOnClickListener(this);
		findViewById(R.id.btnAgree).setOnClickListener(this);

		imgMenu.setOnClickListener(this);
		txtSwitch.setOnClickListener(this);


		//加载动画
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);

		// Built once here and reused each time the share icon is tapped.
		popupMenu = new SharePopupWindow(this);
		popupMenu.initPopopMenu();
	}


	/*
	 * 获取乘客行程详情
	 */
	private void getRouteDetail(String rid) {
		// The indicator stays up until onResponseSuccess hides it.
		showLoadingAndStay();
		GetMatchingRouteFactory getMatchingRouteFactory = new GetMatchingRouteFactory();

		getMatchingRouteFactory.setRouteId(rid);

		String address =  getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_GET_PASSENGER_ROUTE_DETAIL);

		PincheManager.getInstance().makeGetRequest(address, getMatchingRouteFactory.create(),"GET_PASSENGER_ROUTE_DETAIL");
	}

	@Override
	public void updateView() {

	}

	/**
	 * Maps the offset in minutes to a label: "15" means on time, "30" means within half an hour
	 * either way, "60" within an hour, and "120" within two hours. Any other value leaves the text
	 * unchanged.
	 */
	private void setTimeDeviation(String timeDeviation) {
		if (timeDeviation.equals("15")) {
			txtTimeDeviation.setText("准时出发");
		} else if (timeDeviation.equals("30")) {
			txtTimeDeviation.setText("前后半小时");
		} else if (timeDeviation.equals("60")) {
			txtTimeDeviation.setText("前后一小时");
		} else if (timeDeviation.equals("120")) {
			txtTimeDeviation.setText("前后两小时");
		}

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	/**
	 * Called by the Tencent SDK when the user backs out of a QQ share.
	 */
	@Override
	public void onCancel() {
		TXToastUtil.getInstatnce().showMessage("放弃分享");
	}

	@Override
	public void onComplete(Object obj) {
		Debug.o(new Exception());
		TXToastUtil.getInstatnce().showMessage("分享成功");
	}

	@Override
	public void onError(UiError error) {
		Debug.o(new Exception(),
				"code : " + error.errorCode
						+ ", msg : " + error.errorMessage
						+ ", detail : " + error.errorDetail);
		TXToastUtil.getInstatnce().showMessage("分享失败");
	}

}
