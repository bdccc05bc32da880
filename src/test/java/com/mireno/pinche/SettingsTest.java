/*
 * Exercises settings, feedback, the message centre and a sealed owner's account under Robolectric,
 * against a stub server whose `server.db` is read and seeded directly. Before each test, external
 * storage is marked mounted. After each test, the "pinche.server.version" system property is
 * cleared. Tests set that property to make the server offer an update, and since it is JVM-wide it
 * would otherwise leak between tests. Helpers find a dialog by the activity that owns it, simulate
 * a pull-up drag, and list a user's stored messages newest first.
 */
package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.activity.AboutUsActivity;
import com.mireno.pinche.activity.CheckPhoneActivity;
import com.mireno.pinche.activity.FeedbackActivity;
import com.mireno.pinche.activity.HomeActivity;
import com.mireno.pinche.activity.LegalProvisionsActivity;
import com.mireno.pinche.activity.MessagesListActivity;
import com.mireno.pinche.activity.OrderDetailActiviy;
import com.mireno.pinche.activity.RouteDetailActivity;
import com.mireno.pinche.activity.SealComplainActivity;
import com.mireno.pinche.activity.SealDetaliActivity;
import com.mireno.pinche.activity.SettingActivity;
import com.mireno.pinche.activity.WebviewActivity;
import com.mireno.pinche.service.DownloadService;
import com.mireno.pinche.stub.Db;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Settings, feedback, the message centre and a sealed owner's account. */
public class SettingsTest extends AppTestBase {

    @Before
    public void sdCard() {
        // Reports external storage as mounted, so code that checks its state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void serverVersionBack() {
        // Clearing the process-wide property keeps one test's server version from affecting the
        // next test.
        System.clearProperty("pinche.server.version");
    }

    @Test
    public void settingsShowCacheCheckUpdateAndOpenPages() throws Exception {
        signIn("13710000001", Db.ROLE_PASSENGER);
        // A 3000-byte file in the app cache dir gives the cache size a known value.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cached.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3000]);
        }
        SettingActivity s = start(SettingActivity.class, new Intent());
        // 3000 / 1024 = 2.9296875, shown with two decimals as "2.93KB".
        assertEquals("2.93KB", text(s, R.id.txtCacheTip));
        click(s, R.id.txtCleanCache);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals("清除成功", toast());
        assertFalse(cached.exists());
        // An emptied cache reads "0.0Byte".
        assertEquals("0.0Byte", text(s, R.id.txtCacheTip));
        // A second clean on an empty cache only toasts; no confirm dialog is pressed.
        click(s, R.id.txtCleanCache);
        assertEquals("目前应用没有缓存", toast());

        click(s, R.id.txtCheckUpdate);
        // With no version property set, the server reports no newer version.
        waitUntil(() -> "当前己经是最新版本了！".equals(toast()));
        // Setting the property to 2 makes the stub server report version 2.
        System.setProperty("pinche.server.version", "2");
        // Home's check at its start and the check in Settings each offer the update on their own screen only.
        HomeActivity home = start(HomeActivity.class, new Intent());
        Dialog[] own = new Dialog[1];
        waitUntil(() -> (own[0] = dialogOf(home)) != null);
        // Home's offer is dismissed so it cannot be matched in later lookups.
        own[0].dismiss();
        assertNull(dialogOf(s));
        click(s, R.id.txtCheckUpdate);
        Dialog[] offer = new Dialog[1];
        waitUntil(() -> (offer[0] = dialogOf(s)) != null);
        assertNull(dialogOf(home));
        assertEquals("确定更新版本？", ((TextView) offer[0].findViewById(R.id.tv_message)).getText().toString());
        offer[0].findViewById(R.id.btn_yes).performClick();
        // Confirming the offer starts `DownloadService` with file_type 2 and the URL of the
        // version-2 apk.
        Intent download = shadowOf(s).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(2, download.getIntExtra("file_type", 0));
        assertTrue(download.getStringExtra("file_url").endsWith("pinche-2.apk"));

