/*
 * Drives the app's rating, rating-result, credit, user-page and complaint screens under
 * Robolectric, against a test server whose database the tests read and change directly through
 * server.db. Each test builds its data first through the server's own API calls, using publish,
 * finished and ratedOwner, and only then signs in as one party. It then walks the screens with
 * helpers that fake touches, list taps, pull-ups and result hand-back, and finally checks both the
 * UI and the server's records. Every read that depends on asynchronous loading goes through
 * waitUntil, and a child screen's result must be handed back with returnTo before the parent's
 * state is checked.
 */
package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.activity.CarRealAuthResultActivity;
import com.mireno.pinche.activity.CommentCarOwnerActivity;
import com.mireno.pinche.activity.ComplaintActivity;
import com.mireno.pinche.activity.ComplaintCarActivity;
import com.mireno.pinche.activity.CreditEvaluationActivity;
import com.mireno.pinche.activity.EvaluationResultActivity;
import com.mireno.pinche.activity.GrabOrderActivity;
import com.mireno.pinche.activity.HomeActivity;
import com.mireno.pinche.activity.IsAgreeRouteActivity;
import com.mireno.pinche.activity.OrderDetailActiviy;
import com.mireno.pinche.activity.PassengerListActivity;
import com.mireno.pinche.activity.RealNameAuthActivity;
import com.mireno.pinche.activity.UserMainActivity;
import com.mireno.pinche.model.MyCreditCommentBean;
import com.mireno.pinche.stub.Db;
import com.mireno.pinche.stub.TripsRatings;
import com.mireno.pinche.view.RatingBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rating the other person of a finished order, the rating given, my credit, user pages and complaints. */
public class RatingTest extends AppTestBase {

    // ---- set-up through the stand-in server's own calls ----

    /** A trip Beijing -> Tianjin in two hours published by u (URL_RELEASE_ROUTE or URL_CAR_OWNER_RELEASE_ROUTE). */
    private static String publish(String url, Db.User u, int seats) throws Exception {
        // The start time is in epoch seconds, two hours from now (currentTimeMillis / 1000 +
        // 7200), so the trip always lies in the future when the test runs. The returned rid names
        // the new trip and is what the later order calls take.
        return data(url, u, "sprovince", "北京市", "scity", "北京市", "sarea", "东城区", "spoi_title", "天安门",
                "slatitude", "39.9087", "slongitude", "116.3975", "eprovince", "天津市", "ecity", "天津市", "earea", "和平区",
                "epoi_title", "天津站", "elatitude", "39.1362", "elongitude", "117.2107",
                "stime", String.valueOf(System.currentTimeMillis() / 1000 + 7200), "stime_offset", "30",
                "price", "40", "seats", String.valueOf(seats)).getString("rid");
    }

    private static String publish(Db.User p) throws Exception {
        // A passenger trip for one seat.
        return publish(Constants.URL_RELEASE_ROUTE, p, 1);
    }

    /** Owner o takes a new trip of each passenger onto one trip of the owner's and finishes it: {owner rid, oid...}. */
    private static String[] finished(Db.User o, Db.User... ps) throws Exception {
        // ids[0] ends as the owner's trip rid, and ids[1..n] hold the order ids in the same order
        // as the passengers were given.
        String[] ids = new String[ps.length + 1];
        for (int i = 0; i < ps.length; i++) {
            // The first passenger's trip is received with seats equal to the number of passengers,
            // which creates the owner's trip. Each later passenger is joined to that trip through
            // rid_car = ids[0], so iteration 0 must run first.
            JSONObject t = i == 0
                    ? data(Constants.URL_CAR_OWNER_ORDER_RECEIVING, o, "rid", publish(ps[i]), "seats", String.valueOf(ps.length))
                    : data(Constants.URL_CAR_ROUTE_ORDER, o, "rid", publish(ps[i]), "rid_car", ids[0]);
            // Every response's rid is written to ids[0], so the rid returned last is the one the
            // payment call uses.
            ids[0] = t.getString("rid");
            ids[i + 1] = t.getString("oid");
        }
        // Submitted once, after all passengers have joined, so one submit covers every order of
        // the trip.
        data(Constants.URL_CAR_OWNER_SUBMIT_PAYMENT_ORDER, o, "rid", ids[0]);
        return ids;
    }

