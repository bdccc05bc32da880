/*
 * Drives the screens around one trip against the test server. Each test first sets up users and
 * trips by calling the server's own endpoints through data(...), then opens screens with
 * Robolectric and clicks through them. It checks what each screen shows and what server.db
 * recorded, such as messages to users and trip status codes. Screens opened through open() are
 * remembered so that closeAll() can destroy them before a test ends or moves to another screen.
 * nextIntent() reads the screen the app asked for without starting it, so a test opens the
 * follow-on screen itself when it needs one.
 */
package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.pinche.activity.MyRouteListActivity;
import com.mireno.pinche.activity.OrderDetailActiviy;
import com.mireno.pinche.activity.PassengerWaitAcceptOrderActivity;
import com.mireno.pinche.activity.ReleaseRouteActivity;
import com.mireno.pinche.activity.RouteDetailActivity;
import com.mireno.pinche.activity.RoutePlanActivity;
import com.mireno.pinche.activity.UserMainActivity;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.stub.Db;
import com.mireno.pinche.view.RatingBar;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** One trip: its detail and actions, my trips, and the driving route. */
public class TripTest extends AppTestBase {

    // ---- setup through the server's own calls ----

    /** Publishes a trip 故宫博物院 -> 天津站 tomorrow and returns its rid. */
    private static String publish(Db.User u, int role, int seats) throws Exception {
        // Role 1 picks the owner endpoint, anything else the passenger one; departure is now plus
        // 86400 seconds, so the trip is a day ahead in Unix seconds.
        return data(role == 1 ? Constants.URL_CAR_OWNER_RELEASE_ROUTE : Constants.URL_RELEASE_ROUTE, u,
                "sprovince", "北京市", "scity", "北京市", "sarea", "东城区", "spoi_title", "故宫博物院",
                "spoi_address", "景山前街4号", "slatitude", "39.916345", "slongitude", "116.397155",
                "eprovince", "天津市", "ecity", "天津市", "earea", "河北区", "epoi_title", "天津站",
                "epoi_address", "新纬路1号", "elatitude", "39.1365", "elongitude", "117.2103",
                "stime", String.valueOf(System.currentTimeMillis() / 1000 + 86400), "stime_offset", "15",
                "price", "50", "seats", String.valueOf(seats), "telephone", u.phone, "remark", "").getString("rid");
    }

    private static JSONObject detail(Db.User u, int role, String rid) throws Exception {
        return data(role == 1 ? Constants.URL_GET_CAR_OWNER_ROUTE_DETAIL : Constants.URL_GET_PASSENGER_ROUTE_DETAIL, u, "rid", rid);
    }

    /**
     * Returns a signed-in owner with verified real-name status, the given nickname and grade 4.5.
     * The fields are set on the server's user object after sign-in, and the tests expect later
     * replies to carry them.
     */
    private static Db.User owner(String phone, String nickname) {
        Db.User u = user(phone, Db.ROLE_OWNER);
        signIn(phone, Db.ROLE_OWNER);
        u.realNameStatus = Db.AUTH_VERIFIED;
        u.nickname = nickname;
        u.grade = 4.5f;
        return u;
    }

    private static Db.Message lastMessage(Db.User to, int type) {
        Db.Message last = null;
        // Messages are scanned in insertion order and the last match kept, so of several messages
        // of one type to one user the newest wins; no match fails the test.
        for (Db.Message m : server.db.messages) {
            if (m.userId == to.id && m.type == type) {
                last = m;
            }
        }
        assertNotNull(last);
        return last;
    }

