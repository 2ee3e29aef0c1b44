package com.lansano.emax;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import shop.ShopServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app under Robolectric against the stand-in shop server, which starts
 * once and is reset to its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    /**
     * Started inside the test, where Robolectric's TLS provider (Conscrypt) is in place. The app's
     * static flags outlive a test, so they start cleared.
     */
    @Before
    public void startServer() throws Exception {
        ShopServer.start();
        ShopServer.reset();
        Constant.isProfileUpdate = false;
        Constant.isNotification = false;
        Constant.isThankYouTopSeller = false;
    }

    /** Idles the main looper (where Volley delivers replies) until the condition holds; fails after 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Starts the activity as the app would and runs it to the resumed state. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the app last asked to start, with the intent the app built. */
    public static <T extends Activity> T openNext(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("expected a start of " + type.getSimpleName() + " but got " + next,
                next != null && type.getName().equals(next.getComponent().getClassName()));
        return open(type, next);
    }

    /** The texts of every shown TextView (EditTexts and buttons included) of the activity. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The text of the TextView with that id. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Posts a form to the stand-in server's api1/name.php (a UAE English call unless lang is
     * given), to see the state the app left there or to set one up.
     */
    public static JSONObject server(String name, String... params) throws Exception {
        StringBuilder body = new StringBuilder("lang=s001");
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://www.shop.example/api1/" + name + ".php").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(read(c.getInputStream()));
    }

    public static String read(InputStream in) {
        try (Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** The number of running Volley request queues (each runs one cache thread). */
    public static int volleyQueues() {
        return liveThreads(CacheDispatcher.class.getName());
    }

    /** The number of running java.util.Timer threads (the flash-sale lists' clocks). */
    public static int timers() {
        return liveThreads("java.util.TimerThread");
    }

    private static int liveThreads(String className) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals(className) && t.isAlive()) {
                n++;
            }
        }
        return n;
    }

    /** The text of the last toast shown, or "". */
    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast();
    }
}
