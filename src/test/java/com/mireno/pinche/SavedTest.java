/*
 * Drives the saved-address and saved-trip screens through whole user journeys under Robolectric,
 * then checks both the views and the stub server's stored data. A test clicks a row or field, and
 * `pick` takes over from there. It captures the for-result intent, starts the place picker with
 * it, and runs a chooser lambda (`listed` or `searched`) inside the picker. It then feeds the
 * picker's result back to the opener and idles the main looper. Server state is read back through
 * `api` list calls, so each assertion checks what was really saved and in what order.
 */
package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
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
import android.view.ViewConfiguration;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mireno.android.util.TXShareFileUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.pinche.activity.AddCommonlyRouteActivity;
import com.mireno.pinche.activity.CommonlyAddressActivity;
import com.mireno.pinche.activity.CommonlyRouteActivity;
import com.mireno.pinche.activity.LocationSearchActivity;
import com.mireno.pinche.activity.LocationSelectActivity;
import com.mireno.pinche.activity.ReleaseRouteActivity;
import com.mireno.pinche.activity.RouteMatchingActivity;
import com.mireno.pinche.model.CommonlyRouteBean;
import com.mireno.pinche.model.LocationBean;
import com.mireno.pinche.stub.Db;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.Consumer;

/** Saved addresses (home, company, others) and saved trips, published from the publish screen. */
public class SavedTest extends AppTestBase {

    // ---- helpers ----

