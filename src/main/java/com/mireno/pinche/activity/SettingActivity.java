/*
 * Runs the settings screen, where one onClick handles every tapped view, including the cache,
 * update, feedback, legal, about and logout entries. Cache clearing happens locally, behind a
 * two-button confirmation, and then calls updateView to refresh the cache-size and version labels.
 * Checking for updates and logging out are asynchronous requests sent through PincheManager with a
 * string tag, and their replies come back in onResponseSuccess, which branches on that tag. The
 * confirmDialog field is built in initView, so the logout cases depend on initView having run.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.PincheApplication;
import com.mireno.pinche.R;
import com.mireno.pinche.custom.AlertDialog;
import com.mireno.pinche.custom.ConfirmDialog;
import com.mireno.pinche.factory.CommonFactory;
import com.mireno.pinche.factory.UserExitLoginFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.service.DownloadService;
import com.mireno.pinche.util.AndroidUtil;
import com.mireno.pinche.util.DataCleanManager;

import java.io.File;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

	private ConfirmDialog confirmDialog;
	private TextView txtCacheTip;
	private TextView txtVersionTip;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.txtCleanCache:
			// The tip shows the text produced by getTotalCacheSize, so only the exact string
			// "0.0Byte" leads to the no-cache toast; any other text, including an empty label,
			// opens the confirmation dialog.
			if (!TextUtils.isEmpty(txtCacheTip.getText().toString()) && txtCacheTip.getText().toString().equals("0.0Byte")) {
				TXToastUtil.getInstatnce().showMessage("目前应用没有缓存");
			} else {
				final AlertDialog cleanCachealertDialog = new AlertDialog(SettingActivity.this, R.style.alert_dialog);
				cleanCachealertDialog.setMode(AlertDialog.MODE_TWO_BUTTON);
				cleanCachealertDialog.show();
				cleanCachealertDialog.setMessage("确定要清除缓存？");
				cleanCachealertDialog.setAlertDialogListener("取消", "确定", new AlertDialog.DialogInterface(){

					@Override
					public void OnOkClickListener() {
						cleanCachealertDialog.dismiss();
						try {
							// Both the app caches and Constants.CACHE_DIR are cleared; if either
							// throws, the success toast and the refresh are skipped and the old
							// size stays on screen.
							DataCleanManager.clearAllCache(SettingActivity.this);
				            DataCleanManager.cleanCustomCache(Constants.CACHE_DIR);
				            TXToastUtil.getInstatnce().showMessage("清除成功");
				            // Recomputing the size here means a second tap sees the new value, and
				            // "0.0Byte" when nothing is left.
				            updateView();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void OnCancelClickListener() {
						cleanCachealertDialog.dismiss();
					}
					
				});
			}
			break;
			
		case R.id.txtFeedback:
			startActivity(new Intent(SettingActivity.this, FeedbackActivity.class));
			break;
			
		case R.id.txtCheckUpdate:
			checkVersionNum();
			break;
		case R.id.txtLawLicense:
			startActivity(new Intent(SettingActivity.this, LegalProvisionsActivity.class));
			break;
		case R.id.txtAboutUs:
			startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
			break;
		case R.id.txtExitLogin:
			// The dialog instance is reused across taps; it is created in initView.
			confirmDialog.show();
			confirmDialog.setContent("您确定要退出吗？");
			break;
		// This only sends the logout request; stored session data is cleared later, in
		// onResponseSuccess, and only when the server answers with code 1.
		case R.id.yes:
			exitLogin();
			confirmDialog.dismiss();
			break;
		case R.id.no:
			confirmDialog.dismiss();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Accepts a name only if it is a single path component: not empty, not "." or "..", and equal
	 * to its own File name. "ab12.apk" passes, while "ab12.b/app" fails because getName returns
	 * "app".
	 */
	private static boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}

	private void checkVersionNum() {
		CommonFactory factory = new CommonFactory();
		String address = factory.getUrlWithQueryString(Constants.URL_GET_VERSION_NUMBER);
		// The "GET_VERSION_NUMBER" tag sends the reply to the first branch of onResponseSuccess.
		PincheManager.getInstance().makeGetRequest(address, factory.create(), "GET_VERSION_NUMBER");
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	
	/**
	 * 设置布局
	 */
	@Override
	public void setContentView() {
		setContentView(R.layout.activity_setting);
	}

	/**
	 * 初始化数据
	 */
	@Override
	public void initData() {
		
	}

	
	@Override
	public void initView() {
		confirmDialog = new ConfirmDialog(SettingActivity.this, R.style.alert_dialog);
		findViewById(R.id.imgBack).setOnClickListener(this);
		((TextView) findViewById(R.id.txtTitle)).setText(R.string.settings);
		txtCacheTip = (TextView) findViewById(R.id.txtCacheTip);
		txtVersionTip = (TextView) findViewById(R.id.txtVersionTip);
		findViewById(R.id.txtCleanCache).setOnClickListener(this);
		findViewById(R.id.txtCheckUpdate).setOnClickListener(this);
		findViewById(R.id.txtFeedback).setOnClickListener(this);
		findViewById(R.id.txtLawLicense).setOnClickListener(this);
		findViewById(R.id.txtAboutUs).setOnClickListener(this);
		findViewById(R.id.txtExitLogin).setOnClickListener(this);
	}

	/**
	 * 退出登录
	 */
	private void exitLogin() {
		UserExitLoginFactory userExitLoginFactory = new UserExitLoginFactory();
		final String address = userExitLoginFactory.getUrlWithQueryString(Constants.URL_EXIT_LOGIN);
		// The "EXIT_LOGIN" tag sends the reply to the second branch of onResponseSuccess.
		PincheManager.getInstance().makePostRequest(address, userExitLoginFactory.create(), "EXIT_LOGIN");
	}

	@Override
	public void updateView() {
		txtVersionTip.setText(AndroidUtil.getVersionName(SettingActivity.this));
		try {
			// If computing the size throws, the cache tip keeps its previous text while the
			// version label has already been updated.
			txtCacheTip.setText(DataCleanManager.getTotalCacheSize(SettingActivity.this));
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}
	
	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject)evt;
		if (requestTag.equals("GET_VERSION_NUMBER")) {
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
			// Both branches parse the same JSON into BaseBean only to read code and msg; for the
			// version check, any code other than 1 is dropped with no message.
			if (baseBean.code == 1) {
				JSONObject jobj = jsonObject.optJSONObject("data");
				if (jobj != null) {
					// A missing code reads as 0, so it is not newer than any installed version
					// code of 0 or above and leads to the up-to-date toast.
					final int versionCode = jobj.optInt("code", 0);
					final String apkUrl = jobj.optString("apk_url");
					final String apkMd5 = jobj.optString("apk_md5");
					if (versionCode > AndroidUtil.getVersionCode(SettingActivity.this)) {
						final AlertDialog checkUpdateDialog = new AlertDialog(SettingActivity.this, R.style.alert_dialog);
						checkUpdateDialog.setMode(AlertDialog.MODE_TWO_BUTTON);
						checkUpdateDialog.show();
						checkUpdateDialog.setMessage("确定更新版本？");
						checkUpdateDialog.setAlertDialogListener("取消", "立刻更新", new AlertDialog.DialogInterface(){

							@Override
							public void OnOkClickListener() {
								checkUpdateDialog.dismiss();
								// The local name is the MD5 followed by the URL's text from its
								// last dot; for example, md5 "ab12" and a URL ending in
								// "app-1.2.apk" give "ab12.apk". If a dot appears in the path
								// before a slash, the name contains the slash and is rejected
								// below, and since the dialog is already dismissed, nothing
								// further happens.
								String fileName = apkMd5 + apkUrl.substring(apkUrl.lastIndexOf("."));
								if (!isPlainFileName(fileName)) {
									return;
								}
								Intent intent = new Intent(SettingActivity.this, DownloadService.class);
								// DownloadService receives the URL, target directory and file name
								// only through these extras.
								intent.putExtra("show_progress", true);
								intent.putExtra("file_type", 2);
								intent.putExtra("file_url", apkUrl);
								intent.putExtra("file_dir", Constants.APK_DIR);
								intent.putExtra("file_name", fileName);
								startService(intent);
							}

							@Override
							public void OnCancelClickListener() {
								checkUpdateDialog.dismiss();
							}
							
						});
					} else {
						TXToastUtil.getInstatnce().showMessage("当前己经是最新版本了！");
					}
				}
			}
		} else if (requestTag.equals("EXIT_LOGIN")) {
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
			if (baseBean.code == 1) {
				// push_id is read before clear and written back afterwards, so it is the one
				// stored value that survives logout. Clearing user_token means the next launch
				// goes through SplashActivity's check-phone path.
				String pushid = TXShareFileUtil.getInstance().getString("push_id", ""); 
				TXShareFileUtil.getInstance().clear();
				TXShareFileUtil.getInstance().putString("push_id", pushid);
				// The app's other screens are closed first, and then the check-phone screen opens
				// with the same "checkPhone" action that SplashActivity uses when there is no
				// token.
				PincheApplication.getInstance().exitApp();
				Intent intent = new Intent(this, CheckPhoneActivity.class);
				intent.putExtra("action", "checkPhone");
				startActivity(intent);
				finish();
			} else {
				// On failure the server's message is shown and every stored value is left
				// untouched.
				TXToastUtil.getInstatnce().showMessage(baseBean.msg);
			}
		}
	}

}
