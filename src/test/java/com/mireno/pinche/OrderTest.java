/*
 * Drives orders from the first request to the end against the stub server that AppTestBase
 * provides. Users are created or signed in, and trips are published, reserved and answered through
 * data() calls. The screens are then built with Robolectric to check what they show and which
 * screen each tap starts. Push messages go in through the push SDK's deliver entry by way of
 * push(), and the notifications, broadcasts and HomeActivity's routing of each tapped notification
 * are checked. started() takes intents off Robolectric's queue of started activities, so the order
 * of started(), next() and the other waits decides which intent each one sees.
 */
package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.igexin.sdk.PushManager;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.activity.CancelOrderActivity;
import com.mireno.pinche.activity.CommentCarOwnerActivity;
import com.mireno.pinche.activity.EvaluationResultActivity;
import com.mireno.pinche.activity.GrabOrderActivity;
import com.mireno.pinche.activity.HomeActivity;
import com.mireno.pinche.activity.IsAgreeRouteActivity;
import com.mireno.pinche.activity.MessagesListActivity;
import com.mireno.pinche.activity.MyOrderFormActivity;
import com.mireno.pinche.activity.OrderDetailActiviy;
import com.mireno.pinche.activity.PassengerListActivity;
import com.mireno.pinche.activity.PassengerWaitAcceptOrderActivity;
import com.mireno.pinche.activity.RouteDetailActivity;
import com.mireno.pinche.activity.UserMainActivity;
import com.mireno.pinche.stub.Db;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Orders from request to finish, and the push messages that drive them. */
public class OrderTest extends AppTestBase {

    // ---- push messages ----

