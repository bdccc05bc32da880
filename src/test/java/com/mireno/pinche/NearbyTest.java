/*
 * Robolectric tests that drive the home screen's nearby tab against the stub server. Each test
 * publishes trips straight through the API and starts the app as the launcher does. It then waits
 * for the lists to load and checks rows, paging order, seat dialogs, order status on the server
 * and the share requests caught by the SDK stubs. The helpers pull lists with real touch sequences
 * and unwrap the header adapter so they read beans, not header views. The server state is shared
 * across tests, so assertions filter to each test's own rids or areas, and any reflection swap of
 * server internals is undone in a finally block.
 */
package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.activity.CarOwnerLineListActivity;
import com.mireno.pinche.activity.HomeActivity;
import com.mireno.pinche.activity.OrderDetailActiviy;
import com.mireno.pinche.activity.PassengerLineListActivity;
import com.mireno.pinche.activity.PassengerWaitAcceptOrderActivity;
import com.mireno.pinche.activity.RouteDetailActivity;
import com.mireno.pinche.activity.SplashActivity;
import com.mireno.pinche.model.CarOwnerLineListBean;
import com.mireno.pinche.model.LineRouteListBean;
import com.mireno.pinche.model.PassengerLineListBean;
import com.mireno.pinche.model.PassengerRouteListBean;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.stub.Db;
import com.mireno.pinche.stub.StubServer;
import com.mireno.pinche.stub.Trips;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Nearby trips and popular lines: browse, page, reserve a seat, take a passenger, share a line. */
public class NearbyTest extends AppTestBase {
    /** The device's fix (AppTestBase) and a place 55 km north, where the line tests put their trips. */
    private static final double LAT = 39.9163, LNG = 116.3972, FAR = 40.4163;

    // ---- helpers ----

    /** Publishes a trip of u's role starting at (lat, lng) from area sarea to earea; returns its rid. */
    private static String publish(Db.User u, double lat, double lng, String sarea, String earea, int seats) throws Exception {
        // The owner release endpoint is chosen for owners and the passenger one for everyone else.
        // Every trip ends at the same point, so only the start position and the area names tell
        // trips apart. The start time is in epoch seconds, 1800 s (half an hour) from now. The
        // method returns the "rid" field of the response.
        return data(u.role == Db.ROLE_OWNER ? Constants.URL_CAR_OWNER_RELEASE_ROUTE : Constants.URL_RELEASE_ROUTE, u,
                "sprovince", "北京市", "scity", "北京市", "sarea", sarea, "slatitude", "" + lat, "slongitude", "" + lng,
                "spoi_title", "起点" + sarea, "spoi_address", "路" + sarea, "eprovince", "天津市", "ecity", "天津市",
                "earea", earea, "elatitude", "39.1365", "elongitude", "117.2100", "epoi_title", "终点" + earea,
                "epoi_address", "街" + earea, "stime", "" + (System.currentTimeMillis() / 1000 + 1800),
                "stime_offset", "30", "price", "20", "seats", "" + seats).getString("rid");
    }

