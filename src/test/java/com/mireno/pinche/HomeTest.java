/*
 * Drives HomeActivity, and the screens and service it opens, against the StubServer. Each test
 * signs in its own phone number, so server records do not collide across tests. home() builds the
 * activity and waits until the profile reply has filled user_name. Tests then act through views,
 * EventBus posts, key events or the shadow location manager, and poll with waitUntil until the
 * expected change shows. Opened screens are checked from the intents Robolectric records instead
 * of being started, and server state is read or changed directly through server.db or the api
 * helpers.
 */
package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.mireno.android.activity.TXAbsActivity;
import com.mireno.android.http.TXResponseEvent;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.android.view.TXScrollabeViewPager;
import com.mireno.pinche.activity.AddCarOwnerAuthActivity;
import com.mireno.pinche.activity.AddRealNameAuthActivity;
import com.mireno.pinche.activity.CommonlyAddressActivity;
import com.mireno.pinche.activity.CommonlyRouteActivity;
import com.mireno.pinche.activity.CreditEvaluationActivity;
import com.mireno.pinche.activity.HomeActivity;
import com.mireno.pinche.activity.MessagesListActivity;
import com.mireno.pinche.activity.MyOrderFormActivity;
import com.mireno.pinche.activity.MyRouteListActivity;
import com.mireno.pinche.activity.OrderDetailActiviy;
import com.mireno.pinche.activity.PersonalInfoActivity;
import com.mireno.pinche.activity.ReleaseRouteActivity;
import com.mireno.pinche.activity.RouteDetailActivity;
import com.mireno.pinche.activity.SettingActivity;
import com.mireno.pinche.activity.SplashActivity;
import com.mireno.pinche.custom.AlertDialog;
import com.mireno.pinche.fragment.HomeFragment;
import com.mireno.pinche.fragment.MineFragment;
import com.mireno.pinche.model.LocationBean;
import com.mireno.pinche.service.DownloadService;
import com.mireno.pinche.stub.Db;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import de.greenrobot.event.EventBus;

/** Home: the three tabs and the update, location at start-up, the map, the personal centre, role switch, share. */
public class HomeTest extends AppTestBase {

