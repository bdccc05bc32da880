/*
 * Hosts the home screen, where a TabHost with three tabs drives a ViewPager of fragments, and each
 * stays in sync with the other through onTabChanged and onPageSelected. initView builds the tabs
 * and pager, and initData starts push and asks the server for the latest version.
 * onResponseSuccess answers that request and offers a two-button dialog that starts
 * DownloadService with the new APK. onNewIntent registers the broadcast receiver on first use and
 * routes an intent carrying an "action" extra to a detail activity. onEventMainThread switches
 * tabs from a stored position and uploads a changed push id.
 */
package com.mireno.pinche.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.view.TXScrollabeViewPager;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.adapter.HomeFragmentAdapter;
import com.mireno.pinche.custom.AlertDialog;
import com.mireno.pinche.event.PushConfigEvent;
import com.mireno.pinche.factory.CommonFactory;
import com.mireno.pinche.factory.UploadPushIdFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.service.DownloadService;
import com.mireno.pinche.util.AndroidUtil;

import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
	private LayoutInflater layoutInflater;
	private TabHost tabHost;
	private TXScrollabeViewPager viewPager;
	private PagerAdapter pageAdapter;
	/**
	 * Last tab index read from shared preferences by changeTabWidgetPosition.
	 */
	private int currentPosition;
	/**
	 * Set only by registerBroadcastReceiver, so onDestroy unregisters only a receiver that was
	 * actually registered; unregistering one that never was throws IllegalArgumentException.
	 */
	private boolean receiverRegistered;
	/**
	 * Listens for the push actions added in registerBroadcastReceiver; every one of them just
	 * shows the same toast.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			TXToastUtil.getInstatnce().showMessage("jiesho");
		}
	};

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_home);

	}

	/**
	 * Called from onNewIntent behind the receiverRegistered check, so the receiver is registered
	 * at most once per activity instance.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_CAR_OWNER_IS_ORDERS);
		filter.addAction(Constants.ACTION_CAR_OWNER_NEW_ROUTE);
		filter.addAction(Constants.ACTION_PASSENGER_RESERVE_SEAT);

		filter.addAction(Constants.ACTION_CAR_OWNER_RECEIVE_RESERVE);
		filter.addAction(Constants.ACTION_CAR_OWNER_RECEIVE_ORDER);
		filter.addAction(Constants.ACTION_CAR_OWNER_REFUSE_RESERVE);
		filter.addAction(Constants.ACTION_CAR_OWNER_REMOVE_ORDER);
		filter.addAction(Constants.ACTION_SYS_MSG);
		filter.addAction(Constants.ACTION_CAR_OWNER_RESERVE_PASSENGER);
		filter.addAction(Constants.ACTION_PASSENGER_REMOVE_ORDER);
		registerReceiver(broadcastReceiver, filter);
		receiverRegistered = true;
	}

	@Override
	public void initData() {
		// The push SDK is initialised before the version check; a new push id later comes back to
		// this screen as a PushConfigEvent.
		PushManager.getInstance().initialize(getApplicationContext());
		// 检查更新
		checkVersionNum();
	}

	@Override
	public void initView() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		viewPager = (TXScrollabeViewPager) findViewById(R.id.pager);
		// Paging is turned off so the pager is moved only through the tabs, and onPageSelected
		// keeps it off.
		viewPager.setScrollble(false);
		pageAdapter = new HomeFragmentAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pageAdapter);
		viewPager.setOnPageChangeListener(this);
		// A limit of 2 keeps all three fragments alive, so switching tabs does not rebuild them.
		viewPager.setOffscreenPageLimit(2);
		layoutInflater = getLayoutInflater();
		// setup() must run before any addTab call on a TabHost found by id.
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);

		// All three tabs share android.R.id.tabcontent; the visible content comes from the pager,
		// and the tab order 0, 1, 2 must match the adapter's page order.
		tabHost.addTab(tabHost.newTabSpec("主页")
				.setIndicator(layoutInflater.inflate(R.layout.tab_home, null))
				.setContent(android.R.id.tabcontent));
		tabHost.addTab(tabHost.newTabSpec("资讯")
				.setIndicator(layoutInflater.inflate(R.layout.tab_route, null))
				.setContent(android.R.id.tabcontent));
		tabHost.addTab(tabHost.newTabSpec("我的")
				.setIndicator(layoutInflater.inflate(R.layout.tab_mine, null))
				.setContent(android.R.id.tabcontent));

	}

	private void checkVersionNum() {
		// 检查版本更新
		CommonFactory factory = new CommonFactory();
		// The request tag "GET_VERSION_NUMBER_HOME" is what onResponseSuccess matches to pick out
		// this reply.
		String url = factory.getUrlWithQueryString(Constants.URL_GET_VERSION_NUMBER);
		PincheManager.getInstance().makeGetRequest(url, factory.create(),
				"GET_VERSION_NUMBER_HOME");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Only the back key gets special handling; every other key goes to the base class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 点击两次退出
			long time = event.getEventTime();
			// 点击两次间隔超过两秒，还原状态
			if (time - mLastTime > 2000) {
				mExitConfirm = false;
			}
			mLastTime = time;

			if (mExitConfirm) {
				result = super.onKeyDown(keyCode, event);
			} else {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				mExitConfirm = true;
				// Returning true consumes this first back press so the activity stays open.
				result = true;
			}
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Exit state for onKeyDown, where mLastTime is the event time of the previous back press in
	 * milliseconds.
	 */
	private boolean mExitConfirm = false;
	private long mLastTime = 0;

	@Override
	public void updateView() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Skips unregistering when onNewIntent never ran, because the receiver is registered only
		// there.
		if (receiverRegistered) {
			unregisterReceiver(broadcastReceiver);
		}
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void onTabChanged(String tabId) {
		// Tab index maps straight to pager page index.
		viewPager.setCurrentItem(tabHost.getCurrentTab());
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab bar in step when the page changes from code.
		tabHost.setCurrentTab(position);
		switch (position) {
		case 0:
			viewPager.setScrollble(false);
			break;
		default:
			viewPager.setScrollble(false);
			break;
		}
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		// Every reply is cast to JSONObject before its tag is checked, so this callback assumes
		// all tagged requests return JSON.
		JSONObject jsonObject = (JSONObject) evt;
		if (requestTag.equals("GET_VERSION_NUMBER_HOME")) {
			Gson gson = new Gson();
			BaseBean baseBean = gson.fromJson(jsonObject.toString(), BaseBean.class);
			// A code of 1 is treated as success; any other value ends the check without a dialog.
			if (baseBean.code == 1) {
				JSONObject jobj = jsonObject.optJSONObject("data");
				if (jobj != null) {
					// A missing "code" defaults to 0, which never beats the installed version, so
					// no dialog appears.
					int versionCode = jobj.optInt("code", 0);// 获取最新版本号
					final String apkUrl = jobj.optString("apk_url");
					final String apkMd5 = jobj.optString("apk_md5");
					if (versionCode > AndroidUtil.getVersionCode(this)) {
						final AlertDialog checkUpdateDialog = new AlertDialog(
								this, R.style.alert_dialog);
						checkUpdateDialog.setMode(AlertDialog.MODE_TWO_BUTTON);
						checkUpdateDialog.show();
						// The message is set after show().
						checkUpdateDialog.setMessage("确定更新版本？");
						checkUpdateDialog.setAlertDialogListener("取消", "立刻更新",
								new AlertDialog.DialogInterface() {

									@Override
									public void OnOkClickListener() {
										checkUpdateDialog.dismiss();
										Intent intent = new Intent(
												HomeActivity.this, DownloadService.class);
										intent.putExtra("show_progress", true);
										intent.putExtra("file_type", 2);
										intent.putExtra("file_url", apkUrl);
										intent.putExtra("file_dir",
												Constants.APK_DIR);
										// The saved file name is the MD5 string plus the URL's
										// extension, so "…/app.apk" with md5 "ab12" becomes
										// "ab12.apk" in Constants.APK_DIR.
										intent.putExtra("file_name", apkMd5
												+ apkUrl.substring(apkUrl
														.lastIndexOf(".")));
										startService(intent);
									}

									@Override
									public void OnCancelClickListener() {
										checkUpdateDialog.dismiss();
									}
								});

					}
				}
			}

		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Routing needs both a stored user token and an "action" extra; without either, only the
		// receiver registration happens.
		String token = TXShareFileUtil.getInstance().getString("user_token", "");
		if (!receiverRegistered) {
			registerBroadcastReceiver();
		}
		if (!TextUtils.isEmpty(token) && null != intent.getStringExtra("action")) {
			// The incoming intent is reused and retargeted with setClass. Ids such as "oid" or
			// "rid" are copied to "inqurieID" for the detail screens, so each target reads its id
			// under the key it expects.
			if (intent.getStringExtra("action").equals(
					Constants.ACTION_CAR_OWNER_IS_ORDERS)) {
				// 车主接单
				intent.putExtra("rid", intent.getStringExtra("rid"));
				intent.putExtra("carid", intent.getStringExtra("carid"));
				intent.setClass(HomeActivity.this, GrabOrderActivity.class);
				startActivity(intent);
			} else if (intent.getStringExtra("action").equals(
					Constants.ACTION_CAR_OWNER_NEW_ROUTE)) {
				// 车主有线路
				intent.putExtra("inqurieID", intent.getStringExtra("oid"));
				intent.setClass(HomeActivity.this, OrderDetailActiviy.class);
				startActivity(intent);
			} else if (intent.getStringExtra("action").equals(
					Constants.ACTION_PINCHE_SYS_MSG)) {
				// 系统消息
				intent.putExtra("msid", intent.getStringExtra("msid"));
				intent.setClass(HomeActivity.this, MessagesListActivity.class);
				startActivity(intent);
			} else if (intent.getStringExtra("action").equals(
					Constants.ACTION_SYS_MSG)) {
				// 系统推送
				intent.putExtra("rid", intent.getStringExtra("rid"));
				intent.setClass(HomeActivity.this, IsAgreeRouteActivity.class);
				startActivity(intent);
			} else if (intent.getStringExtra("action").equals(
					Constants.ACTION_CAR_OWNER_RECEIVE_RESERVE)) {
				// 收到预订
				intent.putExtra("inqurieID", intent.getStringExtra("oid"));
				intent.setClass(HomeActivity.this, OrderDetailActiviy.class);
				startActivity(intent);
			} else if (intent.getStringExtra("action").equals(
					Constants.ACTION_CAR_OWNER_RECEIVE_ORDER)) {
				// 收单
				intent.putExtra("inqurieID", intent.getStringExtra("oid"));
				intent.setClass(HomeActivity.this, OrderDetailActiviy.class);
				startActivity(intent);
			} else if (intent.getStringExtra("action").equals(
					Constants.ACTION_CAR_OWNER_REFUSE_RESERVE)) {
				// 拒绝预订
				intent.putExtra("inqurieID", intent.getStringExtra("rid"));
				// This marker tells RouteDetailActivity that the car owner refused the
				// reservation.
				intent.putExtra("car_refuse", "carRefuse");
				intent.setClass(HomeActivity.this, RouteDetailActivity.class);
				startActivity(intent);
			} else if (intent.getStringExtra("action").equals(
					Constants.ACTION_CAR_OWNER_REMOVE_ORDER)) {
				// 撤单
				intent.putExtra("inqurieID", intent.getStringExtra("oid"));
				intent.setClass(HomeActivity.this, OrderDetailActiviy.class);
				startActivity(intent);
			} else if (intent.getStringExtra("action").equals(
					Constants.ACTION_CAR_OWNER_RESERVE_PASSENGER)) {
				// 接受预订
				intent.putExtra("inqurieID", intent.getStringExtra("oid"));
				intent.setClass(HomeActivity.this, OrderDetailActiviy.class);
				startActivity(intent);
			} else if (intent.getStringExtra("action").equals(
					Constants.ACTION_PASSENGER_REMOVE_ORDER)) {
				// 乘客撤单
				intent.putExtra("inqurieID", intent.getStringExtra("oid"));
				intent.setClass(HomeActivity.this, OrderDetailActiviy.class);
				startActivity(intent);
			} else if (intent.getStringExtra("action").equals(
					Constants.ACTION_PASSENGER_RESERVE_SEAT)) {
				// 预订座位
				intent.putExtra("rid", intent.getStringExtra("rid"));
				intent.putExtra("carid", intent.getStringExtra("carid"));
				intent.setClass(HomeActivity.this, IsAgreeRouteActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onEventMainThread(Object evt) {
		super.onEventMainThread(evt);
		// The string event "homeTabPosition" means a tab index was saved and the home screen
		// should jump to it.
		if (evt instanceof String && evt.equals("homeTabPosition")) {
			changeTabWidgetPosition();
		} else if (evt instanceof PushConfigEvent) {
			// 上传新的pushId
			UploadPushIdFactory factory = new UploadPushIdFactory();
			// The push id is read from shared preferences, where the default is an empty string.
			factory.setPushId(TXShareFileUtil.getInstance().getString("push_id", ""));
			PincheManager.getInstance().makePostRequest(factory.getUrlWithQueryString(Constants.URL_CHANGE_PUSH_ID),
					factory.create(), "HOME_CHANGE_PUSH_ID");
		}
	}

	private void changeTabWidgetPosition() {
		// String.valueOf of an int is never empty, so this check always passes. Only stored values
		// 0, 1 or 2 change the tab, and any other value leaves the current tab as it is.
		if (!TextUtils.isEmpty(String.valueOf(TXShareFileUtil.getInstance().getInt("homeTabPosition", 0)))) {
			currentPosition = TXShareFileUtil.getInstance().getInt("homeTabPosition", 0);
			if (TXShareFileUtil.getInstance().getInt("homeTabPosition", 0) == 0) {
				tabHost.setCurrentTab(currentPosition);
			} else if (TXShareFileUtil.getInstance().getInt("homeTabPosition",0) == 1) {
				tabHost.setCurrentTab(currentPosition);
			} else if (TXShareFileUtil.getInstance().getInt("homeTabPosition", 0) == 2) {
				tabHost.setCurrentTab(currentPosition);
			}
		}
	}
}
