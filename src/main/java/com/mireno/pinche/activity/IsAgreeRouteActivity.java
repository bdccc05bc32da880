/*
 * Shows one route's details and lets the user agree to or refuse the passenger on it, call the
 * route's user, open their profile or share the route. initView finds the views, reads the stored
 * user role and builds the share popup. initData uses those views and must run after initView; it
 * requests the route detail from the car-owner or passenger endpoint, depending on that role.
 * onResponseSuccess dispatches on the request tag. Detail responses fill the views and set
 * routeDetailBean and telePhone, which later clicks read. Agree and refuse responses show a toast
 * and close the screen, and a successful agree also opens the order detail.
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
 * 同意路线详情
 * 
 */
public class IsAgreeRouteActivity extends BaseActivity implements IUiListener {

	/**
	 * Sent as the isAgreed value of a refuse request, while CAR_AGREE ("1") is sent with an agree
	 * request.
	 */
	private static final String CAR_REFUSE = "0"; // 同意否

	private static final String CAR_AGREE = "1";

	private ImageView imgAvatar; // 头像

	private ImageView imgCarOwner; // 车主认证

	private ImageView imgRealName; // 实名认证

	private ImageView imgSex; // 用户性别

	private TextView txtCarMode; // 车型

	private TextView txtEndAddress; // 终点

	private TextView txtNickname; // 昵称

	private TextView txtOrderTime; // 开始时间

	private TextView txtPrice; // 价格

	private TextView txtRemark; // 备注

	private TextView txtSeats; // 座位数

	private TextView txtStartAddress; // 起点

	private TextView txtSwitch; // 拨打电话

	private TextView txtTelephone; // 车牌号

	private TextView txtTimeDeviation; // 时间偏差

	private TextView txtTitle; // 标题

	private RatingBar starsRatingBar; // 评分

	// 显示图片配置项
	private DisplayImageOptions optionsHead;

	// 获取电话号码用于拨打
	private String telePhone;
	/**
	 * Read from stored preferences under "user_role" in initView, defaulting to 0; getRouteDetail
	 * uses the car-owner endpoint for 0 and the passenger endpoint for any other value.
	 */
	private int userRole;
	/**
	 * Null until the detail response arrives, and its data is null when that response failed. The
	 * imgNext and share cases read its data fields, so they do nothing until then.
	 */
	private RouteDetailBean routeDetailBean; // 行程详情数据类

	private ImageView imgMenu; // 分享按钮

	/**
	 * Built once in initView with this activity; its share buttons route their clicks back into
	 * onClick here.
	 */
	private SharePopupWindow popupMenu; // 分享弹窗内容

	/** The share text, built from the loaded route when the share menu opens. */
	private String content = "";

	@Override
	public void onClick(View v) {

		// Only the imgNext case fills and starts this intent; every other case ignores it.
		Intent intent = new Intent();


		
		switch (v.getId()) {
		case R.id.imgBack: // 返回
			finish();
			break;

		case R.id.btnRefuse: // 拒绝该乘客
			carRefuse();
			break;

		case R.id.btnAgree: // 同意乘客
			carAgree();
			break;
		case R.id.imgNext: // 用户主页
			if (routeDetailBean == null || routeDetailBean.data == null) {
				break;
			}

			// The "myroute" marker is passed on to the profile screen only when this screen itself
			// received it.
			if (getIntent().getStringExtra("myroute") != null) {
				intent.putExtra("myroute", "myroute");
			
			}
			// Opens the profile of the route's user, identified by the role and token from the
			// loaded detail.
			intent.putExtra("role", routeDetailBean.data.role);
			intent.putExtra("rtoken", routeDetailBean.data.token);
			intent.setClass(this, UserMainActivity.class);
			startActivity(intent);

			break;
		case R.id.txtSwitch: // 拨打电话

			// Places the call directly with the number saved from the last successful detail
			// response.
			Intent callIntent = new Intent(
					Intent.ACTION_CALL, Uri.parse("tel:" + telePhone));
			startActivity(callIntent);
			break;

		case R.id.imgMenu:
			// Until the route detail has loaded there is nothing to share.
			if (routeDetailBean == null || routeDetailBean.data == null) {
				break;
			}
			// The popup is shown before content is built, but the share cases only read content
			// after a later click, so they see the new text.
			popupMenu.showSharePopwd(v);

			// Joins the start and end city and area with no separators; for example, cities "A"
			// and "C" with areas "B" and "D" give "ABCD".
			content = 
					routeDetailBean.data.scity
					+ routeDetailBean.data.sarea
					+ routeDetailBean.data.ecity
					+ routeDetailBean.data.earea;

			break;

		// The four share cases read routeDetailBean.data without a null check, so they assume the
		// popup was opened by the imgMenu case after the detail loaded.
		case R.id.txtSeareWX:
			popupMenu.close();
			

			// The share link is the passenger route-detail base URL plus "rid=" and the route id,
			// so the base must already end in "?" or "&".
			popupMenu.shareByWeixin(true, Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL + "rid="+routeDetailBean.data.rid, "行程详情", content);
			break;

		case R.id.txtSeareWXFrend:
			popupMenu.close();

			popupMenu.shareByWeixin(false, Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL + "rid="+routeDetailBean.data.rid, "行程详情", content);
			break;

		case R.id.txtSeareQQ:
			popupMenu.close();
			popupMenu.shareToQQ(true, Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL + "rid="+routeDetailBean.data.rid, "行程详情", content);
			break;

		case R.id.txtSeareQQZone:
			popupMenu.close();
			

			popupMenu.shareToQQ(false, Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL + "rid="+routeDetailBean.data.rid, "行程详情", content);
			break;

		case R.id.txtCloseSeare:
			popupMenu.close();
			break;

		default:
			break;
		}

	}

