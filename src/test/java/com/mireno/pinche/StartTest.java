/*
 * Checks the app's first screens end to end through the base class's helpers: where the splash
 * routes, the welcome pager, SMS login, the agreement page and the role choice. Each test acts on
 * screens and then checks three things: which screen the app asks for next, what it stored in
 * TXShareFileUtil preferences, and what the test server's server.db recorded. Server replies
 * arrive off the main thread, so results are polled with waitUntil rather than read at once.
 */
package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.activity.CarpoolActivity;
import com.mireno.pinche.activity.CheckPhoneActivity;
import com.mireno.pinche.activity.ChooseRoleActivity;
import com.mireno.pinche.activity.HomeActivity;
import com.mireno.pinche.activity.PersonalInfoActivity;
import com.mireno.pinche.activity.SealDetaliActivity;
import com.mireno.pinche.activity.SplashActivity;
import com.mireno.pinche.activity.WelcomeActivity;
import com.mireno.pinche.service.DownloadService;
import com.mireno.pinche.stub.Db;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** Start-up routing, the welcome pages, SMS login, the agreement page and the role choice. */
public class StartTest extends AppTestBase {

    /**
     * Starts a fresh splash and idles three seconds of main-looper time so its delayed routing
     * runs; callers then check which screen it asked for.
     */
    private SplashActivity splash() {
        SplashActivity s = start(SplashActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return s;
    }

    @Test
    public void firstStartShowsWelcomePagesThenLogin() {
        // With is_first_start never set, the splash routes to the welcome pages.
        WelcomeActivity w = next(splash(), WelcomeActivity.class);
        ViewPager pager = (ViewPager) w.findViewById(R.id.image_pager);
        View enter = w.findViewById(R.id.enter);
        // Index of the last page; the assert needs at least two pages, or the show-and-hide check
        // below would test nothing.
        int last = pager.getAdapter().getCount() - 1;
        assertTrue(last > 0);
        pager.setCurrentItem(last);
        // The enter button shows only on the last page and hides again when paging back, so both
        // directions are checked.
        assertEquals(View.VISIBLE, enter.getVisibility());
        pager.setCurrentItem(0);
        assertEquals(View.GONE, enter.getVisibility());
        pager.setCurrentItem(last);
        enter.performClick();
        CheckPhoneActivity c = next(w, CheckPhoneActivity.class);
        assertEquals("checkPhone", c.getIntent().getStringExtra("action"));
        // Leaving the welcome pages must clear the first-start flag; the default true makes a
        // missing key fail the assert.
        assertFalse(TXShareFileUtil.getInstance().getBoolean("is_first_start", true));
    }

    @Test
    public void splashRoutesBySession() {
        // With the welcome pages skipped, routing depends only on the session: no session goes to
        // login, a user without a role to the role choice, a passenger home.
        TXShareFileUtil.getInstance().putBoolean("is_first_start", false);
        next(splash(), CheckPhoneActivity.class);
        signIn("13800000001", Db.ROLE_NONE);
        next(splash(), ChooseRoleActivity.class);
        signIn("13800000001", Db.ROLE_PASSENGER);
        next(splash(), HomeActivity.class);
    }

    @Test
    public void sealedOwnerGoesToSealPage() {
        Db.User u = signIn("13800000002", Db.ROLE_OWNER);
        // Files exactly Db.SEAL_COMPLAINTS complaints against the owner, each from a different
        // sender id, which the test expects to get the account reported as sealed.
        for (int i = 0; i < Db.SEAL_COMPLAINTS; i++) {
            Db.Complaint c = new Db.Complaint();
            c.fromUserId = 1000 + i;
            c.toUserId = u.id;
            c.label = "迟到";
            c.time = System.currentTimeMillis();
            server.db.complaints.add(c);
        }
        SplashActivity s = start(SplashActivity.class, new Intent());
        // The status reply arrives asynchronously, so the test waits for user_status 1 to be
        // stored before letting the splash's delay run out.
        waitUntil(() -> TXShareFileUtil.getInstance().getInt("user_status", 0) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next(s, SealDetaliActivity.class);
    }

    @Test
    public void splashImageIsDownloadedAndShownNextTime() {
        signIn("13800000003", Db.ROLE_PASSENGER);
        SplashActivity s = start(SplashActivity.class, new Intent());
        Intent[] svc = new Intent[1];
        // The splash asks for the image by starting DownloadService; the one-element array lets
        // the lambda hand the captured intent out.
        waitUntil(() -> (svc[0] = shadowOf(s).getNextStartedService()) != null);
        // The default 0 makes a missing file_type extra fail.
        assertEquals(1, svc[0].getIntExtra("file_type", 0));
        // Robolectric does not run started services, so the service is built and started by hand
        // with the captured intent.
        Robolectric.buildService(DownloadService.class, svc[0]).create().startCommand(0, 1);
        // A stored md5 is taken as the sign the download ended; splash_image_url then holds a path
        // on disk, which must point to a non-empty file.
        waitUntil(() -> !TXShareFileUtil.getInstance().getString("splash_image_md5", "").isEmpty());
        String path = TXShareFileUtil.getInstance().getString("splash_image_url", "");
        assertTrue(new File(path).length() > 0);
        SplashActivity again = start(SplashActivity.class, new Intent());
        // A splash that has a stored image shows the skip control.
        assertEquals(View.VISIBLE, again.findViewById(R.id.txtSkip).getVisibility());
    }

    @Test
    public void smsLoginThenRoleChoice() throws Exception {
        CheckPhoneActivity c = start(CheckPhoneActivity.class, new Intent().putExtra("action", "checkPhone"));
        String phone = "13900000011";
        type(c, R.id.edtPhone, phone);
        click(c, R.id.btnOk);
        assertEquals("请输入验证码", toast());
        click(c, R.id.btnGetValCode);
        waitUntil(() -> server.db.smsCodes.get(phone) != null && "验证码已发送请稍候".equals(toast()));
        // Picks whichever of 000000 and 111111 differs from the code the server issued, so this is
        // always a wrong code and the error path is taken.
        type(c, R.id.edtValCode, "000000".equals(server.db.smsCodes.get(phone)) ? "111111" : "000000");
        click(c, R.id.btnOk);
        waitUntil(() -> "验证码错误".equals(toast()));
        type(c, R.id.edtValCode, server.db.smsCodes.get(phone));
        click(c, R.id.btnOk);
        ChooseRoleActivity role = next(c, ChooseRoleActivity.class);
        Db.User u = server.db.userByPhone(phone);
        assertEquals(u.token, TXShareFileUtil.getInstance().getString("user_token", ""));
        // The default x can never equal the user's push id; the id is stored after login,
        // asynchronously, hence the wait.
        waitUntil(() -> TXShareFileUtil.getInstance().getString("push_id", "x").equals(u.pushId));

        click(role, R.id.rbCarowner);
        click(role, R.id.btnStartImmediately);
        next(role, HomeActivity.class);
        assertEquals(Db.ROLE_OWNER, u.role);
        // The owner choice is stored locally as role 1, alongside the server-side Db.ROLE_OWNER
        // checked above.
        assertEquals(1, TXShareFileUtil.getInstance().getInt("user_role", -1));
    }

    @Test
    public void loginBeforeAnyPushIdGoesOn() {
        CheckPhoneActivity c = start(CheckPhoneActivity.class, new Intent().putExtra("action", "checkPhone"));
        // Set after the screen starts, an empty push_id stands for a push registration that has
        // not arrived; login must still go on to the role choice.
        TXShareFileUtil.getInstance().putString("push_id", "");
        String phone = "13900000013";
        type(c, R.id.edtPhone, phone);
        click(c, R.id.btnGetValCode);
        waitUntil(() -> server.db.smsCodes.get(phone) != null);
        type(c, R.id.edtValCode, server.db.smsCodes.get(phone));
        click(c, R.id.btnOk);
        next(c, ChooseRoleActivity.class);
    }

    @Test
    public void roleChoiceCanGoOnToTheProfile() {
        Db.User u = signIn("13900000012", Db.ROLE_NONE);
        ChooseRoleActivity role = start(ChooseRoleActivity.class, new Intent());
        click(role, R.id.rbPassenger);
        click(role, R.id.btnOrganizingData);
        PersonalInfoActivity info = next(role, PersonalInfoActivity.class);
        // The profile is opened with the extra userInfo holding the literal string userInfo.
        assertEquals("userInfo", info.getIntent().getStringExtra("userInfo"));
        assertEquals(Db.ROLE_PASSENGER, u.role);
    }

    @Test
    public void smsCodeFillsTheField() throws Exception {
        CheckPhoneActivity c = start(CheckPhoneActivity.class, new Intent());
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // A single-PDU broadcast in 3gpp format; the screen must pull the six digits 482913 out of
        // the message body into the code field.
        sms.putExtra("pdus", new Object[] {deliverPdu("10690000", "您的验证码是482913，5分钟内有效")});
        sms.putExtra("format", "3gpp");
        c.sendBroadcast(sms);
        waitUntil(() -> "482913".equals(((android.widget.EditText) c.findViewById(R.id.edtValCode)).getText().toString()));
    }

    @Test
    public void agreementPageComesFromTheServer() throws Exception {
        CheckPhoneActivity c = start(CheckPhoneActivity.class, new Intent());
        click(c, R.id.txtCarpool);
        CarpoolActivity p = next(c, CarpoolActivity.class);
        String url = shadowOf((WebView) p.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url.startsWith(Constants.HOST));
        // The page is also fetched over HTTP, to show the server answers that address with an HTML
        // document.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
        }
    }

    /** An SMS-DELIVER PDU with a UCS2 body, as the radio hands it over. */
    private static byte[] deliverPdu(String from, String body) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Header bytes: an empty SMSC field, the first octet 4 for an SMS-DELIVER, the sender's
        // length counted in digits rather than bytes, then address type 0x81.
        o.write(new byte[] {0, 4, (byte) from.length(), (byte) 0x81});
        // Digits are packed two per byte, low nibble first, so an odd count is padded with F;
        // 10690000 packs to 01 96 00 00.
        String f = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < f.length(); i += 2) {
            o.write(Character.digit(f.charAt(i + 1), 16) << 4 | Character.digit(f.charAt(i), 16));
        }
        // Protocol id 0, coding scheme 8 to go with the UCS2 body, and a seven-byte all-zero
        // timestamp.
        o.write(new byte[] {0, 8, 0, 0, 0, 0, 0, 0, 0});
        byte[] ud = body.getBytes("UTF-16BE");
        // For UCS2 the length byte counts octets: the 19-character test body gives 38.
        o.write(ud.length);
        o.write(ud);
        return o.toByteArray();
    }
}
