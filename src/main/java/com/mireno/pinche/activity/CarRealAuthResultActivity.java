/*
 * Shows the driver's car verification as complete. Brand, model, plate number and three images
 * come from values held in TXShareFileUtil under keys such as car_brand and car_pic. initView
 * reads those values once, so the screen shows whatever was stored when it opened, and no network
 * request is made here. The confirm button writes a home tab index, posts an EventBus string event
 * and opens HomeActivity; the back icon calls backPage.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.R;

import de.greenrobot.event.EventBus;

/**
 * 车主实名认证结果页面
 * 
 */
public class CarRealAuthResultActivity extends BaseActivity {
	private TextView txtCarCertiResult;
	private TextView txtCarCertiState;
	private TextView txtCarBrand;
	private TextView txtCarMode;
	private TextView txtCarNum;
	private ImageView imgCarPic;
	private ImageView imgCarDriviesDicense;
	private ImageView imgCarDrivingDicense;

	private LinearLayout lyShowPic;
	
	/**
	 * All three loader fields come from ImageLoader.getInstance(), the library's shared singleton,
	 * so they are the same object and share one configuration and one set of caches.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoader imageDrivies = ImageLoader.getInstance();
	private ImageLoader imageDriving = ImageLoader.getInstance();
	/**
	 * ImageLoader OPtions
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.color.color_999999)
		.showImageOnFail(R.color.color_999999).resetViewBeforeLoading(true)
		.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300)).build();
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgBack:
			backPage();
			break;
		case R.id.btnPostage:
			//返回首页
			TXShareFileUtil.getInstance().putInt("homeTabPosition", 0);
			EventBus.getDefault().post("homeTabPosition");
			Intent intent = new Intent();
			intent.setClass(this, HomeActivity.class);
			startActivity(intent);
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
	public void onResponseSuccess(String requestTag, Object obj) {

	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_car_auth_resule);

	}

	@Override
	public void initData() {

	}

	@Override
	public void initView() {
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.btnPostage).setOnClickListener(this);
		((TextView) findViewById(R.id.txtTitle)).setText("车主认证");
		
		txtCarCertiResult = (TextView) findViewById(R.id.txtCarCertiResult);
		txtCarCertiState = (TextView) findViewById(R.id.txtCarCertiState);
		txtCarCertiResult.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources().getDrawable(R.drawable.icon_card_driver_big),
				null, null);
		// The state text is fixed here; it is not read from any stored status.
		txtCarCertiState.setText("（已认证）");
		
		txtCarBrand = (TextView) findViewById(R.id.txtCarBrand);
		txtCarMode = (TextView) findViewById(R.id.txtCarMode);
		txtCarNum = (TextView) findViewById(R.id.txtCarNum);
		// Each label is joined with the stored value, or with the "" default when the key is
		// absent, so a missing plate number leaves "车牌号:" alone.
		txtCarBrand.setText("车辆品牌:"
				+ TXShareFileUtil.getInstance().getString("car_brand", ""));
		txtCarMode.setText("车辆型号:"
				+ TXShareFileUtil.getInstance().getString("car_mode", ""));
		txtCarNum.setText("车牌号:"
				+ TXShareFileUtil.getInstance().getString("car_num", ""));
		
		imgCarPic = (ImageView) findViewById(R.id.imgCarPic);
		imgCarDrivingDicense = (ImageView) findViewById(R.id.imgCarDrivingDicense);
		imgCarDriviesDicense = (ImageView) findViewById(R.id.imgCarDriviesDicense);
		// An empty or unloadable address shows the color_999999 placeholder set in options.
		// resetViewBeforeLoading clears the view first, and cacheOnDisk lets a later visit show a
		// cached copy of the same address.
		imageLoader.displayImage(TXShareFileUtil.getInstance().getString("car_pic", ""), imgCarPic, options);
		imageDrivies.displayImage(TXShareFileUtil.getInstance().getString("drivies_license", ""), imgCarDriviesDicense, options);
		imageDriving.displayImage(TXShareFileUtil.getInstance().getString("driving_license", ""), imgCarDrivingDicense, options);
		
	}

	@Override
	public void updateView() {

	}

	@Override
	public boolean handleAsynMsg(Message msg) {

		return false;
	}

}
