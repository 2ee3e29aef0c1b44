/*
 * Checks, under Robolectric and the setup of ShopTest, the ways the app is entered from outside a
 * screen: Firebase messages, OneSignal taps, the Facebook result broadcast, the push test screen
 * and the font views. Firebase cases go through receive, which hands a RemoteMessage to the
 * service and returns the one notification it posted. OneSignal cases go through tap, which
 * broadcasts a payload to OneSignal's opened receiver and returns the one activity that was
 * started. assertOpens then checks that activity's class and string extras. Both helpers read the
 * shadow application's queue of started activities, taking entries off it as they go.
 */
package com.lansano.emax;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.lansano.emax.customviews.EmaxEditText;
import com.lansano.emax.customviews.EmaxTextView;
import com.lansano.emax.notification.MyFirebaseMessagingService;
import com.lansano.emax.ui.BrandStoreActivity;
import com.lansano.emax.ui.ConditionOfUseActivity;
import com.lansano.emax.ui.DrawerClickActivity;
import com.lansano.emax.ui.HomeActivity;
import com.lansano.emax.ui.ProductViewActivity;
import com.lansano.emax.ui.PushTestActivity;
import com.lansano.emax.ui.SplashActivity;
import com.onesignal.NotificationOpenedReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTypeface;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes and hosted entry points: Firebase messages, tapped OneSignal pushes, the Facebook
 * app-call receiver, the push test screen and the custom font views.
 */
public class PushJobsTest extends ShopTest {