        click(s, R.id.txtLawLicense);
        LegalProvisionsActivity legal = next(s, LegalProvisionsActivity.class);
        String url = shadowOf((WebView) legal.findViewById(R.id.webview)).getLastLoadedUrl();
        // The legal page's URL is fetched directly to check that it serves the provisions text.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("法律条款"));
        }
        click(s, R.id.txtAboutUs);
        AboutUsActivity about = next(s, AboutUsActivity.class);
        assertEquals("版本 1.0", text(about, R.id.txtAboutVersion));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToSmsLogin() {
        Db.User u = signIn("13710000002", Db.ROLE_PASSENGER);
        SettingActivity s = start(SettingActivity.class, new Intent());
        String[] pushId = new String[1];
        // Waits until a push id has been stored, so the check after logout proves logout keeps it.
        waitUntil(() -> !(pushId[0] = TXShareFileUtil.getInstance().getString("push_id", "")).isEmpty());
        click(s, R.id.txtExitLogin);
        // This confirm dialog's button has the id `yes`, not `btn_yes`.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        CheckPhoneActivity c = next(s, CheckPhoneActivity.class);
        assertEquals("checkPhone", c.getIntent().getStringExtra("action"));
        // Logout clears both the server-side token and the locally stored one.
        assertNull(u.token);
        assertEquals("", TXShareFileUtil.getInstance().getString("user_token", ""));
        assertEquals(pushId[0], TXShareFileUtil.getInstance().getString("push_id", ""));
        assertTrue(s.isFinishing());
    }

    @Test
    public void feedbackIsSentWithTextAndPhone() {
        Db.User u = signIn("13710000003", Db.ROLE_PASSENGER);
        SettingActivity s = start(SettingActivity.class, new Intent());
        click(s, R.id.txtFeedback);
        FeedbackActivity f = next(s, FeedbackActivity.class);
        type(f, R.id.editMobile, "13710000003");
        click(f, R.id.btnSubmit);
        // Content is required even when a phone number has been entered.
        assertEquals("请输入意见内容", toast());
        type(f, R.id.feedback, "希望增加夜间路线");
        click(f, R.id.btnSubmit);
        waitUntil(() -> "反馈成功".equals(toast()));
        assertTrue(f.isFinishing());
        // The server stores feedback as a "feedback" note with content and telephone fields.
        Db.Note n = server.db.notes.stream().filter(x -> x.userId == u.id && x.kind.equals("feedback")).findFirst().get();
        assertEquals("希望增加夜间路线", n.fields.get("content"));
        assertEquals("13710000003", n.fields.get("telephone"));
    }

    @Test
    public void messagesArePagedOpenedByTypeAndDeleted() {
        Db.User u = signIn("13710000004", Db.ROLE_PASSENGER);
        // Eight type-0 messages plus one each of types 4, 3, 2 and 1 make 12 unread, hence the
        // "12" badge; the last two arguments are ids used when a message is opened.
        for (int i = 0; i < 8; i++) {
            server.db.addMessage(u.id, 0, "系统消息" + i, "内容" + i, null, null);
        }
        server.db.addMessage(u.id, 4, "订单消息", "您的订单已完成", null, "501");
        server.db.addMessage(u.id, 3, "行程消息", "车主预订了您的行程", "601", "602");
        server.db.addMessage(u.id, 2, "活动通知", "周末拼车优惠", null, null);
        server.db.addMessage(u.id, 1, "新版本", "拼车有新版本了", null, null);
        HomeActivity home = start(HomeActivity.class, new Intent());
        View mine = mine(home).getView();
        TextView unread = (TextView) mine.findViewById(R.id.txtUnReadMessage);
        waitUntil(() -> "12".equals(unread.getText().toString()));
        mine.findViewById(R.id.txtMessage).performClick();
        MessagesListActivity m = next(home, MessagesListActivity.class);
        PullToRefreshListView ptr = (PullToRefreshListView) m.findViewById(R.id.myMessageList);
        ListView list = ptr.getRefreshableView();
        // The first page holds 10; one pull-up loads the remaining 2.
        waitUntil(() -> rows(list) == 10);
        pullUp(ptr);
        waitUntil(() -> rows(list) == 12);

        System.setProperty("pinche.server.version", "2");
        // Position 1 is the newest message, the type-1 one, after the row at 0. With a newer
        // server version set, opening it offers the update.
        list.performItemClick(null, 1, 0);
        Dialog[] offer = new Dialog[1];
        waitUntil(() -> (offer[0] = dialogOf(m)) != null);
        assertEquals("确定更新版本？", ((TextView) offer[0].findViewById(R.id.tv_message)).getText().toString());
        offer[0].findViewById(R.id.btn_yes).performClick();
        assertEquals(2, shadowOf(m).getNextStartedService().getIntExtra("file_type", 0));
        // Opening a message marks it read, so the badge drops from 12 to 11.
        waitUntil(() -> "11".equals(unread.getText().toString()));
        assertTrue(messages(u).get(0).read);

        // A type-2 message opens a web page, type 3 opens route detail with both stored ids, and
        // type 4 opens order detail.
        list.performItemClick(null, 2, 0);
        Intent web = nextStarted(m);
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("活动通知", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("webUrl").startsWith(Constants.HOST));
        list.performItemClick(null, 3, 0);
        Intent route = nextStarted(m);
        assertEquals(RouteDetailActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("601", route.getStringExtra("inqurieID"));
        assertEquals("602", route.getStringExtra("carid"));
        list.performItemClick(null, 4, 0);
        Intent order = nextStarted(m);
        assertEquals(OrderDetailActiviy.class.getName(), order.getComponent().getClassName());
        assertEquals("501", order.getStringExtra("inqurieID"));
        // Four opened messages leave 8 unread, and the list has reloaded to its first page of 10.
        waitUntil(() -> "8".equals(unread.getText().toString()) && rows(list) == 10);
        list.setSelection(0);
        waitUntil(() -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 5);
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.viewUnread).getVisibility());

        // Child 5 is the fifth newest message, the last system message added.
        View fifth = list.getChildAt(5);
        assertEquals("系统消息7", ((TextView) fifth.findViewById(R.id.txtMsgTitle)).getText().toString());
        fifth.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // A long press and confirm delete it on the server, leaving 11.
        waitUntil(() -> messages(u).size() == 11);
        assertTrue(messages(u).stream().noneMatch(x -> x.title.equals("系统消息7")));
    }

    @Test
    public void sealedOwnerSeesReasonsAppealsAndSwitchesToPassenger() {
        Db.User u = signIn("13710000005", Db.ROLE_OWNER);
        // Three complaints from two days ago: two with label 1 and one with label 2.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        complain(u, 2001, 1, "迟到", twoDaysAgo - 2000);
        complain(u, 2002, 1, "迟到", twoDaysAgo - 1000);
        complain(u, 2003, 2, "绕路", twoDaysAgo);
        SealDetaliActivity s = start(SealDetaliActivity.class, new Intent());
        LinearLayout reasons = (LinearLayout) s.findViewById(R.id.lySealDetail);
        // Complaints are grouped by label, with counts shown in children 2 and 4: 2 for label 1
        // and 1 for label 2.
        waitUntil(() -> reasons.getChildCount() == 5);
        // With the latest complaint two days back, a seven-day seal leaves 5 days.
        assertTrue(text(s, R.id.txtRemainderTime).startsWith("抱歉，您已被封号7天，还有5天才可使用"));
        assertEquals("2 人投诉您：迟到", ((TextView) reasons.getChildAt(2)).getText().toString());
        assertEquals("1 人投诉您：绕路", ((TextView) reasons.getChildAt(4)).getText().toString());

        click(s, R.id.txtMore);
        SealComplainActivity c = next(s, SealComplainActivity.class);
        type(c, R.id.editComplainPurpose, "恢复车主身份");
        type(c, R.id.editComplainContent, "当天堵车，并非故意迟到");
        click(c, R.id.btnComplain);
        // A contact number is required even with the purpose and content filled in.
        assertEquals("请输入联系方式", toast());
        type(c, R.id.editMobile, "13710000005");
        click(c, R.id.btnComplain);
        waitUntil(() -> "申诉成功".equals(toast()));
        Db.Note n = server.db.notes.stream().filter(x -> x.userId == u.id && x.kind.equals("seal_complain")).findFirst().get();
        assertEquals("恢复车主身份", n.fields.get("purpose"));
        assertEquals("当天堵车，并非故意迟到", n.fields.get("describe"));

        click(s, R.id.btnSwitchRole);
        next(s, HomeActivity.class);
        // Switching role changes the server role to passenger and stores user_role 0 locally.
        assertEquals(Db.ROLE_PASSENGER, u.role);
        assertEquals(0, TXShareFileUtil.getInstance().getInt("user_role", -1));
    }

    // --- helpers ---

    private static void complain(Db.User owner, int from, int labelId, String label, long time) {
        // Adds the complaint straight to the stub database, bypassing the API.
        Db.Complaint c = new Db.Complaint();
        c.fromUserId = from;
        c.toUserId = owner.id;
        c.labelId = labelId;
        c.label = label;
        c.time = time;
        server.db.complaints.add(c);
    }

    private static java.util.List<Db.Message> messages(Db.User u) {
        java.util.List<Db.Message> out = new java.util.ArrayList<>();
        for (Db.Message m : server.db.messages) {
            if (m.userId == u.id) {
                // Inserting at index 0 reverses database order, so index 0 is the message added
                // last.
                out.add(0, m);
            }
        }
        return out;
    }

    /** The showing dialog the screen opened. */
    private static Dialog dialogOf(Activity a) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            // Walks base contexts down from the dialog's context until reaching a or a non-wrapper
            // context, so only dialogs created from a, and still showing, are returned.
            while (c instanceof ContextWrapper && c != a) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c == a && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    private static int rows(ListView list) {
        // Counts data rows only, leaving out the header and footer the wrapper adds.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static Intent nextStarted(Activity a) {
        Intent[] it = new Intent[1];
        // Polls because screens are started after asynchronous replies.
        waitUntil(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
        return it[0];
    }


    /** Scrolls to the last row and drags the list up past its footer, as a finger loads more. */
    private static void pullUp(PullToRefreshListView ptr) {
        ListView list = ptr.getRefreshableView();
        // The last position includes the footer; waiting until it is visible puts the list at its
        // end, where a pull up loads more.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 10f;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 100 moves of 5 px over 500 ms drag the finger 500 px upward, then it lifts at 600 ms.
        for (int i = 1; i <= 100; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, x, y - 5 * i, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y - 500, 0));
    }
}