	// 车主拒绝乘客请求
	@SuppressWarnings("static-access")
	private void carRefuse() {

		// Posts the route id from the launching intent with isAgreed "0"; the reply comes back to
		// onResponseSuccess under the tag given below.
		CarOwnerIsAgreeFactory isAgreeFactory = new CarOwnerIsAgreeFactory();

		isAgreeFactory.setRid(getIntent().getStringExtra("rid"));
		isAgreeFactory.setIsAgreed(CAR_REFUSE);

		String url = isAgreeFactory
				.getUrlWithQueryString(Constants.URL_CAR_OWNER_REFUSE_ORDER);

		PincheManager.getInstance().makePostRequest(url,
				isAgreeFactory.create(), "CAR_OWNER_REFUSE_ORDER");

	}

	// 车主同意订单请求
	@SuppressWarnings("static-access")
	private void carAgree() {

		CarOwnerIsAgreeFactory isAgreeFactory = new CarOwnerIsAgreeFactory();

		// Both ids come from the launching intent, not from the loaded detail, so agreeing works
		// even before the detail response arrives.
		String rid = getIntent().getStringExtra("rid");
		String carid = getIntent().getStringExtra("carid");


		isAgreeFactory.setRid(rid);
		isAgreeFactory.setCarRid(carid);
		isAgreeFactory.setIsAgreed(CAR_AGREE);

		String url = isAgreeFactory
				.getUrlWithQueryString(Constants.URL_CAR_OWNER_AGREE_ORDER);

		// This tag must match the "CAR_OWNER_AGREE_ORDER" branch in onResponseSuccess, or the
		// reply is silently ignored.
		PincheManager.getInstance().makePostRequest(url,
				isAgreeFactory.create(), "CAR_OWNER_AGREE_ORDER");

	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {

		// Runs for every tag and closes the loading view that getRouteDetail opened.
		hideLoading();

		JSONObject jsonObject = (JSONObject) evt;

		if (requestTag.equals("GET_CAR_OWNER_ROUTE_DETAIL")) {

			try {
				// The org.json get call throws JSONException when "data" is absent, so such a
				// response only prints a stack trace and leaves the earlier routeDetailBean in
				// place.
				if (jsonObject.get("data") != null) {

					routeDetailBean = new Gson().fromJson(
							jsonObject.toString(), RouteDetailBean.class);

					// Only code 1 fills the views; any other code shows the server's msg as a
					// toast.
					if (routeDetailBean.code == 1) {

						final RouteBean routeBean = routeDetailBean.data;

						telePhone = routeBean.telephone;

						// 显示起点
						if (routeBean.spoi_title.contains(routeBean.sarea)) {
							// The area is left out when the POI title already contains it; for
							// example, city "X", area "Y" and title "Y Park" give "XY Park" rather
							// than "XYY Park".
							txtStartAddress.setText(routeBean.scity
									+ routeBean.spoi_title);
						} else {
							txtStartAddress.setText(routeBean.scity
									+ routeBean.sarea + routeBean.spoi_title);
						}

						// 显示终点
						if (routeBean.epoi_title.contains(routeBean.earea)) {
							txtEndAddress.setText(routeBean.ecity
									+ routeBean.epoi_title);
						} else {
							txtEndAddress.setText(routeBean.ecity
									+ routeBean.earea + routeBean.epoi_title);
						}

						// 显示时间
						Date resultDate = new Date(
								Long.parseLong(routeBean.stime) * 1000);

						// stime is a string of seconds since the epoch, scaled to the milliseconds
						// Date expects; for example, "1500000000" becomes 1500000000000 ms.
						txtOrderTime.setText(DateUtil.date2Str(resultDate));

						// 时间偏差
						setTimeDeviation(routeBean.stime_offset);

						// 显示备注
						if (routeBean.remark.length() == 0) {
							// An empty remark hides its view; a null remark would throw here.
							txtRemark.setVisibility(View.GONE);
						} else {
							txtRemark.setText(routeBean.remark);
						}

						// 显示用户详情
						txtNickname.setText(routeBean.nickname);
						// Masks the plate. The first part keeps length minus (length minus 3),
						// which is 3 characters, then "**" replaces characters 3 and 4, and the
						// rest from index 5 is kept. For example, "ABCDEFG" becomes "ABC**FG". A
						// plate shorter than five characters throws.
						txtTelephone.setText(routeBean.car_num.substring(0,
								routeBean.car_num.length()
										- routeBean.car_num.substring(3)
												.length())
								+ "**"
								+ routeBean.car_num.substring(5));
						txtCarMode.setText(routeBean.car_mode);
						txtPrice.setText("单价：" + routeBean.price + "元");
						// Shows the car's seat count, then the free seats after "座余".
						txtSeats.setText(routeBean.seat_count_num + "座余"
								+ routeBean.seats);

						// 加载头像
						ImageLoader.getInstance().displayImage(
								routeBean.head, imgAvatar, optionsHead);

						// Skipped when empty (an unrated user) because parseFloat("") throws.
						if (!TextUtils.isEmpty(routeBean.grade)) {
							// 获取评分
							starsRatingBar.setStar(Float
									.parseFloat(routeBean.grade));
						}


						// Only "0" gets the male icon; any other value, including empty, gets the
						// female one.
						if (routeBean.sex.equals("0")) {
							imgSex.setBackgroundResource(R.drawable.icon_driver_male);
						} else {
							imgSex.setBackgroundResource(R.drawable.icon_driver_female);
						}

						// Only status "2" gets the plain icon and every other status gets the
						// "_act" variant; the car badge below follows the same rule.
						if (routeBean.id_auth_status.equals("2")) {
							imgRealName
									.setBackgroundResource(R.drawable.icon_card_me);
						} else {
							imgRealName
									.setBackgroundResource(R.drawable.icon_card_me_act);
						}

						if (routeBean.car_auth_status.equals("2")) {
							imgCarOwner
									.setBackgroundResource(R.drawable.icon_card_driver);
						} else {
							imgCarOwner
									.setBackgroundResource(R.drawable.icon_card_driver_act);
						}

					} else {
						// On failure, routeDetailBean still holds the failed response, so the
						// profile and share clicks see null data and do nothing.
						TXToastUtil.getInstatnce().showMessage(
								routeDetailBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestTag.equals("GET_PASSENGER_ROUTE_DETAIL")) {

			try {
				if (jsonObject.get("data") != null) {

					routeDetailBean = new Gson().fromJson(
							jsonObject.toString(), RouteDetailBean.class);

					// A passenger route has no car, so this branch hides the car badge, plate and
					// model views and never fills them.
					if (routeDetailBean.code == 1) {
						
						// 车主认证
						imgCarOwner.setVisibility(View.GONE);
						//车型 车牌号 隐藏
						txtTelephone .setVisibility(View.GONE);//车牌号
						txtCarMode .setVisibility(View.GONE);//车型

						final RouteBean routeBean = routeDetailBean.data;

						telePhone = routeBean.telephone;

						// 显示起点
						
						txtStartAddress.setText(routeBean.sprovince
								+ routeBean.scity + routeBean.sarea + routeBean.stowns
								+ routeBean.spoi_title);

						// 显示终点
						txtEndAddress.setText(routeBean.eprovince
								+ routeBean.ecity + routeBean.earea
								+ routeBean.etowns + routeBean.epoi_title);

						// 显示时间
						Date resultDate = new Date(
								Long.parseLong(routeBean.stime) * 1000);
						// Unlike the car-owner branch, the addresses here always include province,
						// city, area and town before the POI title, with no duplicate check, and
						// stime is again read as seconds.
						txtOrderTime.setText(DateUtil.date2Str(resultDate));

						// 时间偏差
						setTimeDeviation(routeBean.stime_offset);

						// 显示备注
						if (routeBean.remark.length() == 0) {
							txtRemark.setVisibility(View.GONE);
						} else {
							txtRemark.setText(routeBean.remark);
						}

						// 显示用户详情
						txtNickname.setText(routeBean.nickname);
						// Seats show only the free count, because passenger routes carry no car
						// seat total.
						txtPrice.setText("单价：" + routeBean.price + "元");
						txtSeats.setText("座位：" + routeBean.seats + "个");

						// 加载头像
						ImageLoader.getInstance().displayImage(
								routeBean.head, imgAvatar, optionsHead);
						
						// Passenger routes carry their rating in star rather than grade; an empty
						// value leaves the bar unchanged, since parseFloat("") would throw.
						if(!TextUtils.isEmpty(routeBean.star)){
							// 获取评分
							starsRatingBar.setStar(Float
									.parseFloat(routeBean.star));
						}

						if (routeBean.sex.equals("0")) {
							imgSex.setBackgroundResource(R.drawable.icon_driver_male);
						} else {
							imgSex.setBackgroundResource(R.drawable.icon_driver_female);
						}

						if (routeBean.id_auth_status.equals("2")) {
							imgRealName
									.setBackgroundResource(R.drawable.icon_card_me);
						} else {
							imgRealName
									.setBackgroundResource(R.drawable.icon_card_me_act);
						}

					} else {
						TXToastUtil.getInstatnce().showMessage(
								routeDetailBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestTag.equals("CAR_OWNER_REFUSE_ORDER")) {

			// Refuse replies are parsed into the base bean, which has only code and msg; on
			// success the screen closes.
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(),
					BaseBean.class);

			if (baseBean.code == 1) {

				TXToastUtil.getInstatnce().showMessage("已拒绝该乘客");

				finish();

			} else {
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}

		} else if (requestTag.equals("CAR_OWNER_AGREE_ORDER")) {

			// On success, the rid returned in the agree reply is passed to the order detail screen
			// as "inqurieID", and this screen closes.
			ReceiveOrderSuccessBean orderSuccessBean = new Gson().fromJson(
					jsonObject.toString(), ReceiveOrderSuccessBean.class);

			if (orderSuccessBean.code == 1) {

				TXToastUtil.getInstatnce().showMessage("已成功同意该乘客");

				Intent intent = new Intent();
				intent.putExtra("inqurieID", orderSuccessBean.data.rid);
				intent.setClass(this, OrderDetailActiviy.class);
				startActivity(intent);
				finish();
			} else {
				TXToastUtil.getInstatnce().showMessage(orderSuccessBean.msg);
			}

		}

	}

	@Override
	public void setContentView() {
		// Inflates the layout that initView searches, so it has to come first.
		setContentView(R.layout.activity_is_agree_route);
	}

	/**
	 * Needs txtTitle from initView and the "rid" extra; the detail is fetched again each time this
	 * runs.
	 */
	@Override
	public void initData() {
		// 抬头
		txtTitle.setText("行程详情");

		// 获取行程详情
		getRouteDetail(getIntent().getStringExtra("rid"));
	}

	@Override
	public void initView() {

		// 头像显示配置
		optionsHead = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_user)
				.showImageForEmptyUri(R.drawable.pic_user)
				.showImageOnFail(R.drawable.pic_user).build();

		// Must be read before initData, because getRouteDetail branches on it.
		userRole = TXShareFileUtil.getInstance().getInt("user_role", 0);

		// 标题
		txtTitle = (TextView) findViewById(R.id.txtTitle);

		txtStartAddress = (TextView) findViewById(R.id.txtStartAddress); // 开始地址
		txtEndAddress = (TextView) findViewById(R.id.txtEndAddress); // 结束地址

		txtOrderTime = (TextView) findViewById(R.id.txtOrderTime); // 出发时间
		txtCarMode = (TextView) findViewById(R.id.txtCarMode); // 车型
		txtRemark = (TextView) findViewById(R.id.txtRemark); // 备注
		imgAvatar = (ImageView) findViewById(R.id.imgAvatar); // 头像
		imgSex = (ImageView) findViewById(R.id.imgSex);// 性别
		txtSwitch = (TextView) findViewById(R.id.txtSwitch); // 拨打电话
		txtTelephone = (TextView) findViewById(R.id.txtTelephone);// 车牌号
		txtTimeDeviation = (TextView) findViewById(R.id.txtTimeDeviation);// 时间偏差
		txtNickname = (TextView) findViewById(R.id.txtNickname);// 昵称
		imgCarOwner = (ImageView) findViewById(R.id.imgCarOwner);// 车主认证
		imgRealName = (ImageView) findViewById(R.id.imgRealName);// 实名认证
		starsRatingBar = (RatingBar) findViewById(R.id.starsRatingBar);// 评分
		txtPrice = (TextView) findViewById(R.id.txtPrice);// 价格
		txtSeats = (TextView) findViewById(R.id.txtSeats);// 座位数

		// The call button gets its own selector background here rather than from the layout.
		txtSwitch.setBackgroundResource(R.drawable.btn_telephone_selector);

		imgMenu = (ImageView) findViewById(R.id.imgMenu);// 更多分享按钮

		imgMenu.setVisibility(View.VISIBLE);
		imgMenu.setImageResource(R.drawable.icon_nv_share);

		// The share popup's buttons are not registered here; their clicks arrive through
		// popupMenu.
		findViewById(R.id.imgNext).setOnClickListener(this);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.btnRefuse).setOnClickListener(this);
		findViewById(R.id.btnAgree).setOnClickListener(this);

		imgMenu.setOnClickListener(this);
		txtSwitch.setOnClickListener(this);

		Animation operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);

		// The popup's buttons are set up right after it is built, before any click can reach the
		// share cases.
		popupMenu = new SharePopupWindow(this);
		popupMenu.initPopopMenu(); // 分享弹窗按钮初始化
	}

	// 获取行程详情
	@SuppressWarnings("static-access")
	private void getRouteDetail(String rid) {

		// The loading view stays up until onResponseSuccess hides it.
		showLoadingAndStay();
		
		GetMatchingRouteFactory getMatchingRouteFactory = new GetMatchingRouteFactory();

		getMatchingRouteFactory.setRouteId(rid);
		
		//车主获取行程详情
		if (userRole == 0) {

		// Both branches send the same route id; they differ only in endpoint and tag, and the tag
		// decides which response branch fills the views.
		String url = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_GET_CAR_OWNER_ROUTE_DETAIL);

		PincheManager.getInstance().makeGetRequest(url,
				getMatchingRouteFactory.create(),
				"GET_CAR_OWNER_ROUTE_DETAIL");
		//乘客获取行程详情
		}else {
			String url = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_GET_PASSENGER_ROUTE_DETAIL);

			PincheManager.getInstance().makeGetRequest(url,
					getMatchingRouteFactory.create(),
					"GET_PASSENGER_ROUTE_DETAIL");
		}

	}

	@Override
	public void updateView() {

	}

	// 判断时间偏差
	private void setTimeDeviation(String timeDeviation) {
		// Maps offset strings in minutes to labels ("15" means leaving on time, and "30", "60" and
		// "120" mean waiting that long); any other value leaves the text as the layout set it.
		if (timeDeviation.equals("15")) {
			txtTimeDeviation.setText("准时出发");
		} else if (timeDeviation.equals("30")) {
			txtTimeDeviation.setText("等半小时");
		} else if (timeDeviation.equals("60")) {
			txtTimeDeviation.setText("等一小时");
		} else if (timeDeviation.equals("120")) {
			txtTimeDeviation.setText("等两小时");
		}
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onCancel() {

		// The share-listener callbacks only report the outcome with a toast, and nothing else on
		// the screen changes.
		TXToastUtil.getInstatnce().showMessage("放弃分享");

	}

	@Override
	public void onComplete(Object obj) {

		Debug.o(new Exception());
		TXToastUtil.getInstatnce().showMessage("分享成功");

	}

	@Override
	public void onError(UiError error) {

		// Logs the share error's code, message and detail before telling the user that sharing
		// failed.
		Debug.o(new Exception(), "code : " + error.errorCode + ", msg : "
				+ error.errorMessage + ", detail : " + error.errorDetail);

		TXToastUtil.getInstatnce().showMessage("分享失败");

	}

}
