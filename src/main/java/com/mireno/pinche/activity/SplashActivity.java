/*
 * Runs the launch screen, which shows a splash image saved by an earlier launch and posts run to
 * mMainHandler with a 3000 ms delay. While it waits, it asks for new splash image details and for
 * the user's seal status. The Skip button cancels the pending post and runs the same step at once,
 * so run fires only once either way. Replies change only stored state: a new image is handed to
 * DownloadService, and the status is saved as user_status. Because run reads that status, a reply
 * that arrives after run leaves the decision on the value from an earlier launch.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.factory.CommonFactory;
import com.mireno.pinche.factory.SplashImageFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.BaseBean;
import com.mireno.pinche.service.DownloadService;
import com.mireno.pinche.util.LocationUtil;

import java.io.File;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements Runnable {

	private LocationUtil locationUtil;
	private ImageView imgSplash;
	private ImageView imgLogo;
	private TextView txtSkip;
	private boolean isSkiped = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtSkip:
			// The flag stops run from reporting a view of the image. removeCallbacks cancels the
			// delayed post so that run does not navigate and finish a second time.
			isSkiped = true;
			mMainHandler.removeCallbacks(this);
			mMainHandler.post(this);
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void setContentView() {
		locationUtil = new LocationUtil(SplashActivity.this); // 设置定位
		setContentView(R.layout.activity_splash);
	}

	@Override
	public void initData() {
		// When this fires, run picks the next screen and finishes the splash.
		mMainHandler.postDelayed(this, 3000);
		requestSplashImage();
		// The status reply is stored as user_status, which run reads when it picks the seal detail
		// screen.
		requestUserSeal();
	}
	
	/**
	 * 请求用户封号状态
	 */
	private void requestUserSeal() {
		CommonFactory factory = new CommonFactory();
		String address = factory.getUrlWithQueryString(Constants.URL_USER_SEAL);
		PincheManager.getInstance().makeGetRequest(address, factory.create(), "USER_SEAL");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initView() {
		imgSplash = (ImageView) findViewById(R.id.imgSplash);
		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		txtSkip = (TextView) findViewById(R.id.txtSkip);
		findViewById(R.id.txtSkip).setOnClickListener(this);

		String splashImageUrl = TXShareFileUtil.getInstance().getString("splash_image_url", "");
		if (!TextUtils.isEmpty(splashImageUrl)) {
			// The stored value is used as a local file path. When it is empty, Skip and the logo
			// are hidden and the screen simply waits for the delayed run.
			imgSplash.setImageURI(Uri.fromFile(new File(splashImageUrl)));
		} else {
			txtSkip.setVisibility(View.GONE);
			imgLogo.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateView() {

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	@Override
	public void run() {
		// A view is reported only when the timer runs its full course, not after a skip.
		if (!isSkiped) {
			takeCountOfSplashImage();
		}
		String usertoken = TXShareFileUtil.getInstance().getString("user_token", "");
		int userrole = TXShareFileUtil.getInstance().getInt("user_role", -1);
		// Checks run in order: first start goes to the welcome screen, no token to check-phone,
		// role -1 to choose-role, role 1 with a nonzero user_status to seal detail, and everything
		// else to home. For example, a token with role 1 and status 0 goes to HomeActivity.
		if (TXShareFileUtil.getInstance().getBoolean("is_first_start", true)) {
			Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
			startActivity(intent);
		} else if (TextUtils.isEmpty(usertoken)) {
			Intent intent = new Intent();
			intent.putExtra("action", "checkPhone");
			intent.setClass(this, CheckPhoneActivity.class);
			startActivity(intent);
		} else if (userrole == -1) {
			startActivity(new Intent(SplashActivity.this, ChooseRoleActivity.class));
		} else {
			if (userrole == 1 && TXShareFileUtil.getInstance().getInt("user_status", 0) != 0) {
				startActivity(new Intent(SplashActivity.this, SealDetaliActivity.class));
			} else {
				startActivity(new Intent(SplashActivity.this, HomeActivity.class));
			}
		}
		// Finishing keeps the splash screen off the back stack whichever branch was taken.
		finish();
	}
	
	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		JSONObject jsonObject = (JSONObject)evt;
		if (requestTag.equals("SPLASH_IMAGE")) {
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
			if (baseBean.code == 1) {
				JSONObject jobj = jsonObject.optJSONObject("data");
				if (jobj != null) {
					final String imgUrl = jobj.optString("img_url");
					String imgMd5 = jobj.optString("img_md5");
					// The download starts only when a URL is present and its MD5 differs from the
					// stored splash_image_md5, so an image that has not changed is not fetched
					// again.
					if (!TextUtils.isEmpty(imgUrl) && !TXShareFileUtil.getInstance().getString("splash_image_md5", "").equals(imgMd5)) {
						// The name is built the same way as in SettingActivity, MD5 plus the URL
						// text from its last dot, and goes through the same single-component
						// check.
						String fileName = imgMd5 + imgUrl.substring(imgUrl.lastIndexOf("."));
						if (!isPlainFileName(fileName)) {
							return;
						}
						Intent intent = new Intent(SplashActivity.this, DownloadService.class);
						intent.putExtra("file_type", 1);
						intent.putExtra("file_url", imgUrl);
						intent.putExtra("file_dir", Constants.IMAGE_DIR);
						intent.putExtra("file_name", fileName);
						startService(intent);
					}
				}
			}
		} else if (requestTag.equals("USER_SEAL")) {
			BaseBean baseBean = new Gson().fromJson(jsonObject.toString(), BaseBean.class);
			if (baseBean.code == 1) {
				JSONObject jobj = jsonObject.optJSONObject("data");
				if (jobj != null) {
					// A missing status reads as 0, which run treats as not sealed.
					int status = jobj.optInt("status");
					TXShareFileUtil.getInstance().putInt("user_status", status);
				}

			}
		}
	}
	
	/**
	 * Accepts only a single path component that is not empty, ".", or "..", so any name with a
	 * separator fails.
	 */
	private static boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}

	/**
	 * 请求闪屏图片
	 */
	private void requestSplashImage() {
		CommonFactory factory = new CommonFactory();
		String address = factory.getUrlWithQueryString(Constants.URL_SPLASH_IMAGE);
		PincheManager.getInstance().makeGetRequest(address, factory.create(), "SPLASH_IMAGE");
	}
	
	/**
	 * 闪屏图片展示统计（未跳过时上报）
	 */
	private void takeCountOfSplashImage() {
		// Nothing is reported when no MD5 is stored.
		String md5 = TXShareFileUtil.getInstance().getString("splash_image_md5", "");
		if (!TextUtils.isEmpty(md5)) {
			SplashImageFactory factory = new SplashImageFactory();
			factory.setSplashImageMd5(md5);
			String address = factory.getUrlWithQueryString(Constants.URL_TAKE_COUNT_OF_SPLASH_IMAGE);
			PincheManager.getInstance().makePostRequest(address, factory.create(), "TAKE_COUNT_OF_SPLASH_IMAGE");
		}
	}

}
