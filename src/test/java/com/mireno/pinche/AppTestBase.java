/*
 * Base for Robolectric tests that run the app against a StubServer on a free local port and act on
 * screens as a user would. The static block picks the port and publishes the host through the
 * pinche.host property when the first subclass loads. Each test starts with a known GPS last fix
 * and ends by clearing the EventBus default instance. The helpers open screens, poll the main
 * looper until an expected change shows, set up users on the server and call its API directly.
 * Work done on other threads appears only after waitUntil idles the looper, so assertions on
 * replies follow a waitUntil.
 */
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
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.mireno.android.util.TXShareFileUtil;
import com.mireno.pinche.activity.HomeActivity;
import com.mireno.pinche.fragment.MineFragment;
import com.mireno.pinche.stub.Db;
import com.mireno.pinche.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/** Starts the stand-in server once, points the app at it, and drives screens as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static StubServer server;

    static {
        // Binding port 0 makes the system pick a free port, which is read and then released so
        // StubServer can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            int port = s.getLocalPort();
            // This runs once per JVM when the first test class loads, before any app code reads
            // the host.
            System.setProperty("pinche.host", "http://127.0.0.1:" + port + "/");
            s.close();
            server = StubServer.start(port);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void device() {
        // Every test gets the same last known fix. HomeTest expects these numbers back in the
        // near_latitude and near_longitude prefs and as the map's camera target.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9163);
        fix.setLongitude(116.3972);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void freshEventBus() throws Exception {
        // Nulling the private default instance makes the next EventBus.getDefault build a new bus.
        // Otherwise subscribers registered by one test's activities would receive the next test's
        // events.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds; loopj answers on its own threads. */
    protected static void waitUntil(BooleanSupplier done) {
        // Gives up after 30 seconds of wall time with an AssertionError, so a reply that never
        // comes fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs whatever other threads have posted to the main looper; the 10ms sleep
            // gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets a second of real time pass with the main looper running (for a reply nothing on screen shows). */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        // The condition ignores app state, so the loop just pumps the main looper for one second.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible, so its
        // views exist on return.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The intent from opened next, checked for its class but not started. */
    protected static Intent nextIntent(Activity from, Class<?> cls) {
        Intent[] it = new Intent[1];
        // getNextStartedActivity removes the intent from the recorded queue, so the one-element
        // array keeps what the lambda pulled.
        waitUntil(() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Only the component class is compared; extras are left for the caller to check.
        assertEquals(cls.getName(), it[0].getComponent().getClassName());
        return it[0];
    }

    /** Waits for the screen that from opens next, checks its class and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        return start(cls, nextIntent(from, cls));
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        // The assertion turns a wrong view id into a clear failure instead of a
        // NullPointerException on the click.
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static MineFragment mine(HomeActivity home) {
        // Returns the first MineFragment among the activity's top-level fragments and fails the
        // test if none is attached.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) {
                return (MineFragment) f;
            }
        }
        throw new AssertionError("no MineFragment");
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A signed-in user with a role, as the login screen leaves the prefs. */
    protected static Db.User signIn(String phone, int role) {
        Db.User u = user(phone, Db.ROLE_PASSENGER); // made as a passenger: an owner's car stays as it is
        u.role = role;
        TXShareFileUtil p = TXShareFileUtil.getInstance();
        // Writing the token, phone, role and status makes the app start as this user. The token
        // matches the one user() gave the server record.
        p.putBoolean("is_first_start", false);
        p.putString("user_token", u.token);
        p.putString("user_phone", phone);
        p.putInt("user_role", role);
        p.putInt("user_status", 0);
        return u;
    }

    /** A user of the stand-in server with a role, owners with a verified car; the device's prefs untouched. */
    protected static Db.User user(String phone, int role) {
        // Looks the phone up first, so a second call with the same number updates one server
        // record instead of adding another.
        Db.User u = server.db.userByPhone(phone);
        if (u == null) {
            u = server.db.addUser(phone);
        }
        u.role = role;
        // The token is built from the phone, so 13730000006 gets t13730000006; signIn and api
        // agree on it without storing it anywhere else.
        u.token = "t" + phone;
        // Only owners get car fields. A passenger call leaves any earlier car fields in place,
        // which signIn relies on.
        if (role == Db.ROLE_OWNER) {
            u.carStatus = Db.AUTH_VERIFIED;
            u.carNumber = "京A12345";
            u.carType = "大众朗逸";
        }
        return u;
    }

    /** Posts a call to the stand-in server as user u (its token, then the key/value pairs, URL-encoded); returns the reply. */
    protected static JSONObject api(String url, Db.User u, String... kv) throws Exception {
        StringBuilder body = new StringBuilder("token=" + u.token);
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key. Values are URL-encoded; keys are sent as given.
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With output enabled, HttpURLConnection sends the body as a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        }
        // getInputStream throws an IOException on an HTTP error status, so only a successful reply
        // is parsed as JSON.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The same call, whose reply must be code 1; returns the reply's data object (null if the data is no object). */
    protected static JSONObject data(String url, Db.User u, String... kv) throws Exception {
        JSONObject o = api(url, u, kv);
        // The whole reply is the assertion message, so a wrong code shows what the server sent
        // back.
        assertEquals(o.toString(), 1, o.getInt("code"));
        return o.optJSONObject("data");
    }

    /** A web page of the stand-in server, as a browser opens a shared link. */
    protected static String fetch(String url) throws Exception {
        // URI.toASCIIString percent-encodes non-ASCII characters in the path or query before URL
        // opens the connection.
        try (InputStream in = new URL(new java.net.URI(url).toASCIIString()).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