    /**
     * The Robolectric application of the running test, whose shadow holds the posted notifications
     * and the queue of started activities.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The notification the Firebase service has posted, after it took the message. */
    private static Notification receive(MyFirebaseMessagingService service, Bundle message) {
        // RemoteMessage reads the sender from "from"; this mutates the caller's bundle.
        message.putString("from", "1234567890");
        service.onMessageReceived(new RemoteMessage(message));
        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The second call in firebaseMessageBecomesANotification still expects one notification,
        // so the service's second post must replace the first rather than add to it.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** A message with a notification part and one without each post one notification whose tap opens Home. */
    @Test
    public void firebaseMessageBecomesANotification() throws Exception {
        // create() runs the service's onCreate, so it is in the state the system would hand a
        // message to.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle message = new Bundle();
        // With "gcm.n.e" set to "1", RemoteMessage.getNotification() is non-null and carries the
        // gcm.n title and body.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Weekend sale");
        message.putString("gcm.n.body", "Phones from 499");
        Notification shown = receive(service, message);
        assertEquals("Weekend sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Phones from 499", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // ShopTest clears this static flag before each test, so only this message can have set it.
        assertTrue(Constant.isNotification);

        // A data-only message has no gcm.n keys and so no notification part; the expected fixed
        // title and text show the service's fallback.
        Bundle data = new Bundle();
        data.putString("order", "100000111");
        shown = receive(service, data);
        assertEquals("Emax", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Open emax now for exciting offers", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing the content intent makes Robolectric record the activity it starts, read back on
        // the next line.
        shown.contentIntent.send();
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Taps a OneSignal push with this additional data as OneSignal's notification does; the one screen it opened. */
    private static Intent tap(JSONObject data) throws Exception {
        // The additional data sits under "a" and the notification id under "i"; a new random id
        // per call keeps the taps of one test from sharing an id.
        JSONObject custom = new JSONObject().put("i", UUID.randomUUID().toString()).put("a", data);
        // The custom part is nested as a JSON string, not as an object.
        JSONObject payload = new JSONObject().put("title", "Shop").put("alert", "New for you").put("custom", custom.toString());
        Intent open = new Intent(app(), NotificationOpenedReceiver.class).putExtra("notificationId", 7)
                .putExtra("onesignal_data", payload.toString());
        // Every tap uses request code 7 with the same target, so FLAG_UPDATE_CURRENT swaps this
        // payload into the existing PendingIntent instead of reusing the previous tap's extras.
        PendingIntent.getBroadcast(app(), 7, open, PendingIntent.FLAG_UPDATE_CURRENT).send();
        // Runs the broadcast and whatever it posts to the main looper, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        // Exactly one screen per tap; this also empties the queue, so the next tap starts clean.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The screen is started from outside an activity, so the handler has to add NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return opened;
    }

    /**
     * extras holds name and value pairs; an odd count would throw on extras[i + 1].
     */
    private static void assertOpens(Class<?> screen, Intent opened, String... extras) {
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            // The extra's name is the failure message; an expected "" means the extra must be
            // present and empty, since null would not equal it.
            assertEquals(extras[i], extras[i + 1], opened.getStringExtra(extras[i]));
        }
    }

    /**
     * Taps reach the handler that EmaxApplication registered with OneSignal; each push opens the
     * screen it names with its extras, a product push without its sku the splash screen.
     */
    @Test
    public void oneSignalPushOpensItsScreen() throws Exception {
        // "type", "stock" and "is_push" are not in the payload, so the handler adds them itself.
        assertOpens(ProductViewActivity.class, tap(new JSONObject().put("is_product", "true").put("productid", "7667").put("sku", "100000311396")),
                "productid", "7667", "sku", "100000311396", "type", "", "stock", "true", "is_push", "true");
        // A list push opens the drawer list with isPage "Normal" and an empty id.
        assertOpens(DrawerClickActivity.class, tap(new JSONObject().put("is_list", "true").put("name", "Smartphones")),
                "name", "Smartphones", "isPage", "Normal", "id", "", "is_push", "true");
        // A category banner passes banner_id and banner_name on as id and name.
        assertOpens(BrandStoreActivity.class, tap(new JSONObject().put("is_banner", "category").put("banner_id", "11").put("banner_name", "Smartphones")),
                "id", "11", "name", "Smartphones", "is_push", "true");
        // A product banner is not checked for "stock", unlike the is_product push above.
        assertOpens(ProductViewActivity.class, tap(new JSONObject().put("is_banner", "product").put("productid", "7671").put("sku", "100000311403")),
                "productid", "7671", "sku", "100000311403", "type", "", "is_push", "true");
        // A link banner passes page_id on as pageId.
        assertOpens(ConditionOfUseActivity.class, tap(new JSONObject().put("is_banner", "link").put("page_id", "103")),
                "pageId", "103", "is_push", "true");
        // Data with no known key falls back to the splash screen; no extras are checked.
        assertOpens(SplashActivity.class, tap(new JSONObject().put("promo", "summer")));
        // Same as the first product push but without a sku, which also ends on the splash screen.
        assertOpens(SplashActivity.class, tap(new JSONObject().put("is_product", "true").put("productid", "7667")));
    }

    /** The Facebook app-call receiver of the manifest logs a successful and a failed call. */
    @Test
    public void facebookAppCallIsLogged() {
        Intent done = new Intent("com.facebook.platform.AppCallResultBroadcast")
                .putExtra("com.facebook.platform.protocol.CALL_ID", "call-1")
                .putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", "com.facebook.platform.action.request.FEED_DIALOG");
        app().sendBroadcast(done);
        // A copy of the first intent with a new call id and an ERROR_TYPE, which the receiver must
        // log as a failure.
        app().sendBroadcast(new Intent(done).putExtra("com.facebook.platform.protocol.CALL_ID", "call-2")
                .putExtra("com.facebook.platform.status.ERROR_TYPE", "UnknownError"));
        // Delivers both broadcasts before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("eMaxFacebook")) {
            logged.add(item.msg);
        }
        // The two lines must appear in send order, and both speak of a photo upload even though
        // the action is FEED_DIALOG.
        assertEquals("[Photo uploaded by call call-1 succeeded., Photo uploaded by call call-2 failed.]", logged.toString());
    }

    /** The push test screen opens its product as a push would. */
    @Test
    public void pushTestOpensItsProduct() {
        // open() runs the screen to resumed, so the button's listener is in place before the
        // click.
        PushTestActivity test = open(PushTestActivity.class, new Intent());
        test.findViewById(R.id.button2).performClick();
        // The same extras as the is_product push in oneSignalPushOpensItsScreen.
        assertOpens(ProductViewActivity.class, shadowOf(app()).getNextStartedActivity(),
                "productid", "7667", "sku", "100000311396", "type", "", "stock", "true", "is_push", "true");
        // The test screen finishes itself after starting the product.
        assertTrue(test.isFinishing());
    }

    /** The font asset a view was given. */
    private static String font(TextView view) {
        // Gives the family name that Robolectric's typeface shadow recorded when the typeface was
        // created; the assertions compare it with font file names.
        return ((ShadowTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName();
    }

    /** EmaxTextView (from a layout) and EmaxEditText take the font named by fontStyleName, regular without it. */
    @Test
    public void fontsFromTheAttribute() {
        // Inflated with no parent, so the custom views are built from the layout's attributes
        // alone.
        View row = LayoutInflater.from(app()).inflate(R.layout.list_item_history_product_order, null);
        assertEquals("Aileron-Bold.otf", font((TextView) row.findViewById(R.id.txt_order_number)));
        // This view has no fontStyleName in the layout, so it must get the regular face.
        assertEquals("Aileron-Regular.otf", font((TextView) row.findViewById(R.id.txt_redeem_label)));
        // A "semibold" value built in code must pick the SemiBold file, the same as one read from
        // a layout.
        assertEquals("Aileron-SemiBold.otf", font(new EmaxEditText(app(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fontStyleName, "semibold").build())));
    }
}