    /** Signs in and starts the app as the launcher does: splash (which starts the location) then home, on tab 1. */
    private static HomeActivity nearbyTab(String phone, int role) {
        // Marks the car as verified in the stub Db before any screen starts, so whatever reads the
        // user's car status sees the verified state from the first request.
        Db.User u = signIn(phone, role);
        u.carStatus = Db.AUTH_VERIFIED;
        SplashActivity s = start(SplashActivity.class, new Intent());
        // Three virtual seconds let the splash's delayed work run, including the location start,
        // before its next activity is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        HomeActivity home = next(s, HomeActivity.class);
        // Precondition for every distance assertion: the stored nearby fix must be LAT, so trips
        // published at LAT + offset rank by that offset.
        assertEquals(String.valueOf(LAT), TXShareFileUtil.getInstance().getString("near_latitude", ""));
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Runs the work posted by the tab switch, so the nearby list's first request is issued
        // before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * The pull-to-refresh ListView wraps its adapter in a HeaderViewListAdapter. Unwrapping it
     * makes counts and positions cover data items only.
     */
    private static Adapter items(PullToRefreshListView lv) {
        return ((HeaderViewListAdapter) lv.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    /**
     * Maps each item to its rid, whichever of the three bean types the list holds. Any other item
     * type fails with a ClassCastException.
     */
    private static List<String> rids(PullToRefreshListView lv) {
        List<String> out = new ArrayList<>();
        Adapter a = items(lv);
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            out.add(o instanceof RouteBean ? ((RouteBean) o).rid : o instanceof PassengerRouteListBean.PassengerRouteBean
                    ? ((PassengerRouteListBean.PassengerRouteBean) o).rid : ((LineRouteListBean.LineRouteBean) o).rid);
        }
        return out;
    }

    /** The row view of item i, scrolled into sight. */
    private static View row(PullToRefreshListView ptr, int i) {
        ListView lv = ptr.getRefreshableView();
        // Adapter positions count header views first, so item i sits at i plus the header count.
        int p = i + lv.getHeaderViewsCount();
        lv.setSelection(p);
        shadowOf(Looper.getMainLooper()).idle();
        // ListView holds children only for visible rows, so the child index is taken relative to
        // the first visible position after scrolling there.
        View v = lv.getChildAt(p - lv.getFirstVisiblePosition());
        assertNotNull(v);
        return v;
    }

    private static void clickRow(PullToRefreshListView ptr, int i) {
        ListView lv = ptr.getRefreshableView();
        int p = i + lv.getHeaderViewsCount();
        // Passes the header-adjusted position and its id, as a real tap would, so the activity's
        // item listener sees the same arguments.
        lv.performItemClick(row(ptr, i), p, lv.getItemIdAtPosition(p));
    }

    /** A finger drag down (pull to reload) or up at the end of the list (pull for the next page). */
    private static void pull(PullToRefreshListView ptr, boolean down) {
        ListView lv = ptr.getRefreshableView();
        // Scrolls to the top for a reload or to the last row for paging, since the view only
        // accepts a pull at the matching edge.
        lv.setSelection(down ? 0 : lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // The finger starts 10 px inside the top edge for a pull down, or 10 px above the bottom
        // edge for a pull up.
        float x = ptr.getWidth() / 2f, y = down ? 10 : ptr.getHeight() - 10;
        float d = down ? 1 : -1;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves of 40 px each, 10 ms apart, carry the finger 800 px, far past any pull
        // threshold, before the release.
        for (int i = 1; i <= 20; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + d * i * 40, 0));
        }
        // ACTION_UP at 300 ms releases the pull. At that point the refresh starts, or the "no more
        // data" path runs.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + d * 800, 0));
    }

    /** Pulls up until the list stops growing. */
    private static void pullAll(PullToRefreshListView lv) {
        // Stops when a pull adds no items. The last pull always returns nothing, and that empty
        // pull is what raises the "no more data" toast later tests assert. For 11 trips the counts
        // go 10 → 11 → 11, which takes two pulls.
        for (int n = items(lv).getCount(), before = -1; n != before; n = items(lv).getCount()) {
            before = n;
            pull(lv, false);
            // Gives the release 300 ms to run before polling isRefreshing, so the wait concerns
            // this pull's request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            waitUntil(() -> !lv.isRefreshing());
        }
    }

    /**
     * Taps the row's book button, types the seat count into the latest dialog and confirms. The
     * outcome is read by the caller, as a toast or a started activity.
     */
    private static Dialog seatDialog(View row, String seats) {
        row.findViewById(R.id.txtBookSeat).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((TextView) d.findViewById(R.id.edtSeatNum)).setText(seats);
        d.findViewById(R.id.yes).performClick();
        return d;
    }

    /** The share menu opened from the title bar, one entry clicked. */
    private static void share(Activity a, int entry) {
        click(a, R.id.imgMenu);
        // The share menu is a window added to the window manager, so the most recently added view
        // is the menu just opened.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        View menu = views.get(views.size() - 1);
        menu.findViewById(entry).performClick();
    }

    private static String textOf(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // ---- jobs ----

    @Test
    public void passengerSeesNearestOwnerTripsPagedAndReloaded() throws Exception {
        // The device position is fixed, so trips placed at growing latitude offsets arrive in a
        // known nearest-first order.
        Db.User owner = user("13750001001", Db.ROLE_OWNER);
        List<String> mine = new ArrayList<>();
        // Runs k from 10 down to 0 and inserts at the front, so mine ends up ordered from offset
        // 0.002 to 0.007, nearest first.
        for (int k = 10; k >= 0; k--) {
            mine.add(0, publish(owner, LAT + 0.002 + k * 0.0005, LNG, "东城区", "河北区", 3));
        }
        HomeActivity home = nearbyTab("13750001002", Db.ROLE_PASSENGER);
        assertEquals(View.VISIBLE, home.findViewById(R.id.vpCarOwnerRoute).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.vpPassengerRoute).getVisibility());
        assertEquals("车主行程", textOf(home.findViewById(R.id.rgTabGroup), R.id.rbRoute));
        PullToRefreshListView lv = (PullToRefreshListView) home.findViewById(R.id.lvCarOwnerRoute);
        // The first page holds 10 of this owner's 11 trips, plus any other test's trips that sort
        // nearer.
        waitUntil(() -> items(lv).getCount() == 10);

        List<String> page1 = rids(lv);
        // A trip exactly at the fix, with 4 seats, is published after page one loaded and must
        // show up only after a reload.
        String nearest = publish(owner, LAT, LNG, "东城区", "河北区", 4);
        pull(lv, true);
        waitUntil(() -> rids(lv).contains(nearest));
        // A reload still returns a single page of 10 items.
        assertEquals(10, items(lv).getCount());
        assertFalse(page1.contains(nearest));
        View r = row(lv, rids(lv).indexOf(nearest));
        assertEquals("北京市东城区起点东城区", textOf(r, R.id.txtStartPoint));
        assertEquals("天津市河北区终点河北区", textOf(r, R.id.txtEndPoint));
        // The seat text reads "<seats>座余<left>". No one has booked yet, so it is 4 and 4.
        assertEquals("4座余4", textOf(r, R.id.txtSeat));
        assertEquals("20元", textOf(r, R.id.txtPrice));

        // Loads every page, then compares only this test's rids. retainAll keeps the shown order,
        // which must be mine with the nearest trip prepended.
        pullAll(lv);
        mine.add(0, nearest);
        List<String> shown = new ArrayList<>(rids(lv));
        shown.retainAll(mine);
        assertEquals(mine, shown);
        // The toast comes from the final empty pull in pullAll.
        assertEquals(home.getString(R.string.no_more_data_for_list), toast());

        // Tapping a row opens the route detail screen with the trip's rid under "inqurieID".
        clickRow(lv, 0);
        Intent detail = nextIntent(home, RouteDetailActivity.class);
        assertEquals(rids(lv).get(0), detail.getStringExtra("inqurieID"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void emptyNearbyListLeadsToHomeTabToPublish() throws Exception {
        // Clears the private routes map of Trips through reflection, so the nearby query finds
        // nothing. The map is copied and cleared while holding the Trips monitor.
        Trips trips = Trips.of(server.db);
        Field f = Trips.class.getDeclaredField("routes");
        f.setAccessible(true);
        Map<Integer, Object> routes = (Map<Integer, Object>) f.get(trips);
        Map<Integer, Object> kept;
        synchronized (trips) {
            kept = new LinkedHashMap<>(routes);
            routes.clear();
        }
        // The finally block restores the saved routes, so later tests still find trips published
        // earlier.
        try {
            HomeActivity home = nearbyTab("13750004001", Db.ROLE_PASSENGER);
            TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
            assertEquals(1, tabs.getCurrentTab());
            PullToRefreshListView lv = (PullToRefreshListView) home.findViewById(R.id.lvCarOwnerRoute);
            TextView hint = (TextView) lv.findViewById(R.id.txtNoDataHint);
            // An empty result shows the no-data hint inside the list instead of rows.
            waitUntil(() -> "暂无附近行程".equals(hint.getText().toString()));
            assertTrue(hint.isShown());
            View publish = lv.findViewById(R.id.btnReslaseRoute);
            assertEquals(View.VISIBLE, publish.getVisibility());
            // The hint's publish button sends the user to tab 0 and the pager's first page.
            publish.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, tabs.getCurrentTab());
            assertEquals(0, ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        } finally {
            synchronized (trips) {
                routes.putAll(kept);
            }
        }
    }

    @Test
    public void passengerReservesSeatFromNearbyList() throws Exception {
        // Eleven trips at offsets 0.003 to 0.008 fill one full page plus one more item.
        Db.User owner = user("13750002001", Db.ROLE_OWNER);
        for (int k = 0; k <= 10; k++) {
            publish(owner, LAT + 0.003 + k * 0.0005, LNG, "东城区", "河北区", 3);
        }
        HomeActivity home = nearbyTab("13750002002", Db.ROLE_PASSENGER);
        Db.User me = server.db.userByPhone("13750002002");
        PullToRefreshListView lv = (PullToRefreshListView) home.findViewById(R.id.lvCarOwnerRoute);
        waitUntil(() -> items(lv).getCount() == 10);
        pullAll(lv);
        // Item 0 is the nearest trip shown, which is the one every booking below targets.
        RouteBean first = (RouteBean) items(lv).getItem(0);

        // An empty seat count is refused on the client with a toast.
        seatDialog(row(lv, 0), "");
        assertEquals("座位数不能为空", toast());
        // 99 exceeds the trip's seats. The message quotes the seats the bean carries.
        seatDialog(row(lv, 0), "99");
        assertEquals("该车主只能提供" + first.seats + "个座位", toast());
        // After both refusals no activity starts, and the server reports status "0" with no oid,
        // so no order was created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("0", api(Constants.URL_HAS_ACCEPT_ORDER, me, "rid", first.rid).getJSONObject("data").getString("status"));
        assertTrue(api(Constants.URL_HAS_ACCEPT_ORDER, me, "rid", first.rid).getJSONObject("data").isNull("oid"));

        // One seat passes the checks and opens the wait screen in "reserve" mode.
        seatDialog(row(lv, 0), "1");
        Intent wait = nextIntent(home, PassengerWaitAcceptOrderActivity.class);
        assertEquals("reserve", wait.getStringExtra("action"));
        // The rid in the wait intent leads to the same new order as the trip's rid, so the wait
        // screen tracks this booking.
        JSONObject st = api(Constants.URL_HAS_ACCEPT_ORDER, me, "rid", wait.getStringExtra("rid")).getJSONObject("data");
        assertEquals("0", st.getString("status"));
        assertFalse(st.isNull("oid"));
        assertEquals(st.getString("oid"), api(Constants.URL_HAS_ACCEPT_ORDER, me, "rid", first.rid).getJSONObject("data").getString("oid"));
        // Starting the wait activity with that intent checks that it launches from the extras it
        // is given.
        start(PassengerWaitAcceptOrderActivity.class, wait);
    }

    @Test
    public void ownerSeesNearestPassengerTripsAndTakesOne() throws Exception {
        // Two passenger trips, one 0.001° from the fix and one 0.05° away (about 5.5 km), must
        // list in that order.
        Db.User p1 = user("13750003001", Db.ROLE_PASSENGER), p2 = user("13750003002", Db.ROLE_PASSENGER);
        String near = publish(p1, LAT + 0.001, LNG, "西城区", "南开区", 2);
        String far = publish(p2, LAT + 0.05, LNG, "西城区", "南开区", 1);
        HomeActivity home = nearbyTab("13750003003", Db.ROLE_OWNER);
        assertEquals(View.VISIBLE, home.findViewById(R.id.vpPassengerRoute).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.vpCarOwnerRoute).getVisibility());
        assertEquals("乘客行程", textOf(home.findViewById(R.id.rgTabGroup), R.id.rbRoute));
        PullToRefreshListView lv = (PullToRefreshListView) home.findViewById(R.id.lvPassengerRoute);
        waitUntil(() -> items(lv).getCount() > 0);
        pullAll(lv);
        int i = rids(lv).indexOf(near);
        assertTrue(i < rids(lv).indexOf(far));
        View r = row(lv, i);
        // The name shown is the one the stub Db assigns to p1, and the seat text is the
        // passenger's requested count.
        assertEquals("用户3001", textOf(r, R.id.txtName));
        assertEquals("2个", textOf(r, R.id.txtSeat));

        // The owner offers 1 seat to a passenger who needs 2, and the client refuses it.
        r.findViewById(R.id.txtBookSeat).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnSeatNum).performClick();
        ((TextView) d.findViewById(R.id.edtSeatNum)).setText("1");
        d.findViewById(R.id.yes).performClick();
        assertEquals("该乘客需要2个座位", toast());

        // The row is looked up again before the second tap. An empty seat field is accepted on
        // this owner path, unlike the passenger reservation.
        row(lv, i).findViewById(R.id.txtBookSeat).performClick();
        d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edtSeatNum)).setText("");
        d.findViewById(R.id.yes).performClick();
        Intent od = nextIntent(home, OrderDetailActiviy.class);
        assertEquals("接单成功", toast());
        // Status "1" on the passenger's trip means the order was accepted.
        assertEquals("1", api(Constants.URL_HAS_ACCEPT_ORDER, p1, "rid", near).getJSONObject("data").getString("status"));
        JSONObject mine = api(Constants.URL_CAROWNER_MY_ROUTE, server.db.userByPhone("13750003003"));
        // The owner's newest route is the one the order detail screen was opened for.
        assertEquals(od.getStringExtra("inqurieID"), mine.getJSONArray("data").getJSONObject(0).getString("rid"));
    }

