/*
 * Collects a real name, an ID number and an ID photo, and submits them for identity verification.
 * The photo comes from ChooseImageDialog, either from the camera through takePhoto or from
 * ImageBucketActivity. onActivityResult stores the image path in imgPath and shows a scaled
 * preview. On submit the inputs are validated, the image is compressed into a new timestamped JPEG
 * under Constants.IMAGE_DIR, and submitCheck posts it with the tag USER_AUTHOR. A successful reply
 * saves the returned profile values to shared preferences, posts "update_person_content" on
 * EventBus, and finishes with update_auth set to true.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mireno.ImageLibray.ImageBucketActivity;
import com.mireno.android.util.TXFileUtils;
import com.mireno.android.util.TXImageUtil;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.util.TXToastUtil;
import com.mireno.pinche.Constants;
import com.mireno.pinche.R;
import com.mireno.pinche.custom.ChooseImageDialog;
import com.mireno.pinche.factory.IDCardAuthFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.UserInfoBean;
import com.mireno.pinche.util.AndroidUtil;
import com.mireno.pinche.util.TXBmpUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class AddRealNameAuthActivity extends BaseActivity {
	/**
	 * These request codes send onActivityResult to the camera branch or the gallery branch.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO = 1;
	private static final int REQUEST_CODE_SELECE_IMAGE = 2;
	private TextView txtTitle;
	private ImageView imgAddPhoto;
	private EditText edtName;
	private EditText edtIDCard;
	/**
	 * An empty value means no photo has been chosen. A camera shot sets it on result from
	 * photoPath, and a gallery pick sets it on result.
	 */
	private String imgPath = "";
	/**
	 * The file takePhoto asks the camera to write, taken as the photo only when the camera returns
	 * RESULT_OK.
	 */
	private String photoPath = "";
	/**
	 * Holds the compressed image bytes. They are filled on submit just before being written to a
	 * new file.
	 */
	private byte[] imgByte;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			// Back also returns RESULT_OK, but with update_auth false so the caller knows nothing
			// changed.
			Intent intent = new Intent();
			intent.putExtra("update_auth", false);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.imgAddPhoto:
			ChooseImageDialog.showAlert(this, alertSelectListener, null);
			break;
		case R.id.btnSubmit:
			String name = edtName.getText().toString().trim();
			String idCard = edtIDCard.getText().toString().trim();
			// Checks run in order: name, then ID length, then photo. The first failure shows a
			// message and returns before loading is shown.
			if (name.length() == 0) {
				TXToastUtil.getInstatnce().showMessage("真实姓名不能为空");
				return;
			}
			// Only the length is checked. For example, 17 or 19 characters are rejected and any 18
			// characters pass.
			if (idCard.length() != 18) {
				TXToastUtil.getInstatnce().showMessage("请输入正确的身份证号码");
				return;
			}
			if (imgPath.length() == 0) {
				TXToastUtil.getInstatnce().showMessage("请上传身份证图片");
				return;
			}
			showLoadingAndStay();
			// The bytes are compressed from imgPath. createDir runs before the write so the target
			// folder exists. The file name is the current time in milliseconds plus ".JPEG".
			imgByte = TXImageUtil.compressImageFromFile(imgPath);
			TXFileUtils.createDir(Constants.IMAGE_DIR);
			File file = writeImageToDisk(imgByte, Constants.IMAGE_DIR+System.currentTimeMillis() + ".JPEG");
			submitCheck(file);
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the bytes to fileName. Any exception is only printed, and the File is still returned,
	 * so the caller gets the path whether or not the write finished.
	 */
	public static File writeImageToDisk(byte[] img, String fileName) {
		File file = null;
		try {
			file = new File(fileName);
			FileOutputStream fops = new FileOutputStream(file);
			fops.write(img);
			fops.flush();
			fops.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onResponseSuccess(String requestTag, Object evt) {
		// Loading is hidden for every tag before the reply is parsed.
		hideLoading();
		JSONObject jsonObject = (JSONObject) evt;
		if (requestTag.equals("USER_AUTHOR")) {
			Gson gson = new Gson();
			UserInfoBean userInfoBean = gson.fromJson(jsonObject.toString(), UserInfoBean.class);
			if (userInfoBean.code == 1) {
				TXToastUtil.getInstatnce().showMessage("提交成功");
				// The saved name, ID number, photo and status overwrite the stored profile values,
				// so other screens that read these keys see the server's versions.
				TXShareFileUtil.getInstance().putString("real_name", userInfoBean.data.name);
				TXShareFileUtil.getInstance().putString("id_card", userInfoBean.data.id_num);
				TXShareFileUtil.getInstance().putString("id_photo", userInfoBean.data.id_photo);
				TXShareFileUtil.getInstance().putString("name_auth_status", userInfoBean.data.id_auth_status);
				// Subscribers to this string event can refresh their displayed profile.
				EventBus.getDefault().post("update_person_content");
				Intent intent = new Intent();
				intent.putExtra("update_auth", true);
				// update_auth true tells the caller that verification data changed.
				setResult(RESULT_OK, intent);
				finish();
			} else {
				TXToastUtil.getInstatnce().showMessage(userInfoBean.msg);
			}
		}

	}

	@Override
	public void setContentView() {
		setContentView(R.layout.activity_add_real_name_auth);
	}

	@Override
	public void initData() {
		txtTitle.setText("实名认证");

	}

	@Override
	public void initView() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		imgAddPhoto = (ImageView) findViewById(R.id.imgAddPhoto);
		edtName = (EditText) findViewById(R.id.edtName);
		edtIDCard = (EditText) findViewById(R.id.edtIDCard);
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.btnSubmit).setOnClickListener(this);
		imgAddPhoto.setOnClickListener(this);
	}

	@Override
	public void updateView() {
	}

	@Override
	public boolean handleAsynMsg(Message msg) {
		return false;
	}

	private void submitCheck(File file) {
		IDCardAuthFactory idCardAuthFactory = new IDCardAuthFactory();
		// The name and ID are read again from the fields, trimmed, just as in the checks that
		// passed in onClick.
		idCardAuthFactory.setRealName(edtName.getText().toString().trim());
		idCardAuthFactory.setIDCard(edtIDCard.getText().toString().trim());
		idCardAuthFactory.setIDCardPic(file);

		String address = idCardAuthFactory.getUrlWithQueryString(Constants.URL_USER_AUTHOR);
		PincheManager.getInstance().makePostRequest(address, idCardAuthFactory.create(), "USER_AUTHOR");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				// The camera saved to the photoPath chosen in takePhoto. The preview is decoded
				// toward 140x100 dp.
				imgPath = photoPath;
				imgAddPhoto.setImageBitmap(TXBmpUtil.calculateInSampleSize(imgPath, AndroidUtil.dip2px(this, 140), AndroidUtil.dip2px(this, 100)));
			}
			break;

		case REQUEST_CODE_SELECE_IMAGE:
			if (resultCode == RESULT_OK) {
				// The gallery screen returns the chosen file's path in the "path" extra.
				imgPath = data.getStringExtra("path");
				imgAddPhoto.setImageBitmap(TXBmpUtil.calculateInSampleSize(imgPath, AndroidUtil.dip2px(this, 140), AndroidUtil.dip2px(this, 100)));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 从相机获取图片
	 */
	private void takePhoto() {
		try {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = null;
			// A target file is made only when external storage is mounted. Otherwise file stays
			// null and the camera is not started.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				TXFileUtils.createDir(Constants.IMAGE_DIR);
				file = new File(Constants.IMAGE_DIR + System.currentTimeMillis() + ".JPEG");
			}
			if (file != null) {
				// photoPath is recorded before launch because the camera result carries no path.
				// onActivityResult copies it into imgPath.
				photoPath = file.getPath();
				Uri imageUri = Uri.fromFile(file);
				cameraIntent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				// The size limit is 1024 * 100 = 102400 bytes.
				cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 100);

				startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the choice from ChooseImageDialog. CAMERA calls takePhoto and GALLERY opens
	 * ImageBucketActivity. Any other button value does nothing.
	 */
	public ChooseImageDialog.OnAlertSelectId alertSelectListener = new ChooseImageDialog.OnAlertSelectId() {
		@Override
		public void onClick(int whichButton) {
			switch (whichButton) {
			case ChooseImageDialog.CAMERA:
				takePhoto();
				break;
			case ChooseImageDialog.GALLERY: {
				Intent intent = new Intent(AddRealNameAuthActivity.this, ImageBucketActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SELECE_IMAGE);
			}
				break;
			}
		}
	};
}
