/*
 * Shows and edits the signed-in user's profile, filling every field from values stored in
 * TXShareFileUtil (head image, name, age, sex, phone and the two verification statuses). Taps open
 * dialogs or child screens. Name and phone changes come back through onActivityResult and only
 * update the text views. Gender and age edits go through requestModifyUserInfo, which posts the
 * stored name, age and sex to the server. A new head image goes from camera or album to
 * CropImageActivity and then to uploadPic. onResponseSuccess routes the replies by their
 * "USER_EDIT" and "UPLOAD_PIC" tags and posts "update_person_content" on EventBus when one
 * succeeds. initData writes into views that initView looks up, so initView has to run first.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.mireno.ImageLibray.CropImageActivity;
import com.mireno.ImageLibray.ImageBucketActivity;
import com.mireno.android.util.TXFileUtils;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.android.view.TXRoundedImageView;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.custom.ChooseImageDialog;
import com.mireno.pinche.custom.DatePickDialogUtil;
import com.mireno.pinche.custom.SelectGenderDialog;
import com.mireno.pinche.factory.ModifyUserInfoFactory;
import com.mireno.pinche.factory.UploadPicFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.UserInfoBean;
import com.mireno.pinche.util.DateUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

public class PersonalInfoActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.app_logo)
			.showImageOnFail(R.drawable.app_logo).resetViewBeforeLoading(true)
			.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300)).build();

	private TXRoundedImageView imgHead;
	private TextView txtName;
	private ImageView imgBack;
	public TextView txtGender;
	private TextView txtTitle;
	private TextView txtRealName;
	private TextView txtCarOwner;
	private TextView txtAge;
	private TextView txtPhone;
	private RelativeLayout rlModifyHeadImg;
	private RelativeLayout rlSelectAge;
	private DatePickDialogUtil datePicKDialog;
	private SelectGenderDialog selectGenderDialog;

	/**
	 * Path of the head image being handled. takePhoto sets it to the file the camera should write,
	 * and the crop result later replaces it with the cropped file's path. It is a field because
	 * the path has to outlive the trip out to the camera and back.
	 */
	private String imgPath = "";
	// 裁剪图片的比例
	private int aspectX = 1;
	private int aspectY = 1;
	/**
	 * onActivityResult tells child screens apart only by these codes, so the codes 1 to 7 must
	 * stay distinct.
	 */
	private static final int REQUEST_CODE_REAlNAMEAUTH = 5;
	private static final int REQUEST_CODE_CARAUTH = 6;
	private static final int REQUEST_CROP_HEID = 7;
	private static final int REQUEST_CODE_TAKE_PHOTO = 1;
	private static final int REQUEST_CODE_SELECE_IMAGE = 2;
	private DisplayImageOptions optionsHead;
	/**
	 * Formatted once, when the activity object is created, so the date dialog starts at that
	 * moment and not at the moment it is opened.
	 */
	private String initStartDateTime = DateUtil.date2Str(new Date(
			System.currentTimeMillis()), "yyyy年MM月dd日  HH:mm");
	private static final int REQUEST_CODE_MODIFY_NAME = 3;
	private static final int REQUEST_CODE_MODIFY_PHONE = 4;

	@Override
	public void onClick(View v) {
		// Only the branches that call setClass on this shared intent use it; the other branches
		// build their own intents.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnStartImmediately:
			startActivity(new Intent(PersonalInfoActivity.this,
					HomeActivity.class));
			finish();
			break;
		case R.id.imgBack:
			// A "userInfo" extra marks the first-time flow, the same flag initView uses to show
			// btnStartImmediately. In that flow, back leads on to HomeActivity instead of just
			// returning to the previous screen.
			if (getIntent().hasExtra("userInfo")) {
				startActivity(new Intent(PersonalInfoActivity.this,
						HomeActivity.class));
			}
			finish();
			break;
		case R.id.rlModifyHeadImg:// 修改头像

			// The user's choice comes back through alertSelectListener: 0 for the camera, 1 for
			// the album.
			ChooseImageDialog.showAlert(this, alertSelectListener, null);
			break;
		case R.id.rlModifyName:// 修改姓名
			// The name currently shown is handed to the editor. The edited name returns under
			// REQUEST_CODE_MODIFY_NAME.
			intent.putExtra("name", txtName.getText());
			intent.setClass(PersonalInfoActivity.this,
					ModifyNameActivity.class);
			startActivityForResult(intent, REQUEST_CODE_MODIFY_NAME);
			break;
		case R.id.rlGender:

			selectGenderDialog.show();
			break;
		case R.id.rlSelectAge:// 修改年龄
			datePicKDialog.show();
			break;
		case R.id.rlPhone:
			intent.setClass(PersonalInfoActivity.this, CheckPhoneActivity.class);
			intent.putExtra("action", "modifyPhone");

			startActivityForResult(intent, REQUEST_CODE_MODIFY_PHONE);
			break;
		case R.id.rlRealName:
			// The status string means "2" verified, "1" pending and "-1" rejected; any other
			// value, including the default "0", means not verified. Only the rejected and
			// not-verified branches wait for a result, because only the submission form can change
			// the label shown here.
			if (TXShareFileUtil.getInstance().getString("name_auth_status",
					"0").equals("2")) {
				// 已认证
				startActivity(new Intent(PersonalInfoActivity.this,
						RealNameAuthActivity.class));
			} else if (TXShareFileUtil.getInstance().getString(
					"name_auth_status", "0").equals("1")) {
				// 待审核
				intent.setClass(PersonalInfoActivity.this,
						WaitAuditActivaty.class);
				// The car-owner branch below opens the same waiting screen without this extra.
				intent.putExtra("passeng", "passeng");
				startActivity(intent);
			} else if (TXShareFileUtil.getInstance().getString(
					"name_auth_status", "0").equals("-1")) {
				// 未通过
				
				startActivityForResult(new Intent(PersonalInfoActivity.this,
						AddRealNameAuthActivity.class), REQUEST_CODE_REAlNAMEAUTH);
			} else {
				// 未认证
				
				startActivityForResult(new Intent(PersonalInfoActivity.this,
						AddRealNameAuthActivity.class), REQUEST_CODE_REAlNAMEAUTH);
			}

			break;
		case R.id.rlCarOwner:
			if (TXShareFileUtil.getInstance().getString("car_auth_status", "0")
					.equals("2")) {
				// 已认证
				startActivity(new Intent(PersonalInfoActivity.this,
						CarRealAuthResultActivity.class));
			} else if (TXShareFileUtil.getInstance().getString(
					"car_auth_status", "0").equals("1")) {
				// 待审核
				intent.setClass(PersonalInfoActivity.this,
						WaitAuditActivaty.class);
				startActivity(intent);
			} else if (TXShareFileUtil.getInstance().getString(
					"car_auth_status", "0").equals("-1")) {
				// 未通过
				
				startActivityForResult(new Intent(PersonalInfoActivity.this,
						AddCarOwnerAuthActivity.class), REQUEST_CODE_CARAUTH);
			} else {
				// 未认证
				
				startActivityForResult(new Intent(PersonalInfoActivity.this,
						AddCarOwnerAuthActivity.class), REQUEST_CODE_CARAUTH);
			}

			break;
		case R.id.btnYes:
			datePicKDialog.dismiss();
			// The age label shows whatever is stored under "user_age" at this point, with "0" as
			// the default. requestModifyUserInfo then sends that same stored value.
			txtAge.setText(TXShareFileUtil.getInstance().getString("user_age",
					"0"));
			requestModifyUserInfo();
			break;

		case R.id.btnMan:
			selectGenderDialog.dismiss();
			// The sex is stored before the request is built because requestModifyUserInfo reads it
			// from storage; the other order would send the old value.
			TXShareFileUtil.getInstance().putString("user_sex", "0");
			requestModifyUserInfo();
			txtGender.setText("男");
			break;
		case R.id.btnWoman:
			selectGenderDialog.dismiss();
			TXShareFileUtil.getInstance().putString("user_sex", "1");
			requestModifyUserInfo();
			txtGender.setText("女");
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
		// The cast assumes the response object is a JSONObject. Tags other than the two handled
		// here are ignored.
		JSONObject jsonObject = (JSONObject) evt;
		if (requestTag.equals("USER_EDIT")) {
			hideLoading();
			UserInfoBean userInfoBean = new Gson().fromJson(
					jsonObject.toString(), UserInfoBean.class);
			// A code of 1 means success; for any other code the server's msg is shown to the user.
			if (userInfoBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("修改成功");
				EventBus.getDefault().post("update_person_content");
			} else {
				TXToastUtil.getInstatnce().showMessage(userInfoBean.msg);
			}
		} else if (requestTag.equals("UPLOAD_PIC")) {
			UserInfoBean userInfoBean = new Gson().fromJson(jsonObject.toString(), UserInfoBean.class);
			if (userInfoBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("头像上传成功");
				//发送消息刷新
				EventBus.getDefault().post("update_person_content");
				//保存头像地址
				TXShareFileUtil.getInstance().putString("user_head", userInfoBean.data.head);
			}else {
				TXToastUtil.getInstatnce().showMessage(userInfoBean.msg);
			}
		}
	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_personal_info);

	}

	@Override
	public void initData() {
		// An empty "user_head", or a failed load, falls back to optionsHead's pic_user image.
		ImageLoader.getInstance().displayImage(
				TXShareFileUtil.getInstance().getString("user_head", ""),
				imgHead, optionsHead);
		String name = TXShareFileUtil.getInstance().getString("user_name", "");
		txtName.setText(name);
		String age = TXShareFileUtil.getInstance().getString("user_age", "");
		txtAge.setText(age);
		String sex = TXShareFileUtil.getInstance().getString("user_sex", "");
		// Any value other than "1", including an empty one, is shown as male.
		if (sex.equals("0")) {
			txtGender.setText("男");
		} else if (sex.equals("1")) {
			txtGender.setText("女");
		} else {
			txtGender.setText("男");
		}

		// Uses the same status mapping as the click handler. Verified and pending are shown in
		// green, rejected and not verified in red.
		if (TXShareFileUtil.getInstance().getString("name_auth_status", "0")
				.equals("2")) {
			// 已认证
			txtRealName.setText("已认证");
			txtRealName.setTextColor(getResources().getColor(
					R.color.color_0ec560));
		} else if (TXShareFileUtil.getInstance()
				.getString("name_auth_status", "0").equals("1")) {
			// 待审核
			txtRealName.setText("等待审核");
			txtRealName.setTextColor(getResources().getColor(
					R.color.color_0ec560));
		} else if (TXShareFileUtil.getInstance()
				.getString("name_auth_status", "0").equals("-1")) {
			// 未通过

			txtRealName.setText("未通过");
			txtRealName.setTextColor(getResources()
					.getColor(R.color.color_red));
		} else {
			// 未认证
			txtRealName.setText("未认证");
			txtRealName.setTextColor(getResources()
					.getColor(R.color.color_red));
		}

		if (TXShareFileUtil.getInstance().getString("car_auth_status", "0")
				.equals("2")) {
			// 已认证
			txtCarOwner.setText("已认证");
			txtCarOwner.setTextColor(getResources().getColor(
					R.color.color_0ec560));
		} else if (TXShareFileUtil.getInstance()
				.getString("car_auth_status", "0").equals("1")) {
			// 待审核
			txtCarOwner.setText("等待审核");
			txtCarOwner.setTextColor(getResources().getColor(
					R.color.color_0ec560));
		} else if (TXShareFileUtil.getInstance()
				.getString("car_auth_status", "0").equals("-1")) {
			// 未通过
			txtCarOwner.setText("未通过");
			txtCarOwner.setTextColor(getResources()
					.getColor(R.color.color_red));
		} else {
			// 未认证
			txtCarOwner.setText("未认证");
			txtCarOwner.setTextColor(getResources()
					.getColor(R.color.color_red));
		}

		String phone = TXShareFileUtil.getInstance().getString("user_phone", "");
		txtPhone.setText(phone);
	}

	@Override
	public void initView() {
		// pic_user stands in while the head image is loading, when no URL is set, and when loading
		// fails.
		optionsHead = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_user)
				.showImageForEmptyUri(R.drawable.pic_user)
				.showImageOnFail(R.drawable.pic_user).build();
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgHead = (TXRoundedImageView) findViewById(R.id.imgHead);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtName = (TextView) findViewById(R.id.txtName);
		txtAge = (TextView) findViewById(R.id.txtAge);
		txtGender = (TextView) findViewById(R.id.txtGender);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		txtRealName = (TextView) findViewById(R.id.txtRealName);
		txtCarOwner = (TextView) findViewById(R.id.txtCarOwner);
		rlModifyHeadImg = (RelativeLayout) findViewById(R.id.rlModifyHeadImg);
		rlSelectAge = (RelativeLayout) findViewById(R.id.rlSelectAge);
		txtTitle.setText("个人信息");

		findViewById(R.id.rlModifyName).setOnClickListener(this);

		findViewById(R.id.rlGender).setOnClickListener(this);
		findViewById(R.id.rlPhone).setOnClickListener(this);
		findViewById(R.id.rlRealName).setOnClickListener(this);
		findViewById(R.id.rlCarOwner).setOnClickListener(this);
		findViewById(R.id.btnStartImmediately).setOnClickListener(this);
		imgBack.setOnClickListener(this);
		rlModifyHeadImg.setOnClickListener(this);
		rlSelectAge.setOnClickListener(this);
		datePicKDialog = new DatePickDialogUtil(PersonalInfoActivity.this,
				R.style.date_dialog, initStartDateTime);

		selectGenderDialog = new SelectGenderDialog(this, R.style.DialogTheme);
		// A role of 0 hides the car-owner row and 1 shows it. Any other role leaves the row as the
		// layout defines it.
		if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 0) {
			findViewById(R.id.rlCarOwner).setVisibility(View.GONE);

		} else if (TXShareFileUtil.getInstance().getInt("user_role", 0) == 1) {
			findViewById(R.id.rlCarOwner).setVisibility(View.VISIBLE);

		}
		// The button shows only in the "userInfo" flow, which matches how imgBack behaves in
		// onClick.
		if (getIntent().hasExtra("userInfo")) {
			findViewById(R.id.btnStartImmediately).setVisibility(View.VISIBLE);

		} else {
			findViewById(R.id.btnStartImmediately).setVisibility(View.GONE);

		}

	}

	@Override
	public void updateView() {

	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	/**
	 * All three fields are read from storage, not from the views, so callers must store a change
	 * before calling this. Missing values are sent as "" for the name and "0" for the age and sex.
	 * The reply comes back to onResponseSuccess tagged "USER_EDIT".
	 */
	public void requestModifyUserInfo() {
		ModifyUserInfoFactory modifyUserInfoFactory = new ModifyUserInfoFactory();
		modifyUserInfoFactory.setNickName(TXShareFileUtil.getInstance()
				.getString("user_name", ""));
		modifyUserInfoFactory.setAge(TXShareFileUtil.getInstance().getString(
				"user_age", "0"));
		modifyUserInfoFactory.setSex(TXShareFileUtil.getInstance().getString(
				"user_sex", "0"));
		String address = modifyUserInfoFactory
				.getUrlWithQueryString(Constants.URL_USER_EDIT);
		PincheManager.getInstance().makePostRequest(address,
				modifyUserInfoFactory.create(), "USER_EDIT");
	}

	/**
	 * The reply comes back to onResponseSuccess tagged "UPLOAD_PIC", where the returned head URL
	 * is saved.
	 */
	private void uploadPic(File headFile){
		// 上传图片
		UploadPicFactory uploadPicFactory = new UploadPicFactory();
		uploadPicFactory.setHeadFile(headFile);
		String address = uploadPicFactory.getUrlWithQueryString(Constants.URL_UPLOAD_PIC);
		PincheManager.getInstance().makePostRequest(address, uploadPicFactory.create(), "UPLOAD_PIC");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PHOTO:

			if (resultCode == RESULT_OK) {
				// 拍照获得原图，进行截图
				Intent intent = new Intent(PersonalInfoActivity.this,
						CropImageActivity.class);
				// The camera wrote to the file chosen in takePhoto, so the path comes from imgPath
				// and not from data.
				intent.putExtra("path", imgPath);
				intent.putExtra("w", aspectX);// 宽比例
				intent.putExtra("h", aspectY);// 高比例
				startActivityForResult(intent, REQUEST_CROP_HEID);
			}

			break;
		case REQUEST_CODE_SELECE_IMAGE:
			if (resultCode == RESULT_OK) {
				// 相册选取图片，进行截图
				Intent intent = new Intent(PersonalInfoActivity.this,
						CropImageActivity.class);
				// The album screen returns the chosen file in its "path" extra.
				intent.putExtra("path", data.getStringExtra("path"));
				intent.putExtra("w", aspectX);// 宽比例
				intent.putExtra("h", aspectY);// 高比例
				startActivityForResult(intent, REQUEST_CROP_HEID);
			}
			break;
		case REQUEST_CODE_MODIFY_NAME:
			if (resultCode == RESULT_OK) {
				// Only the label is updated here; this method does not write the new name to
				// storage.
				txtName.setText(data.getStringExtra("name"));
			}
			break;
		case REQUEST_CODE_MODIFY_PHONE:
			if (resultCode == RESULT_OK) {
				txtPhone.setText(data.getStringExtra("phone"));
			}
			break;

		case REQUEST_CODE_REAlNAMEAUTH:
			if (resultCode == RESULT_OK) {
				// true means a submission was made, so the label shows pending; false or a missing
				// extra shows not verified. A result other than RESULT_OK leaves the label
				// unchanged.
				boolean isRealNameAuth = data.getBooleanExtra(
						"update_auth", false);
				if (isRealNameAuth) {
					txtRealName.setText("等待审核");
					txtRealName.setTextColor(getResources().getColor(
							R.color.color_0ec560));
				} else {
					txtRealName.setText("未认证");
					txtRealName.setTextColor(getResources().getColor(
							R.color.color_red));
				}
			}
			break;
		case REQUEST_CODE_CARAUTH:

			if (resultCode == RESULT_OK) {

				boolean isCarAuth = data.getBooleanExtra("update_car_auth",
						false);
				if (isCarAuth) {
					txtCarOwner.setText("等待审核");
					txtCarOwner.setTextColor(getResources().getColor(R.color.color_0ec560));
				} else {
					txtCarOwner.setText("未认证");
					txtCarOwner.setTextColor(getResources().getColor(R.color.color_red));
				}
			}
			break;
		case REQUEST_CROP_HEID:
			// The cropped file's path replaces imgPath.
			if (resultCode == RESULT_OK && data != null) {
				imgPath = data.getStringExtra("path");

				Bitmap b = BitmapFactory.decodeFile(imgPath);
				if (b != null) {

					imgHead.setImageBitmap(b);
				} else{
					TXToastUtil.getInstatnce().showMessage("截图失败");
				}
				
				// The upload is sent whether or not the file decoded into a bitmap.
				uploadPic(new File(imgPath));

			}
			break;

		default:
			break;
		}

	}

	/**
	 * whichButton 0 launches the camera and 1 opens the album; any other value does nothing.
	 */
	public ChooseImageDialog.OnAlertSelectId alertSelectListener = new ChooseImageDialog.OnAlertSelectId() {

		final int MMAlertSelect1 = 0;
		final int MMAlertSelect2 = 1;

		@Override
		public void onClick(int whichButton) {
			switch (whichButton) {
			case MMAlertSelect1:
				takePhoto();
				break;
			case MMAlertSelect2:
				Intent intent = new Intent(PersonalInfoActivity.this,
						ImageBucketActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SELECE_IMAGE);

				break;
			}
		}

	};

	/**
	 * The photo file is named after the current time in milliseconds with a ".JPEG" suffix, inside
	 * Constants.IMAGE_DIR. It is created only when external storage is mounted; otherwise the
	 * camera is not launched and no message is shown. Any exception is printed and swallowed.
	 */
	private void takePhoto() {
		try {
			// 调用系统相机
			Intent openCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			File file = null;

			// 判断存储卡是否可用，存储照片文件
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				TXFileUtils.createDir(Constants.IMAGE_DIR);
				file = new File(Constants.IMAGE_DIR
						+ String.valueOf(System.currentTimeMillis()) + ".JPEG");
			}
			if (file != null) {
				// imgPath is set before the camera starts so that onActivityResult knows which
				// file to crop.
				imgPath = file.getPath();
				Uri photoUri = Uri.fromFile(file);
				openCameraIntent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				// MediaStore reads this size limit in bytes, so 102400 is 100 KB.
				openCameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,
						102400);
				startActivityForResult(openCameraIntent, REQUEST_CODE_TAKE_PHOTO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.btnMan) {
			TXShareFileUtil.getInstance().putString("user_sex", "0");
			requestModifyUserInfo();
			txtGender.setText("男");
			selectGenderDialog.dismiss();
		}
		if (checkedId == R.id.btnWoman) {
			TXShareFileUtil.getInstance().putString("user_sex", "1");
			requestModifyUserInfo();
			txtGender.setText("女");
			selectGenderDialog.dismiss();
		}

	}


}
