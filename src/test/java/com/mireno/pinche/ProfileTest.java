/*
 * Drives the profile screens against the stub server: avatar, name, gender, age, phone change, and
 * real-name and car-owner verification, each checked both on screen and on the server's user
 * record. Photos are written as solid-colour JPEGs into the emulated Pictures folder and chosen
 * through the app's gallery picker by pick(). Whether they show up is judged by shows(), which
 * samples the centre pixel. Results between screens are handed back by hand with receiveResult,
 * using the intent that peek() saw before next() took the screen. sdCard runs before every test,
 * so the app folders and image permission are in place.
 */
package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireno.ImageLibray.CropImageActivity;
import com.mireno.ImageLibray.ImageBucketActivity;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.activity.AddCarOwnerAuthActivity;
import com.mireno.pinche.activity.AddRealNameAuthActivity;
import com.mireno.pinche.activity.CarRealAuthResultActivity;
import com.mireno.pinche.activity.CheckPhoneActivity;
import com.mireno.pinche.activity.HomeActivity;
import com.mireno.pinche.activity.ModifyNameActivity;
import com.mireno.pinche.activity.PersonalInfoActivity;
import com.mireno.pinche.activity.RealNameAuthActivity;
import com.mireno.pinche.activity.WaitAuditActivaty;
import com.mireno.pinche.manager.PincheManager;
import com.mireno.pinche.stub.Db;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** My profile: photo, name, gender, age, phone, and real-name and car-owner verification. */
public class ProfileTest extends AppTestBase {

    /** A phone with its SD card mounted (the app makes its folders there) and gallery access granted. */
    @Before
    public void sdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PincheManager.getInstance().createAppDir(RuntimeEnvironment.getApplication());
        // The picker lists photos only with this permission, and pick() fails if the photo it
        // wrote is not listed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void photoFromGalleryOrCameraIsCroppedUploadedAndShown() throws Exception {
        Db.User u = signIn("13790000001", Db.ROLE_PASSENGER);
        HomeActivity home = start(HomeActivity.class, new Intent());
        // The personal centre's view is kept, so it can be checked later that its avatar updates
        // as well.
        View mine = mine(home).getView();
        mine.findViewById(R.id.rlRoot).performClick();
        PersonalInfoActivity p = next(home, PersonalInfoActivity.class);

        String photo = photo("gallery.jpg", 300, 200, Color.BLUE);
        // A gallery pick for the avatar leads to the crop screen, asked through its w and h extras
        // for a 1:1 ratio.
        Intent crop = pick(p, R.id.rlModifyHeadImg, photo);
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(1, crop.getIntExtra("w", 0));
        assertEquals(1, crop.getIntExtra("h", 0));
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Confirming the crop writes a file whose path comes back in the result. A 1:1 crop of the
        // 300×200 photo must be square.
        click(c, CropImageActivity.ID_OK);
        String cropped = shadowOf(c).getResultIntent().getStringExtra("path");
        Bitmap square = android.graphics.BitmapFactory.decodeFile(cropped);
        assertEquals(square.getWidth(), square.getHeight());
        // Handing the crop result to the profile screen starts the upload. The server stores the
        // avatar, and the app keeps the same value under user_head.
        shadowOf(p).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        waitUntil(() -> "头像上传成功".equals(toast()));
        assertNotNull(u.avatar);
        assertEquals(u.avatar, TXShareFileUtil.getInstance().getString("user_head", ""));
        assertTrue(shows((ImageView) p.findViewById(R.id.imgHead), Color.BLUE));
        ImageView avatar = (ImageView) mine.findViewById(R.id.imgAvatar);
        // The centre's avatar updates on its own, so it is waited for rather than checked at once.
        waitUntil(() -> shows(avatar, Color.BLUE));