    /** Home as the splash starts it, once the personal centre has its first profile. */
    private static ActivityController<HomeActivity> home() {
        // setup takes the activity to resumed. The wait uses "-" only as a marker default, so it
        // ends once any user_name has been stored.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        waitUntil(() -> !TXShareFileUtil.getInstance().getString("user_name", "-").equals("-"));
        return c;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(HomeActivity a, Class<T> cls) {
        // Searches only the activity's top-level fragments and returns the first instance of cls;
        // the class's simple name is the failure message.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError(cls.getSimpleName());
    }

    private static AMap map(HomeActivity a) {
        // The map lives in a SupportMapFragment nested in HomeFragment's child fragment manager
        // under R.id.map.
        return ((SupportMapFragment) fragment(a, HomeFragment.class).getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Intent nextStarted(HomeActivity a) {
        Intent[] it = new Intent[1];
        // Polls because starts triggered by a reply happen only after the looper delivers it; the
        // array carries the popped intent out of the lambda.
        waitUntil(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
        return it[0];
    }

    private static void assertOpens(HomeActivity a, View from, int id, Class<?> cls) {
        // The view is looked up inside from, so an id that appears in several fragments is taken
        // from that tree only.
        from.findViewById(id).performClick();
        assertEquals(cls.getName(), nextStarted(a).getComponent().getClassName());
    }

    /** Taps the trip reminder until it opens cls (the tip follows the reply to the refresh). */
    private static Intent tipOpens(HomeActivity a, View tip, Class<?> cls) {
        Intent[] it = new Intent[1];
        // The tip is clicked again on every poll because its target follows the latest trip reply.
        // Intents for other screens, popped by earlier clicks, are dropped until one for cls
        // appears.
        waitUntil(() -> {
            tip.performClick();
            it[0] = shadowOf(a).getNextStartedActivity();
            return it[0] != null && it[0].getComponent().getClassName().equals(cls.getName());
        });
        return it[0];
    }

    private static AlertDialog alert() {
        AlertDialog[] d = new AlertDialog[1];
        waitUntil(() -> {
            // Walks every dialog shown so far and keeps the last AlertDialog still on screen, so
            // dialogs dismissed earlier are skipped.
            for (Dialog g : ShadowDialog.getShownDialogs()) {
                if (g instanceof AlertDialog && g.isShowing()) {
                    d[0] = (AlertDialog) g;
                }
            }
            return d[0] != null;
        });
        return d[0];
    }

    /** A passenger trip from Beijing to Tianjin in an hour, published on the server for the user. */
    private static String publish(Db.User u) throws Exception {
        // Each end carries province, city, district, place title and coordinates. stime is in
        // seconds, one hour from now, and the reply's data object carries the new rid.
        return data(Constants.URL_RELEASE_ROUTE, u, "sprovince", "北京市", "scity", "北京市", "sarea", "东城区",
                "spoi_title", "故宫博物院", "slatitude", "39.916345", "slongitude", "116.397155",
                "eprovince", "天津市", "ecity", "天津市", "earea", "河北区",
                "epoi_title", "天津站", "elatitude", "39.1365", "elongitude", "117.2103",
                "stime", String.valueOf(System.currentTimeMillis() / 1000 + 3600), "price", "50", "seats", "1").getString("rid");
    }

    @Test
    public void tabsSwitchAndBackTwiceLeaves() {
        signIn("13730000001", Db.ROLE_PASSENGER);
        HomeActivity a = home().get();
        TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
        TXScrollabeViewPager pager = (TXScrollabeViewPager) a.findViewById(R.id.pager);
        // The tab tags are the labels as they appear in the app.
        for (String tag : new String[] {"主页", "资讯", "我的"}) {
            assertNotNull(shadowOf(tabs).getSpecByTag(tag));
        }
        assertEquals(3, pager.getAdapter().getCount());
        // The pager refuses a DOWN event at 10,10, so a swipe does not move pages; only the tabs
        // do.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // Choosing the third tab moves the pager to the same index.
        tabs.setCurrentTab(2);
        assertEquals(2, pager.getCurrentItem());
        // Another screen can ask for a tab by writing homeTabPosition and posting that key as a
        // plain string event; home then moves both the tab and the pager to 1.
        TXShareFileUtil.getInstance().putInt("homeTabPosition", 1);
        EventBus.getDefault().post("homeTabPosition");
        assertEquals(1, tabs.getCurrentTab());
        assertEquals(1, pager.getCurrentItem());

        // The first back press only shows the press-again toast and keeps the activity; the second
        // press right after finishes it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", toast());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        signIn("13730000002", Db.ROLE_PASSENGER);
        // The server reports version 2 through this property; the finally block clears it so other
        // tests see the default.
        System.setProperty("pinche.server.version", "2");
        try {
            HomeActivity a = home().get();
            // The update prompt comes up by itself after start-up, and confirming it starts
            // DownloadService.
            AlertDialog d = alert();
            d.findViewById(R.id.btn_yes).performClick();
            Intent[] svc = new Intent[1];
            waitUntil(() -> (svc[0] = shadowOf(a).getNextStartedService()) != null);
            List<Runnable> download = new ArrayList<>(); // held, so the notification is read before the download ends
            ShadowPausedAsyncTask.overrideExecutor(download::add);
            // startCommand(0, 1) delivers the intent the activity started, with start id 1. The
            // service then shows notification 1 with a progress maximum of 100.
            DownloadService s = Robolectric.buildService(DownloadService.class, svc[0]).create().startCommand(0, 1).get();
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = shadowOf(nm).getNotification(1);
            assertNotNull(n);
            assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // reset restores the normal executor before the held tasks are run by hand on this
            // thread.
            ShadowPausedAsyncTask.reset();
            download.forEach(Runnable::run);

            Intent[] install = new Intent[1];
            // The installer intent is started from the service once the file is written, so it is
            // read from the service's shadow.
            waitUntil(() -> (install[0] = shadowOf(s).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // The file is a zip whose first entry's text contains versionCode=2, showing that the
            // newer build was fetched.
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(install[0].getData().getPath()))) {
                zip.getNextEntry();
                assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("versionCode=2"));
            }
            // The progress notification is removed once the download completes.
            assertNull(shadowOf(nm).getNotification(1));
        } finally {
            System.clearProperty("pinche.server.version");
        }
    }

    @Test
    public void startUpKeepsTheDevicesFixForTheNearbyLists() {
        signIn("13730000003", Db.ROLE_PASSENGER);
        // Splash sets up locating; the first value stored must be the last known fix that device()
        // set.
        start(SplashActivity.class, new Intent());
        waitUntil(() -> "39.9163".equals(TXShareFileUtil.getInstance().getString("near_latitude", "")));
        assertEquals("116.3972", TXShareFileUtil.getInstance().getString("near_longitude", ""));
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(39.1365);
        moved.setLongitude(117.2103);
        moved.setTime(System.currentTimeMillis());
        // A new fix is pushed to the location listeners, and near_latitude must follow it to the
        // new value.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        waitUntil(() -> "39.1365".equals(TXShareFileUtil.getInstance().getString("near_latitude", "")));
    }

    @Test
    public void mapShowsMyPlaceFollowsTheCentreAndPublishesFromIt() {
        Db.User u = signIn("13730000004", Db.ROLE_PASSENGER);
        HomeActivity a = home().get();
        AMap map = map(a);
        View mapView = fragment(a, HomeFragment.class).getChildFragmentManager().findFragmentById(R.id.map).getView();
        waitUntil(() -> mapView.findViewById(R.id.txtName) != null);
        // The camera opens on the fix from device(), to within 1e-6 degrees.
        assertEquals(39.9163, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(116.3972, map.getCameraPosition().target.longitude, 1e-6);
        // The window over the map names the place the server returns for those coordinates.
        assertEquals("故宫博物院", ((TextView) mapView.findViewById(R.id.txtName)).getText().toString());
        // Reaching that place also sends a behavior note with its title and coordinates to the
        // server. The poll is needed because the post arrives asynchronously.
        waitUntil(() -> server.db.notes.stream().anyMatch(n -> n.userId == u.id && n.kind.equals("behavior")));
        Db.Note note = server.db.notes.stream().filter(n -> n.userId == u.id && n.kind.equals("behavior")).findFirst().get();
        assertEquals("故宫博物院", note.fields.get("poi_title"));
        assertEquals(39.9163, Double.parseDouble(note.fields.get("latitude")), 1e-6);

        // Panning to near the end point that publish() sends makes the window look up and show
        // that place.
        map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(39.1366, 117.2104)));
        waitUntil(() -> "天津站".equals(((TextView) mapView.findViewById(R.id.txtName)).getText().toString()));

        View window = mapView.findViewById(R.id.txtName);
        // Climbs from the name label to the map view's direct child, the window root that takes
        // the click.
        while (window.getParent() != mapView) {
            window = (View) window.getParent();
        }
        window.performClick();
        Intent it = nextStarted(a);
        assertEquals(ReleaseRouteActivity.class.getName(), it.getComponent().getClassName());
        LocationBean start = (LocationBean) it.getSerializableExtra("startLocation");
        assertEquals("天津站", start.name);
        // A 0.002 degree tolerance lets the passed start point differ slightly from the camera
        // centre.
        assertEquals(39.1366, start.latitude, 2e-3);
        assertEquals(117.2104, start.longtitude, 2e-3);
    }

    @Test
    public void remindersOpenVerificationAndTripsInProgress() throws Exception {
        Db.User u = signIn("13730000005", Db.ROLE_PASSENGER);
        ActivityController<HomeActivity> c = home();
        HomeActivity a = c.get();
        TextView tip = (TextView) a.findViewById(R.id.txtTip);
        // A passenger without real-name verification gets the verification tip once the profile
        // reply arrives.
        waitUntil(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("您还没有实名认证，快去认证吧！", tip.getText().toString());
        assertOpens(a, a.getWindow().getDecorView(), R.id.txtTip, AddRealNameAuthActivity.class);

        // Publishing a trip and then pausing and resuming home makes it refresh. One unmatched
        // trip gives a route tip that opens that trip's detail with route_status 0.
        String rid = publish(u);
        c.pause().resume();
        TextView routeTip = (TextView) a.findViewById(R.id.txtRouteTip);
        waitUntil(() -> routeTip.getVisibility() == View.VISIBLE);
        assertEquals("您有进行中的行程，点击查看！", routeTip.getText().toString());
        Intent it = tipOpens(a, routeTip, RouteDetailActivity.class);
        assertEquals(rid, it.getStringExtra("inqurieID"));
        assertEquals("0", it.getStringExtra("route_status"));

        Db.User owner = user("13730000006", Db.ROLE_OWNER);
        // Once an owner takes the trip, the server reports an order, and the tip opens the order
        // detail with status 1 and the order id.
        String oid = data(Constants.URL_CAR_OWNER_ORDER_RECEIVING, owner, "rid", rid, "seats", "1").getString("oid");
        c.pause().resume();
        it = tipOpens(a, routeTip, OrderDetailActiviy.class);
        assertEquals(oid, it.getStringExtra("inqurieID"));
        assertEquals("1", it.getStringExtra("route_status"));

        // With a second trip published, the tip opens the route list instead of one trip.
        publish(u);
        c.pause().resume();
        tipOpens(a, routeTip, MyRouteListActivity.class);

        // Signing in as the owner with its car status cleared shows the car-owner tip in a fresh
        // home.
        signIn("13730000006", Db.ROLE_OWNER);
        owner.carStatus = Db.AUTH_NONE;
        HomeActivity b = home().get();
        TextView carTip = (TextView) b.findViewById(R.id.txtCarTip);
        waitUntil(() -> carTip.getVisibility() == View.VISIBLE);
        assertEquals("您还没有车主认证，快去认证吧！", carTip.getText().toString());
        assertOpens(b, b.getWindow().getDecorView(), R.id.txtCarTip, AddCarOwnerAuthActivity.class);

        // Car and real name both verified since: once the profile says so, the next refresh drops the tip.
        owner.carStatus = Db.AUTH_VERIFIED;
        owner.realNameStatus = Db.AUTH_VERIFIED;
        ActivityController<HomeActivity> d = home();
        // Waits for the prefs to store real-name status 2, the value the personal centre test also
        // checks for a verified user, before resuming.
        waitUntil(() -> TXShareFileUtil.getInstance().getString("name_auth_status", "").equals("2"));
        d.pause().resume();
        assertEquals(View.GONE, d.get().findViewById(R.id.txtCarTip).getVisibility());
        assertEquals(View.GONE, d.get().findViewById(R.id.txtTip).getVisibility());
    }

    @Test
    public void personalCentreShowsTheProfileAndOpensEachEntry() throws Exception {
        Db.User u = signIn("13730000007", Db.ROLE_PASSENGER);
        u.nickname = "小明";
        u.gender = 1;
        u.realNameStatus = Db.AUTH_VERIFIED;
        u.realName = "王小明";
        // Two messages and one published trip exist before home starts, so the first refresh shows
        // a count of 2 and the has-route mark.
        server.db.addMessage(u.id, 0, "通知", "一", null, null);
        server.db.addMessage(u.id, 0, "通知", "二", null, null);
        publish(u);
        HomeActivity a = home().get();
        View mine = fragment(a, MineFragment.class).getView();
        TextView unread = (TextView) mine.findViewById(R.id.txtUnReadMessage);
        waitUntil(() -> unread.getVisibility() == View.VISIBLE && mine.findViewById(R.id.imgHasRoute).getVisibility() == View.VISIBLE);
        assertEquals("2", unread.getText().toString());
        assertEquals("小明", ((TextView) mine.findViewById(R.id.txtNickname)).getText().toString());
        // The labels and the prefs come from the same profile reply: gender 1 is stored as the
        // string 1, and a verified real name is stored as 2.
        assertEquals("乘客", ((TextView) mine.findViewById(R.id.txtUserStatu)).getText().toString());
        assertEquals("13730000007", ((TextView) mine.findViewById(R.id.txtTelephone)).getText().toString());
        TXShareFileUtil p = TXShareFileUtil.getInstance();
        assertEquals("小明", p.getString("user_name", ""));
        assertEquals("1", p.getString("user_sex", ""));
        assertEquals("2", p.getString("name_auth_status", ""));
        assertEquals("王小明", p.getString("real_name", ""));

        // Each entry of the personal centre opens its own screen. assertOpens pops each intent, so
        // every check sees only its own.
        assertOpens(a, mine, R.id.rlRoot, PersonalInfoActivity.class);
        assertOpens(a, mine, R.id.txtMessage, MessagesListActivity.class);
        assertOpens(a, mine, R.id.txtRoute, CommonlyRouteActivity.class);
        assertOpens(a, mine, R.id.txtAddress, CommonlyAddressActivity.class);
        assertOpens(a, mine, R.id.txtCredit, CreditEvaluationActivity.class);
        assertOpens(a, mine, R.id.rlMyRoute, MyRouteListActivity.class);
        assertOpens(a, mine, R.id.rlOrder, MyOrderFormActivity.class);
        assertOpens(a, mine, R.id.txtMore, SettingActivity.class);
    }

    @Test
    public void switchRoleFlipsAndRefreshes() {
        Db.User u = signIn("13730000008", Db.ROLE_PASSENGER);
        HomeActivity a = home().get();
        View mine = fragment(a, MineFragment.class).getView();
        // The server answers the switch. The label, the toast, the server role and the pref role 1
        // all change, while the token stays the same.
        mine.findViewById(R.id.txtSwitch).performClick();
        waitUntil(() -> "车主".equals(((TextView) mine.findViewById(R.id.txtUserStatu)).getText().toString()));
        assertEquals("切换角色成功", toast());
        assertEquals(Db.ROLE_OWNER, u.role);
        assertEquals(1, TXShareFileUtil.getInstance().getInt("user_role", -1));
        assertEquals(u.token, TXShareFileUtil.getInstance().getString("user_token", ""));
        // As an owner, home shows the car tip, shows vpPassengerRoute and hides vpCarOwnerRoute.
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtCarTip).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.vpPassengerRoute).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.vpCarOwnerRoute).getVisibility());