    /** An owner rated by a passenger on n finished orders, stars 5, 4, 3, 5, 4, ... (the last one kept in last[0]). */
    private static Db.User ratedOwner(String phone, Db.User p, int n, String[] last) throws Exception {
        Db.User o = user(phone, Db.ROLE_OWNER);
        for (int i = 0; i < n; i++) {
            String[] ids = finished(o, p);
            // The stars cycle 5, 4, 3. For n = 11 that gives four 5s, four 4s and three 3s, a
            // total of 45 and a mean of 45/11 ≈ 4.09, which the credit test expects as 4.1. The
            // contents are numbered from 1 to n, so the oldest comment reads 第1次.
            data(Constants.URL_COMMENT_CAR_OWNER, p, "oid", ids[1], "star", String.valueOf(5 - i % 3),
                    "labelids", ",201", "content", "第" + (i + 1) + "次");
            // Overwritten on every pass, so it ends as the n-th order; with n = 0 it is left as
            // the caller passed it.
            last[0] = ids[1];
        }
        return o;
    }

    // ---- screen helpers ----


    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static float stars(RatingBar bar) throws Exception {
        // Reads RatingBar's private float field star by reflection. If that field is renamed or
        // changes type, getDeclaredField or getFloat throws and every test that reads stars fails.
        Field f = RatingBar.class.getDeclaredField("star");
        f.setAccessible(true);
        return f.getFloat(bar);
    }