    // ---- driving screens ----

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts a screen (kept so that it can be closed: every live screen hears every reply). */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start and resume, so its first server calls are
        // already under way when it is returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    private void closeAll() {
        for (ActivityController<?> c : screens) {
            // The calls run in lifecycle order, and the list is cleared so a second closeAll does
            // not touch destroyed screens.
            c.pause().stop().destroy();
        }
        screens.clear();
    }

    /** The next screen the app asked for (not started). */
    private static Intent nextIntent(Class<?> cls) {
        Intent[] it = new Intent[1];
        // Read from the application's shadow rather than one activity, so the request is seen
        // whichever screen made it; each call takes one queued intent off the queue.
        waitUntil(() -> (it[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Null skips the class check, for implicit intents such as a dial or a web link that name
        // no component and would fail getComponent().
        if (cls != null) {
            assertEquals(cls.getName(), it[0].getComponent().getClassName());
        }
        return it[0];
    }


    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Intent detailIntent(String... kv) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RouteDetailActivity.class);
        // Arguments come as key, value pairs of strings; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int k = 0; k < kv.length; k += 2) {
            i.putExtra(kv[k], kv[k + 1]);
        }
        return i;
    }

    private static void clickPopup(int id) {
        // Takes the latest popup of the application and clicks a view inside it, failing if that
        // popup is no longer showing.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        p.getContentView().findViewById(id).performClick();
    }

    // ---- the trip's detail ----

    @Test
    public void passengerSeesOwnersCardOpensTheirPageAndReservesSeats() throws Exception {
        Db.User o = owner("13760000001", "李师傅");
        String rid = publish(o, 1, 3);
        signIn("13760000002", Db.ROLE_PASSENGER);

        // As CarOwnerRouteFragment opens a nearby owner trip.
        RouteDetailActivity d = open(RouteDetailActivity.class, detailIntent("role", "1", "inqurieID", rid, "nearby", "nearby"));
        // The detail loads asynchronously; the nickname appearing marks the reply as handled.
        waitUntil(() -> text(d, R.id.txtNickname).equals("李师傅"));
        assertEquals("北京市东城区故宫博物院", text(d, R.id.txtStartAddress));
        assertEquals("天津市河北区天津站", text(d, R.id.txtEndAddress));
        assertEquals("大众朗逸", text(d, R.id.txtCarMode));
        // A passenger viewing a nearby trip sees the plate masked in the middle; the owner's own
        // view in a later test shows it whole.
        assertEquals("京A1**45", text(d, R.id.txtTelephone));
        // Three seats published and none reserved, so three remain.
        assertEquals("座位：3座余3", text(d, R.id.txtSeats));
        assertEquals("准时出发", text(d, R.id.txtTimeDeviation));
        // The app's own RatingBar keeps its value in the private field star; the owner's grade of
        // 4.5 must reach it.
        assertEquals(4.5f, (float) field(d.findViewById(R.id.starsRatingBar), "star"), 0.001);
        // The card icons are checked by the drawable resource each background was made from.
        assertEquals(R.drawable.icon_card_driver, shadowOf(d.findViewById(R.id.imgCarOwner).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.icon_card_me, shadowOf(d.findViewById(R.id.imgRealName).getBackground()).getCreatedFromResId());

        // Their page.
        click(d, R.id.rlRoot);
        // Clicking the card asks for the owner's page; the test opens it from the captured intent
        // with the role 1 it carries.
        Intent page = nextIntent(UserMainActivity.class);
        assertEquals("1", page.getStringExtra("role"));
        UserMainActivity um = open(UserMainActivity.class, page);
        waitUntil(() -> text(um, R.id.txtNickname).equals("李师傅"));
        assertEquals("车主主页", text(um, R.id.txtTitle));

        // Reserve two seats.
        Button reserve = (Button) d.findViewById(R.id.btnReserveSeat);
        assertEquals("预定座位", reserve.getText().toString());
        reserve.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtSeatNum)).setText("2");
        dialog.findViewById(R.id.yes).performClick();
        // Confirming two seats moves the passenger to the waiting screen in reserve mode.
        Intent wait = nextIntent(PassengerWaitAcceptOrderActivity.class);
        assertEquals("reserve", wait.getStringExtra("action"));
        // Reserving leaves the owner a type-3 message whose orderId is the trip's rid and whose
        // text names the seat count.
        Db.Message m = lastMessage(o, 3);
        assertEquals(rid, m.orderId);
        assertTrue(m.content, m.content.contains("2个座位"));
        closeAll();
    }

    @Test
    public void ownerTakesPassengersTrip() throws Exception {
        Db.User p = signIn("13760000011", Db.ROLE_PASSENGER);
        p.nickname = "小王";
        // Role 0 publishes through the passenger endpoint.
        String rid = publish(p, 0, 2);
        Db.User o = owner("13760000012", "张师傅");

        // As PassengerRouteFragment opens a nearby passenger trip.
        RouteDetailActivity d = open(RouteDetailActivity.class, detailIntent("inqurieID", rid, "nearby", "neayby"));
        waitUntil(() -> text(d, R.id.txtNickname).equals("小王"));
        assertEquals("座位：2个", text(d, R.id.txtSeats));
        assertEquals("立即接单", text(d, R.id.btnReserveSeat));
        click(d, R.id.btnReserveSeat);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // Taking the trip creates an order on the owner's side, whose id comes back in this
        // intent. The passenger's trip then reads status 1 and the owner's new one status 2.
        Intent order = nextIntent(OrderDetailActiviy.class);
        assertEquals("接单成功", toast());
        assertEquals("1", detail(p, 0, rid).getString("status"));
        assertEquals("2", detail(o, 1, order.getStringExtra("inqurieID")).getString("status"));
        closeAll();
    }

    @Test
    public void ownerAgreesOrRefusesReservationsFromMessagesThenCalls() throws Exception {
        Db.User o = owner("13760000021", "赵师傅");
        String carRid = publish(o, 1, 4);
        Db.User p1 = signIn("13760000022", Db.ROLE_PASSENGER);
        // Each reservation goes straight through the server as that passenger and leaves a type-3
        // message to the owner. Each message is read right after its call, so m1 and m2 stay
        // distinct.
        data(Constants.URL_RESERVE_SEAT, p1, "rid", carRid, "res_seats", "1");
        Db.Message m1 = lastMessage(o, 3);
        Db.User p2 = signIn("13760000023", Db.ROLE_PASSENGER);
        data(Constants.URL_RESERVE_SEAT, p2, "rid", carRid, "res_seats", "2");
        Db.Message m2 = lastMessage(o, 3);
        // Makes the owner the current session again after the two passenger sign-ins.
        owner("13760000021", "赵师傅");

        // As MessagesListActivity opens a route message.
        RouteDetailActivity agree = open(RouteDetailActivity.class,
                detailIntent("inqurieID", m1.routeId, "route_msagelist", "route_msagelist", "carid", m1.orderId));
        waitUntil(() -> agree.findViewById(R.id.lyIsOrder).getVisibility() == View.VISIBLE);
        click(agree, R.id.btnAgree);
        assertEquals(carRid, nextIntent(OrderDetailActiviy.class).getStringExtra("inqurieID"));
        assertEquals("已成功同意该乘客", toast());
        // Agreeing sends the passenger a type-4 message titled 车主已同意; refusing, below, sends a
        // type-0 one titled 预订未成功.
        assertEquals("车主已同意", lastMessage(p1, 4).title);
        // Closing between steps keeps this screen from reacting to the replies meant for the next
        // one.
        closeAll();

        RouteDetailActivity refuse = open(RouteDetailActivity.class,
                detailIntent("inqurieID", m2.routeId, "route_msagelist", "route_msagelist", "carid", m2.orderId));
        waitUntil(() -> refuse.findViewById(R.id.lyIsOrder).getVisibility() == View.VISIBLE);
        click(refuse, R.id.btnRefuse);
        // Refusing finishes the screen, so the wait ends when it starts finishing.
        waitUntil(refuse::isFinishing);
        assertEquals("已拒绝该乘客", toast());
        assertEquals("预订未成功", lastMessage(p2, 0).title);
        closeAll();

        // The agreed reservation opened again: taken, and the passenger can be called.
        RouteDetailActivity taken = open(RouteDetailActivity.class,
                detailIntent("inqurieID", m1.routeId, "route_msagelist", "route_msagelist", "carid", m1.orderId));
        // Reopened after agreeing, the button reads 该行程已被接单 and the agree bar stays hidden.
        waitUntil(() -> text(taken, R.id.btnReserveSeat).equals("该行程已被接单"));
        assertEquals(View.GONE, taken.findViewById(R.id.lyIsOrder).getVisibility());
        click(taken, R.id.txtSwitch);
        // txtSwitch now places an implicit ACTION_CALL to the passenger's number, so no class is
        // checked.
        Intent dial = nextIntent(null);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + p1.phone, dial.getDataString());
        closeAll();
    }

    @Test
    public void ownOpenTripIsSharedEditedAndClosed() throws Exception {
        Db.User o = owner("13760000031", "钱师傅");
        String rid = publish(o, 1, 3);

        // As MyRouteListActivity opens an open trip of mine.
        RouteDetailActivity d = open(RouteDetailActivity.class, detailIntent("myroute", "myroute", "inqurieID", rid, "route_status", "0"));
        waitUntil(() -> text(d, R.id.btnReserveSeat).equals("修改行程"));
        // The owner's own view shows the plate unmasked.
        assertEquals("京A12345", text(d, R.id.txtTelephone));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnCloseRoute).getVisibility());

        click(d, R.id.imgMenu);
        clickPopup(R.id.txtSeareWX);
        // The last request handed to the share API is read back; the session scene means it goes
        // to a single chat.
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);
        // The shared link is SHARE_URL_CAR_ROUTE_DETAIL followed by rid= and the trip's rid, for
        // both share targets.
        assertEquals(Constants.SHARE_URL_CAR_ROUTE_DETAIL + "rid=" + rid, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
        assertEquals("北京市东城区故宫博物院 - 天津市河北区天津站", wx.message.description);
        click(d, R.id.imgMenu);
        clickPopup(R.id.txtSeareQQ);
        assertEquals("qq", Tencent.lastShareKind);
        assertEquals(Constants.SHARE_URL_CAR_ROUTE_DETAIL + "rid=" + rid, Tencent.lastShare.getString("targetUrl"));
        // The second share reports success asynchronously through a toast.
        waitUntil(() -> "分享成功".equals(toast()));
        // The shared link is fetched to show the server renders a page for it naming both ends.
        String page = fetch(Constants.SHARE_URL_CAR_ROUTE_DETAIL + "rid=" + rid);
        assertTrue(page, page.contains("故宫博物院 → 天津站"));

        // On one's own open trip the main button edits: it requests ReleaseRouteActivity with
        // updateRoute=update, which opens filled with the trip's points.
        click(d, R.id.btnReserveSeat);
        Intent edit = nextIntent(ReleaseRouteActivity.class);
        assertEquals("update", edit.getStringExtra("updateRoute"));
        ReleaseRouteActivity r = open(ReleaseRouteActivity.class, edit);
        assertEquals("修改行程", text(r, R.id.txtTitle));
        assertEquals("故宫博物院", text(r, R.id.txtStartPoint));
        assertEquals("天津站", text(r, R.id.txtEndPoint));

        // After the confirm dialog the trip is closed: the button reads 已关闭 and is disabled, and
        // the server reports status 5.
        click(d, R.id.btnCloseRoute);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitUntil(() -> text(d, R.id.btnReserveSeat).equals("已关闭"));
        assertEquals("取消成功", toast());
        assertFalse(d.findViewById(R.id.btnReserveSeat).isEnabled());
        assertEquals("5", detail(o, 1, rid).getString("status"));
        closeAll();
    }

    // ---- my trips ----

    @Test
    public void myTripsOpenByStatusPageAndEdit() throws Exception {
        Db.User p = signIn("13760000041", Db.ROLE_PASSENGER);
        String taken = publish(p, 0, 1);
        Db.User o = owner("13760000042", "孙师傅");
        // Taking the passenger's trip gives the owner an order-backed trip of their own; the 11
        // published after it make 12, more than the first page of 10 shows.
        data(Constants.URL_CAR_OWNER_ORDER_RECEIVING, o, "rid", taken, "seats", "3");
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            mine.add(publish(o, 1, 3));
        }

        // The owner: 12 trips, newest first; the one taken above is the oldest.
        MyRouteListActivity l = open(MyRouteListActivity.class, new Intent());
        PullToRefreshListView ptr = (PullToRefreshListView) l.findViewById(R.id.myRouteList);
        ListView list = ptr.getRefreshableView();
        // The list's adapter wraps the rows with a header and a footer, so a count above 2 means
        // rows arrived; the wrapped adapter holds the first page of 10.
        waitUntil(() -> list.getAdapter().getCount() > 2);
        assertEquals(10, ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        // Position 1 is the first row after the header, the newest trip, mine.get(10), still open
        // with route_status 0.
        list.performItemClick(null, 1, 1);
        Intent opened = nextIntent(RouteDetailActivity.class);
        assertEquals(mine.get(10), opened.getStringExtra("inqurieID"));
        assertEquals("0", opened.getStringExtra("route_status"));

        // Calling the pull-up handler directly loads page two, after which the wrapped adapter
        // holds all 12 rows.
        l.onPullUpToRefresh(ptr);
        android.widget.Adapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitUntil(() -> rows.getCount() == 12);
        View oldest = rows.getView(11, null, list);
        // Row 11, the oldest, is the taken trip and is labelled 待处理. List position 12 (row 11 plus
        // the header) opens its order rather than the trip detail, and that order reads status 1.
        assertEquals("待处理", text(oldest));
        list.performItemClick(null, 12, 12);
        Intent order = nextIntent(OrderDetailActiviy.class);
        String ownerRid = order.getStringExtra("inqurieID");
        assertEquals("1", detail(o, 1, ownerRid).getString("status"));

        // Editing a row of the first page after the second page came.
        View first = rows.getView(9, null, list);
        first.findViewById(R.id.txtBookSeat).performClick();
        Intent edit = nextIntent(ReleaseRouteActivity.class);
        assertEquals(mine.get(1), ((RouteBean) edit.getSerializableExtra("routeBean")).rid);
        closeAll();

        // The passenger's taken trip opens its order.
        signIn("13760000041", Db.ROLE_PASSENGER);
        MyRouteListActivity pl = open(MyRouteListActivity.class, new Intent());
        ListView plist = ((PullToRefreshListView) pl.findViewById(R.id.myRouteList)).getRefreshableView();
        waitUntil(() -> plist.getAdapter().getCount() > 2);
        plist.performItemClick(null, 1, 1);
        Intent porder = nextIntent(OrderDetailActiviy.class);
        // The passenger's trip detail lists its order ids in oid, and the row must open the first
        // one.
        assertEquals(detail(p, 0, taken).getJSONArray("oid").getString(0), porder.getStringExtra("inqurieID"));
        closeAll();
    }

    /**
     * Reads a row's txtBookSeat label, which shows the trip's state or action, such as 修改行程, 已关闭
     * or 待处理.
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.txtBookSeat)).getText().toString();
    }

    @Test
    public void myOpenTripIsCancelledByLongPress() throws Exception {
        Db.User p = signIn("13760000051", Db.ROLE_PASSENGER);
        String rid = publish(p, 0, 1);
        MyRouteListActivity l = open(MyRouteListActivity.class, new Intent());
        ListView list = ((PullToRefreshListView) l.findViewById(R.id.myRouteList)).getRefreshableView();
        waitUntil(() -> list.getAdapter().getCount() > 2);
        android.widget.Adapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("修改行程", text(rows.getView(0, null, list)));
        // The long-press listener is called directly on position 1, the first row after the
        // header, and must report the press as handled.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitUntil(() -> "取消成功".equals(toast()));
        // The row, fetched again from the adapter, reads 已关闭 once the list reloads; the server
        // status is 5, as when closing from the detail.
        waitUntil(() -> text(rows.getView(0, null, list)).equals("已关闭"));
        assertEquals("5", detail(p, 0, rid).getString("status"));
        closeAll();
    }

    // ---- the driving route ----

    @Test
    public void routePlanDrawsRouteAndHandsOffNavigation() throws Exception {
        Db.User o = owner("13760000061", "周师傅");
        String rid = publish(o, 1, 3);
        signIn("13760000062", Db.ROLE_PASSENGER);
        RouteDetailActivity d = open(RouteDetailActivity.class, detailIntent("role", "1", "inqurieID", rid, "nearby", "nearby"));
        waitUntil(() -> text(d, R.id.txtNickname).equals("周师傅"));
        click(d, R.id.btnRoutePlan);
        // The plan screen is opened from the intent the detail screen asked for, so it gets the
        // detail's own extras.
        RoutePlanActivity plan = open(RoutePlanActivity.class, nextIntent(RoutePlanActivity.class));

        // Both addresses are province, city and POI title with no district, so 北京市 appears twice.
        assertEquals("北京市北京市故宫博物院", text(plan, R.id.txtStartAddress));
        assertEquals("天津市天津市天津站", text(plan, R.id.txtEndAddress));
        waitUntil(() -> text(plan, R.id.txtDistanceTime).length() > 0);
        assertEquals("全程约111.3公里，耗时约2小时46分钟", text(plan, R.id.txtDistanceTime));
        AMap map = ((MapView) plan.findViewById(R.id.map)).getMap();
        @SuppressWarnings("unchecked")
        List<Marker> markers = (List<Marker>) field(map, "markers");
        assertEquals(2, markers.size());
        assertEquals("起点", markers.get(0).getTitle());
        assertEquals(39.916345, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals("终点", markers.get(1).getTitle());
        assertEquals(117.2103, markers.get(1).getPosition().longitude, 1e-6);

        // No map app: the SDK sends the user to get it.
        click(plan, R.id.navicate);
        // With no map app installed, navigation sends an implicit intent to the map provider's
        // mobile page.
        assertEquals("https://mobile.amap.com/", nextIntent(null).getDataString());

        PackageInfo app = new PackageInfo();
        app.packageName = "com.autonavi.minimap";
        // Installing com.autonavi.minimap in the shadow package manager makes the next click
        // target that app, with a navi link to the end coordinates.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        click(plan, R.id.navicate);
        Intent navi = nextIntent(null);
        assertEquals("com.autonavi.minimap", navi.getPackage());
        assertTrue(navi.getDataString(), navi.getDataString().startsWith("androidamap://navi?")
                && navi.getDataString().contains("lat=39.1365&lon=117.2103"));
        closeAll();

        // With no fix yet the screen waits for one; leaving the screen stops the wait.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With a null last-known GPS location, the reopened screen must register for location
        // updates.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        open(RoutePlanActivity.class, plan.getIntent());
        assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        closeAll();
        // Destroying the screen in closeAll must remove its update listener.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
    }
}
