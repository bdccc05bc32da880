/*
 * Robolectric tests that drive trip publishing end to end: picking and searching places, the
 * publish form and its checks, editing a trip, the matching screen's countdown and paging, and the
 * screen that waits for an owner's answer. The helpers at the top create server-side trips through
 * data(...) and start each screen with the extras it reads. The tests then work the views by
 * clicks, typed text and delivered activity results, and check both the screen and what the server
 * reports afterwards. A child screen's result reaches its caller only when a test hands it over
 * with receiveResult. Timed screens move forward only when the main looper is idled. Each test
 * signs in with its own phone number.
 */
package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.services.core.PoiItem;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.igexin.sdk.PushManager;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.activity.LocationSearchActivity;
import com.mireno.pinche.activity.LocationSelectActivity;
import com.mireno.pinche.activity.OrderDetailActiviy;
import com.mireno.pinche.activity.PassengerWaitAcceptOrderActivity;
import com.mireno.pinche.activity.ReleaseRouteActivity;
import com.mireno.pinche.activity.RouteDetailActivity;
import com.mireno.pinche.activity.RouteMatchingActivity;
import com.mireno.pinche.model.CommonlyRouteBean;
import com.mireno.pinche.model.LocationBean;
import com.mireno.pinche.model.PassengerRouteListBean;
import com.mireno.pinche.model.RouteBean;
import com.mireno.pinche.stub.Db;
import com.mireno.pinche.view.PickerView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

/** Picking and searching places, publishing and editing trips, the matches, and waiting for an owner. */
public class PublishTest extends AppTestBase {

    // ---- helpers ----

    /** A trip published on the server: start and end from the map stand-in's list, one hour ahead. */
    private static String trip(Db.User u, String[] from, String[] to, int seats) throws Exception {
        // Owners post to the car-owner release URL and every other role to the passenger one. The
        // place arrays are read by index: 0 title, 1 address, 2 province, 3 city, 4 area, 5
        // latitude, 6 longitude. stime is in epoch seconds, one hour ahead: 1700000000123 ms
        // becomes 1700000000 + 3600 = 1700003600.
        String url = u.role == Db.ROLE_OWNER ? Constants.URL_CAR_OWNER_RELEASE_ROUTE : Constants.URL_RELEASE_ROUTE;
        return data(url, u, "sprovince", from[2], "scity", from[3], "sarea", from[4], "spoi_title", from[0],
                "spoi_address", from[1], "slatitude", from[5], "slongitude", from[6],
                "eprovince", to[2], "ecity", to[3], "earea", to[4], "epoi_title", to[0], "epoi_address", to[1],
                "elatitude", to[5], "elongitude", to[6], "stime", String.valueOf(System.currentTimeMillis() / 1000 + 3600),
                "stime_offset", "30", "seats", String.valueOf(seats), "price", "25", "telephone", u.phone).getString("rid");
    }

    /**
     * The passenger route-detail URL is also used for owner trips, as the owner test shows, so one
     * helper reads back any trip by rid.
     */
    private static JSONObject detail(Db.User u, String rid) throws Exception {
        return data(Constants.URL_GET_PASSENGER_ROUTE_DETAIL, u, "rid", rid);
    }

    /**
     * Each place follows the index layout that trip() and bean() read: title, address, province,
     * city, area, then latitude and longitude as decimal strings.
     */
    private static final String[] GUGONG = {"故宫博物院", "景山前街4号", "北京市", "北京市", "东城区", "39.916345", "116.397155"};
    private static final String[] NANZHAN = {"北京南站", "永外大街车站路12号", "北京市", "北京市", "丰台区", "39.865000", "116.378700"};
    private static final String[] PKU = {"北京大学", "颐和园路5号", "北京市", "北京市", "海淀区", "39.992800", "116.310600"};
    private static final String[] GUOMAO = {"国贸商城", "建国门外大街1号", "北京市", "北京市", "朝阳区", "39.909400", "116.460500"};
    private static final String[] XIDAN = {"西单大悦城", "西单北大街131号", "北京市", "北京市", "西城区", "39.910800", "116.373500"};
    private static final String[] DAXING = {"大兴国际机场", "大兴机场高速", "北京市", "北京市", "大兴区", "39.509900", "116.410500"};
    private static final String[] AIRPORT = {"首都国际机场T3航站楼", "首都机场路", "北京市", "北京市", "顺义区", "40.052700", "116.609800"};
    private static final String[] TJ_STATION = {"天津站", "新纬路1号", "天津市", "天津市", "河北区", "39.136500", "117.210300"};

    /** The place HomeFragment hands the publish screen: the marker's point with the fix's area. */
    private static LocationBean bean(String[] p) {
        // Only the seven fields from the array are filled. longtitude is the bean's own field
        // name.
        LocationBean b = new LocationBean();
        b.name = p[0];
        b.address = p[1];
        b.province = p[2];
        b.city = p[3];
        b.district = p[4];
        b.latitude = Double.parseDouble(p[5]);
        b.longtitude = Double.parseDouble(p[6]);
        return b;
    }

