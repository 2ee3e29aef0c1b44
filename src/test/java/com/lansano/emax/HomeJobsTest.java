package com.lansano.emax;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansano.emax.ui.BrandStoreActivity;
import com.lansano.emax.ui.ConditionOfUseActivity;
import com.lansano.emax.ui.CustomizeBundleActivity;
import com.lansano.emax.ui.DrawerClickActivity;
import com.lansano.emax.ui.HomeActivity;
import com.lansano.emax.ui.LanguageSelectionActivity;
import com.lansano.emax.ui.LoginActivity;
import com.lansano.emax.ui.MyAccountActivity;
import com.lansano.emax.ui.MyCartActivity;
import com.lansano.emax.ui.MyOrderActivity;
import com.lansano.emax.ui.ProductViewActivity;
import com.lansano.emax.ui.SearchProductActivity;
import com.lansano.emax.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import shop.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start and home jobs: the launcher, the home feed and where each part of it leads, switching
 * language and country.
 */
public class HomeJobsTest extends ShopTest {

    /** The launcher loads the fonts, settles UAE/English and its store code, then opens Home. */
    @Test
    public void startOpensHome() throws Exception {
        open(SplashActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertStarted(HomeActivity.class);
        assertNotNull(SplashActivity.fontRegular);
        assertNotNull(SplashActivity.fontBold);
        assertNotNull(SplashActivity.fontSemiBold);
        assertEquals("s001", PreferencesServices.getInstance().getCountryStoreCode());
        // A later start keeps the user's choice: Oman in Arabic.
        PreferencesServices.getInstance().setSelectedCountry(2);
        PreferencesServices.getInstance().setStorecode(2);
        open(SplashActivity.class, new Intent());
        assertEquals("s004", PreferencesServices.getInstance().getCountryStoreCode());
    }

    /** The home feed from home.php fills every section, and each part opens its screen. */
    @Test
    public void homeFeedOpensEachPart() throws Exception {
        PreferencesServices.init(RuntimeEnvironment.getApplication());
        PreferencesServices.getInstance().setCartcount("3");
        HomeActivity home = home();
        assertEquals("3", ((TextView) home.findViewById(R.id.count)).getText().toString());
        assertEquals(4, count(home, R.id.pager));
        assertEquals(4, count(home, R.id.recycleCategory));
        assertEquals(7, count(home, R.id.recycleBrands));
        assertEquals(3, count(home, R.id.recycleFlashSale));
        assertEquals(8, count(home, R.id.recycleNewTrendy));
        assertEquals(8, count(home, R.id.recycleTopSeller));
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.llValueBundle)).getChildCount());
        assertEquals(4, ((LinearLayout) home.findViewById(R.id.llMenu)).getChildCount());
        assertFalse(PreferencesServices.getInstance().getHomeFlashDeal().isEmpty());

        // Slides: a product, a content page, a category store.
        tapSlide(home, 0);
        assertEquals("7667", assertStarted(ProductViewActivity.class).getStringExtra("productid"));
        tapSlide(home, 1);
        assertEquals("103", assertStarted(ConditionOfUseActivity.class).getStringExtra("pageId"));
        tapSlide(home, 2);
        assertEquals("11", assertStarted(BrandStoreActivity.class).getStringExtra("id"));

        row(home, R.id.recycleCategory, 0).performClick();
        Intent category = assertStarted(DrawerClickActivity.class);
        assertEquals("10", category.getStringExtra("id"));
        assertEquals("Filter", category.getStringExtra("isPage"));
        row(home, R.id.recycleBrands, 0).performClick();
        assertEquals("50", assertStarted(DrawerClickActivity.class).getStringExtra("id"));
        row(home, R.id.recycleFlashSale, 0).performClick();
        assertEquals("7674", assertStarted(ProductViewActivity.class).getStringExtra("productid"));
        home.findViewById(R.id.txtViewAll).performClick();
        assertEquals(home.getString(R.string.flash_sale), assertStarted(DrawerClickActivity.class).getStringExtra("name"));
        row(home, R.id.recycleNewTrendy, 0).performClick();
        assertNotNull(assertStarted(ProductViewActivity.class).getStringExtra("type"));
        row(home, R.id.recycleTopSeller, 0).performClick();
        assertStarted(ProductViewActivity.class);
        ((LinearLayout) home.findViewById(R.id.llValueBundle)).getChildAt(0).performClick();
        assertEquals("71", assertStarted(CustomizeBundleActivity.class).getStringExtra("catId"));
        ((LinearLayout) home.findViewById(R.id.llMenu)).getChildAt(0).performClick();
        Intent menu = assertStarted(DrawerClickActivity.class);
        assertEquals("Mobiles & Tablets", menu.getStringExtra("name"));
        home.findViewById(R.id.cart).performClick();
        assertStarted(MyCartActivity.class);
        home.findViewById(R.id.search).performClick();
        assertEquals("3", assertStarted(SearchProductActivity.class).getStringExtra("cartCount"));
    }

    /** The flash-sale carousel counts down by itself, once a second, from the server's clock. */
    @Test
    public void flashSaleCountsDown() throws Exception {
        HomeActivity home = home();
        final TextView timer = row(home, R.id.recycleFlashSale, 0).findViewById(R.id.txtTimer);
        final String first = timer.getText().toString();
        assertTrue(first, first.startsWith("Ends in 1D 5:"));
        // Only real time passes: the adapter's own clock has to move the countdown.
        waitFor("the countdown to move", () -> !timer.getText().toString().equals(first));
    }

    /** A refreshed feed's flash-sale carousel stops the old one's clock, and closing Home stops the last. */
    @Test
    public void flashSaleRefreshStopsOldClock() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        final RecyclerView deals = controller.get().findViewById(R.id.recycleFlashSale);
        waitFor("the flash sale", () -> deals.getAdapter() != null);
        final RecyclerView.Adapter<?> first = deals.getAdapter();
        final int clocks = timers();
        Constant.isProfileUpdate = true;
        controller.pause().resume();
        waitFor("the refreshed flash sale", () -> deals.getAdapter() != first);
        waitFor("one clock", () -> timers() == clocks);
        controller.destroy();
        waitFor("no clock after Home closes", () -> timers() == clocks - 1);
    }

    /** A started Home shows its cached feed even when the server cannot be reached; after a push it goes on to My orders. */
    @Test
    public void homeShowsCacheAndFollowsPush() throws Exception {
        home();
        ShopServer.stop();
        try {
            Constant.isNotification = true;
            HomeActivity home = open(HomeActivity.class, new Intent());
            waitFor("the failed refresh", () -> lastToast().startsWith("Cannot connect"));
            assertEquals(8, count(home, R.id.recycleNewTrendy));
            assertStarted(MyOrderActivity.class);
        } finally {
            Constant.isNotification = false;
            ShopServer.start();
        }
    }

    /** Language and country: the store code changes, the caches are emptied, Home restarts with the new store. */
    @Test
    public void languageAndCountrySwitch() throws Exception {
        HomeActivity home = home();
        menu(home, R.id.llLanguage);
        LanguageSelectionActivity language = open(LanguageSelectionActivity.class, assertStarted(LanguageSelectionActivity.class));
        language.findViewById(R.id.txtArabic).performClick();
        assertEquals("s002", PreferencesServices.getInstance().getCountryStoreCode());
        assertEquals("", PreferencesServices.getInstance().getHomeCategory());
        assertEquals("", PreferencesServices.getInstance().getHomeFlashDeal());
        home = restartedHome();
        assertEquals("الجوالات والأجهزة اللوحية", ((TextView) ((LinearLayout) home.findViewById(R.id.llMenu)).getChildAt(0)).getText().toString());

        menu(home, R.id.llCountry);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlQuatar).performClick();
        assertEquals("", PreferencesServices.getInstance().getHomeSlider());
        home = restartedHome();
        assertEquals("s006", PreferencesServices.getInstance().getCountryStoreCode());
        assertTrue(price(home, R.id.recycleNewTrendy).startsWith("QAR "));

        // From a list screen's menu: its country dialog leaves the flash deals cached.
        ((LinearLayout) home.findViewById(R.id.llMenu)).getChildAt(0).performClick();
        DrawerClickActivity list = open(DrawerClickActivity.class, assertStarted(DrawerClickActivity.class));
        list.findViewById(R.id.menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llCountry).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlOman).performClick();
        home = restartedHome();
        assertEquals("s004", PreferencesServices.getInstance().getCountryStoreCode());
        assertTrue(price(home, R.id.recycleFlashSale).startsWith("OMR "));
        assertEquals(price(home, R.id.recycleFlashSale).substring(4),
                server("home", "lang", "s004").getJSONArray("flashdeal").getJSONObject(0).getString("price"));
    }

    /** The overflow menu on Home: sign in, the feed reloads for the member, who then has My account, Pride credit and sign out. */
    @Test
    public void homeMenuSignInAndOut() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        final HomeActivity home = controller.get();
        waitFor("the home feed", () -> ((RecyclerView) home.findViewById(R.id.recycleNewTrendy)).getChildCount() > 0);
        menu(home, R.id.llLogin);
        final LoginActivity login = open(LoginActivity.class, assertStarted(LoginActivity.class));
        ((EditText) login.findViewById(R.id.edtEmail)).setText("ali@example.com");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("Secret123");
        login.findViewById(R.id.txtLogin).performClick();
        waitFor("the login", login::isFinishing);
        // Back on Home: the reload for the member takes the flag, so the next list loads once.
        controller.pause().resume();
        assertFalse(Constant.isProfileUpdate);

        home.findViewById(R.id.menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.my_account), ((TextView) menu.findViewById(R.id.txtSignIn)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.llCreditAmount).getVisibility());
        menu.findViewById(R.id.llLogin).performClick();
        assertStarted(MyAccountActivity.class);

        menu(home, R.id.llSignOut);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PreferencesServices.getInstance().getUserid());
        assertEquals(home.getString(R.string.signout_sucess), lastToast());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, assertStarted(HomeActivity.class).getFlags());
    }

    // ---- helpers ----

    /** Opens Home and waits for the feed from the server. */
    static HomeActivity home() throws Exception {
        final HomeActivity home = open(HomeActivity.class, new Intent());
        waitFor("the home feed", () -> ((RecyclerView) home.findViewById(R.id.recycleNewTrendy)).getChildCount() > 0);
        return home;
    }

    /** Opens the Home that the app restarted (new task, old one cleared) and waits for its feed. */
    private static HomeActivity restartedHome() throws Exception {
        Intent intent = assertStarted(HomeActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        final HomeActivity home = open(HomeActivity.class, intent);
        waitFor("the home feed", () -> ((RecyclerView) home.findViewById(R.id.recycleNewTrendy)).getChildCount() > 0);
        return home;
    }

    /** Opens the overflow menu of the screen and taps the row. */
    static void menu(Activity activity, int row) {
        activity.findViewById(R.id.menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(row).performClick();
    }

    /** The item count of a list or pager of the screen. */
    private static int count(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof RecyclerView ? ((RecyclerView) view).getAdapter().getItemCount() : ((ViewPager) view).getAdapter().getCount();
    }

    /** Taps a banner of the screen's slider. */
    static void tapSlide(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        ((View) pager.getAdapter().instantiateItem(pager, position)).findViewById(R.id.imageView).performClick();
    }

    /** The row of a home list: the shown one, or one that its adapter binds as the list would when scrolled to it. */
    @SuppressWarnings("unchecked")
    static View row(Activity activity, int list, int position) {
        RecyclerView recyclerView = activity.findViewById(list);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            holder = recyclerView.getAdapter().createViewHolder(recyclerView, 0);
            recyclerView.getAdapter().bindViewHolder(holder, position);
        }
        return holder.itemView;
    }

    private static String price(Activity activity, int list) {
        return ((TextView) row(activity, list, 0).findViewById(R.id.txtPrice)).getText().toString();
    }

    /** Asserts that the app's next started screen is of the type, and returns its intent. */
    static Intent assertStarted(Class<? extends Activity> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("expected a start of " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
