/*
 * Starts the app the way a launcher would, under Robolectric. It opens SplashActivity with an
 * ACTION_MAIN intent and runs three seconds of posted main-looper work. It then follows at most
 * one started activity, prints the visible text of the screen it lands on and saves a 480 by 800
 * PNG of that screen.
 */
package com.mireno.pinche;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireno.pinche.activity.SplashActivity;

import org.junit.Test;

import java.io.FileOutputStream;
import java.time.Duration;

/** The start command (see README): the app from its launcher activity, as a phone starts it. */
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        System.out.println("stand-in server at " + Constants.HOST);
        Activity screen = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // The paused main looper runs queued and delayed work only when idled, so without this the
        // splash's timed hand-off would never fire and no next intent would exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            // Only one hop is followed; if this screen in turn asks for another, that one is not
            // opened.
            screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        View v = screen.getWindow().getDecorView();
        // No real window lays the decor view out, so it gets an exact 480 by 800 size by hand,
        // matching the bitmap it is drawn into.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void print(View v) {
        // A hidden view hides its whole subtree, so the walk stops here instead of printing text
        // the user cannot see.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
