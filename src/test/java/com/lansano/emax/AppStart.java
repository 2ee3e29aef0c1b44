package com.lansano.emax;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.lansano.emax.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (README: `mvn -B -q test -Dtest=AppStart`): the stand-in server, then the
 * manifest's launcher activity, which goes on to the home screen; once the home feed has come
 * from the server, prints what that screen shows.
 */
public class AppStart extends ShopTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = open(launcherClass(launch), launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final HomeActivity home = openNext(HomeActivity.class);
        waitFor("the home feed", () -> ((RecyclerView) home.findViewById(R.id.recycleNewTrendy)).getChildCount() > 0);
        System.out.println("== " + splash.getClass().getSimpleName() + " -> " + home.getClass().getSimpleName()
                + " (store " + PreferencesServices.getInstance().getCountryStoreCode() + ") ==");
        System.out.println(String.join(" | ", texts(home)).replace('\n', ' '));
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> launcherClass(Intent launch) throws ClassNotFoundException {
        return (Class<Activity>) Class.forName(launch.getComponent().getClassName());
    }
}
