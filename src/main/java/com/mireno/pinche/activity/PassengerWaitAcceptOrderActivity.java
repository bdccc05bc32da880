/*
 * Runs the waiting screen shown after a route is posted. It spins a stopwatch hand, counts down 30
 * one-second ticks and polls the server every 5 seconds to ask whether a car owner has taken the
 * order. Two handler messages drive these loops, and every exit path removes both messages and
 * clears the animation. The exit paths are timeout, an accepted-order reply, a push event, a
 * successful cancel, and leaving the screen. The "action" extra picks matching mode or plain
 * waiting, which changes the titles and what happens when time runs out.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.view.TXCircularImageView;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.custom.AlertDialog;
import com.mireno.pinche.custom.ConfirmDialog;
import com.mireno.pinche.custom.OverTimeDialog;
import com.mireno.pinche.factory.GetMatchingRouteFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.model.PushMessageBean;
import com.mireno.pinche.model.WaitOrderBean;
import com.mireno.pinche.util.Debug;
import com.mireno.pinche.view.RatingBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server replies arrive in onResponseSuccess keyed by the tag string passed to each request, so a
 * tag typo there would silently drop the reply.
 */
public class PassengerWaitAcceptOrderActivity extends BaseActivity {
	private static final int MSG_REFRESH_TEXT = 1;
	private static final int MSG_REQUEST_LOOP = 2;
	/**
	 * Both periods are in milliseconds and are used as handler delays.
	 */
	private static final int REFRESH_TEXT_TIME = 1000;
	private static final int REQUEST_LOOP_TIME = 5 * 1000;
	// 等待时间
	private static final int WAITTING_TIME = 30;
	/**
	 * Read from the launching intent in initData and compared with "matching" on every countdown
	 * tick.
	 */
	private String action;

	private TextView txtTitle, txtMore, txtOrderStatus, txtOrderTime, txtNickname, txtTelephone, txtOrderNumber, txtCarMode,
			txtReserveSuccess;

	private ImageView imgCarOwner, imgRealName, imgSex;

	private TXCircularImageView imgAvatar;

	private RatingBar starsRatingBar;

	private Button btnNotify;

	private TextView txtSwitch;

	private LinearLayout linReserveSuccess, linReleaseStep;

	private RelativeLayout rlSecondHand;

	private RelativeLayout rlClock;

	/**
	 * Counts down once per MSG_REFRESH_TEXT. It is reset to WAITTING_TIME only by the overtime
	 * dialog's wait button.
	 */
	private int waittingTime = WAITTING_TIME;

	private ConfirmDialog confirmDialog;

	/**
	 * Shown on timeout outside matching mode. Its wait button restarts both loops through onClick.
	 */
	private OverTimeDialog dialog;

	/**
	 * Filled by each HAS_ACCEPT_ORDER reply and read when imgNext opens the order detail for
	 * data.oid.
	 */
	private WaitOrderBean waitOrderBean;