    /** The user's saved addresses on the server as "type:poi_address", in server order. */
    private static String saved(Db.User u) throws Exception {
        // Each entry becomes "type:poi_address" in server order, joined by commas, so two entries
        // give "1:A,2:B" and an empty list gives "".
        JSONArray a = api(Constants.URL_COMMONLY_ADDRESS_LIST, u).getJSONArray("data");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            sb.append(i > 0 ? "," : "").append(a.getJSONObject(i).getString("type")).append(':')
                    .append(a.getJSONObject(i).getString("poi_address"));
        }
        return sb.toString();
    }

    /** Waits for the place picker that from opened for a result, lets choose pick in it, hands the result back. */
    private static LocationSelectActivity pick(Activity from, Consumer<LocationSelectActivity> choose) {
        // A one-element array lets the polling lambda keep the intent it found; `waitUntil`
        // retries because the picker is opened after asynchronous work.
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (r[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        // Drains the same start from the plain started-activity queue, so later
        // `getNextStartedActivity` checks, such as the `assertNull` in `delete`, only see new
        // starts.
        shadowOf(from).getNextStartedActivity();
        assertEquals(LocationSelectActivity.class.getName(), r[0].intent.getComponent().getClassName());
        // The picker is started with the opener's own intent, so any extras the opener put in
        // shape how the picker behaves.
        LocationSelectActivity p = start(LocationSelectActivity.class, r[0].intent);
        choose.accept(p);
        // The chooser must have confirmed a place; if the picker did not finish, there is no
        // result to hand back.
        assertTrue(p.isFinishing());
        // The recorded intent tells Robolectric which request this answers, so the opener's result
        // handling runs with the picker's code and data.
        shadowOf(from).receiveResult(r[0].intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    /** In the picker: the place listed around the map centre (the device's fix at first) with this title, confirmed. */
    private static void listed(LocationSelectActivity p, String title) {
        ListView lv = (ListView) p.findViewById(R.id.lvLocation);
        // The place list fills asynchronously around the map centre, so it is empty when the
        // picker first opens.
        waitUntil(() -> lv.getCount() > 0);
        // The scan has no upper bound, so the title must be present in the list.
        int i = 0;
        while (!((com.amap.api.services.core.PoiItem) lv.getItemAtPosition(i)).getTitle().equals(title)) {
            i++;
        }
        // Row views exist only while visible; scrolling first makes `getChildAt(i - first
        // visible)` return the real row.
        lv.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        // The row is item-clicked first, and after an idle its own `txtOk` control is clicked to
        // confirm.
        lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        lv.getChildAt(i - lv.getFirstVisiblePosition()).findViewById(R.id.txtOk).performClick();
    }

    /** In the picker: a place found by keyword search, then confirmed from the list around it. */
    private static void searched(LocationSelectActivity p, String keyword) {
        // Opens the keyword search screen for a result, handled the same way `pick` handles the
        // picker.
        click(p, R.id.txtSearch);
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (r[0] = shadowOf(p).getNextStartedActivityForResult()) != null);
        shadowOf(p).getNextStartedActivity();
        LocationSearchActivity s = start(LocationSearchActivity.class, r[0].intent);
        type(s, R.id.edtKeyword, keyword);
        ListView results = (ListView) s.findViewById(R.id.listPoi);
        // Both counts matter: adapter items can exist before any row view is laid out, and
        // `getChildAt(0)` would then be null.
        waitUntil(() -> results.getCount() > 0 && results.getChildCount() > 0);
        results.performItemClick(results.getChildAt(0), 0, 0);
        // The chosen search result goes back to the picker, which rebuilds its list around that
        // place.
        shadowOf(p).receiveResult(r[0].intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        ListView lv = (ListView) p.findViewById(R.id.lvLocation);
        // Waiting for the keyword as the first title proves the list was reloaded around the
        // searched place, not still around the device's fix.
        waitUntil(() -> lv.getCount() > 0
                && ((com.amap.api.services.core.PoiItem) lv.getItemAtPosition(0)).getTitle().equals(keyword));
        listed(p, keyword);
    }

    private static int rows(ListView lv) {
        // Counts only the data rows; the `HeaderViewListAdapter` wrapper adds header and footer
        // views that `getCount` would include.
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
    }

    /** A finger held on v past the long-press time, then lifted. */
    private static void longPress(Activity a, View v) {
        // Uses window coordinates of v's centre, so a view at (0,200) sized 100x50 is pressed at
        // (50,225). The events go to the decor view, so normal hit testing picks the target.
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        View root = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling twice the long-press timeout lets the pending long-press check fire before the
        // lift; a quicker lift would count as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2L * ViewConfiguration.getLongPressTimeout()));
        // The up event keeps the down time t, so both events form one gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses v, confirms the delete dialog, waits for the reply. */
    private static void delete(CommonlyAddressActivity a, View v) {
        longPress(a, v);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Confirms the latest dialog is the delete confirmation, by its confirm-button label,
        // before pressing it.
        assertEquals("确定", ((TextView) d.findViewById(R.id.btn_yes)).getText().toString());
        // Clearing old toasts makes the following wait see only the toast from this deletion.
        ShadowToast.reset();
        d.findViewById(R.id.btn_yes).performClick();
        waitUntil(() -> "删除成功".equals(toast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle(); // the list reloaded after the delete lands before the next step
        assertNull("a long press opens nothing else", shadowOf(a).getNextStartedActivity());
    }


    // ---- jobs ----

    @Test
    public void savedAddressesAreListedAddedChangedAndDeleted() throws Exception {
        // Starts with no saved addresses, so both fixed slots show the "not added" placeholder
        // once the list reply has landed.
        Db.User u = signIn("13711000001", Db.ROLE_PASSENGER);
        CommonlyAddressActivity a = start(CommonlyAddressActivity.class, new Intent());
        ListView list = (ListView) a.findViewById(R.id.myCommonlyAddress);
        waitUntil(() -> "暂未添加".equals(text(a, R.id.txtFamilyAddress)));
        assertEquals("暂未添加", text(a, R.id.txtCompanyAddress));

        click(a, R.id.rlFamilyAddress);
        LocationSelectActivity picker = pick(a, p -> listed(p, "故宫博物院"));
        // A picker opened from the home slot hides the home/company shortcut strip.
        assertEquals(View.GONE, picker.findViewById(R.id.lyHomeOrCompany).getVisibility());
        waitUntil(() -> "景山前街4号故宫博物院".equals(text(a, R.id.txtFamilyAddress)));
        click(a, R.id.rlCompanyAddress);
        pick(a, p -> searched(p, "国贸商城"));
        waitUntil(() -> "建国门外大街1号国贸商城".equals(text(a, R.id.txtCompanyAddress)));
        click(a, R.id.rlAddAddCommonlyAddress);
        pick(a, p -> searched(p, "北京南站"));
        // `getCount` includes one non-address row, so 2 means one "other" address; the later wait
        // for 1 means that list is empty.
        waitUntil(() -> list.getCount() == 2);
        // Type 1 is home, 2 is company and 0 is an other address, in the order they were added.
        assertEquals("1:景山前街4号故宫博物院,2:建国门外大街1号国贸商城,0:永外大街车站路12号北京南站", saved(u));
        JSONObject home = api(Constants.URL_COMMONLY_ADDRESS_LIST, u).getJSONArray("data").getJSONObject(0);
        // Home is saved with a fixed title, its city and district, and the coordinates of the
        // picked place.
        assertEquals("家庭地址", home.getString("poi_title"));
        assertEquals("北京市/东城区", home.getString("scity") + "/" + home.getString("sarea"));
        assertEquals(39.916345, home.getDouble("latitude"), 1e-6);
        assertEquals(116.397155, home.getDouble("longitude"), 1e-6);

        // Position 1 is the single other address, after the extra row at 0; tapping it opens the
        // picker to replace that address.
        list.performItemClick(list.getChildAt(1), 1, 0);
        pick(a, p -> searched(p, "天津站"));
        waitUntil(() -> "修改成功".equals(toast()));
        click(a, R.id.rlFamilyAddress);
        pick(a, p -> listed(p, "王府井大街"));
        waitUntil(() -> "王府井大街255号王府井大街".equals(text(a, R.id.txtFamilyAddress)));
        // Edits replace entries in place: types and server order stay as before.
        assertEquals("1:王府井大街255号王府井大街,2:建国门外大街1号国贸商城,0:新纬路1号天津站", saved(u));
        // Idling lets the reloaded list rebind its row views before a row's text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新纬路1号天津站", ((TextView) list.getChildAt(1).findViewById(R.id.txtAddressDetail)).getText().toString());

        delete(a, a.findViewById(R.id.rlCompanyAddress));
        assertEquals("1:王府井大街255号王府井大街,0:新纬路1号天津站", saved(u));
        assertEquals("暂未添加", text(a, R.id.txtCompanyAddress));
        // A default of "x" separates a missing key from one set to empty; "" shows that the
        // company id was stored as empty.
        assertEquals("", TXShareFileUtil.getInstance().getString("company_address_addid", "x"));
        delete(a, a.findViewById(R.id.rlFamilyAddress));
        assertEquals("0:新纬路1号天津站", saved(u));
        assertEquals("暂未添加", text(a, R.id.txtFamilyAddress));
        assertEquals("", TXShareFileUtil.getInstance().getString("famil_address_addid", "x"));
        System.out.println("DBG before " + list.getChildCount());
        // The remaining other address is deleted by long-pressing its row view.
        delete(a, list.getChildAt(1));
        System.out.println("DBG after " + list.getChildCount()+" "+list.getCount());
        assertEquals("", saved(u));
        // Only the extra non-address row is left after the last other address goes.
        waitUntil(() -> list.getCount() == 1);

        click(a, R.id.rlCompanyAddress);
        pick(a, p -> listed(p, "故宫博物院"));
        waitUntil(() -> "景山前街4号故宫博物院".equals(text(a, R.id.txtCompanyAddress)));
        // The company slot can be filled again after its deletion, and it becomes the only entry.
        assertEquals("2:景山前街4号故宫博物院", saved(u));
        // company deleted from another phone: the next list reply (after an add here) no longer shows it
        api(Constants.URL_DELETE_COMMONLY_ADDRESS, u, "addid",
                api(Constants.URL_COMMONLY_ADDRESS_LIST, u).getJSONArray("data").getJSONObject(0).getString("addid"));
        // Adding an other address reloads the list; the slot going back to its placeholder and the
        // id being emptied show the screen rebuilds the slots from each reply.
        click(a, R.id.rlAddAddCommonlyAddress);
        pick(a, p -> listed(p, "故宫博物院"));
        waitUntil(() -> list.getCount() == 2);
        assertEquals("暂未添加", text(a, R.id.txtCompanyAddress));
        assertEquals("", TXShareFileUtil.getInstance().getString("company_address_addid", "x"));
    }

    @Test
    public void pickerShortcutsGiveTheSavedHomeAndCompany() throws Exception {
        // Home and company are seeded straight through the API, with no UI steps.
        Db.User u = signIn("13711000002", Db.ROLE_PASSENGER);
        api(Constants.URL_ADD_COMMONLY_ADDRESS, u, "type", "1", "poi_title", "家庭地址", "poi_address", "颐和路5号北京大学",
                "sprovince", "北京市", "scity", "北京市", "sarea", "海淀区", "latitude", "39.9928", "longitude", "116.3055");
        api(Constants.URL_ADD_COMMONLY_ADDRESS, u, "type", "2", "poi_title", "公司地址", "poi_address", "卫津路92号天津大学",
                "sprovince", "天津市", "scity", "天津市", "sarea", "南开区", "latitude", "39.1087", "longitude", "117.1705");
        CommonlyAddressActivity addresses = start(CommonlyAddressActivity.class, new Intent());
        // Waiting for the company text means the address list reply has been handled before the
        // trip screen opens.
        waitUntil(() -> "卫津路92号天津大学".equals(text(addresses, R.id.txtCompanyAddress)));
        assertEquals("颐和路5号北京大学", text(addresses, R.id.txtFamilyAddress));

        AddCommonlyRouteActivity add = start(AddCommonlyRouteActivity.class, new Intent());
        click(add, R.id.editStartAddress);
        // A picker opened from the trip form shows the home and company shortcuts, enabled.
        LocationSelectActivity home = pick(add, p -> {
            assertEquals(View.VISIBLE, p.findViewById(R.id.lyHomeOrCompany).getVisibility());
            assertTrue(p.findViewById(R.id.linHome).isEnabled());
            // `settle` lets pending work finish before the shortcut is clicked.
            settle();
            click(p, R.id.linHome);
        });
        // The result carries a serialized `LocationBean` under "locationBean"; its longitude field
        // is spelled `longtitude`.
        LocationBean start = (LocationBean) shadowOf(home).getResultIntent().getSerializableExtra("locationBean");
        assertEquals(39.9928, start.latitude, 1e-9);
        assertEquals(116.3055, start.longtitude, 1e-9);
        // For a shortcut, the saved address appears twice after province, city and district.
        assertEquals("北京市北京市海淀区颐和路5号北京大学颐和路5号北京大学", text(add, R.id.editStartAddress));
        click(add, R.id.editEndAddress);
        LocationSelectActivity company = pick(add, p -> {
            assertTrue(p.findViewById(R.id.linCompany).isEnabled());
            settle();
            click(p, R.id.linCompany);
        });
        LocationBean end = (LocationBean) shadowOf(company).getResultIntent().getSerializableExtra("locationBean");
        assertEquals(39.1087, end.latitude, 1e-9);
        assertEquals(117.1705, end.longtitude, 1e-9);
        assertEquals("南开区", end.district);
    }

    @Test
    public void savedTripFromTwoPickedPlacesIsListedAndPublished() throws Exception {
        // An owner with a verified car is used, as publishing a trip later in this test needs that
        // account state.
        Db.User u = signIn("13711000003", Db.ROLE_OWNER);
        u.carStatus = Db.AUTH_VERIFIED;
        // Ten trips fill the list's first page of 10, which the wait for 10 rows below relies on.
        for (int i = 0; i < 10; i++) {
            api(Constants.URL_ADD_COMMONLY_ROUTE, u, "type", "1", "spoi_title", "起点" + i, "epoi_title", "终点" + i);
        }
        CommonlyRouteActivity trips = start(CommonlyRouteActivity.class, new Intent());
        PullToRefreshListView ptr = (PullToRefreshListView) trips.findViewById(R.id.myCommonlyTrip);
        ListView list = ptr.getRefreshableView();
        // The header count h turns data indexes into list positions.
        int h = list.getHeaderViewsCount();
        click(trips, R.id.rlAddAddCommonlyTrip);
        ShadowActivity.IntentForResult r = shadowOf(trips).getNextStartedActivityForResult();
        shadowOf(trips).getNextStartedActivity();
        AddCommonlyRouteActivity add = start(AddCommonlyRouteActivity.class, r.intent);
        click(add, R.id.btnAddCommonlyTrip);
        // The form checks the start first, then the end, each with its own toast.
        assertEquals("请输入起点", toast());
        click(add, R.id.editStartAddress);
        pick(add, p -> listed(p, "故宫博物院"));
        click(add, R.id.btnAddCommonlyTrip);
        assertEquals("请输入终点", toast());
        click(add, R.id.editEndAddress);
        pick(add, p -> searched(p, "天津站"));
        assertEquals("北京市北京市东城区景山前街4号故宫博物院", text(add, R.id.editStartAddress));
        assertEquals("天津市天津市河北区新纬路1号天津站", text(add, R.id.editEndAddress));
        click(add, R.id.btnAddCommonlyTrip);
        // The form finishes only after the server accepts the trip.
        waitUntil(add::isFinishing);
        assertEquals("添加行程成功", toast());
        // Passing the form's result back makes the list reload.
        shadowOf(trips).receiveResult(r.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // With 11 trips now saved, the newest is at the top and the first page still holds 10, so
        // the oldest trip moves to page 2.
        waitUntil(() -> rows(list) == 10 && "故宫博物院".equals(((CommonlyRouteBean.CommonlyTrip) list.getItemAtPosition(h)).spoi_title));
        // the oldest saved trip is on the second page, which a pull at the list's end loads below the first
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // Drags up from 10 px above the bottom in 20 steps of 40 px (800 px in all), 10 ms apart,
        // to start the load-more pull.
        float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 10;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 800, 0));
        waitUntil(() -> rows(list) == 11);
        // Position h + 10 is the 11th data row, the oldest trip; a null view is acceptable because
        // only the position and id reach the click handling.
        list.performItemClick(null, h + 10, 0);
        assertEquals("起点0", ((CommonlyRouteBean.CommonlyTrip) nextIntent(trips, ReleaseRouteActivity.class)
                .getSerializableExtra("commonlyRoute")).spoi_title);
        // Back at the top, the first data row is the child at index h.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(h);
        assertEquals("故宫博物院", ((TextView) row.findViewById(R.id.txtRouteStart)).getText().toString());
        assertEquals("天津站", ((TextView) row.findViewById(R.id.txtRouteEnd)).getText().toString());
        // The end area shows city, district and street address separated by spaces, without the
        // place title.
        assertEquals("天津市 河北区 新纬路1号", ((TextView) row.findViewById(R.id.txtRouteEndArea)).getText().toString());

        list.performItemClick(row, h, 0);
        ReleaseRouteActivity release = next(trips, ReleaseRouteActivity.class);
        assertEquals("故宫博物院", text(release, R.id.txtStartPoint));
        assertEquals("天津站", text(release, R.id.txtEndPoint));
        assertEquals("13711000003", text(release, R.id.edtPhone));
        // The departure time is set two hours ahead, in the "yyyy-MM-dd HH:mm" format the field
        // takes.
        type(release, R.id.txtGoOffTime, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 2 * 3600 * 1000)));
        type(release, R.id.edtSeat, "3");
        type(release, R.id.edtPrice, "35");
        click(release, R.id.btnRelease);
        Intent[] it = new Intent[1];
        // Publishing waits for a server reply, so the next started screen is polled for.
        waitUntil(() -> (it[0] = shadowOf(release).getNextStartedActivity()) != null);
        Intent matching = it[0];
        assertEquals(RouteMatchingActivity.class.getName(), matching.getComponent().getClassName());
        assertEquals("发布行程成功", toast());
        // The owner's first route is the one just published; its rid must match the one passed to
        // the matching screen.
        JSONObject mine = api(Constants.URL_CAROWNER_MY_ROUTE, u).getJSONArray("data").getJSONObject(0);
        assertEquals(matching.getStringExtra("rid"), mine.getString("rid"));
        assertEquals("故宫博物院/天津站/3/35", mine.getString("spoi_title") + "/" + mine.getString("epoi_title") + "/"
                + mine.getString("seat_count_num") + "/" + mine.getString("price"));
        assertEquals(39.916345, mine.getDouble("slatitude"), 1e-6);
        // The end longitude is checked with a loose 0.1 tolerance, while the start latitude must
        // match the picked place closely.
        assertEquals(117.2100, mine.getDouble("elongitude"), 0.1);
    }
}
