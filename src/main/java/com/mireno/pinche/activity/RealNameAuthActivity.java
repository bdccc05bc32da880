/*
 * Shows the stored real-name verification record as read-only: the real name, a masked ID number
 * and the ID photo, all read from TXShareFileUtil, with the state fixed as verified.
 * PersonalInfoActivity opens it when "name_auth_status" is "2". Only the back button reacts to
 * taps.
 */
package com.mireno.pinche.activity;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.R;

public class RealNameAuthActivity extends BaseActivity {

	private ImageLoader imageLoader;
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.color.color_999999)
			.showImageOnFail(R.color.color_999999).resetViewBeforeLoading(true)
			.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300)).build();
	private TextView txtTitle;
	private TextView txtPassengCertiResult;
	private TextView txtPassengCertiState;
	private TextView txtRealName;
	private TextView txtIDCard;
	private ImageView imgIDCard;

	/**
	 * The shared ImageLoader instance is fetched once here and reused by initView.
	 */
	public RealNameAuthActivity() {
		super();
		this.imageLoader = ImageLoader.getInstance();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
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

	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_real_name_auth);

	}

	@Override
	public void initData() {
		// Only the title is set here; initView fills in every other field.
		txtTitle.setText("实名认证");

	}

	@Override
	public void initView() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtPassengCertiResult = (TextView) findViewById(R.id.txtPassengCertiResult);
		txtPassengCertiState = (TextView) findViewById(R.id.txtPassengCertiState);
		txtRealName = (TextView) findViewById(R.id.txtRealName);
		txtIDCard = (TextView) findViewById(R.id.txtIdCard);
		imgIDCard = (ImageView) findViewById(R.id.imgIdCard);
		txtPassengCertiResult.setCompoundDrawablesWithIntrinsicBounds(null,
				getResources().getDrawable(R.drawable.icon_card_me_big), null,
				null);
		txtPassengCertiState.setText("（已认证）");
		txtRealName.setText("真实姓名："
				+ TXShareFileUtil.getInstance().getString("real_name", ""));
		// Keeps the first 6 characters, because length minus (length - 6) is 6, then adds eight
		// asterisks, then everything from index 14 on. An 18-character value keeps characters 0–5
		// and 14–17, so the result is also 18 characters long. The stored value needs at least 14
		// characters; a shorter or empty one makes substring throw.
		String idcard = TXShareFileUtil.getInstance()
				.getString("id_card", "")
				.substring(
						0,
						TXShareFileUtil.getInstance()
								.getString("id_card", "").length()
								- TXShareFileUtil.getInstance()
										.getString("id_card", "").substring(6)
										.length())
				+ "********"
				+ TXShareFileUtil.getInstance().getString("id_card", "")
						.substring(14);
		txtIDCard.setText("身份证号：" + idcard);
		// An empty "id_photo", or a failed load, shows the color_999999 placeholder.
		imageLoader.displayImage(
				TXShareFileUtil.getInstance().getString("id_photo", ""),
				imgIDCard, options);
		findViewById(R.id.imgBack).setOnClickListener(this);

	}

	@Override
	public void updateView() {

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

}