	/**
	 * One Intent is built per click and reused by the branches that start another screen. The call
	 * branch replaces it with a dial intent.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.imgBack:
			// Pending delayed messages would keep polling and ticking after finish, so both are
			// removed first.
			mMainHandler.removeMessages(MSG_REFRESH_TEXT);
			mMainHandler.removeMessages(MSG_REQUEST_LOOP);
			// 停止旋转动画
			rlSecondHand.clearAnimation();

			finish();
			break;

		case R.id.yes:
			removeRoute();

			confirmDialog.dismiss();
			break;
		case R.id.no:
			confirmDialog.dismiss();
			break;
		case R.id.imgNext:
			intent.putExtra("inqurieID", waitOrderBean.data.oid);
			intent.setClass(this, OrderDetailActiviy.class);
			startActivity(intent);
			break;
		case R.id.btnWait:
			// The timeout path already removed both messages, so restarting through starAnimation
			// gives one fresh loop with a full 30 seconds.
			waittingTime = WAITTING_TIME;
			dialog.dismiss();
			starAnimation();
			break;
		case R.id.btnTelephone:
			backPage();
			break;
		case R.id.txtMore:
			confirmDialog.show();
			confirmDialog.setContent("您确定要取消行程？");
			break;

		case R.id.txtSwitch:
			intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:10000000000"));
			startActivity(intent);
			break;

		}
	}

	@Override
	public void onBackPressed() {
		mMainHandler.removeMessages(MSG_REFRESH_TEXT);
		mMainHandler.removeMessages(MSG_REQUEST_LOOP);
		// 停止旋转动画
		rlSecondHand.clearAnimation();

		super.onBackPressed();
	}

	@Override
	public boolean handleMessage(Message msg) {
		Debug.o(new Exception(), "msg.whte : " + msg.what);
		switch (msg.what) {
		case MSG_REFRESH_TEXT:
			// Example: starAnimation posts the first tick at once, taking 30 to 29 and showing
			// "29秒". About 29 further ticks later the value reaches 0 and the timeout branch runs.
			waittingTime--;
			if (waittingTime <= 0) {
				if (action.equals("matching")) {
					matchingFailure();
				}else{
					dialog.show();
				}
				// One last poll is sent while the loops are stopped, so an acceptance near the
				// deadline can still show the success panel.
				hasAcceptOrder();
				// 停止旋转动画
				rlSecondHand.clearAnimation();
				mMainHandler.removeMessages(MSG_REFRESH_TEXT);
				mMainHandler.removeMessages(MSG_REQUEST_LOOP);
				// Returning here skips the reschedule at the end of the case, which ends the
				// countdown.
				return true;
			} else {
				if (action.equals("matching")) {
					btnNotify.setBackgroundColor(getResources().getColor(R.color.color_f54b4b));
					// In matching mode the text shows the owner count from the intent, defaulting
					// to 0, instead of the seconds left.
					btnNotify.setText("已通知" + getIntent().getIntExtra("ownerCount", 0) + "辆车辆，正在等待车主确认");
				} else {
					btnNotify.setText("正在通知车主，请等待" + waittingTime + "秒");
				}
			}
			mMainHandler.sendEmptyMessageDelayed(MSG_REFRESH_TEXT, REFRESH_TEXT_TIME);
			break;
		case MSG_REQUEST_LOOP:
			hasAcceptOrder();

			mMainHandler.sendEmptyMessageDelayed(MSG_REQUEST_LOOP, REQUEST_LOOP_TIME);
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Hands the same route id and share text to RouteMatchingActivity and closes this screen.
	 */
	private void matchingFailure(){
		Intent intent = new Intent();
		intent.putExtra("rid",getIntent().getStringExtra("rid"));
		intent.putExtra("shareContent",getIntent().getStringExtra("shareContent"));
		intent.setClass(this, RouteMatchingActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		// The cast assumes every reply for these tags is a JSONObject.
		JSONObject jsonObject = (JSONObject) evt;
		if (requestTag.equals("HAS_ACCEPT_ORDER")) {
			try {
				// get throws JSONException when "data" is absent, so such replies are only logged
				// and change nothing.
				if (jsonObject.get("data") != null) {
					waitOrderBean = new Gson().fromJson(jsonObject.toString(), WaitOrderBean.class);
					// Code 1 is success. With a null orderid nobody has accepted yet, and the poll
					// loop keeps running.
					if (waitOrderBean.code == 1) {
						if (waitOrderBean.data.orderid != null) {
							mMainHandler.removeMessages(MSG_REFRESH_TEXT);
							mMainHandler.removeMessages(MSG_REQUEST_LOOP);
							// 停止旋转动画
							rlSecondHand.clearAnimation();
							linReserveSuccess.setVisibility(View.VISIBLE);
							btnNotify.setVisibility(View.GONE);
							rlClock.setVisibility(View.GONE);
						}
					} else {
						TXToastUtil.getInstatnce().showMessage(waitOrderBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestTag.equals("CAR_OWNER_REMOVE_ROUTE")) {
			try {
				if (jsonObject.get("data") != null) {
					BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
					if (baseBean.code == 1) {
						mMainHandler.removeMessages(MSG_REFRESH_TEXT);
						mMainHandler.removeMessages(MSG_REQUEST_LOOP);
						// 停止旋转动画
						rlSecondHand.clearAnimation();
						TXToastUtil.getInstatnce().showMessage("取消成功");
						backPage();
					} else {
						TXToastUtil.getInstatnce().showMessage(baseBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestTag.equals("PASSENGER_REMOVE_ROUTE")) {
			try {
				if (jsonObject.get("data") != null) {
					BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
					if (baseBean.code == 1) {
						mMainHandler.removeMessages(MSG_REFRESH_TEXT);
						mMainHandler.removeMessages(MSG_REQUEST_LOOP);
						// 停止旋转动画
						rlSecondHand.clearAnimation();
						TXToastUtil.getInstatnce().showMessage("取消成功");
						backPage();
					} else {
						TXToastUtil.getInstatnce().showMessage(baseBean.msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_wait_accept_order);
	}

	@Override
	public void updateView() {

	}

	@Override
	public void initData() {
		action = getIntent().getStringExtra("action");
		if (action.equals("matching")) {
			txtTitle.setText("行程匹配");
			linReleaseStep.setVisibility(View.VISIBLE);
			txtReserveSuccess.setText("匹配成功");
		} else {
			txtTitle.setText("等待接单");
		}
		txtMore.setText("取消");

	}

	/**
	 * type and fid come from a push message. Only 15, 14 and 12 get a message text and an OK
	 * action; any other type shows the dialog with no text set, and OK only dismisses it.
	 */
	private void carOrderIsCreate(final int type, final String fid) {
		final AlertDialog checkDialog = new AlertDialog(this, R.style.alert_dialog);
		checkDialog.setMode(AlertDialog.MODE_TWO_BUTTON);
		checkDialog.show();
		// 15 shows the refused text; its OK opens RouteDetailActivity with the car_refuse extra.
		// 14 or 12 shows the accepted text; its OK opens OrderDetailActiviy. Both then finish this
		// screen.
		if (type == 15) {
			checkDialog.setMessage("车主拒绝接单，点击查看！");
		} else if (type == 14 || type == 12) {
			checkDialog.setMessage("车主已同意接单，点击查看！");
		}
		checkDialog.setAlertDialogListener("取消", "确定", new AlertDialog.DialogInterface() {

			@Override
			public void OnOkClickListener() {
				checkDialog.dismiss();
				if (type == 15) {
					Intent intent = new Intent();
					intent.putExtra("inqurieID", fid);
					intent.putExtra("car_refuse", "car_refuse");
					intent.setClass(PassengerWaitAcceptOrderActivity.this, RouteDetailActivity.class);
					startActivity(intent);
					finish();
				} else if (type == 14 || type == 12) {
					Intent intent = new Intent();
					intent.putExtra("inqurieID", fid);
					intent.setClass(PassengerWaitAcceptOrderActivity.this, OrderDetailActiviy.class);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void OnCancelClickListener() {
				checkDialog.dismiss();
			}
		});

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void initView() {
		confirmDialog = new ConfirmDialog(this, R.style.alert_dialog);
		txtSwitch = (TextView) findViewById(R.id.txtSwitch);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtMore = (TextView) findViewById(R.id.txtMore);
		txtOrderNumber = (TextView) findViewById(R.id.txtOrderNumber);
		txtOrderStatus = (TextView) findViewById(R.id.txtOrderStatus);
		txtOrderTime = (TextView) findViewById(R.id.txtOrderTime);
		txtNickname = (TextView) findViewById(R.id.txtNickname);
		txtTelephone = (TextView) findViewById(R.id.txtTelephone);
		txtCarMode = (TextView) findViewById(R.id.txtCarMode);
		txtReserveSuccess = (TextView) findViewById(R.id.txtReserveSuccess);
		starsRatingBar = (RatingBar) findViewById(R.id.starsRatingBar);
		linReserveSuccess = (LinearLayout) findViewById(R.id.linReserveSuccess);
		linReleaseStep = (LinearLayout) findViewById(R.id.linReleaseStep);
		btnNotify = (Button) findViewById(R.id.btnNotify);
		rlClock = (RelativeLayout) findViewById(R.id.rlClock);

		imgAvatar = (TXCircularImageView) findViewById(R.id.imgAvatar);
		imgCarOwner = (ImageView) findViewById(R.id.imgCarOwner);
		imgRealName = (ImageView) findViewById(R.id.imgRealName);
		imgSex = (ImageView) findViewById(R.id.imgSex);

		rlSecondHand = (RelativeLayout) findViewById(R.id.rlSecondHand);

		txtSwitch.setBackgroundResource(R.drawable.btn_telephone_selector);
		txtMore.setVisibility(View.VISIBLE);
		txtMore.setTextColor(getResources().getColor(R.color.red));

		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.imgNext).setOnClickListener(this);

		txtMore.setOnClickListener(this);

		txtSwitch.setOnClickListener(this);

		dialog = new OverTimeDialog(this, R.style.alert_dialog);

		starAnimation();
	}

	// 开始秒表动画
	private void starAnimation() {
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		rlSecondHand.startAnimation(operatingAnim);

		// Both messages are sent with no delay. Each handler case then reschedules itself.
		mMainHandler.sendEmptyMessage(MSG_REFRESH_TEXT);
		mMainHandler.sendEmptyMessage(MSG_REQUEST_LOOP);
	}

	/**
	 * 是否有车主接单
	 */
	private void hasAcceptOrder() {
		// Builds a GET for the route id from the intent. The reply is routed back under the
		// HAS_ACCEPT_ORDER tag.
		GetMatchingRouteFactory getMatchingRouteFactory = new GetMatchingRouteFactory();
		final String rid = getIntent().getStringExtra("rid");
		getMatchingRouteFactory.setRouteId(rid);
		String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_HAS_ACCEPT_ORDER);
		PincheManager.getInstance().makeGetRequest(address, getMatchingRouteFactory.create(), "HAS_ACCEPT_ORDER");
	}

	/**
	 * 判断是车主还是乘客 取消行程
	 */
	private void removeRoute() {
		GetMatchingRouteFactory getMatchingRouteFactory = new GetMatchingRouteFactory();
		final String rid = getIntent().getStringExtra("rid");
		getMatchingRouteFactory.setRouteId(rid);
		getMatchingRouteFactory.setRouteStatus("0");
		// A stored user_role of 1 uses the car owner endpoint. Any other value, including the
		// missing default 0, uses the passenger endpoint. Both requests send route status "0".
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
			String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_CAR_OWNER_REMOVE_ROUTE);
			PincheManager.getInstance().makePostRequest(address, getMatchingRouteFactory.create(), "CAR_OWNER_REMOVE_ROUTE");
		} else {
			String address = getMatchingRouteFactory.getUrlWithQueryString(Constants.URL_PASSENGER_REMOVE_ROUTE);
			PincheManager.getInstance().makePostRequest(address, getMatchingRouteFactory.create(), "PASSENGER_REMOVE_ROUTE");
		}
	}

	@Override
	public void onEventMainThread(Object evt) {
		super.onEventMainThread(evt);

		if (evt instanceof PushMessageBean) {
			PushMessageBean pushMessageBean = (PushMessageBean) evt;

			mMainHandler.removeMessages(MSG_REFRESH_TEXT);
			mMainHandler.removeMessages(MSG_REQUEST_LOOP);
			// 停止旋转动画
			rlSecondHand.clearAnimation();
			btnNotify.setVisibility(View.GONE);
			rlClock.setVisibility(View.GONE);
			txtMore.setVisibility(View.GONE);
			carOrderIsCreate(pushMessageBean.custom_content.type, String.valueOf(pushMessageBean.custom_content.fid));
		}
	}
}