        // The camera writes its shot where the screen asked, and that file goes to the crop.
        p.findViewById(R.id.rlModifyHeadImg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtTakePhoto).performClick();
        Intent camera = shadowOf(p).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 200×300 red shot is written at the path the camera was given, and RESULT_OK comes back
        // with no data, as a camera writing to EXTRA_OUTPUT returns. The crop must then be opened
        // on that same path.
        photoAt(new File(out.getPath()), 200, 300, Color.RED);
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop2 = shadowOf(p).getNextStartedActivity();
        assertEquals(out.getPath(), crop2.getStringExtra("path"));
    }

    @Test
    public void anEmptyNameIsKeptAndLaterChangesAreSaved() {
        Db.User u = signIn("13790000009", Db.ROLE_PASSENGER);
        PersonalInfoActivity p = start(PersonalInfoActivity.class, new Intent());
        click(p, R.id.rlModifyName);
        ModifyNameActivity m = next(p, ModifyNameActivity.class);
        // A single space typed as the name ends up stored as an empty nickname.
        type(m, R.id.edtName, " ");
        click(m, R.id.txtMore);
        waitUntil(() -> "".equals(u.nickname));
        // Changing gender afterwards still reaches the server.
        click(p, R.id.rlGender);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWoman).performClick();
        waitUntil(() -> u.gender == 1);
    }

    @Test
    public void nameGenderAndAgeAreSaved() {
        Db.User u = signIn("13790000002", Db.ROLE_PASSENGER);
        PersonalInfoActivity p = start(PersonalInfoActivity.class, new Intent());

        click(p, R.id.rlModifyName);
        // peek leaves the intent queued for next() and keeps it for the receiveResult call that
        // hands the name back.
        Intent toName = peek(p);
        ModifyNameActivity m = next(p, ModifyNameActivity.class);
        // Seven characters go past the limit the toast states, so the name is refused. The
        // two-character name then passes.
        type(m, R.id.edtName, "小明同学的车子");
        click(m, R.id.txtMore);
        assertEquals("姓名最多为6个字符", toast());
        type(m, R.id.edtName, "小明");
        click(m, R.id.txtMore);
        shadowOf(p).receiveResult(toName, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        waitUntil(() -> "小明".equals(u.nickname));
        assertEquals("小明", text(p, R.id.txtName));

        click(p, R.id.rlGender);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWoman).performClick();
        // Gender 1 is shown as 女. The nickname check after it shows that the gender update left
        // the name alone.
        waitUntil(() -> u.gender == 1);
        assertEquals("女", text(p, R.id.txtGender));
        assertEquals("小明", u.nickname);

        click(p, R.id.rlSelectAge);
        Dialog ages = ShadowDialog.getLatestDialog();
        // The wheel has no height until it is laid out, and the drag distance is worked out from
        // that height.
        waitUntil(() -> ages.findViewById(R.id.pvYear).getHeight() > 0);
        View years = ages.findViewById(R.id.pvYear);
        // The drag is a fifth of the wheel's height times 30, for example 1500 px for a 250 px
        // wheel. Afterwards the dialog title must read 30.
        drag(years, years.getHeight() / 5f * 30);
        assertEquals("30", ((TextView) ages.findViewById(R.id.txtDialogTitle)).getText().toString());
        ages.findViewById(R.id.btnYes).performClick();
        waitUntil(() -> u.age == 30);
        assertEquals("30", text(p, R.id.txtAge));
        assertEquals(1, u.gender);
    }

    @Test
    public void phoneIsChangedWithACodeToTheNewNumber() {
        Db.User u = signIn("13790000003", Db.ROLE_PASSENGER);
        PersonalInfoActivity p = start(PersonalInfoActivity.class, new Intent());
        click(p, R.id.rlPhone);
        Intent toPhone = peek(p);
        CheckPhoneActivity c = next(p, CheckPhoneActivity.class);
        assertEquals("更换手机", text(c, R.id.txtTitle));
        String phone = "13790000033";
        type(c, R.id.edtPhone, phone);
        click(c, R.id.btnGetValCode);
        // The code is read from the stub server's SMS table for the new number, as a text message
        // would bring it.
        waitUntil(() -> server.db.smsCodes.get(phone) != null);
        type(c, R.id.edtValCode, server.db.smsCodes.get(phone));
        click(c, R.id.btnOk);
        waitUntil(() -> "手机号更换成功".equals(toast()));
        assertEquals(phone, u.phone);
        // Handing back the check screen's result makes the profile row show the new number.
        shadowOf(p).receiveResult(toPhone, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals(phone, text(p, R.id.txtPhone));
    }

    @Test
    public void realNameIsSentAuditedAndShown() throws Exception {
        Db.User u = signIn("13790000004", Db.ROLE_PASSENGER);
        PersonalInfoActivity p = start(PersonalInfoActivity.class, new Intent());
        assertEquals("未认证", text(p, R.id.txtRealName));
        click(p, R.id.rlRealName);
        Intent toAuth = peek(p);
        AddRealNameAuthActivity a = next(p, AddRealNameAuthActivity.class);

        // Checks run in order: name, ID format, then photo. Each missing piece gives its own
        // toast. The 16-digit number is refused and the 18-character one ending in X is accepted.
        click(a, R.id.btnSubmit);
        assertEquals("真实姓名不能为空", toast());
        type(a, R.id.edtName, "王小明");
        type(a, R.id.edtIDCard, "1101051949123100");
        click(a, R.id.btnSubmit);
        assertEquals("请输入正确的身份证号码", toast());
        type(a, R.id.edtIDCard, "11010519491231002X");
        click(a, R.id.btnSubmit);
        assertEquals("请上传身份证图片", toast());
        // the camera opened and cancelled gives no photo
        click(a, R.id.imgAddPhoto);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtTakePhoto).performClick();
        // A cancelled camera gives no photo, so the photo is still required below.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Toasts are cleared so the next toast() reads the one from this submit, not the identical
        // earlier one.
        ShadowToast.reset();
        click(a, R.id.btnSubmit);
        assertEquals("请上传身份证图片", toast());
        assertEquals(Db.AUTH_NONE, u.realNameStatus);

        // For the ID card the gallery pick opens no crop screen, so pick returns null and the
        // photo shows right away.
        Intent none = pick(a, R.id.imgAddPhoto, photo("idcard.jpg", 320, 200, Color.GREEN));
        assertEquals(null, none);
        assertTrue(shows((ImageView) a.findViewById(R.id.imgAddPhoto), Color.GREEN));
        click(a, R.id.btnSubmit);
        waitUntil(() -> "提交成功".equals(toast()));
        assertEquals(Db.AUTH_VERIFIED, u.realNameStatus);
        assertNotNull(u.idCardPic);
        // The result carries update_auth true, which turns the row to awaiting audit once it is
        // handed back.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("update_auth", false));
        shadowOf(p).receiveResult(toAuth, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals("等待审核", text(p, R.id.txtRealName));

        click(p, R.id.rlRealName);
        RealNameAuthActivity r = next(p, RealNameAuthActivity.class);
        assertEquals("真实姓名：王小明", text(r, R.id.txtRealName));
        // The ID shown keeps the first six and last four characters and masks the rest.
        assertEquals("身份证号：110105********002X", text(r, R.id.txtIdCard));
        waitUntil(() -> shows((ImageView) r.findViewById(R.id.imgIdCard), Color.GREEN));

        // a second submission (from a screen opened before the first was audited) shows the server's refusal
        AddRealNameAuthActivity again = start(AddRealNameAuthActivity.class, new Intent());
        type(again, R.id.edtName, "王小明");
        type(again, R.id.edtIDCard, "11010519491231002X");
        pick(again, R.id.imgAddPhoto, photo("idcard.jpg", 320, 200, Color.GREEN));
        click(again, R.id.btnSubmit);
        waitUntil(() -> "您已通过实名认证".equals(toast()));
    }

    @Test
    public void carOwnerIsSentAuditedAndShown() throws Exception {
        Db.User u = signIn("13790000005", Db.ROLE_OWNER);
        PersonalInfoActivity p = start(PersonalInfoActivity.class, new Intent());
        // The car-owner row is visible for a user signed in as an owner.
        assertEquals(View.VISIBLE, p.findViewById(R.id.rlCarOwner).getVisibility());
        click(p, R.id.rlCarOwner);
        Intent toAuth = peek(p);
        AddCarOwnerAuthActivity a = next(p, AddCarOwnerAuthActivity.class);
        type(a, R.id.edtCarBrand, "大众");
        type(a, R.id.edtCarType, "朗逸");
        type(a, R.id.edtCarNumber, "京A12345");
        // With the text filled in but no photos, the driving-licence photo is asked for first.
        click(a, R.id.btnSubmit);
        assertEquals("请上传驾驶证照片", toast());
        // Each picture gets its own colour, so the result screen can be checked image by image.
        pick(a, R.id.imgDrivePic, photo("drive.jpg", 300, 200, Color.RED));
        pick(a, R.id.imgCarPic, photo("car.jpg", 300, 200, Color.GREEN));
        pick(a, R.id.imgTravelPic, photo("travel.jpg", 300, 200, Color.BLUE));
        click(a, R.id.btnSubmit);
        waitUntil(() -> "提交成功".equals(toast()));
        assertEquals(Db.AUTH_VERIFIED, u.carStatus);
        assertEquals("京A12345", u.carNumber);
        shadowOf(p).receiveResult(toAuth, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals("等待审核", text(p, R.id.txtCarOwner));

        click(p, R.id.rlCarOwner);
        CarRealAuthResultActivity r = next(p, CarRealAuthResultActivity.class);
        assertEquals("车辆品牌:大众", text(r, R.id.txtCarBrand));
        assertEquals("车辆型号:朗逸", text(r, R.id.txtCarMode));
        assertEquals("车牌号:京A12345", text(r, R.id.txtCarNum));
        waitUntil(() -> shows((ImageView) r.findViewById(R.id.imgCarDriviesDicense), Color.RED)
                && shows((ImageView) r.findViewById(R.id.imgCarPic), Color.GREEN)
                && shows((ImageView) r.findViewById(R.id.imgCarDrivingDicense), Color.BLUE));
    }

    @Test
    public void pendingVerificationsWaitForTheAudit() {
        Db.User u = signIn("13790000006", Db.ROLE_OWNER);
        // Both statuses are set to pending on the server record before home loads.
        u.realNameStatus = Db.AUTH_PENDING;
        u.carStatus = Db.AUTH_PENDING;
        HomeActivity home = start(HomeActivity.class, new Intent());
        // Home reads the profile and stores car_auth_status locally. The wait makes sure it has
        // done so before the profile screen opens.
        waitUntil(() -> "1".equals(TXShareFileUtil.getInstance().getString("car_auth_status", "")));
        mine(home).getView().findViewById(R.id.imgNext).performClick();
        PersonalInfoActivity p = next(home, PersonalInfoActivity.class);
        assertEquals("等待审核", text(p, R.id.txtRealName));
        assertEquals("等待审核", text(p, R.id.txtCarOwner));
        click(p, R.id.rlRealName);
        // With pending statuses, both rows open the same waiting screen, and its title names which
        // verification is waiting.
        assertEquals("实名认证", text(next(p, WaitAuditActivaty.class), R.id.txtTitle));
        click(p, R.id.rlCarOwner);
        assertEquals("车主认证", text(next(p, WaitAuditActivaty.class), R.id.txtTitle));
    }

    // --- helpers ---

    /** The intent the screen started last, left for next() to take. */
    private static Intent peek(Activity a) {
        // peekNextStartedActivity does not remove the intent, so next() can still take it.
        Intent it = shadowOf(a).peekNextStartedActivity();
        assertNotNull(it);
        return it;
    }


    /**
     * Taps the photo row, picks the gallery, taps the photo in the picker and hands its result
     * back; returns what the screen starts next (or null).
     */
    private static Intent pick(Activity host, int row, String path) {
        click(host, row);
        // Chooses the gallery in the photo dialog. The picker is then built from the intent the
        // host started.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtPickPhoto).performClick();
        Intent toBucket = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageBucketActivity.class.getName(), toBucket.getComponent().getClassName());
        ImageBucketActivity b = Robolectric.buildActivity(ImageBucketActivity.class, toBucket).setup().get();
        GridView grid = (GridView) b.findViewById(ImageBucketActivity.ID_GRID);
        int at = -1;
        // Scans every grid item for the path. The last match wins, and the assert fails if the
        // photo is not listed.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (path.equals(grid.getAdapter().getItem(i))) {
                at = i;
            }
        }
        assertTrue(at >= 0);
        grid.performItemClick(null, at, at);
        assertEquals(path, shadowOf(b).getResultIntent().getStringExtra("path"));
        // The picker's result goes back to the host by hand. Whatever the host starts in reply, a
        // crop screen or nothing, is returned.
        shadowOf(host).receiveResult(toBucket, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        return shadowOf(host).getNextStartedActivity();
    }

    /** A photo in the device's Pictures folder, as a gallery holds it. */
    private static String photo(String name, int w, int h, int color) throws Exception {
        // Photos go into the public Pictures folder, created if absent, where pick() expects the
        // picker to list them.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File f = new File(dir, name);
        photoAt(f, w, h, color);
        return f.getAbsolutePath();
    }

    private static void photoAt(File f, int w, int h, int color) throws Exception {
        f.getParentFile().mkdirs();
        // A bitmap of one solid colour, saved as JPEG at quality 95, so any pixel read back is
        // close to that colour.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The view shows a bitmap whose centre is close to the colour. */
    private static boolean shows(ImageView v, int color) {
        Drawable d = v.getDrawable();
        // Returns false while the view holds no bitmap yet, so a waitUntil keeps polling.
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Only the centre pixel is sampled. Each channel may be off by less than 40 to allow for
        // JPEG loss, so blue (0,0,255) accepts (10,5,230).
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
                && Math.abs(Color.blue(p) - Color.blue(color)) < 40;
    }

    /** A finger drags the wheel down by dy pixels. */
    private static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        // Down at the centre, one move by dy 50 ms later, and up at the moved spot 100 ms after
        // the start. All three events share the same downTime.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
