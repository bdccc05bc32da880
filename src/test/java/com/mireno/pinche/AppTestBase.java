package com.mireno.pinche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.stub.Db;
import com.mireno.pinche.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/** Starts the stand-in server once, points the app at it, and drives screens as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static StubServer server;

    static {
        try (ServerSocket s = new ServerSocket(0)) {
            int port = s.getLocalPort();
            System.setProperty("pinche.host", "http://127.0.0.1:" + port + "/");
            s.close();
            server = StubServer.start(port);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void device() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9163);
        fix.setLongitude(116.3972);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void freshEventBus() throws Exception {
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds; loopj answers on its own threads. */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the screen that from opens next, checks its class and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] it = new Intent[1];
        waitUntil(() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), it[0].getComponent().getClassName());
        return start(cls, it[0]);
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A signed-in user with a role, as the login screen leaves the prefs. */
    protected static Db.User signIn(String phone, int role) {
        Db.User u = server.db.userByPhone(phone);
        if (u == null) {
            u = server.db.addUser(phone);
        }
        u.role = role;
        u.token = "t" + phone;
        TXShareFileUtil p = TXShareFileUtil.getInstance();
        p.putBoolean("is_first_start", false);
        p.putString("user_token", u.token);
        p.putString("user_phone", phone);
        p.putInt("user_role", role);
        p.putInt("user_status", 0);
        return u;
    }
}
