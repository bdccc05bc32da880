/*
 * Collects car brand, model, plate and three document photos, then posts them in one request
 * through PincheManager. Each photo slot is filled through a chooser dialog: choosePhoto records
 * currentSlot, and the camera or gallery result reaches onActivityResult, which stores the path in
 * imgPaths and shows a preview. submit validates the form and compresses the photos. The reply
 * arrives in onResponseSuccess under the tag "CAR_OWNER_AUTH", and on success the screen caches
 * the car fields in prefs, notifies other screens over EventBus and closes.
 */
package com.mireno.pinche.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import com.mireno.pinche.factory.CarAuthFactory;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.model.UserInfoBean;
import com.mireno.pinche.util.AndroidUtil;
import com.mireno.pinche.util.TXBmpUtil;

import org.json.JSONObject;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * Car owner verification: brand, model, plate and photos of the driving licence, the car and the
 * vehicle licence, uploaded together. Returns RESULT_OK with "update_car_auth" (true once
 * submitted) and caches the returned car fields.
 */
public class AddCarOwnerAuthActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_SELECE_IMAGE = 2;
    /**
     * Slot indexes shared by imgSlots, imgPaths and MISSING_PHOTO, whose prompts follow the same
     * order.
     */
    private static final int SLOT_DRIVE = 0;
    private static final int SLOT_CAR = 1;
    private static final int SLOT_TRAVEL = 2;
    private static final String[] MISSING_PHOTO = {"请上传驾驶证照片", "请上传车辆照片", "请上传行驶证照片"};

    private EditText edtCarBrand;
    private EditText edtCarType;
    private EditText edtCarNumber;
    private ImageView[] imgSlots = new ImageView[3];
    /** Chosen photo per slot; empty means none yet. */
    private String[] imgPaths = {"", "", ""};
    /**
     * The slot that a pending camera or gallery result belongs to. It is set before the chooser
     * opens and read when the result comes back.
     */
    private int currentSlot;
    /**
     * The file the camera was told to write to; onActivityResult takes the camera photo's path
     * from here, not from the result intent.
     */
    private String cameraPath = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.imgBack:
            // Leaving by the back arrow still returns RESULT_OK, with the flag false so the caller
            // knows nothing was submitted.
            Intent intent = new Intent();
            intent.putExtra("update_car_auth", false);
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.imgDrivePic:
            choosePhoto(SLOT_DRIVE);
            break;
        case R.id.imgCarPic:
            choosePhoto(SLOT_CAR);
            break;
        case R.id.imgTravelPic:
            choosePhoto(SLOT_TRAVEL);
            break;
        case R.id.btnSubmit:
            submit();
            break;
        default:
            break;
        }
    }

    private void choosePhoto(int slot) {
        currentSlot = slot;
        ChooseImageDialog.showAlert(this, alertSelectListener, null);
    }

    /**
     * Checks run in form order and stop at the first failure, so the user sees one prompt at a
     * time: brand, model, plate, then the photos in slot order.
     */
    private void submit() {
        String brand = edtCarBrand.getText().toString().trim();
        String type = edtCarType.getText().toString().trim();
        String number = edtCarNumber.getText().toString().trim();
        if (brand.length() == 0) {
            TXToastUtil.getInstatnce().showMessage("请输入车辆品牌");
            return;
        }
        if (type.length() == 0) {
            TXToastUtil.getInstatnce().showMessage("请输入车辆型号");
            return;
        }
        if (number.length() == 0) {
            TXToastUtil.getInstatnce().showMessage("请输入车牌号码");
            return;
        }
        for (int i = 0; i < imgPaths.length; i++) {
            if (imgPaths[i].length() == 0) {
                TXToastUtil.getInstatnce().showMessage(MISSING_PHOTO[i]);
                return;
            }
        }
        // The loading indicator stays until onResponseSuccess hides it for this request's tag.
        showLoadingAndStay();
        CarAuthFactory factory = new CarAuthFactory();
        factory.setCarBrand(brand);
        factory.setCarType(type);
        factory.setCarNumber(number);
        factory.setDrivePic(compressed(SLOT_DRIVE));
        factory.setCarPic(compressed(SLOT_CAR));
        factory.setTravelPic(compressed(SLOT_TRAVEL));
        // The address carries the factory's query string and create() supplies the post, while the
        // tag routes the reply back to onResponseSuccess.
        String address = factory.getUrlWithQueryString(Constants.URL_CAR_OWNER_AUTH);
        PincheManager.getInstance().makePostRequest(address, factory.create(), "CAR_OWNER_AUTH");
    }

    /**
     * A compressed copy under IMAGE_DIR, or the original file when it cannot be compressed.
     */
    private File compressed(int slot) {
        // Falls back to the original photo when compression yields nothing or the written copy is
        // missing or empty, so the upload always gets some file. Copies are named by the current
        // time plus "_" and the slot, so the three copies made in the same millisecond still get
        // different names.
        String path = imgPaths[slot];
        byte[] bytes = TXImageUtil.compressImageFromFile(path);
        if (bytes == null) {
            return new File(path);
        }
        TXFileUtils.createDir(Constants.IMAGE_DIR);
        File file = AddRealNameAuthActivity.writeImageToDisk(bytes,
                Constants.IMAGE_DIR + System.currentTimeMillis() + "_" + slot + ".JPEG");
        return file != null && file.length() > 0 ? file : new File(path);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onResponseSuccess(String requestTag, Object evt) {
        // Replies for other tags are ignored here and leave the loading indicator as it is.
        if (!requestTag.equals("CAR_OWNER_AUTH")) {
            return;
        }
        hideLoading();
        UserInfoBean bean = new Gson().fromJson(evt.toString(), UserInfoBean.class);
        // A code of 1 means accepted. Any other code shows the server's msg and keeps the screen
        // open for another try.
        if (bean.code == 1) {
            TXToastUtil.getInstatnce().showMessage("提交成功");
            if (bean.data != null) {
                // The first three keys are the ones initData reads to prefill the form on a later
                // visit.
                putPref("car_brand", bean.data.car_brand);
                putPref("car_mode", bean.data.car_mode);
                putPref("car_num", bean.data.car_num);
                putPref("car_pic", bean.data.car_pic);
                putPref("drivies_license", bean.data.drivies_license);
                putPref("driving_license", bean.data.driving_license);
                putPref("car_auth_status", bean.data.car_auth_status);
            }
            // Other screens learn of the change through this string event on the default bus,
            // besides the result returned below.
            EventBus.getDefault().post("update_person_content");
            Intent intent = new Intent();
            intent.putExtra("update_car_auth", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            TXToastUtil.getInstatnce().showMessage(bean.msg);
        }
    }

    /**
     * Null fields are skipped, so a reply missing a value leaves the cached one in place.
     */
    private static void putPref(String key, String value) {
        if (value != null) {
            TXShareFileUtil.getInstance().putString(key, value);
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_add_car_owner_auth);
    }

    @Override
    public void initView() {
        edtCarBrand = (EditText) findViewById(R.id.edtCarBrand);
        edtCarType = (EditText) findViewById(R.id.edtCarType);
        edtCarNumber = (EditText) findViewById(R.id.edtCarNumber);
        imgSlots[SLOT_DRIVE] = (ImageView) findViewById(R.id.imgDrivePic);
        imgSlots[SLOT_CAR] = (ImageView) findViewById(R.id.imgCarPic);
        imgSlots[SLOT_TRAVEL] = (ImageView) findViewById(R.id.imgTravelPic);
        for (ImageView img : imgSlots) {
            img.setOnClickListener(this);
        }
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.btnSubmit).setOnClickListener(this);
    }

    @Override
    public void initData() {
        ((TextView) findViewById(R.id.txtTitle)).setText("车主认证");
        // Prefills the form from cached prefs, and leaves a field empty when nothing is cached.
        edtCarBrand.setText(TXShareFileUtil.getInstance().getString("car_brand", ""));
        edtCarType.setText(TXShareFileUtil.getInstance().getString("car_mode", ""));
        edtCarNumber.setText(TXShareFileUtil.getInstance().getString("car_num", ""));
    }

    @Override
    public void updateView() {
    }

    @Override
    public boolean handleAsynMsg(Message msg) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera or gallery leaves the slot's earlier photo and path unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        String path = null;
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            path = cameraPath;
        } else if (requestCode == REQUEST_CODE_SELECE_IMAGE && data != null) {
            path = data.getStringExtra("path");
        }
        if (!TextUtils.isEmpty(path)) {
            // Uses the slot saved by choosePhoto, and the preview bitmap is requested at a size of
            // 140 by 100 dp.
            imgPaths[currentSlot] = path;
            imgSlots[currentSlot].setImageBitmap(TXBmpUtil.calculateInSampleSize(path,
                    AndroidUtil.dip2px(this, 140), AndroidUtil.dip2px(this, 100)));
        }
    }

    private void takePhoto() {
        try {
            // Without mounted external storage, the camera is not opened and nothing happens.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return;
            }
            TXFileUtils.createDir(Constants.IMAGE_DIR);
            File file = new File(Constants.IMAGE_DIR + System.currentTimeMillis() + ".JPEG");
            // Saved before launching so that onActivityResult can find the photo the camera writes
            // to this file.
            cameraPath = file.getPath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooser callback: the camera button goes through takePhoto and the gallery button opens
     * ImageBucketActivity; any other button does nothing.
     */
    public ChooseImageDialog.OnAlertSelectId alertSelectListener = new ChooseImageDialog.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {
            if (whichButton == ChooseImageDialog.CAMERA) {
                takePhoto();
            } else if (whichButton == ChooseImageDialog.GALLERY) {
                startActivityForResult(new Intent(AddCarOwnerAuthActivity.this, ImageBucketActivity.class),
                        REQUEST_CODE_SELECE_IMAGE);
            }
        }
    };
}