        Db.User sealed = signIn("13730000009", Db.ROLE_PASSENGER);
        // A user with Db.SEAL_COMPLAINTS complaints is refused a role switch by the server.
        for (int i = 0; i < Db.SEAL_COMPLAINTS; i++) {
            Db.Complaint c = new Db.Complaint();
            // Each complaint comes from a different user id, counting up from 2000.
            c.fromUserId = 2000 + i;
            c.toUserId = sealed.id;
            c.label = "迟到";
            c.time = System.currentTimeMillis();
            server.db.complaints.add(c);
        }
        HomeActivity b = home().get();
        fragment(b, MineFragment.class).getView().findViewById(R.id.txtSwitch).performClick();
        AlertDialog d = alert();
        // Confirming the refusal dialog starts a phone call. The role stays passenger on both the
        // server and the pref.
        d.findViewById(R.id.btn_yes).performClick();
        Intent call = nextStarted(b);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008008888", call.getDataString());
        assertEquals(Db.ROLE_PASSENGER, sealed.role);
        assertEquals(0, TXShareFileUtil.getInstance().getInt("user_role", -1));
    }

    @Test
    public void aReplyWithoutDataHidesTheLoading() throws Exception {
        signIn("13730000011", Db.ROLE_PASSENGER);
        HomeActivity a = home().get();
        SettingActivity s = start(SettingActivity.class, new Intent());
        EventBus.getDefault().unregister(a); // a failed role switch to home's fragments alone, then to a plain screen
        for (TXAbsActivity x : new TXAbsActivity[] {a, s}) {
            // Each screen shows its loading dialog, then receives a CHANGE_ROLE reply with code 0
            // and no data, and must have no ProgressDialog left showing.
            x.showLoadingAndStay();
            EventBus.getDefault().post(new TXResponseEvent("CHANGE_ROLE", 200, new JSONObject("{\"code\":0,\"msg\":\"失败\"}")));
            for (Dialog g : ShadowDialog.getShownDialogs()) {
                assertFalse(g instanceof ProgressDialog && g.isShowing());
            }
        }
    }

    @Test
    public void shareTheAppToWeChatAndQq() throws Exception {
        signIn("13730000010", Db.ROLE_PASSENGER);
        HomeActivity a = home().get();
        View mine = fragment(a, MineFragment.class).getView();
        // The shared link is the server host followed by a fixed router path.
        String link = Constants.HOST + "Home/Router/show";
        int[] ids = {R.id.txtSeareWX, R.id.txtSeareWXFrend, R.id.txtSeareQQ, R.id.txtSeareQQZone};
        for (int id : ids) {
            // Clearing toasts makes the QQ branch wait for this pass's success toast, not one left
            // from the pass before.
            ShadowToast.reset();
            // The share button opens a PopupWindow each time, and choosing a target must dismiss
            // it.
            mine.findViewById(R.id.txtShare).performClick();
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(pop.isShowing());
            pop.getContentView().findViewById(id).performClick();
            assertFalse(pop.isShowing());
            if (id == R.id.txtSeareWX || id == R.id.txtSeareWXFrend) {
                // The request read from WXAPIFactory.lastReq must target the chat scene for the
                // first button and the timeline for the second. It must also carry the link and
                // the fixed title and description.
                SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
                assertEquals(id == R.id.txtSeareWX ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
                assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
                assertEquals("拼车", req.message.title);
                assertEquals("顺路同行，拼车出行更省钱", req.message.description);
            } else {
                // The two QQ entries differ only in lastShareKind, qq or qzone; success is then
                // shown as a toast.
                assertEquals(id == R.id.txtSeareQQ ? "qq" : "qzone", Tencent.lastShareKind);
                assertEquals(link, Tencent.lastShare.getString("targetUrl"));
                assertEquals("拼车", Tencent.lastShare.getString("title"));
                waitUntil(() -> "分享成功".equals(toast()));
            }
        }
        // The shared link must serve an HTML page from the server.
        try (InputStream in = new URL(link).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
        }
    }
}