    /**
     * The start place goes in the "startLocation" extra as a serializable bean. The end is left
     * empty, so the form begins with only its start set.
     */
    private static ReleaseRouteActivity releaseFrom(String[] start) {
        return start(ReleaseRouteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReleaseRouteActivity.class).putExtra("startLocation", bean(start)));
    }

    /** Opens the place picker from caller's field and waits for the map's list of nearby places. */
    private static LocationSelectActivity openPicker(Activity caller, int field) {
        // The click alone does not hand the picker over; next(...) takes the screen it launched so
        // the test can drive it.
        click(caller, field);
        LocationSelectActivity picker = next(caller, LocationSelectActivity.class);
        ListView list = (ListView) picker.findViewById(R.id.lvLocation);
        // The nearby list fills asynchronously after the map reports a place, so rows are read
        // only after it has some.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return picker;
    }

    /** Taps the confirm mark of the selected row, and hands the picker's result back to caller. */
    private static LocationBean confirm(LocationSelectActivity picker, int row, Activity caller) {
        ListView list = (ListView) picker.findViewById(R.id.lvLocation);
        // A fresh row view is built from the adapter to read the confirm mark's state. Only the
        // selected row shows it as VISIBLE, so confirming an unselected row fails here.
        View ok = list.getAdapter().getView(row, null, list).findViewById(R.id.txtOk);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        return returned(picker, caller);
    }

    /**
     * A null caller checks the result without delivering it, so the calling form's field stays as
     * it was.
     */
    private static LocationBean returned(LocationSelectActivity picker, Activity caller) {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        if (caller != null) {
            // The picker's own launching intent serves as the request intent when the result is
            // delivered, which is how the caller tells which field asked.
            shadowOf(caller).receiveResult(picker.getIntent(), Activity.RESULT_OK, result);
        }
        return (LocationBean) result.getSerializableExtra("locationBean");
    }

    /** Searches keyword from the picker, picks the first hit, and waits for the picker's list around it. */
    private static PoiItem search(LocationSelectActivity picker, String keyword) {
        click(picker, R.id.txtSearch);
        LocationSearchActivity s = next(picker, LocationSearchActivity.class);
        // The search screen must be given the picker's current city as an extra. Every place here
        // lies in that city.
        assertEquals("北京市", s.getIntent().getStringExtra("city"));
        type(s, R.id.edtKeyword, keyword);
        ListView hits = (ListView) s.findViewById(R.id.listPoi);
        waitUntil(() -> hits.getAdapter().getCount() > 0);
        // Tapping hit 0 makes the search screen finish with that PoiItem in its "poi" extra.
        hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
        assertTrue(s.isFinishing());
        PoiItem poi = shadowOf(s).getResultIntent().getParcelableExtra("poi");
        // The hit is delivered back to the picker by hand, which makes the picker list places
        // around it.
        shadowOf(picker).receiveResult(s.getIntent(), Activity.RESULT_OK, shadowOf(s).getResultIntent());
        ListView list = (ListView) picker.findViewById(R.id.lvLocation);
        // The list is ready once its first row carries the hit's title. Reading it earlier would
        // still show the old nearby places.
        waitUntil(() -> ((PoiItem) list.getAdapter().getItem(0)).getTitle().equals(poi.getTitle()));
        return poi;
    }

    /** Drags a wheel of the open date-time dialog rows up (down if negative), to a later (earlier) value. */
    private static void drag(Dialog d, int wheel, int rows) {
        PickerView pv = (PickerView) d.findViewById(wheel);
        // A dialog under Robolectric may never have been laid out. Then the wheel's height is 0,
        // the row step would be 0 and the drag would not move the wheel.
        if (pv.getHeight() == 0) {
            View decor = d.getWindow().getDecorView();
            // The width is fixed at 1080 and the height is capped at 1920, only to give the wheels
            // a real size.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        }
        // One row is taken as a fifth of the wheel's height. With a 500 px wheel and rows = 2, a
        // row is 100 and the finger moves from y = 250 to 50, upward, to a later value. A negative
        // rows moves the finger downward.
        float x = pv.getWidth() / 2f, y = pv.getHeight() / 2f, row = pv.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move and the lift come 20 ms apart at the same end point, so the gesture reads as a
        // drag to a stop rather than a tap.
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - row * rows, 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y - row * rows, 0));
    }

    /** Fills the publish form: end (as the picker returns it), now as time, the offset row, seats, price. */
    private static void fill(ReleaseRouteActivity r, String[] end, int offsetRow, String seats, String price) {
        click(r, R.id.txtEndPoint);
        // The picker is never opened. Only its intent is taken, and a chosen end is delivered as
        // if the picker had returned it.
        Intent pick = nextIntent(r, LocationSelectActivity.class);
        shadowOf(r).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("locationBean", bean(end)));
        click(r, R.id.txtGoOffTime);
        // Confirming the dialog without touching a wheel keeps the time it opened with, the
        // current time.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        click(r, R.id.txtTimeDeviation);
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The offset row maps to the stored minutes. Row 2 gives 60 and row 3 gives 120, as the
        // publish and owner tests check.
        options.performItemClick(null, offsetRow, offsetRow);
        type(r, R.id.edtSeat, seats);
        type(r, R.id.edtPrice, price);
    }

    private static void idleSeconds(int s) {
        // Advancing the looper clock runs every task due within those seconds, which is what moves
        // the screens' countdowns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private static RouteMatchingActivity matching(String rid, String share) {
        // The matching screen is started on its own with just a rid and the share text. The
        // countdown test then drives the 30-second search.
        return start(RouteMatchingActivity.class, new Intent(RuntimeEnvironment.getApplication(), RouteMatchingActivity.class)
                .putExtra("rid", rid).putExtra("shareContent", share));
    }

    /** Lets the matching screen's countdown run out, which fetches the matches. */
    private static ListView countdown(RouteMatchingActivity m) {
        // btnNotify is read as a TextView because the check is only on its text, the seconds left.
        TextView notify = (TextView) m.findViewById(R.id.btnNotify);
        assertEquals(View.VISIBLE, m.findViewById(R.id.rlClock).getVisibility());
        // The count starts at 29. After 10 seconds it reads 19, and after 30 in all the clock
        // panel is gone.
        assertEquals("正在搜索行程，请等待29秒", notify.getText().toString());
        idleSeconds(10);
        assertEquals("正在搜索行程，请等待19秒", notify.getText().toString());
        idleSeconds(20);
        assertEquals(View.GONE, m.findViewById(R.id.rlClock).getVisibility());
        // The fetch is asynchronous, and a search can end in any of three panels: share when there
        // are no matches, the passenger's list, or the owner's success panel.
        waitUntil(() -> m.findViewById(R.id.llShare).getVisibility() == View.VISIBLE
                || m.findViewById(R.id.llMatchingList).getVisibility() == View.VISIBLE
                || m.findViewById(R.id.linReserveSuccess).getVisibility() == View.VISIBLE);
        // Rows live in the ListView inside the pull-to-refresh wrapper. That inner view has the
        // header rows that row() and rows() skip.
        return ((PullToRefreshListView) m.findViewById(R.id.listRouteMatching)).getRefreshableView();
    }

    private static View row(ListView lv, int i) {
        ListAdapter a = lv.getAdapter();
        // Position i counts data rows only. Header views come first in the adapter, so they are
        // added to reach the right row.
        return a.getView(lv.getHeaderViewsCount() + i, null, lv);
    }

    private static int rows(ListView lv) {
        // The count leaves out headers and footers. A list with one header, ten trips and one
        // loading footer gives 10.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static PassengerWaitAcceptOrderActivity waiting(String rid, String action) {
        // "action" is either "reserve", after booking a seat, or "matching", after publishing. The
        // tests give each its own extras.
        return start(PassengerWaitAcceptOrderActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PassengerWaitAcceptOrderActivity.class).putExtra("rid", rid).putExtra("action", action));
    }

    private static Db.User owner(String phone) {
        // The user is created with the owner role before signing in, since the trips and the
        // matching tests depend on that role.
        user(phone, Db.ROLE_OWNER);
        return signIn(phone, Db.ROLE_OWNER);
    }

    // ---- pick a place ----

    @Test
    public void pickerReturnsANearbyPlaceOrTheSavedHome() throws Exception {
        Db.User p = signIn("13740000001", Db.ROLE_PASSENGER);
        ReleaseRouteActivity r = releaseFrom(GUGONG);
        // The marker's info window: the place at the map's centre, which is the device's fix.
        LocationSelectActivity centre = openPicker(r, R.id.txtStartPoint);
        MapView map = (MapView) centre.findViewById(R.id.map);
        // A null caller is passed below, so this pick is checked without filling the start field.
        map.getChildAt(map.getChildCount() - 1).performClick();
        LocationBean c = returned(centre, null);
        assertEquals("故宫博物院", c.name);
        assertEquals(39.9163, c.latitude, 1e-4);
        assertEquals(116.3972, c.longtitude, 1e-4);

        LocationSelectActivity picker = openPicker(r, R.id.txtStartPoint);
        ListView list = (ListView) picker.findViewById(R.id.lvLocation);
        // The fix's own place heads the nearby list, and the first row is selected when the picker
        // opens.
        assertEquals("故宫博物院", ((PoiItem) list.getAdapter().getItem(0)).getTitle());
        PoiItem second = (PoiItem) list.getAdapter().getItem(1);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The row click's effect is posted, so the looper is idled before reading the first row's
        // mark again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.txtOk).getVisibility());
        LocationBean b = confirm(picker, 1, r);
        assertEquals(second.getTitle(), b.name);
        assertEquals(second.getSnippet(), b.address);
        assertEquals(second.getLatLonPoint().getLatitude(), b.latitude, 1e-9);
        assertEquals(second.getLatLonPoint().getLongitude(), b.longtitude, 1e-9);
        // Province and district come from the fix's area rather than the tapped place. Both here
        // are the fix's values.
        assertEquals("北京市", b.province);
        assertEquals("东城区", b.district);
        // The field shows the name directly followed by the address, with no separator.
        assertEquals(b.name + b.address, ((TextView) r.findViewById(R.id.txtStartPoint)).getText().toString());

        // the saved home, as the saved-addresses screen leaves it on the server and in the prefs
        settle(); // the earlier pickers' address lists (with no home yet) land before the home is saved
        // Type "1" saves a home address. Its addid is written to the prefs key that the picker's
        // home row reads, as the comment above says.
        String addid = data(Constants.URL_ADD_COMMONLY_ADDRESS, p, "type", "1", "poi_title", "家",
                "poi_address", "北京市海淀区颐和园路5号", "sprovince", "北京市", "scity", "北京市", "sarea", "海淀区",
                "latitude", "39.9928", "longitude", "116.3106").getString("addid");
        TXShareFileUtil.getInstance().putString("famil_address_addid", addid);
        LocationSelectActivity home = openPicker(r, R.id.txtEndPoint);
        // The home row may not respond until the picker's address list has loaded, so the click is
        // repeated until the picker finishes.
        waitUntil(() -> {
            click(home, R.id.linHome);
            return home.isFinishing();
        });
        LocationBean h = returned(home, r);
        // The saved home returns its address as the name too, so the field shows the same text
        // twice.
        assertEquals("北京市海淀区颐和园路5号", h.name);
        assertEquals("海淀区", h.district);
        assertEquals("北京市海淀区颐和园路5号北京市海淀区颐和园路5号",
                ((TextView) r.findViewById(R.id.txtEndPoint)).getText().toString());
    }

    // ---- search a place ----

    @Test
    public void searchFindsAPlaceAndThePickerReturnsIt() {
        signIn("13740000002", Db.ROLE_PASSENGER);
        ReleaseRouteActivity r = releaseFrom(GUGONG);
        LocationSelectActivity picker = openPicker(r, R.id.txtEndPoint);
        PoiItem poi = search(picker, "南站");
        assertEquals("北京南站", poi.getTitle());
        // After the search the hit is the top row and is selected, so row 0 is confirmed.
        LocationBean b = confirm(picker, 0, r);
        assertEquals("北京南站", b.name);
        assertEquals("丰台区", b.district);
        // The latitude matches the NANZHAN row exactly, so the search results carry the same
        // coordinates that the trips use.
        assertEquals(39.865, b.latitude, 1e-9);
        assertEquals("北京南站永外大街车站路12号", ((TextView) r.findViewById(R.id.txtEndPoint)).getText().toString());
    }

    // ---- publish ----

    @Test
    public void passengerPublishesAfterTheChecksAndGoesToTheMatches() throws Exception {
        Db.User p = signIn("13740000003", Db.ROLE_PASSENGER);
        ReleaseRouteActivity r = releaseFrom(GUGONG);
        // The form fills the start field from "startLocation" and the phone field from the
        // signed-in user.
        assertEquals("故宫博物院景山前街4号", ((TextView) r.findViewById(R.id.txtStartPoint)).getText().toString());
        assertEquals(p.phone, ((TextView) r.findViewById(R.id.edtPhone)).getText().toString());

        // The checks run in a fixed order: the end first, then the time. Each release attempt
        // shows only the first missing item.
        click(r, R.id.btnRelease);
        assertEquals("请输入终点", toast());
        click(r, R.id.txtEndPoint);
        shadowOf(r).receiveResult(nextIntent(r, LocationSelectActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("locationBean", bean(NANZHAN)));
        click(r, R.id.btnRelease);
        assertEquals("请输入出发时间", toast());

        click(r, R.id.txtGoOffTime);
        Dialog d = ShadowDialog.getLatestDialog();
        String now = ((TextView) d.findViewById(R.id.txtDialogTitle)).getText().toString();
        drag(d, R.id.pvHour, 1);
        String when = ((TextView) d.findViewById(R.id.txtDialogTitle)).getText().toString();
        // substring(11, 13) is the hour in "yyyy-MM-dd HH:mm". At 23 a later hour may not exist,
        // so the title is allowed to stay the same. Otherwise it has to change.
        assertTrue(now.substring(11, 13).equals("23") || !now.equals(when));
        d.findViewById(R.id.btnYes).performClick();
        assertFalse(d.isShowing());
        // Confirming copies the dialog title into the time field verbatim, and the later stime
        // check parses that same text.
        assertEquals(when, ((TextView) r.findViewById(R.id.txtGoOffTime)).getText().toString());

        // The last day of a month, moved to February, then 29 February moved to a common year: a real date each time.
        click(r, R.id.txtGoOffTime);
        // d is used again without fetching the latest dialog, so the screen has to show the same
        // dialog instance a second time.
        TextView title = (TextView) d.findViewById(R.id.txtDialogTitle);
        SimpleDateFormat strict = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        // Non-lenient parsing throws on a day the month lacks, such as February 30, instead of
        // rolling it into the next month.
        strict.setLenient(false);
        drag(d, R.id.pvDay, 31);
        // Twelve rows down, then one up, lands on February only if the month wheel stops at its
        // first row rather than wrapping round.
        drag(d, R.id.pvMonth, -12);
        drag(d, R.id.pvMonth, 1);
        strict.parse(title.getText().toString());
        // Moving down by year % 4 rows reaches a year divisible by four. A year with remainder 3
        // moves down three rows.
        drag(d, R.id.pvYear, -(Integer.parseInt(title.getText().toString().substring(0, 4)) % 4));
        drag(d, R.id.pvDay, 31);
        assertEquals("-02-29", title.getText().toString().substring(4, 10));
        // One year on is a common year, so the day has to drop below 29 for the strict parse on
        // the next line to pass.
        drag(d, R.id.pvYear, 1);
        strict.parse(title.getText().toString());
        // btnNo closes the dialog without applying it, so the time chosen first is the one that is
        // published.
        d.findViewById(R.id.btnNo).performClick();

        click(r, R.id.txtTimeDeviation);
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        assertEquals(4, options.getAdapter().getCount());
        options.performItemClick(null, 2, 2);
        assertEquals("±1小时", ((TextView) r.findViewById(R.id.txtTimeDeviation)).getText().toString());

        type(r, R.id.edtSeat, "2");
        type(r, R.id.edtPrice, "30");
        type(r, R.id.edtRemark, "有行李");
        // A seven-digit number fails the phone check. Nothing is sent: the trip list comes back
        // with code 1 and no rows.
        type(r, R.id.edtPhone, "1374000");
        click(r, R.id.btnRelease);
        assertEquals("请输入正确的手机号码", toast());
        JSONObject trips = api(Constants.URL_PASSENGER_MY_ROUTE, p);
        assertEquals(trips.toString(), 1, trips.getInt("code"));
        assertEquals(0, trips.getJSONArray("data").length());

        type(r, R.id.edtPhone, "13940000003");
        click(r, R.id.btnRelease);
        Intent next = nextIntent(r, RouteMatchingActivity.class);
        assertEquals("发布行程成功", toast());
        assertTrue(r.isFinishing());
        assertEquals("matching", next.getStringExtra("action"));
        // No owner trips exist, so the form goes to the matches with ownerCount 0 rather than to
        // the waiting screen.
        assertEquals(0, next.getIntExtra("ownerCount", -1));
        // The share text joins the start and end field texts with " - ".
        assertEquals("故宫博物院景山前街4号 - 北京南站永外大街车站路12号", next.getStringExtra("shareContent"));
        JSONObject t = detail(p, next.getStringExtra("rid"));
        // Role "0" marks a passenger trip. The owner test reads "1".
        assertEquals("0", t.getString("role"));
        assertEquals("东城区", t.getString("sarea"));
        assertEquals("北京南站", t.getString("epoi_title"));
        assertEquals("丰台区", t.getString("earea"));
        // The trip is stored in epoch seconds parsed from the confirmed title in the same pattern,
        // so the minute chosen on the wheels is exact.
        long stime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(when).getTime() / 1000;
        assertEquals(stime, t.getLong("stime"));
        assertEquals("60", t.getString("stime_offset"));
        assertEquals("2", t.getString("seats"));
        assertEquals("30", t.getString("price"));
        assertEquals("13940000003", t.getString("telephone"));
        assertEquals("有行李", t.getString("remark"));
    }

    @Test
    public void ownerPublishesThenEditsTheTripKeepingItsOffset() throws Exception {
        Db.User o = owner("13740000004");
        ReleaseRouteActivity r = releaseFrom(XIDAN);
        // Offset row 3 stores 120 minutes, checked below as stime_offset.
        fill(r, AIRPORT, 3, "4", "50");
        click(r, R.id.btnRelease);
        Intent next = nextIntent(r, RouteMatchingActivity.class);
        String rid = next.getStringExtra("rid");
        assertEquals("西单大悦城西单北大街131号 - 首都国际机场T3航站楼首都机场路", next.getStringExtra("shareContent"));
        JSONObject t = detail(o, rid);
        assertEquals("1", t.getString("role"));
        // For owner trips stowns holds the start address, and the seat count comes back as
        // seat_count_num.
        assertEquals("西单北大街131号", t.getString("stowns"));
        assertEquals("120", t.getString("stime_offset"));
        assertEquals("4", t.getString("seat_count_num"));

        // edit mode, as the trip's detail opens it
        RouteBean bean = new Gson().fromJson(t.toString(), RouteBean.class);
        ReleaseRouteActivity e = start(ReleaseRouteActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ReleaseRouteActivity.class).putExtra("updateRoute", "update").putExtra("routeBean", bean));
        // Edit mode shows its own title, shows the start by name only, turns 120 minutes into its
        // label and fills the price.
        assertEquals("修改行程", ((TextView) e.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("西单大悦城", ((TextView) e.findViewById(R.id.txtStartPoint)).getText().toString());
        assertEquals("等两小时", ((TextView) e.findViewById(R.id.txtTimeDeviation)).getText().toString());
        assertEquals("50", ((TextView) e.findViewById(R.id.edtPrice)).getText().toString());
        type(e, R.id.edtPrice, "45");
        type(e, R.id.edtSeat, "3");
        click(e, R.id.btnRelease);
        // The update is asynchronous, so the screen is read only once it has finished.
        waitUntil(e::isFinishing);
        assertEquals("修改成功", toast());
        t = detail(o, rid);
        assertEquals("45", t.getString("price"));
        assertEquals("3", t.getString("seat_count_num"));
        // Only price and seats were changed. The offset, the end and stime must come back as they
        // were published.
        assertEquals("120", t.getString("stime_offset"));
        assertEquals("首都国际机场T3航站楼", t.getString("epoi_title"));
        assertEquals(bean.stime, t.getString("stime"));
    }

    @Test
    public void savedTripPublishesWithTheEndPickedOnTheForm() throws Exception {
        Db.User o = owner("13740000015");
        JSONObject trip = new JSONObject();
        String[] keys = {"poi_title", "poi_address", "province", "city", "area", "latitude", "longitude"};
        // Each key is written with an "s" prefix for the start and an "e" prefix for the end, so
        // "spoi_title" is GUGONG[0] and "elatitude" is TJ_STATION[5].
        for (int i = 0; i < keys.length; i++) {
            trip.put("s" + keys[i], GUGONG[i]).put("e" + keys[i], TJ_STATION[i]);
        }
        ReleaseRouteActivity r = start(ReleaseRouteActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ReleaseRouteActivity.class).putExtra("commonly", "commonly")
                .putExtra("commonlyRoute", new Gson().fromJson(trip.toString(), CommonlyRouteBean.CommonlyTrip.class)));
        // The end picked on the form replaces the saved trip's end. The start stays the saved one.
        fill(r, NANZHAN, 1, "3", "30");
        click(r, R.id.btnRelease);
        JSONObject t = detail(o, nextIntent(r, RouteMatchingActivity.class).getStringExtra("rid"));
        assertEquals("故宫博物院/北京南站", t.getString("spoi_title") + "/" + t.getString("epoi_title"));
        assertEquals(39.865, t.getDouble("elatitude"), 1e-6);
    }

    // ---- the matches ----

    @Test
    public void passengerSeesPagedMatchesAndReservesTheTappedOne() throws Exception {
        Db.User o = owner("13740000005");
        // Eleven matching owner trips fill one page of ten, with one left for the next page.
        for (int i = 0; i < 11; i++) {
            trip(o, PKU, GUOMAO, 3);
        }
        Db.User p = signIn("13740000006", Db.ROLE_PASSENGER);
        String own = trip(p, PKU, GUOMAO, 2);
        RouteMatchingActivity m = matching(own, "北京大学 - 国贸商城");
        ListView lv = countdown(m);
        assertEquals(View.VISIBLE, m.findViewById(R.id.llMatchingList).getVisibility());
        // The notice counts all eleven owners, not only the ten rows shown.
        assertEquals("找到并通知11位车主啦\n车主接单后，您将收到通知！",
                ((TextView) m.findViewById(R.id.txtMatchingCar)).getText().toString());
        assertEquals(10, rows(lv));
        // The seats text puts the trip's 3 seats before the 3 remaining.
        assertEquals("3座余3", ((TextView) row(lv, 0).findViewById(R.id.txtSeats)).getText().toString());
        assertEquals("京A12345", ((TextView) row(lv, 0).findViewById(R.id.txtCarNumber)).getText().toString());

        // Calling the pull-up handler directly loads page two without a gesture, which adds the
        // 11th row.
        m.onPullUpToRefresh(null);
        waitUntil(() -> rows(lv) == 11);
        RouteBean last = (RouteBean) lv.getAdapter().getItem(lv.getHeaderViewsCount() + 10);
        // Tapping a row opens the route detail with that trip's rid in "inqurieID".
        lv.performItemClick(row(lv, 10), lv.getHeaderViewsCount() + 10, 10);
        assertEquals(last.rid, nextIntent(m, RouteDetailActivity.class).getStringExtra("inqurieID"));

        RouteBean first = (RouteBean) lv.getAdapter().getItem(lv.getHeaderViewsCount());
        // The reserve button on a row sends the tapped trip's rid and action "reserve" to the
        // waiting screen.
        row(lv, 0).findViewById(R.id.btnReserveSeat).performClick();
        Intent wait = nextIntent(m, PassengerWaitAcceptOrderActivity.class);
        assertEquals(first.rid, wait.getStringExtra("rid"));
        assertEquals("reserve", wait.getStringExtra("action"));
        // Reserving has already created an order on the server: an oid in status "0".
        JSONObject res = data(Constants.URL_HAS_ACCEPT_ORDER, p, "rid", first.rid);
        assertEquals("0", res.getString("status"));
        assertFalse(res.isNull("oid"));
    }

    @Test
    public void ownerTakesAMatchedPassengerTrip() throws Exception {
        Db.User p = signIn("13740000007", Db.ROLE_PASSENGER);
        for (int i = 0; i < 11; i++) {
            trip(p, XIDAN, DAXING, 2);
        }
        Db.User o = owner("13740000008");
        String own = trip(o, XIDAN, DAXING, 4);
        RouteMatchingActivity m = matching(own, "西单 - 大兴");
        ListView lv = countdown(m);
        // An owner's search ends on the success panel rather than the list panel that passengers
        // see.
        waitUntil(() -> m.findViewById(R.id.linReserveSuccess).getVisibility() == View.VISIBLE);
        assertEquals("行程搜索成功", ((TextView) m.findViewById(R.id.txtReserveSuccess)).getText().toString());
        assertEquals(10, rows(lv));
        // A row of the first page is taken after the second page came.
        m.onPullUpToRefresh(null);
        waitUntil(() -> rows(lv) == 11);
        // Rows on the owner's side are passenger-route beans, so the item is read as that type.
        String ptrip = ((PassengerRouteListBean.PassengerRouteBean) lv.getAdapter().getItem(lv.getHeaderViewsCount())).rid;
        Button take = (Button) row(lv, 0).findViewById(R.id.btnReserveSeat);
        assertEquals("立即接单", take.getText().toString());
        // Taking a row confirms the order and opens the order detail keyed by the owner's own
        // trip.
        take.performClick();
        Intent od = nextIntent(m, OrderDetailActiviy.class);
        assertEquals("接单成功", toast());
        assertEquals(own, od.getStringExtra("inqurieID"));
        // The passenger trip's order status moves to "1" once it is taken.
        assertEquals("1", data(Constants.URL_HAS_ACCEPT_ORDER, p, "rid", ptrip).getString("status"));
    }

    @Test
    public void withoutMatchesTheTripIsSharedOrCancelled() throws Exception {
        Db.User p = signIn("13740000009", Db.ROLE_PASSENGER);
        // No owner has a trip on this route, so the countdown ends on the share panel.
        String own = trip(p, AIRPORT, TJ_STATION, 1);
        RouteMatchingActivity m = matching(own, "机场 - 天津站");
        countdown(m);
        assertEquals(View.VISIBLE, m.findViewById(R.id.llShare).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.llMatchingList).getVisibility());

        click(m, R.id.txtWxFriend);
        // WXAPIFactory.lastReq keeps the last request sent. WXSceneSession is a chat share and not
        // a timeline share.
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);
        // Both share routes link to the passenger detail URL with "rid=" and the trip id appended,
        // and carry the shareContent extra as the description.
        assertEquals(Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL + "rid=" + own, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
        assertEquals("机场 - 天津站", wx.message.description);
        click(m, R.id.txtQQ);
        assertEquals("qq", Tencent.lastShareKind);
        assertEquals(Constants.SHARE_URL_PASSENGER_ROUTE_DETAIL + "rid=" + own, Tencent.lastShare.getString("targetUrl"));

        click(m, R.id.txtMore);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("您确定要取消行程？", ((TextView) confirm.findViewById(R.id.txtConfirmContent)).getText().toString());
        // Confirming cancels the trip on the server, finishes the screen and leaves status "5".
        confirm.findViewById(R.id.yes).performClick();
        waitUntil(m::isFinishing);
        assertEquals("取消成功", toast());
        assertEquals("5", detail(p, own).getString("status"));
    }

    // ---- wait for an owner ----

    @Test
    public void publishingWithOwnersAroundWaitsUntilOneTakesItThenOpensTheOrder() throws Exception {
        Db.User o = owner("13740000010");
        // One owner trip on the same route, so publishing goes to the waiting screen with
        // ownerCount 1 instead of to the matches.
        String ctrip = trip(o, GUGONG, GUOMAO, 4);
        Db.User p = signIn("13740000011", Db.ROLE_PASSENGER);
        ReleaseRouteActivity r = releaseFrom(GUGONG);
        fill(r, GUOMAO, 3, "1", "20");
        click(r, R.id.btnRelease);
        PassengerWaitAcceptOrderActivity w = next(r, PassengerWaitAcceptOrderActivity.class);
        assertEquals("matching", w.getIntent().getStringExtra("action"));
        assertEquals(1, w.getIntent().getIntExtra("ownerCount", 0));
        assertEquals("已通知1辆车辆，正在等待车主确认", ((TextView) w.findViewById(R.id.btnNotify)).getText().toString());
        String ptrip = w.getIntent().getStringExtra("rid");

        // The owner orders the passenger trip against its own trip, rid_car, which counts as
        // accepting it.
        data(Constants.URL_CAR_ROUTE_ORDER, o, "rid", ptrip, "rid_car", ctrip);
        // The screen has to notice the acceptance within these five seconds and switch to its
        // success panel.
        idleSeconds(5);
        waitUntil(() -> w.findViewById(R.id.linReserveSuccess).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, w.findViewById(R.id.btnNotify).getVisibility());
        click(w, R.id.imgNext);
        // The order id is fetched from the server to check that imgNext opens that very order.
        String oid = data(Constants.URL_HAS_ACCEPT_ORDER, p, "rid", ptrip).getString("oid");
        assertEquals(oid, nextIntent(w, OrderDetailActiviy.class).getStringExtra("inqurieID"));
    }

    @Test
    public void waitRunsOutThenWaitsAgainGoesBackOrIsCancelled() throws Exception {
        Db.User o = owner("13740000012");
        String ctrip = trip(o, NANZHAN, XIDAN, 4);
        Db.User p = signIn("13740000013", Db.ROLE_PASSENGER);
        // A seat is reserved on the owner's trip first, so the waiting screen has a reservation to
        // wait on.
        data(Constants.URL_RESERVE_SEAT, p, "rid", ctrip, "res_seats", "1");

        PassengerWaitAcceptOrderActivity w = waiting(ctrip, "reserve");
        TextView notify = (TextView) w.findViewById(R.id.btnNotify);
        assertEquals("正在通知车主，请等待29秒", notify.getText().toString());
        // Once the 30 seconds run out a dialog offers three choices: wait again, telephone, or go
        // back.
        idleSeconds(30);
        Dialog over = ShadowDialog.getLatestDialog();
        assertTrue(over.isShowing());
        over.findViewById(R.id.btnWait).performClick();
        assertFalse(over.isShowing());
        // The restart is posted, so the looper is idled before checking that the count starts
        // again at 29.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在通知车主，请等待29秒", notify.getText().toString());
        idleSeconds(30);
        assertTrue(over.isShowing());
        // btnTelephone closes the waiting screen. The second wait ends with the same dialog
        // instance shown again.
        over.findViewById(R.id.btnTelephone).performClick();
        assertTrue(w.isFinishing());

        // the passenger withdraws the reservation
        PassengerWaitAcceptOrderActivity c = waiting(ctrip, "reserve");
        click(c, R.id.txtMore);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitUntil(c::isFinishing);
        assertEquals("取消成功", toast());
        // Withdrawing a reservation leaves the order in status "2".
        assertEquals("2", data(Constants.URL_HAS_ACCEPT_ORDER, p, "rid", ctrip).getString("status"));

        // after publishing, a run-out wait goes on to the matches
        String ptrip = trip(p, NANZHAN, XIDAN, 1);
        // In "matching" mode the screen carries ownerCount and shareContent, and hands them on
        // when the wait runs out.
        PassengerWaitAcceptOrderActivity m = start(PassengerWaitAcceptOrderActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), PassengerWaitAcceptOrderActivity.class).putExtra("rid", ptrip)
                .putExtra("ownerCount", 1).putExtra("shareContent", "南站 - 西单").putExtra("action", "matching"));
        idleSeconds(30);
        // A run-out wait after publishing goes to the matching screen with the same rid and share
        // text, and then finishes.
        Intent next = nextIntent(m, RouteMatchingActivity.class);
        assertEquals(ptrip, next.getStringExtra("rid"));
        assertEquals("南站 - 西单", next.getStringExtra("shareContent"));
        assertTrue(m.isFinishing());
    }

    @Test
    public void pushesOfAcceptanceAndRefusalMoveTheWaitOn() {
        signIn("13740000014", Db.ROLE_PASSENGER);
        // The rid is arbitrary. Only the push payload decides what the screen does next.
        PassengerWaitAcceptOrderActivity w = waiting("900001", "reserve");
        // custom_content type 14 reports an acceptance, and its fid becomes the order id that the
        // dialog opens.
        PushManager.getInstance().deliver(w, "{\"title\":\"t\",\"message\":\"m\",\"custom_content\":{\"type\":14,\"fid\":\"4321\"}}"
                .getBytes(StandardCharsets.UTF_8));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && "车主已同意接单，点击查看！".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString()));
        // The acceptance stops the countdown, so the clock panel is hidden before the dialog is
        // answered.
        assertEquals(View.GONE, w.findViewById(R.id.rlClock).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals("4321", nextIntent(w, OrderDetailActiviy.class).getStringExtra("inqurieID"));

        PassengerWaitAcceptOrderActivity x = waiting("900002", "reserve");
        // Type 15 reports a refusal. The dialog opens the route detail for the fid, with the
        // "car_refuse" flag.
        PushManager.getInstance().deliver(x, "{\"title\":\"t\",\"message\":\"m\",\"custom_content\":{\"type\":15,\"fid\":\"777\"}}"
                .getBytes(StandardCharsets.UTF_8));
        waitUntil(() -> "车主拒绝接单，点击查看！".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Intent d = nextIntent(x, RouteDetailActivity.class);
        assertEquals("777", d.getStringExtra("inqurieID"));
        assertEquals("car_refuse", d.getStringExtra("car_refuse"));
        // Unlike an acceptance, a refusal also finishes the waiting screen.
        assertTrue(x.isFinishing());
    }
}