    @Test
    public void popularLinesShowAreasWithCountsPaged() throws Exception {
        // Eleven areas get two trips each and one area gets one, all at FAR, so the popular-line
        // counts are known: ten lines with 2 and one with 1.
        Db.User owner = user("13750005001", Db.ROLE_OWNER);
        for (int k = 0; k < 11; k++) {
            publish(owner, FAR, LNG, "线5甲" + k, "线5乙", 3);
            publish(owner, FAR, LNG, "线5甲" + k, "线5乙", 3);
        }
        publish(owner, FAR, LNG, "线5丙", "线5乙", 3);
        HomeActivity home = nearbyTab("13750005002", Db.ROLE_PASSENGER);
        click(home, R.id.rbLine);
        PullToRefreshListView lv = (PullToRefreshListView) home.findViewById(R.id.lvCarOwnerLine);
        // At least 10 lines are expected, because lines from other tests can share the list.
        waitUntil(() -> items(lv).getCount() >= 10);
        pullAll(lv);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < items(lv).getCount(); i++) {
            CarOwnerLineListBean.CarOwnerLineBean b = (CarOwnerLineListBean.CarOwnerLineBean) items(lv).getItem(i);
            // Keeps only this test's areas, in list order, with their host counts.
            if (b.sarea.startsWith("线5甲") || b.sarea.equals("线5丙")) {
                lines.add(b.sarea + ":" + b.host_count);
            }
        }
        // All 11 areas appear once each, and the one-trip area sorts last behind the two-trip
        // lines.
        assertEquals(12, lines.size());
        assertEquals("线5丙:1", lines.get(11));
        View r = row(lv, 0);
        CarOwnerLineListBean.CarOwnerLineBean top = (CarOwnerLineListBean.CarOwnerLineBean) items(lv).getItem(0);
        // A line row reads city+area, a dash, then city+area, and the count row shows host_count.
        assertEquals(top.scity + top.sarea + "-" + top.ecity + top.earea, textOf(r, R.id.txtLine));
        assertEquals("顺车数量" + top.host_count + "辆", textOf(r, R.id.txtNums));
        clickRow(lv, 0);
        Intent it = nextIntent(home, CarOwnerLineListActivity.class);
        // Tapping a line passes its bean as the "bean" extra to the owner line list.
        assertEquals(top.sarea + top.earea, ((CarOwnerLineListBean.CarOwnerLineBean) it.getSerializableExtra("bean")).sarea
                + ((CarOwnerLineListBean.CarOwnerLineBean) it.getSerializableExtra("bean")).earea);