    @Test
    public void pushMessagesNotifyAndTheirTapOpensTheScreenForTheirType() {
        signIn("13770007001", Db.ROLE_OWNER);
        // HomeActivity has to exist before the pushes arrive, because each notification tap below
        // is handed to it through newIntent.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // type, fid, rid_car, the screen opened, the extra holding the id, the id, the broadcast
        Object[][] pushes = {
                {11, "101", "201", GrabOrderActivity.class, "rid", "101", Constants.ACTION_CAR_OWNER_IS_ORDERS},
                {13, "102", "202", IsAgreeRouteActivity.class, "rid", "102", Constants.ACTION_PASSENGER_RESERVE_SEAT},
                {12, "103", "", OrderDetailActiviy.class, "inqurieID", "103", Constants.ACTION_CAR_OWNER_RECEIVE_ORDER},
                {14, "104", "", OrderDetailActiviy.class, "inqurieID", "104", Constants.ACTION_CAR_OWNER_RECEIVE_RESERVE},
                {15, "105", "", RouteDetailActivity.class, "inqurieID", "105", Constants.ACTION_CAR_OWNER_REFUSE_RESERVE},
                {16, "106", "206", OrderDetailActiviy.class, "inqurieID", "206", Constants.ACTION_PASSENGER_REMOVE_ORDER},
                {21, "107", "", OrderDetailActiviy.class, "inqurieID", "107", Constants.ACTION_CAR_OWNER_NEW_ROUTE},
                {22, "108", "", OrderDetailActiviy.class, "inqurieID", "108", Constants.ACTION_CAR_OWNER_RESERVE_PASSENGER},
                {23, "109", "", OrderDetailActiviy.class, "inqurieID", "109", Constants.ACTION_CAR_OWNER_REMOVE_ORDER},
                {0, "", "", MessagesListActivity.class, "action", Constants.ACTION_PINCHE_SYS_MSG, Constants.ACTION_PINCHE_SYS_MSG},
        };
        // Each push idles the main looper, so once the loop ends all ten notifications are posted
        // and their broadcasts sent. The type 16 row expects its rid_car, not its fid, in the
        // opened screen. The type 0 row expects the system-message action in place of an id.
        for (Object[] p : pushes) {
            push((int) p[0], (String) p[1], (String) p[2]);
        }
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ten rows must give ten active notifications, so no push may have replaced the
        // notification of another.
        assertEquals(pushes.length, shadowOf(nm).size());
        // The broadcast actions are collected once. The loop only checks that each push's action
        // is among them, not the order they were sent in.
        List<String> sent = new ArrayList<>();
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            sent.add(b.getAction());
        }
        // Tapped in the order they came, so a later push cannot have taken over an earlier one's tap.
        for (int i = 0; i < pushes.length; i++) {
            // getNextStartedActivity in each round removes the started intent from the queue, so
            // every row sees only the screen its own tap opened. The content text check ties
            // notification i to push row i.
            Notification n = shadowOf(nm).getNotification(i);
            assertEquals("消息" + pushes[i][0], shadowOf(n).getContentText());
            assertTrue(sent.contains(pushes[i][6]));
            // The notification's PendingIntent is replayed into HomeActivity as a new intent, as a
            // tap would do. HomeActivity then starts the target screen.
            home.newIntent(shadowOf(n.contentIntent).getSavedIntent());
            Intent opened = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(((Class<?>) pushes[i][3]).getName(), opened.getComponent().getClassName());
            assertEquals(pushes[i][5], opened.getStringExtra((String) pushes[i][4]));
            // Ride requests (type 11) and seat reservations (type 13) also pass the owner's trip
            // on as carid, taken from rid_car.
            if (pushes[i][3] == GrabOrderActivity.class || pushes[i][3] == IsAgreeRouteActivity.class) {
                assertEquals(pushes[i][2], opened.getStringExtra("carid"));
            }
        }
        // home listens once however many taps reach it, and no longer once it is gone
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Constants.ACTION_SYS_MSG)).size());
        // Destroying home must unregister its receiver. The count going from one to zero checks
        // both that it registered and that it cleaned up.
        home.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Constants.ACTION_SYS_MSG)).size());
        TXShareFileUtil prefs = TXShareFileUtil.getInstance();
        // These are counters the pushes leave in the app's shared preferences, read after all ten
        // have been handled.
        assertEquals(2, prefs.getInt(Constants.MSG_CAR_OWNER_IS_ORDERS_COUNT, 0));
        assertEquals(1, prefs.getInt(Constants.MSG_PASSENGER_RESERVE_SEAT_COUNT, 0));
        assertEquals(1, prefs.getInt(Constants.MSG_CAR_OWNER_REFUSE_RESERVE_COUNT, 0));
    }

    @Test
    public void acceptanceAndRefusalReachTheWaitScreen() throws Exception {
        Db.User owner = user("13770008001", Db.ROLE_OWNER);
        owner.nickname = "老李";
        String crid = publish(owner, 3);
        Db.User pa = signIn("13770008002", Db.ROLE_PASSENGER);
        String prid = reserve(pa, crid);
        // The wait screen opens on the owner's trip with action reserve. This is the state a
        // passenger is in after reserving.
        PassengerWaitAcceptOrderActivity w = start(PassengerWaitAcceptOrderActivity.class,
                new Intent().putExtra("rid", crid).putExtra("action", "reserve"));
        // The owner agrees on the server directly. The oid it returns is what the type 14 push
        // carries as fid, and the id the order detail must open with.
        String oid = data(Constants.URL_CAR_OWNER_AGREE_ORDER, owner, "rid", prid, "rid_car", crid, "agree", "1").getString("oid");
        push(14, oid, crid);
        // The wait screen answers the push with a dialog, and its yes button leads on to the order
        // detail.
        assertEquals("车主已同意接单，点击查看！", dialogText(R.id.tv_message));
        dialogClick(R.id.btn_yes);
        assertEquals(oid, started(w, OrderDetailActiviy.class).getStringExtra("inqurieID"));

        Db.User pb = signIn("13770008003", Db.ROLE_PASSENGER);
        String prid2 = reserve(pb, crid);
        PassengerWaitAcceptOrderActivity w2 = start(PassengerWaitAcceptOrderActivity.class,
                new Intent().putExtra("rid", crid).putExtra("action", "reserve"));
        // The refusal returns no oid. The type 15 push carries the owner's trip as fid, and the
        // screen opens the route detail on that trip with a car_refuse marker.
        data(Constants.URL_CAR_OWNER_REFUSE_ORDER, owner, "rid", prid2, "agree", "0");
        push(15, crid, crid);
        assertEquals("车主拒绝接单，点击查看！", dialogText(R.id.tv_message));
        dialogClick(R.id.btn_yes);
        Intent detail = started(w2, RouteDetailActivity.class);
        assertEquals(crid, detail.getStringExtra("inqurieID"));
        assertEquals("car_refuse", detail.getStringExtra("car_refuse"));
    }

    @Test
    public void aNewClientIdIsKeptAndUploaded() {
        Db.User u = signIn("13770009001", Db.ROLE_PASSENGER);
        // Idling first lets the sign-in's queued work finish, so the push_id read next is the
        // value from before the SDK state is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        String before = TXShareFileUtil.getInstance().getString("push_id", "");
        // The push SDK hands out a new client id (its own state is gone) when the signed-in app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("push_sdk", Context.MODE_PRIVATE).edit().clear().commit();
        start(HomeActivity.class, new Intent());
        // The wait ends only once the server's record for the user and the locally kept push_id
        // agree. That means the new id was both stored and uploaded, and the next line checks that
        // it changed.
        waitUntil(() -> u.pushId != null && u.pushId.equals(TXShareFileUtil.getInstance().getString("push_id", "")));
        assertNotEquals(before, u.pushId);
    }

    // ---- owners answer ----

    @Test
    public void ownerAnswersARideRequest() throws Exception {
        Db.User owner = user("13770001001", Db.ROLE_OWNER);
        owner.nickname = "老李";
        // The owner publishes first, so publishing the passenger's request afterwards leaves a
        // message for that owner, which is read right after.
        String crid = publish(owner, 3);
        Db.User pa = user("13770001002", Db.ROLE_PASSENGER);
        pa.nickname = "小王";
        String prid = publish(pa, 1);
        // The ride request the owner's push (type 11) carries: fid = the passenger's trip, rid_car = the owner's.
        Db.Message m = lastMessage(owner);
        assertEquals(prid, m.routeId);
        assertEquals(crid, m.orderId);
        signIn(owner.phone, Db.ROLE_OWNER);
        // The screen is built with a controller rather than start(), so tapAndLetGo can destroy it
        // once it finishes itself.
        ActivityController<GrabOrderActivity> g = Robolectric.buildActivity(GrabOrderActivity.class,
                fromHome(Constants.ACTION_CAR_OWNER_IS_ORDERS, m.routeId, m.orderId)).setup();
        waitUntil(() -> "小王".equals(text(g.get(), R.id.txtNickname)));
        assertEquals("北京市东城区天安门", text(g.get(), R.id.txtStartAddress));
        assertEquals("座位：1个", text(g.get(), R.id.txtSeats));
        // Agreeing finishes the grab screen and opens the order detail on the owner's trip. The
        // passenger gets a server message with the acceptance title.
        tapAndLetGo(g, R.id.btnAgree);
        OrderDetailActiviy od = next(g.get(), OrderDetailActiviy.class);
        assertEquals(crid, od.getIntent().getStringExtra("inqurieID"));
        waitUntil(() -> "待处理".equals(text(od, R.id.txtOrderStatus)));
        assertEquals("车主已接单", lastMessage(pa).title);

        Db.User pb = user("13770001003", Db.ROLE_PASSENGER);
        pb.nickname = "小张";
        String prid2 = publish(pb, 1);
        ActivityController<GrabOrderActivity> g2 = Robolectric.buildActivity(GrabOrderActivity.class,
                fromHome(Constants.ACTION_CAR_OWNER_IS_ORDERS, prid2, crid)).setup();
        waitUntil(() -> "小张".equals(text(g2.get(), R.id.txtNickname)));
        // A second request is refused. The screen only shows a toast and finishes, and opens
        // nothing.
        tapAndLetGo(g2, R.id.btnRefuse);
        waitUntil(() -> "已拒绝该乘客".equals(toast()));
        assertTrue(g2.get().isFinishing());

        // A request for a trip the server no longer has: the user page and the share menu stay shut.
        GrabOrderActivity gone = start(GrabOrderActivity.class, fromHome(Constants.ACTION_CAR_OWNER_IS_ORDERS, "999999", crid));
        waitUntil(() -> "行程不存在".equals(toast()));
        click(gone, R.id.imgNext);
        click(gone, R.id.imgMenu);
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    @Test
    public void ownerAnswersASeatReservation() throws Exception {
        Db.User owner = user("13770002001", Db.ROLE_OWNER);
        owner.nickname = "老李";
        String crid = publish(owner, 3);
        Db.User pa = user("13770002002", Db.ROLE_PASSENGER);
        pa.nickname = "小王";
        // reserve returns the passenger's own trip, and the owner's message carries it as routeId.
        String prid = reserve(pa, crid);
        Db.Message m = lastMessage(owner);
        assertEquals(prid, m.routeId);
        signIn(owner.phone, Db.ROLE_OWNER);
        ActivityController<IsAgreeRouteActivity> a = Robolectric.buildActivity(IsAgreeRouteActivity.class,
                fromHome(Constants.ACTION_PASSENGER_RESERVE_SEAT, m.routeId, m.orderId)).setup();
        waitUntil(() -> "小王".equals(text(a.get(), R.id.txtNickname)));
        // Only the end of the address is compared, because the shown text can carry more before
        // the destination title.
        assertTrue(text(a.get(), R.id.txtEndAddress).endsWith("国贸"));
        tapAndLetGo(a, R.id.btnAgree);
        OrderDetailActiviy od = next(a.get(), OrderDetailActiviy.class);
        assertEquals(crid, od.getIntent().getStringExtra("inqurieID"));
        waitUntil(() -> "待处理".equals(text(od, R.id.txtOrderStatus)));
        assertEquals("车主已同意", lastMessage(pa).title);

        Db.User pb = user("13770002003", Db.ROLE_PASSENGER);
        pb.nickname = "小张";
        String prid2 = reserve(pb, crid);
        ActivityController<IsAgreeRouteActivity> a2 = Robolectric.buildActivity(IsAgreeRouteActivity.class,
                fromHome(Constants.ACTION_PASSENGER_RESERVE_SEAT, prid2, crid)).setup();
        waitUntil(() -> "小张".equals(text(a2.get(), R.id.txtNickname)));
        tapAndLetGo(a2, R.id.btnRefuse);
        waitUntil(() -> "已拒绝该乘客".equals(toast()));
        assertTrue(a2.get().isFinishing());
        // The refused passenger learns of it only through the server message checked here.
        assertEquals("预订未成功", lastMessage(pb).title);

        // This is the same unknown-trip case as for ride requests, here on the reservation screen.
        IsAgreeRouteActivity gone = start(IsAgreeRouteActivity.class, fromHome(Constants.ACTION_PASSENGER_RESERVE_SEAT, "999999", crid));
        waitUntil(() -> "行程不存在".equals(toast()));
        click(gone, R.id.imgNext);
        click(gone, R.id.imgMenu);
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    // ---- my orders and one order ----

    @Test
    public void myOrdersByRolePagedAndARowOpensThatOrder() throws Exception {
        Db.User owner = user("13770003001", Db.ROLE_OWNER);
        owner.nickname = "老李";
        Db.User pa = user("13770003002", Db.ROLE_PASSENGER);
        pa.nickname = "小王";
        List<JSONObject> made = new ArrayList<>();
        // Eleven orders make one more than the first page holds. Each round publishes a fresh
        // passenger request, and the owner takes it without a trip of his own (rid_car is empty).
        for (int i = 0; i < 11; i++) {
            made.add(data(Constants.URL_CAR_OWNER_GRAB_ORDER, owner, "rid", publish(pa, 1), "rid_car", "", "agree", "1"));
        }
        // The last one made is the newest, and both lists are expected to show it as their first
        // row.
        JSONObject newest = made.get(10);

        signIn(pa.phone, Db.ROLE_PASSENGER);
        MyOrderFormActivity list = start(MyOrderFormActivity.class, new Intent());
        PullToRefreshListView ptr = (PullToRefreshListView) list.findViewById(R.id.myOrderList);
        ListView lv = ptr.getRefreshableView();
        // rows() counts without the pull-to-refresh headers, so 10 means the first page is full
        // and stops there.
        waitUntil(() -> rows(lv).getCount() == 10);
        View first = rows(lv).getView(0, null, lv);
        assertEquals("待处理", ((TextView) first.findViewById(R.id.txtOrderStatus)).getText().toString());
        // Calling onPullUpToRefresh directly loads the next page, which brings the eleventh order.
        list.onPullUpToRefresh(ptr);
        waitUntil(() -> rows(lv).getCount() == 11);
        // Item positions count the headers, so getHeaderViewsCount() is the position of the first
        // data row.
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        OrderDetailActiviy od = next(list, OrderDetailActiviy.class);
        // A passenger's row opens by order id. The owner's row below opens by the owner's trip id
        // (rid).
        assertEquals(newest.getString("oid"), od.getIntent().getStringExtra("inqurieID"));
        waitUntil(() -> "待处理".equals(text(od, R.id.txtOrderStatus)));

        signIn(owner.phone, Db.ROLE_OWNER);
        MyOrderFormActivity mine = start(MyOrderFormActivity.class, new Intent());
        ListView olv = ((PullToRefreshListView) mine.findViewById(R.id.myOrderList)).getRefreshableView();
        waitUntil(() -> rows(olv).getCount() == 10);
        olv.performItemClick(null, olv.getHeaderViewsCount(), 0);
        OrderDetailActiviy trip = next(mine, OrderDetailActiviy.class);
        assertEquals(newest.getString("rid"), trip.getIntent().getStringExtra("inqurieID"));
        waitUntil(() -> "小王".equals(text(row((ListView) trip.findViewById(R.id.passengerList), 0), R.id.txtNickname)));
    }

    @Test
    public void passengerOrderCallsOpensOwnerCancelFinishesAndRates() throws Exception {
        Db.User owner = user("13770004001", Db.ROLE_OWNER);
        owner.nickname = "老李";
        Db.User pa = user("13770004002", Db.ROLE_PASSENGER);
        pa.nickname = "小王";
        String prid = publish(pa, 1);
        // The owner takes the passenger's request with no trip of his own. The returned oid is
        // what the passenger's detail screen opens with.
        String oid = data(Constants.URL_CAR_OWNER_GRAB_ORDER, owner, "rid", prid, "rid_car", "", "agree", "1").getString("oid");
        signIn(pa.phone, Db.ROLE_PASSENGER);
        OrderDetailActiviy od = start(OrderDetailActiviy.class, new Intent().putExtra("inqurieID", oid));
        waitUntil(() -> "待处理".equals(text(od, R.id.txtOrderStatus)));
        assertEquals("老李", text(od, R.id.txtNickname));
        assertEquals("京A12345", text(od, R.id.txtTelephone));

        // The call button starts an implicit dial intent, so no class is checked, only the tel:
        // URI built from the owner's phone.
        click(od, R.id.txtSwitch);
        assertEquals("tel:" + owner.phone, started(od, null).getData().toString());
        click(od, R.id.rlRoot);
        // The user page is opened with role "1" and the owner's token, which in this setup is "u"
        // followed by the user id.
        Intent page = started(od, UserMainActivity.class);
        assertEquals("1", page.getStringExtra("role"));
        assertEquals("u" + owner.id, page.getStringExtra("rtoken"));
        // More, then yes in the confirm dialog, opens the cancel screen keyed by the passenger's
        // trip, not by the order id.
        click(od, R.id.txtMore);
        dialogClick(R.id.yes);
        assertEquals(prid, started(od, CancelOrderActivity.class).getStringExtra("rid"));

        // The first press of the finish button asks for confirmation and moves the order to the
        // awaiting-rating state, which the server reports as status "3". The same button then
        // opens rating for this order.
        click(od, R.id.btnFinshOk);
        dialogClick(R.id.yes);
        waitUntil(() -> "待评价".equals(text(od, R.id.txtOrderStatus)));
        assertEquals("3", data(Constants.URL_GET_PASSENGER_ORDER_DETAIL, pa, "oid", oid).getString("status"));
        click(od, R.id.btnFinshOk);
        assertEquals(oid, started(od, CommentCarOwnerActivity.class).getStringExtra("oid"));
    }

    @Test
    public void ownerOrderWithPassengersFinishesThenPicksWhomToRateOrSee() throws Exception {
        Db.User owner = user("13770005001", Db.ROLE_OWNER);
        owner.nickname = "老李";
        String crid = publish(owner, 3);
        Db.User pa = user("13770005002", Db.ROLE_PASSENGER);
        pa.nickname = "小王";
        Db.User pb = user("13770005003", Db.ROLE_PASSENGER);
        pb.nickname = "小张";
        // Both passengers reserve and the owner agrees to each, so the owner's trip holds two
        // passengers in this order.
        for (Db.User p : new Db.User[] {pa, pb}) {
            data(Constants.URL_CAR_OWNER_AGREE_ORDER, owner, "rid", reserve(p, crid), "rid_car", crid, "agree", "1");
        }
        signIn(owner.phone, Db.ROLE_OWNER);
        // An owner's detail is opened by the owner's trip id, and its passenger list fills in
        // after the order status.
        OrderDetailActiviy od = start(OrderDetailActiviy.class, new Intent().putExtra("inqurieID", crid));
        ListView passengers = (ListView) od.findViewById(R.id.passengerList);
        waitUntil(() -> "待处理".equals(text(od, R.id.txtOrderStatus)) && passengers.getCount() == 2);
        View second = row(passengers, 1);
        assertEquals("小张", text(second, R.id.txtNickname));
        // Tapping a row's card opens that passenger's user page, and the row's call button dials
        // that passenger.
        second.findViewById(R.id.rlRoot).performClick();
        assertEquals("u" + pb.id, started(od, UserMainActivity.class).getStringExtra("rtoken"));
        second.findViewById(R.id.txtSwitch).performClick();
        assertEquals("tel:" + pb.phone, started(od, null).getData().toString());

        click(od, R.id.btnFinshOk);
        dialogClick(R.id.yes);
        waitUntil(() -> "待评价".equals(text(od, R.id.txtOrderStatus)));
        assertEquals("3", data(Constants.URL_GET_CAR_OWNER_ORDER_DETAIL, owner, "rid", crid).getString("status"));
        // No trip is under way now: loading the passengers leaves the personal centre's in-trip mark off.
        HomeActivity home = start(HomeActivity.class, new Intent());
        View inTrip = mine(home).getView().findViewById(R.id.imgHasRoute);
        // With the order now awaiting rating, the finish button opens the passenger list to choose
        // whom to rate.
        click(od, R.id.btnFinshOk);
        PassengerListActivity pl = next(od, PassengerListActivity.class);
        ListView picks = (ListView) pl.findViewById(R.id.passengerList);
        settle();
        assertEquals(View.GONE, inTrip.getVisibility());
        row(picks, 1).findViewById(R.id.rlRoot).performClick();
        Intent rate = started(pl, CommentCarOwnerActivity.class);
        // The rating screen gets the row position so that its result can be matched back to that
        // passenger.
        assertEquals(1, rate.getIntExtra("position", -1));
        assertEquals("u" + pb.id, rate.getStringExtra("rtoken"));
        // Returning RESULT_OK marks that row as rated, so a second tap on it opens the result view
        // instead of rating again.
        shadowOf(pl).receiveResult(rate, Activity.RESULT_OK, new Intent());
        row(picks, 1).findViewById(R.id.rlRoot).performClick();
        assertEquals(1, started(pl, EvaluationResultActivity.class).getIntExtra("position", -1));
        // A tap beside the first row's card rates the first passenger.
        picks.performItemClick(row(picks, 0), 0, 0);
        shadowOf(pl).receiveResult(started(pl, CommentCarOwnerActivity.class), Activity.RESULT_OK, new Intent());
        // Back returns a map keyed by row position. Both rated rows carry the same value.
        click(pl, R.id.imgBack);
        HashMap<?, ?> map = (HashMap<?, ?>) shadowOf(pl).getResultIntent().getSerializableExtra("map");
        assertEquals("4", map.get(0));
        assertEquals("4", map.get(1));
    }

    @Test
    public void anOwnerWhoTakesARequestOnHisTripSeesThatOrdersUnitPrice() throws Exception {
        Db.User owner = user("13770007001", Db.ROLE_OWNER);
        // The owner's trip is priced 25, while the passenger's request keeps publish's default of
        // 20. The detail shows 20 for both unit price and total, so the order's price follows the
        // request, and one seat makes the total equal the unit price.
        String crid = publish(owner, 3, "25");
        Db.User p = user("13770007002", Db.ROLE_PASSENGER);
        data(Constants.URL_CAR_OWNER_GRAB_ORDER, owner, "rid", publish(p, 1), "rid_car", crid, "agree", "1");
        signIn(owner.phone, Db.ROLE_OWNER);
        OrderDetailActiviy od = start(OrderDetailActiviy.class, new Intent().putExtra("inqurieID", crid));
        waitUntil(() -> "待处理".equals(text(od, R.id.txtOrderStatus)));
        assertEquals("单价：20元", text(od, R.id.txtPrice));
        assertEquals("合计：20元", text(od, R.id.txtTotal));
    }

    // ---- cancelling ----

    @Test
    public void cancelWithAReasonClosesTheOrderForEitherRole() throws Exception {
        Db.User owner = user("13770006001", Db.ROLE_OWNER);
        owner.nickname = "老李";
        Db.User pa = user("13770006002", Db.ROLE_PASSENGER);
        pa.nickname = "小王";
        String oid = data(Constants.URL_CAR_OWNER_GRAB_ORDER, owner, "rid", publish(pa, 1), "rid_car", "", "agree", "1").getString("oid");
        signIn(pa.phone, Db.ROLE_PASSENGER);
        OrderDetailActiviy od = start(OrderDetailActiviy.class, new Intent().putExtra("inqurieID", oid));
        waitUntil(() -> "待处理".equals(text(od, R.id.txtOrderStatus)));
        // This check runs after the cancel attempt that has no reason. The server must still
        // report status "0" for the order at that point.
        cancel(od, 1, "临时有事", () -> {
            try {
                assertEquals("0", data(Constants.URL_GET_PASSENGER_ORDER_DETAIL, pa, "oid", oid).getString("status"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The owner is told of the cancellation only through a server message.
        assertEquals("乘客取消订单", lastMessage(owner).title);
        // Reloaded from the server, the order shows the label of reason 1 as its cancel reason,
        // not the typed text that the immediate result showed.
        OrderDetailActiviy again = start(OrderDetailActiviy.class, new Intent().putExtra("inqurieID", oid));
        waitUntil(() -> "已关闭".equals(text(again, R.id.txtOrderStatus)));
        assertEquals("关闭原因 : 车主联系不上", text(again, R.id.txtCancelReason));

        Db.User pb = user("13770006003", Db.ROLE_PASSENGER);
        pb.nickname = "小张";
        // Here the grab response's rid is kept, because for the owner that trip id is what his
        // detail screen opens with.
        String crid = data(Constants.URL_CAR_OWNER_GRAB_ORDER, owner, "rid", publish(pb, 1), "rid_car", "", "agree", "1").getString("rid");
        signIn(owner.phone, Db.ROLE_OWNER);
        OrderDetailActiviy trip = start(OrderDetailActiviy.class, new Intent().putExtra("inqurieID", crid));
        waitUntil(() -> "待处理".equals(text(trip, R.id.txtOrderStatus)));
        // Cancelling with empty text makes the immediate view show the fallback reason. After a
        // reload, the label at index 2 appears.
        cancel(trip, 2, "", () -> { });
        assertEquals("车主取消行程", lastMessage(pb).title);
        OrderDetailActiviy closed = start(OrderDetailActiviy.class, new Intent().putExtra("inqurieID", crid));
        waitUntil(() -> "已关闭".equals(text(closed, R.id.txtOrderStatus)));
        assertEquals("关闭原因 : 乘客迟到", text(closed, R.id.txtCancelReason));
    }

    /** Cancels from the order screen: no reason is caught first (unsent is checked), then the reason at index and the text. */
    private static void cancel(OrderDetailActiviy od, int index, String content, Runnable unsent) {
        click(od, R.id.txtMore);
        dialogClick(R.id.yes);
        CancelOrderActivity co = next(od, CancelOrderActivity.class);
        ListView labels = (ListView) co.findViewById(R.id.labelList);
        // The five reason labels load asynchronously and must be present before a row can be
        // tapped.
        waitUntil(() -> labels.getCount() == 5);
        // Confirming with no reason picked must only show a toast and leave the cancel screen
        // open.
        click(co, R.id.btnConfirmCancel);
        assertEquals("请选择取消原因", toast());
        assertFalse(co.isFinishing());
        // unsent runs between the refused attempt and the real one, so the caller can check that
        // nothing reached the server.
        unsent.run();
        // performItemClick with the row's view selects the reason at that index.
        labels.performItemClick(row(labels, index), index, index);
        type(co, R.id.edtCancel, content);
        click(co, R.id.btnConfirmCancel);
        waitUntil(() -> "行程取消成功".equals(toast()));
        assertTrue(co.isFinishing());
        // Robolectric does not pass results between activities, so the cancel screen's result is
        // handed to the detail screen by hand. Only then does the detail show closed with the
        // reason.
        shadowOf(od).receiveResult(co.getIntent(), shadowOf(co).getResultCode(), shadowOf(co).getResultIntent());
        assertEquals("已关闭", text(od, R.id.txtOrderStatus));
        // Non-empty content gives the prefix followed by that text. Empty content gives the prefix
        // followed by 无.
        assertEquals(content.isEmpty() ? "关闭原因 : 无" : "关闭原因 : " + content, text(od, R.id.txtCancelReason));
    }

    // ---- helpers ----

    private static final String[] FROM = {"北京市", "北京市", "东城区", "天安门", "东长安街", "39.9087", "116.3975"};
    /**
     * FROM and TO hold, in order, province, city, area, POI title, POI address, latitude and
     * longitude, matching the keys publish sends for the start and end of a trip.
     */
    private static final String[] TO = {"北京市", "北京市", "朝阳区", "国贸", "建国门外大街", "39.9088", "116.4609"};

    private static String publish(Db.User u, int seats) throws Exception {
        // Uses a default price of "20". Only the unit-price test passes its own price.
        return publish(u, seats, "20");
    }

    private static String publish(Db.User u, int seats, String price) throws Exception {
        // Owners and passengers publish through different endpoints. Both return the new trip's
        // rid.
        String url = u.role == Db.ROLE_OWNER ? Constants.URL_CAR_OWNER_RELEASE_ROUTE : Constants.URL_RELEASE_ROUTE;
        // stime is in epoch seconds, two hours from now: current millis / 1000 + 7200.
        return data(url, u, "sprovince", FROM[0], "scity", FROM[1], "sarea", FROM[2], "spoi_title", FROM[3],
                "spoi_address", FROM[4], "slatitude", FROM[5], "slongitude", FROM[6], "eprovince", TO[0], "ecity", TO[1],
                "earea", TO[2], "epoi_title", TO[3], "epoi_address", TO[4], "elatitude", TO[5], "elongitude", TO[6],
                "stime", String.valueOf(System.currentTimeMillis() / 1000 + 7200), "stime_offset", "30", "price", price,
                "seats", String.valueOf(seats), "remark", "").getString("rid");
    }

    /** The passenger reserves a seat on the owner's trip; returns the passenger's trip made for it. */
    private static String reserve(Db.User p, String crid) throws Exception {
        // Reserves one seat. The response's rid is the passenger's own new trip, not crid.
        return data(Constants.URL_RESERVE_SEAT, p, "rid", crid, "res_seats", "1").getString("rid");
    }

    private static Db.Message lastMessage(Db.User u) {
        // Scans every server message and keeps the last one whose userId matches. This gives the
        // newest for that user by list order, or null if there is none.
        Db.Message last = null;
        for (Db.Message m : server.db.messages) {
            last = m.userId == u.id ? m : last;
        }
        return last;
    }

    /** The push SDK delivers a message of the type, as the server's push would send it. */
    private static void push(int type, String fid, String ridCar) {
        // The message is 消息 followed by the type, which becomes the notification text the push
        // test checks. custom_content carries type, fid and rid_car for the app's routing.
        String json = "{\"message\":\"消息" + type + "\",\"title\":\"老乡拼车\",\"custom_content\":{\"type\":" + type
                + ",\"fid\":\"" + fid + "\",\"rid_car\":\"" + ridCar + "\",\"msid\":9}}";
        PushManager.getInstance().deliver(RuntimeEnvironment.getApplication(), json.getBytes(StandardCharsets.UTF_8));
        // Idling runs the work the delivery posts to the main thread, so the notification and
        // broadcast exist when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent HomeActivity.onNewIntent passes on for a ride request or a reservation. */
    private static Intent fromHome(String action, String rid, String carid) {
        // Used to build GrabOrderActivity and IsAgreeRouteActivity directly, skipping the routing
        // through home that the push test covers.
        return new Intent().putExtra("action", action).putExtra("rid", rid).putExtra("carid", carid);
    }

    /** Taps, then lets the system destroy the screen if it finished itself, as a phone does. */
    private static void tapAndLetGo(ActivityController<?> c, int id) {
        click(c.get(), id);
        // Robolectric does not destroy a screen that finishes itself. The controller drives pause,
        // stop and destroy so the screen's cleanup runs as well.
        if (c.get().isFinishing()) {
            c.pause().stop().destroy();
        }
    }

    /** The next screen from started (class checked unless null), without starting it. */
    private static Intent started(Activity from, Class<?> cls) {
        // The one-element array lets the waitUntil lambda hand the intent out, since a lambda
        // cannot assign a local variable. Each call removes the intent from the queue, so the next
        // call sees the following one.
        Intent[] it = new Intent[1];
        waitUntil(() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (cls != null) {
            assertEquals(cls.getName(), it[0].getComponent().getClassName());
        }
        return it[0];
    }

    private static Adapter rows(ListView lv) {
        // PullToRefreshListView wraps the list adapter with its headers. The wrapped adapter's
        // count and views exclude them.
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    /** The row on screen at the index (after the list's headers). */
    private static View row(ListView lv, int index) {
        // Child views are indexed by what is on screen, so the position is offset by the headers
        // and by the first visible position. For example, one header, first visible 0 and index 1
        // give child 2. The wait lasts until that child is laid out.
        waitUntil(() -> lv.getChildAt(lv.getHeaderViewsCount() + index - lv.getFirstVisiblePosition()) != null);
        return lv.getChildAt(lv.getHeaderViewsCount() + index - lv.getFirstVisiblePosition());
    }


    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Both dialog helpers act on the most recent dialog and fail if it is no longer showing.
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void dialogClick(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(id).performClick();
    }
}