    /** Touches the n-th star of the bar as a finger would. */
    private static void touchStar(RatingBar bar, int n) {
        // Before layout the width is 0, and every computed touch would then land at the left
        // padding.
        waitUntil(() -> bar.getWidth() > 0);
        // Splits the inner width into five equal cells, assuming five stars. For example, width
        // 500 with padding 10 on each side gives cells of 96, so n = 4 gives x = 10 + 96 × 3.5 =
        // 346, the centre of the fourth cell.
        float cell = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 5f;
        float x = bar.getPaddingLeft() + cell * (n - 0.5f), y = bar.getHeight() / 2f;
        // Both events share one down time and the UP event comes 80 ms later, so the bar sees a
        // single tap.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The texts of the TextViews shown in a list, grid or layout, in order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // TextView is tested first, so a hidden TextView is still counted, while a hidden
        // ViewGroup is skipped together with all its children.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            // Depth-first recursion, so the texts come back in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static void tapItem(AdapterView<?> list, int position) {
        // getChildAt indexes only laid-out children. position is used as the child index, the
        // adapter position and the id all at once, and these agree only while item 0 is the first
        // visible row.
        waitUntil(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static int rows(PullToRefreshListView ptr) {
        ListView lv = ptr.getRefreshableView();
        // The adapter count includes the header and footer views of the pull-to-refresh list, so
        // they are subtracted to leave data rows. A null adapter before the first load counts as
        // 0.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /**
     * Calls the activity's pull-up listener directly instead of dragging the list. The activity
     * must implement OnRefreshListener2, or the cast throws ClassCastException; the cast is
     * unchecked because of generic erasure.
     */
    @SuppressWarnings("unchecked")
    private static void pullUp(Activity a, PullToRefreshListView ptr) {
        ((PullToRefreshBase.OnRefreshListener2<ListView>) a).onPullUpToRefresh(ptr);
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    private static void returnTo(Activity parent, Activity child) {
        // Robolectric does not deliver a result to the parent by itself. This waits until the
        // child has called finish, so its result code and data are set, then passes them with the
        // child's start intent to the parent's onActivityResult.
        waitUntil(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static String started(Activity from) {
        // getNextStartedActivity takes the oldest intent off the queue of started activities, so
        // each call consumes one. When none is left it returns null and this line throws.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static OrderDetailActiviy order(String inqurieID, String status) {
        OrderDetailActiviy od = start(OrderDetailActiviy.class, new Intent().putExtra("inqurieID", inqurieID));
        // Waiting for the status text also proves that the order detail has loaded before anything
        // is clicked.
        waitUntil(() -> status.equals(text(od, R.id.txtOrderStatus)));
        return od;
    }

    /** On the rating screen: n stars, the labels at the positions, a text, then submit. */
    private static void rate(CommentCarOwnerActivity c, int n, String content, int... labels) {
        // The label arguments are positions in this grid.
        AdapterView<?> grid = (AdapterView<?>) c.findViewById(R.id.gridCommentLabel);
        touchStar((RatingBar) c.findViewById(R.id.orderStarsRatingBar), n);
        for (int p : labels) {
            tapItem(grid, p);
        }
        type(c, R.id.edtCommentContent, content);
        click(c, R.id.btnSubmit);
    }

    // ---- jobs ----

    @Test
    public void rateTheOtherPersonOfAFinishedOrder() throws Exception {
        Db.User p = user("13780001001", Db.ROLE_PASSENGER), o = user("13780001002", Db.ROLE_OWNER);
        // ids[0] is the owner's trip and ids[1] the passenger's order; both parties open the same
        // finished order from their own side.
        String[] ids = finished(o, p);

        signIn(p.phone, Db.ROLE_PASSENGER);
        OrderDetailActiviy od = order(ids[1], "待评价");
        click(od, R.id.btnFinshOk);
        CommentCarOwnerActivity c = next(od, CommentCarOwnerActivity.class);
        assertEquals("评价车主", text(c, R.id.txtTitle));
        // The label grid fills asynchronously, so the test waits until all six labels are present
        // before comparing their texts.
        waitUntil(() -> texts(c.findViewById(R.id.gridCommentLabel)).size() == 6);
        assertEquals(Arrays.asList("准时守信", "车内整洁", "驾驶平稳", "热情友好", "路线熟悉", "价格合理"),
                texts(c.findViewById(R.id.gridCommentLabel)));
        // Four stars with the labels at grid positions 0 and 1; these become the two entries of
        // lablist checked below.
        rate(c, 4, "准时，车很干净", 0, 1);
        // The toast and the new status appear only after the result is handed back to the order
        // detail.
        returnTo(od, c);
        assertEquals("评价成功", toast());
        assertEquals("已完成", text(od, R.id.txtOrderStatus));
        // With a single rating, the owner's grade in the database equals the stars given.
        assertEquals(4.0f, o.grade, 0);
        // The server keeps the rating exactly as it was entered, with the stars as a string and
        // one lablist entry per tapped label.
        JSONObject given = data(Constants.URL_PASSENGER_CHECK_ORDER_COMMENT, p, "oid", ids[1]);
        assertEquals("4", given.getString("star"));
        assertEquals("准时，车很干净", given.getString("content"));
        assertEquals(2, given.getJSONArray("lablist").length());
        JSONObject orders = api(Constants.URL_GET_PASSENGER_ORDER_LIST, p);
        assertEquals(orders.toString(), 1, orders.getInt("code"));
        // The rating also changes the order's status in the passenger's list, checked through the
        // API and not only on screen.
        assertEquals("2", orders.getJSONArray("data").getJSONObject(0).getString("status"));

        signIn(o.phone, Db.ROLE_OWNER);
        // The owner rates the same order from the owner's trip; the grid then holds the labels for
        // passengers, which include 爽快付款.
        OrderDetailActiviy owner = order(ids[0], "待评价");
        click(owner, R.id.btnFinshOk);
        CommentCarOwnerActivity c2 = next(owner, CommentCarOwnerActivity.class);
        assertEquals("评价乘客", text(c2, R.id.txtTitle));
        waitUntil(() -> texts(c2.findViewById(R.id.gridCommentLabel)).contains("爽快付款"));
        rate(c2, 5, "很守时", 1);
        returnTo(owner, c2);
        waitUntil(() -> "已完成".equals(text(owner, R.id.txtOrderStatus)));
        assertEquals(5.0f, p.grade, 0);
        // The owner's trip detail reports status "4" once the owner has rated as well.
        assertEquals("4", data(Constants.URL_GET_CAR_OWNER_ORDER_DETAIL, o, "rid", ids[0]).getString("status"));
    }

    @Test
    public void seeTheRatingIGave() throws Exception {
        Db.User p = user("13780003001", Db.ROLE_PASSENGER), o = user("13780003002", Db.ROLE_OWNER);
        String[] ids = finished(o, p);
        // Both ratings are made through the API, so the order opens as already finished. Here the
        // same btnFinshOk leads to the result screen instead of the rating screen.
        data(Constants.URL_COMMENT_CAR_OWNER, p, "oid", ids[1], "star", "3", "labelids", ",201,203", "content", "还不错");
        data(Constants.URL_COMMENT_PASSENGER, o, "oid", ids[1], "star", "5", "labelids", ",305", "content", "付款爽快");

        signIn(p.phone, Db.ROLE_PASSENGER);
        OrderDetailActiviy od = order(ids[1], "已完成");
        click(od, R.id.btnFinshOk);
        EvaluationResultActivity e = next(od, EvaluationResultActivity.class);
        // The result screen loads asynchronously; the content text appearing marks the end of
        // loading.
        waitUntil(() -> "还不错".equals(text(e, R.id.txtContent)));
        assertEquals("评价车主", text(e, R.id.txtTitle));
        assertEquals(3f, stars((RatingBar) e.findViewById(R.id.commentStarsRatingBar)), 0);
        // The two label ids given above come back as two label texts, in order.
        assertEquals(Arrays.asList("准时守信", "驾驶平稳"), texts(e.findViewById(R.id.linLabel)));

        signIn(o.phone, Db.ROLE_OWNER);
        OrderDetailActiviy owner = order(ids[0], "已完成");
        click(owner, R.id.btnFinshOk);
        EvaluationResultActivity e2 = next(owner, EvaluationResultActivity.class);
        waitUntil(() -> "付款爽快".equals(text(e2, R.id.txtContent)));
        assertEquals("评价乘客", text(e2, R.id.txtTitle));
        assertEquals(5f, stars((RatingBar) e2.findViewById(R.id.commentStarsRatingBar)), 0);
        assertEquals(Arrays.asList("爽快付款"), texts(e2.findViewById(R.id.linLabel)));
    }

    @Test
    public void myCreditWithMyCommentsPagedAndVerificationRows() throws Exception {
        Db.User p = user("13780004001", Db.ROLE_PASSENGER);
        // Eleven finished orders, all rated by p, give a service count of 11 and the grade of 4.1
        // worked out in ratedOwner.
        Db.User o = ratedOwner("13780004002", p, 11, new String[1]);
        // Set on the database object before sign-in, so the first user-info load already carries
        // it.
        o.realNameStatus = Db.AUTH_VERIFIED;

        signIn(o.phone, Db.ROLE_OWNER);
        HomeActivity home = start(HomeActivity.class, new Intent());
        // Waits until the home screen has stored the auth status in shared preferences, so the
        // credit screen is opened only after the user info has loaded.
        waitUntil(() -> "2".equals(TXShareFileUtil.getInstance().getString("name_auth_status", "")));
        click(home, R.id.txtCredit);
        CreditEvaluationActivity c = next(home, CreditEvaluationActivity.class);
        assertEquals("服务次数", text(c, R.id.txtServiceName));
        assertEquals("11", text(c, R.id.txtServiceNum));
        // The ranking shown must match the ranking computed from the same database.
        assertEquals(String.valueOf(TripsRatings.ranking(server.db, o, Db.ROLE_OWNER)), text(c, R.id.txtRankingNum));
        // A passenger rated above every owner does not move the owners' ranking.
        user("13780004003", Db.ROLE_PASSENGER).grade = 5f;
        // The server is asked again after that change, and its ranking must still equal the value
        // shown earlier.
        assertEquals(text(c, R.id.txtRankingNum), data(Constants.URL_GET_USER_INFO, o).getString("ranking"));
        assertEquals(o.grade, stars((RatingBar) c.findViewById(R.id.starsRatingBar)), 0);
        assertEquals(4.1f, o.grade, 0);
        PullToRefreshListView list = (PullToRefreshListView) c.findViewById(R.id.listUserComment);
        // The first page holds 10 rows; pulling up must load only the 11th.
        waitUntil(() -> rows(list) == 10);
        pullUp(c, list);
        waitUntil(() -> rows(list) == 11);
        // The last row carries 第1次, the oldest comment, so the list runs from newest to oldest.
        assertEquals("第1次", ((MyCreditCommentBean.MyCreditComment)
                list.getRefreshableView().getAdapter().getItem(list.getRefreshableView().getHeaderViewsCount() + 10)).content);

        // Each verification row starts its own screen; started consumes the intents in the order
        // they were clicked.
        click(c, R.id.txtPassengCertiResult);
        assertEquals(RealNameAuthActivity.class.getName(), started(c));
        click(c, R.id.txtCarCertiResult);
        assertEquals(CarRealAuthResultActivity.class.getName(), started(c));

        // The passenger, who has received no rating yet.
        signIn(p.phone, Db.ROLE_PASSENGER);
        HomeActivity home2 = start(HomeActivity.class, new Intent());
        // The same stored auth status, now for the passenger's account, must be loaded before the
        // passenger's credit screen is opened.
        waitUntil(() -> "0".equals(TXShareFileUtil.getInstance().getString("name_auth_status", "")));
        click(home2, R.id.txtCredit);
        CreditEvaluationActivity c2 = next(home2, CreditEvaluationActivity.class);
        assertEquals("拼车次数", text(c2, R.id.txtServiceName));
        // The passenger took part in all 11 orders, counted here as trips shared.
        assertEquals("11", text(c2, R.id.txtServiceNum));
        // The passenger has received no rating, so the stars read 0 and the car verification row
        // is hidden.
        assertEquals(0f, stars((RatingBar) c2.findViewById(R.id.starsRatingBar)), 0);
        assertEquals(View.GONE, visibility(c2, R.id.lyCarCerti));
    }

    @Test
    public void anotherUsersPageWithCommentsPaged() throws Exception {
        Db.User p = user("13780005001", Db.ROLE_PASSENGER);
        String[] last = new String[1];
        Db.User o = ratedOwner("13780005002", p, 11, last);
        o.nickname = "老王";

        signIn(p.phone, Db.ROLE_PASSENGER);
        // last[0] is the 11th order, which the passenger opens to reach the owner's page through
        // rlRoot.
        OrderDetailActiviy od = order(last[0], "已完成");
        click(od, R.id.rlRoot);
        UserMainActivity u = next(od, UserMainActivity.class);
        assertEquals("车主主页", text(u, R.id.txtTitle));
        waitUntil(() -> "老王".equals(text(u, R.id.txtNickname)));
        assertEquals("京A1**45", text(u, R.id.txtTelephone));
        assertEquals("大众朗逸", text(u, R.id.txtCarMode));
        assertEquals("11", text(u, R.id.txtServiceNum));
        assertEquals(String.valueOf(TripsRatings.ranking(server.db, o, Db.ROLE_OWNER)), text(u, R.id.txtCarRanking));
        PullToRefreshListView list = (PullToRefreshListView) u.findViewById(R.id.commentList);
        waitUntil(() -> rows(list) == 10);
        pullUp(u, list);
        waitUntil(() -> rows(list) == 11);
        // texts sees only laid-out rows; after paging, the newest comment 第11次 is among them.
        assertTrue(texts(list.getRefreshableView()).contains("第11次"));

        // The owner opens the passenger's page from a ride request and from a seat reservation.
        Db.User q = user("13780005003", Db.ROLE_PASSENGER);
        q.nickname = "小李";
        signIn(o.phone, Db.ROLE_OWNER);
        // Started directly with the passenger's trip rid and an empty carid; imgNext then opens
        // that passenger's page.
        GrabOrderActivity g = start(GrabOrderActivity.class, new Intent().putExtra("rid", publish(q)).putExtra("carid", ""));
        waitUntil(() -> "小李".equals(text(g, R.id.txtNickname)));
        click(g, R.id.imgNext);
        UserMainActivity qu = next(g, UserMainActivity.class);
        assertEquals("乘客主页", text(qu, R.id.txtTitle));
        waitUntil(() -> "小李".equals(text(qu, R.id.txtNickname)));
        assertEquals("拼车次数", text(qu, R.id.txtServiceName));
        // q has no finished orders yet.
        assertEquals("0", text(qu, R.id.txtServiceNum));

        // The owner publishes a trip with three seats and q reserves one of them. The
        // reservation's rid and the owner's trip rid are what the agree screen takes.
        String crid = publish(Constants.URL_CAR_OWNER_RELEASE_ROUTE, o, 3);
        String prid = data(Constants.URL_RESERVE_SEAT, q, "rid", crid, "res_seats", "1").getString("rid");
        IsAgreeRouteActivity a = start(IsAgreeRouteActivity.class, new Intent().putExtra("rid", prid).putExtra("carid", crid));
        waitUntil(() -> "小李".equals(text(a, R.id.txtNickname)));
        click(a, R.id.imgNext);
        UserMainActivity au = next(a, UserMainActivity.class);
        assertEquals("乘客主页", text(au, R.id.txtTitle));
        waitUntil(() -> "小李".equals(text(au, R.id.txtNickname)));

        // A passenger's page pages the comments received in the same way.
        Db.User r = user("13780005004", Db.ROLE_PASSENGER);
        for (int i = 0; i < 11; i++) {
            // Each finished call builds a new owner trip with r as its only passenger, so r ends
            // up with 11 ratings, sent with empty labels and content.
            data(Constants.URL_COMMENT_PASSENGER, o, "oid", finished(o, r)[1], "star", "5", "labelids", "", "content", "");
        }
        // Opened directly with extras rather than reached through a screen; the comment list must
        // page 10 and then 11 rows just like the owner's page.
        UserMainActivity ru = start(UserMainActivity.class, new Intent().putExtra("role", "0").putExtra("rtoken", "u" + r.id));
        PullToRefreshListView rl = (PullToRefreshListView) ru.findViewById(R.id.commentList);
        waitUntil(() -> rows(rl) == 10);
        pullUp(ru, rl);
        waitUntil(() -> rows(rl) == 11);
    }

    @Test
    public void ownerComplainsAboutTheChosenPassengers() throws Exception {
        Db.User o = user("13780006001", Db.ROLE_OWNER);
        Db.User p1 = user("13780006002", Db.ROLE_PASSENGER), p2 = user("13780006003", Db.ROLE_PASSENGER),
                p3 = user("13780006004", Db.ROLE_PASSENGER);
        // All three passengers share one owner trip; ids[1], ids[2] and ids[3] are the orders of
        // p1, p2 and p3.
        String[] ids = finished(o, p1, p2, p3);
        // Only p2 is rated beforehand, so p2's row opens the result screen while the other rows
        // open the rating screen.
        data(Constants.URL_COMMENT_PASSENGER, o, "oid", ids[2], "star", "2", "labelids", ",301", "content", "");

        signIn(o.phone, Db.ROLE_OWNER);
        OrderDetailActiviy od = order(ids[0], "待评价");
        click(od, R.id.btnFinshOk);
        PassengerListActivity pl = next(od, PassengerListActivity.class);
        ListView rows = (ListView) pl.findViewById(R.id.passengerList);
        waitUntil(() -> rows.getChildCount() == 3);

        // The third passenger, not yet rated: from the rating screen.
        rows.getChildAt(2).findViewById(R.id.rlRoot).performClick();
        CommentCarOwnerActivity c = next(pl, CommentCarOwnerActivity.class);
        assertEquals(View.VISIBLE, visibility(c, R.id.txtMore));
        click(c, R.id.txtMore);
        ComplaintActivity m = next(c, ComplaintActivity.class);
        assertEquals("投诉乘客", text(m, R.id.txtTitle));
        AdapterView<?> labels = (AdapterView<?>) m.findViewById(R.id.listComplainSelector);
        waitUntil(() -> labels.getChildCount() == 5);
        // Submitting with no label chosen only shows a toast and records nothing, as the empty
        // complaint list confirms.
        click(m, R.id.btnOk);
        assertEquals("请选择投诉标签", toast());
        assertTrue(server.db.complaintsAgainst(p3.id).isEmpty());
        tapItem(labels, 1);
        type(m, R.id.editComplainContent, "态度很差");
        click(m, R.id.btnOk);
        // After the result is handed back, the rating screen hides its complaint link for this
        // passenger.
        returnTo(c, m);
        assertEquals("投诉成功", toast());
        assertEquals(View.GONE, visibility(c, R.id.txtMore));
        Db.Complaint made = server.db.complaintsAgainst(p3.id).get(0);
        assertEquals("态度恶劣", made.label);
        assertEquals("态度很差", made.content);
        // The complaint is tied to p3's order, ids[3], not to the owner's trip.
        assertEquals(Integer.parseInt(ids[3]), made.orderId);
        // The first passenger, not complained about, can still be.
        rows.getChildAt(0).findViewById(R.id.rlRoot).performClick();
        // The rows are separate: a complaint against p3 leaves the link shown for p1.
        assertEquals(View.VISIBLE, visibility(next(pl, CommentCarOwnerActivity.class), R.id.txtMore));

        // The second passenger, already rated: from the rating result.
        rows.getChildAt(1).findViewById(R.id.rlRoot).performClick();
        EvaluationResultActivity e = next(pl, EvaluationResultActivity.class);
        click(e, R.id.txtMore);
        ComplaintActivity m2 = next(e, ComplaintActivity.class);
        AdapterView<?> labels2 = (AdapterView<?>) m2.findViewById(R.id.listComplainSelector);
        tapItem(labels2, 0);
        // Submitted with a label and no text, which is enough to record the complaint.
        click(m2, R.id.btnOk);
        returnTo(e, m2);
        assertEquals(View.GONE, visibility(e, R.id.txtMore));
        assertEquals("迟到爽约", server.db.complaintsAgainst(p2.id).get(0).label);
        assertTrue(server.db.complaintsAgainst(p1.id).isEmpty());

        // The order now shows the complaints made.
        String statuses = "";
        // One complaintstatus value per passenger, concatenated in user_list order, so the
        // expected string pins every passenger's value at once.
        JSONArray users = data(Constants.URL_GET_CAR_OWNER_ORDER_DETAIL, o, "rid", ids[0]).getJSONArray("user_list");
        for (int i = 0; i < users.length(); i++) {
            statuses += users.getJSONObject(i).getString("complaintstatus");
        }
        assertEquals("011", statuses);
    }

    @Test
    public void passengerComplainsAboutTheOwner() throws Exception {
        Db.User p = user("13780007001", Db.ROLE_PASSENGER), o = user("13780007002", Db.ROLE_OWNER);
        String[] ids = finished(o, p);
        // A 1-star rating is made first, so the order detail opens the result screen, which holds
        // the complaint link.
        data(Constants.URL_COMMENT_CAR_OWNER, p, "oid", ids[1], "star", "1", "labelids", "", "content", "");

        signIn(p.phone, Db.ROLE_PASSENGER);
        OrderDetailActiviy od = order(ids[1], "已完成");
        click(od, R.id.btnFinshOk);
        EvaluationResultActivity e = next(od, EvaluationResultActivity.class);
        assertEquals(View.VISIBLE, visibility(e, R.id.txtMore));
        click(e, R.id.txtMore);
        ComplaintCarActivity n = next(e, ComplaintCarActivity.class);
        assertEquals("投诉车主", text(n, R.id.txtTitle));
        AdapterView<?> labels = (AdapterView<?>) n.findViewById(R.id.listComplainSelector);
        // The complaint list about an owner has six labels, one more than the list about a
        // passenger.
        waitUntil(() -> labels.getChildCount() == 6);
        assertEquals("危险驾驶", texts(labels.getChildAt(2)).get(0));
        tapItem(labels, 2);
        type(n, R.id.editComplainContent, "一路超速");
        click(n, R.id.btnOk);
        returnTo(e, n);
        assertEquals(View.GONE, visibility(e, R.id.txtMore));
        Db.Complaint made = server.db.complaintsAgainst(o.id).get(0);
        assertEquals("危险驾驶", made.label);
        // The complaint is recorded as coming from the passenger who made it.
        assertEquals(p.id, made.fromUserId);

        // The order takes in the complaint and no longer offers one.
        click(od, R.id.btnFinshOk);
        assertEquals(View.GONE, visibility(next(od, EvaluationResultActivity.class), R.id.txtMore));
    }
}