        // On the owner side, passenger lines count trips. Two trips on one line give "行程条数2条".
        Db.User passenger = user("13750005003", Db.ROLE_PASSENGER);
        publish(passenger, FAR, LNG, "线5丁", "线5戊", 1);
        publish(passenger, FAR, LNG, "线5丁", "线5戊", 2);
        HomeActivity ownerHome = nearbyTab("13750005004", Db.ROLE_OWNER);
        click(ownerHome, R.id.rbLine);
        PullToRefreshListView plv = (PullToRefreshListView) ownerHome.findViewById(R.id.lvPassengerLine);
        waitUntil(() -> items(plv).getCount() > 0);
        pullAll(plv);
        int i = 0;
        while (!((PassengerLineListBean.PassengerLineBean) items(plv).getItem(i)).sarea.equals("线5丁")) {
            i++;
        }
        assertEquals("北京市线5丁-天津市线5戊", textOf(row(plv, i), R.id.txtLine));
        assertEquals("行程条数2条", textOf(row(plv, i), R.id.txtNums));
    }

    /** Opens the popular line whose start area is sarea from the home screen's nearby tab. */
    private static <T extends Activity> T openLine(HomeActivity home, int listId, String sarea, Class<T> cls) {
        // Searches only the items already loaded, with no paging. If no line matches, getItem
        // fails with an out-of-range error instead of looping forever.
        click(home, R.id.rbLine);
        PullToRefreshListView lv = (PullToRefreshListView) home.findViewById(listId);
        waitUntil(() -> items(lv).getCount() > 0);
        for (int i = 0; ; i++) {
            Object b = items(lv).getItem(i);
            String area = b instanceof CarOwnerLineListBean.CarOwnerLineBean ? ((CarOwnerLineListBean.CarOwnerLineBean) b).sarea
                    : ((PassengerLineListBean.PassengerLineBean) b).sarea;
            if (area.equals(sarea)) {
                clickRow(lv, i);
                return next(home, cls);
            }
        }
    }

    @Test
    public void lineTripsReserveASeatAndShareTheLine() throws Exception {
        // Eleven two-seat trips on one line need two pages in the line list.
        Db.User owner = user("13750006001", Db.ROLE_OWNER);
        for (int k = 0; k < 11; k++) {
            publish(owner, FAR, LNG, "线5己", "线5庚", 2);
        }
        HomeActivity home = nearbyTab("13750006002", Db.ROLE_PASSENGER);
        Db.User me = server.db.userByPhone("13750006002");
        CarOwnerLineListActivity a = openLine(home, R.id.lvCarOwnerLine, "线5己", CarOwnerLineListActivity.class);
        assertEquals("北京市线5己-天津市线5庚", textOf(a.getWindow().getDecorView(), R.id.txtTitle));
        PullToRefreshListView lv = (PullToRefreshListView) a.findViewById(R.id.lineList);
        waitUntil(() -> items(lv).getCount() == 10);
        pullAll(lv);
        // After paging, the line list holds exactly this line's 11 trips.
        assertEquals(11, items(lv).getCount());
        View r = row(lv, 0);
        assertEquals("2座余2", textOf(r, R.id.txtSeat));
        String first = rids(lv).get(0);

        seatDialog(row(lv, 0), "");
        assertEquals("座位数不能为空", toast());
        // Three seats exceed the 2 offered. The booking of 2 then succeeds and opens the wait
        // screen.
        seatDialog(row(lv, 0), "3");
        assertEquals("该车主只能提供2个座位", toast());
        seatDialog(row(lv, 0), "2");
        Intent wait = nextIntent(a, PassengerWaitAcceptOrderActivity.class);
        assertEquals("reserve", wait.getStringExtra("action"));
        // The order now exists: status "0", pending, with an oid set.
        assertEquals("0", api(Constants.URL_HAS_ACCEPT_ORDER, me, "rid", first).getJSONObject("data").getString("status"));
        assertFalse(api(Constants.URL_HAS_ACCEPT_ORDER, me, "rid", first).getJSONObject("data").isNull("oid"));

        // The share link is the hot-line base URL plus the line's province, city and area query
        // parameters.
        String link = Constants.SHARE_URL_CAR_HOT_LINE
                + "sprovince=北京市&scity=北京市&sarea=线5己&eprovince=天津市&ecity=天津市&earea=线5庚";
        // The chat entry sends a WeChat request for a session scene, captured by the WXAPIFactory
        // stub.
        share(a, R.id.txtSeareWX);
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);
        assertEquals(link, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
        assertEquals("热门线路", wx.message.title);
        // The QQ entry records its kind and bundle in the Tencent stub.
        share(a, R.id.txtSeareQQ);
        assertEquals("qq", Tencent.lastShareKind);
        assertEquals(link, Tencent.lastShare.getString("targetUrl"));
        waitUntil(() -> "分享成功".equals(toast()));
        // The shared link is served by the stub server as a page listing the line and its trips.
        String page = fetch(link);
        assertTrue(page, page.contains("线5己 - 天津市线5庚"));
        assertTrue(page, page.contains("起点线5己 → 终点线5庚 20元 余2座"));

        // A reload the server fails (HTTP 500) still ends the pull.
        Field f = StubServer.class.getDeclaredField("handlers");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, StubServer.Handler> calls = (Map<String, StubServer.Handler>) f.get(server);
        // Handlers are keyed by path, which is the URL with the HOST prefix removed.
        String path = Constants.URL_GET_CAROWNER_LINE_ROUTE.substring(Constants.HOST.length());
        StubServer.Handler ok = calls.put(path, req -> {
            throw new RuntimeException("down");
        });
        // A failed reload must still show the network toast and leave the list out of refreshing
        // state. The original handler is put back in finally.
        try {
            pull(lv, true);
            waitUntil(() -> "网络请求失败".equals(toast()));
            assertFalse(lv.isRefreshing());
        } finally {
            calls.put(path, ok);
        }
    }

    @Test
    public void lineTripsTakeAPassengerAndShareTheLine() throws Exception {
        // Eleven passenger trips on one line, each needing 2 seats.
        Db.User p = user("13750007001", Db.ROLE_PASSENGER);
        for (int k = 0; k < 11; k++) {
            publish(p, FAR, LNG, "线5辛", "线5壬", 2);
        }
        HomeActivity home = nearbyTab("13750007002", Db.ROLE_OWNER);
        PassengerLineListActivity a = openLine(home, R.id.lvPassengerLine, "线5辛", PassengerLineListActivity.class);
        PullToRefreshListView lv = (PullToRefreshListView) a.findViewById(R.id.lineList);
        waitUntil(() -> items(lv).getCount() == 10);
        pullAll(lv);
        assertEquals(11, items(lv).getCount());
        String first = rids(lv).get(0);

        // Offering 1 seat to a passenger who needs 2 is refused.
        row(lv, 0).findViewById(R.id.txtBookSeat).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnSeatNum).performClick();
        ((TextView) d.findViewById(R.id.edtSeatNum)).setText("1");
        d.findViewById(R.id.yes).performClick();
        assertEquals("该乘客需要2个座位", toast());
        // The book button is tapped again and the count is typed into the same dialog object.
        // Offering 4, more than the 2 needed, is accepted.
        row(lv, 0).findViewById(R.id.txtBookSeat).performClick();
        ((TextView) d.findViewById(R.id.edtSeatNum)).setText("4");
        d.findViewById(R.id.yes).performClick();
        Intent od = nextIntent(a, OrderDetailActiviy.class);
        assertEquals("接单成功", toast());
        assertEquals("1", api(Constants.URL_HAS_ACCEPT_ORDER, p, "rid", first).getJSONObject("data").getString("status"));
        JSONObject mine = api(Constants.URL_CAROWNER_MY_ROUTE, server.db.userByPhone("13750007002"));
        assertEquals(od.getStringExtra("inqurieID"), mine.getJSONArray("data").getJSONObject(0).getString("rid"));
        // The owner's route records the 4 seats offered, not the 2 the passenger asked for.
        assertEquals("4", mine.getJSONArray("data").getJSONObject(0).getString("seat_count_num"));

        String link = Constants.SHARE_URL_PASSENGER_HOT_LINE
                + "sprovince=北京市&scity=北京市&sarea=线5辛&eprovince=天津市&ecity=天津市&earea=线5壬";
        // The moments entry sends a timeline-scene request with the same link.
        share(a, R.id.txtSeareWXFrend);
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, wx.scene);
        assertEquals(link, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
        // The QQ zone entry is recorded as "qzone".
        share(a, R.id.txtSeareQQZone);
        assertEquals("qzone", Tencent.lastShareKind);
        assertEquals(link, Tencent.lastShare.getString("targetUrl"));
        String page = fetch(link);
        assertTrue(page, page.contains("起点线5辛 → 终点线5壬 20元 2人"));
        // Splitting on "<li>" gives one more piece than there are list items, so the page shows 10
        // of the line's 11 trips.
        assertEquals(10, page.split("<li>").length - 1);
    }
}
