/*
 * Robolectric tests for the Pride membership screens, driven through their real activities against
 * a local shop server. Each test logs in through the login screen, opens a screen with helpers
 * inherited from ShopTest, polls with waitFor until the server's data is on screen, and then
 * checks lists, started intents, toasts and stored preferences. The session from logging in
 * carries into the screens opened after it. Robolectric's main looper is idled or advanced by hand
 * wherever work is posted and has to run before an assertion.
 */
package com.lansano.emax;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansano.emax.adapter.pride.HistoryProductAdapter;
import com.lansano.emax.model.pride.HistoryProductModel;
import com.lansano.emax.ui.LoginActivity;
import com.lansano.emax.ui.ProductViewActivity;
import com.lansano.emax.ui.SearchProductActivity;
import com.lansano.emax.ui.pride.EmaxPrideActivity;
import com.lansano.emax.ui.pride.PrideCreditActivity;
import com.lansano.emax.ui.pride.SubscribeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import shop.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pride jobs: the Pride page with its offers and the subscription, a member's Pride credit.
 */
public class PrideJobsTest extends ShopTest {

    /** Logs the customer in through the login screen. */
    private static void logIn(String email, String password) throws Exception {
        // Opens the login screen with an empty intent and submits the credentials. A finishing
        // login activity is taken as the sign that the server accepted them.
        final LoginActivity login = open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.txtLogin).performClick();
        waitFor("login", login::isFinishing);
    }

    /**
     * Casts whatever view has the id, so passing an id that is not a RecyclerView throws
     * ClassCastException.
     */
    private static RecyclerView list(View root, int id) {
        return (RecyclerView) root.findViewById(id);
    }

    /** Benefits, terms and the server's offers; an offer opens its product; subscribing is not paid. */
    @Test
    public void pridePage() throws Exception {
        logIn("sara@example.com", "Password1");
        final EmaxPrideActivity pride = open(EmaxPrideActivity.class, new Intent());
        // The page content's parent only becomes visible once the server's reply is shown, so the
        // counts below are read only after that.
        waitFor("the Pride page", () -> pride.findViewById(R.id.lyt_parent).getVisibility() == View.VISIBLE);
        assertTrue(texts(pride).contains("Member prices"));
        // 16 terms and 4 offers are the counts the test server's data gives.
        assertEquals(16, list(pride.getWindow().getDecorView(), R.id.rv_terms_and_conditions).getAdapter().getItemCount());
        RecyclerView offers = list(pride.getWindow().getDecorView(), R.id.rv_special_offers);
        assertEquals(4, offers.getAdapter().getItemCount());

        // Tapping the first offer only records the intent it starts; getNextStartedActivity then
        // takes that intent off the recorded queue.
        offers.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent product = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductViewActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("7667", product.getStringExtra("productid"));
        assertEquals("100000311396", product.getStringExtra("sku"));
        assertEquals("true", product.getStringExtra("stock"));
        // The product page is started with FLAG_ACTIVITY_NEW_TASK set, so this tests that bit
        // rather than the whole flag value.
        assertTrue((product.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        list(pride.getWindow().getDecorView(), R.id.rv_subscribe).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.lyt_parent).performClick();
        final SubscribeActivity subscribe = openNext(SubscribeActivity.class);
        waitFor("the offer", () -> texts(subscribe).contains("Inaugural offer"));
        subscribe.findViewById(R.id.txt_subscribe).performClick();
        // The payment does not complete, so the subscribe screen stays open and the stored Pride
        // flag remains "0".
        waitFor("the payment's answer", () -> lastToast().equals("Payment was not completed"));
        assertFalse(subscribe.isFinishing());
        assertEquals("0", PreferencesServices.getInstance().getIsPride());
    }

    /** A second visit of the Pride page, closed while its load is pending, takes down its spinner and drops the late reply. */
    @Test
    public void pridePageClosedWhileLoading() throws Exception {
        // The first visit loads normally before the delayed one is built below.
        final EmaxPrideActivity first = open(EmaxPrideActivity.class, new Intent());
        waitFor("the Pride page", () -> first.findViewById(R.id.lyt_parent).getVisibility() == View.VISIBLE);
        // Holds back the server's next "subscribePage" reply by 1500 ms so the second page is
        // still loading when it is destroyed.
        ShopServer.delayNext("subscribePage", 1500);
        ActivityController<EmaxPrideActivity> pride = Robolectric.buildActivity(EmaxPrideActivity.class, new Intent()).setup();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Destroying the activity while the request is pending must dismiss the loading dialog
        // captured above.
        pride.pause().stop().destroy();
        assertFalse(spinner.isShowing());
        // Sleeping 3000 ms, twice the 1500 ms delay, gives the late reply time to arrive; idling
        // the looper then runs whatever it posted.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        // The content is still INVISIBLE, so the late reply was not applied to the destroyed page.
        assertEquals(View.INVISIBLE, pride.get().findViewById(R.id.lyt_parent).getVisibility());
    }

    /** A history product row without a picture, bound to a recycled row that showed another product's, drops that picture. */
    @Test
    public void historyRowWithoutPicture() throws Exception {
        HistoryProductModel pictured = new HistoryProductModel();
        pictured.setProductImage("https://www.shop.example/media/a50-1.png");
        // Row 0 has a picture URL and row 1 has none. The second argument, null, is passed as it
        // stands.
        HistoryProductAdapter adapter = new HistoryProductAdapter(new ArrayList<>(Arrays.asList(pictured, new HistoryProductModel())), null);
        // The holder is made and bound by hand against a bare FrameLayout parent, so no
        // RecyclerView layout is involved.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        final ImageView image = (ImageView) row.itemView.findViewById(R.id.img_product);
        adapter.bindViewHolder(row, 0);
        // Picasso delivers its loads in batches on a delayed message, so the clock has to move.
        waitFor("the picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // A PicassoDrawable in the image view means the load for row 0 has landed.
            return image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        Drawable picture = image.getDrawable();
        // Binding row 1 into the same holder copies what RecyclerView does when it recycles a row.
        adapter.bindViewHolder(row, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of looper time, the view must no longer hold row 0's drawable.
        assertNotSame(picture, image.getDrawable());
    }

    /** The account menu of a screen, opened from its menu button. */
    private static Dialog menu(SearchProductActivity screen) {
        // The account menu is a dialog, so the latest dialog Robolectric recorded is the one this
        // click opened.
        screen.findViewById(R.id.menu).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** From the menu, a member's points with offers, share link, referrals and history. */
    @Test
    public void prideCredit() throws Exception {
        logIn("ali@example.com", "Secret123");
        SearchProductActivity search = open(SearchProductActivity.class, new Intent());
        menu(search).findViewById(R.id.llCreditAmount).performClick();
        final PrideCreditActivity credit = openNext(PrideCreditActivity.class);
        // Polls until the reward points read "242", the value the server returns for this member.
        waitFor("the points", () -> "242".equals(((TextView) credit.findViewById(R.id.txt_reward_points)).getText().toString()));
        assertEquals(4, list(credit.getWindow().getDecorView(), R.id.rv_special_offers).getAdapter().getItemCount());
        TabLayout tabs = (TabLayout) credit.findViewById(R.id.tab_layout);
        assertEquals("Share & Save", tabs.getTabAt(1).getText().toString());

        // Tabs load their content on selection; idling the looper runs the posted work before the
        // share link is read.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.shop.example/ref/ALIK1", ((TextView) credit.findViewById(R.id.txt_share_link)).getText().toString());
        credit.findViewById(R.id.txt_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share button starts a chooser, and the real ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.shop.example/ref/ALIK1"));

        tabs.getTabAt(2).select();
        // The referrals list view exists only after its tab is shown, so it is null-checked before
        // its 2 rows are counted.
        waitFor("the referrals", () -> credit.findViewById(R.id.list_referrals) != null
                && ((ListView) credit.findViewById(R.id.list_referrals)).getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(credit).contains("Huda Saleh"));
        assertTrue(texts(credit).contains("Joined"));

        // The fourth tab shows the history: 100 points redeemed, listed with order "100000111" as
        // "-100".
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100", ((TextView) credit.findViewById(R.id.txt_redeemed_points)).getText().toString());
        assertTrue(texts(credit).contains("100000111"));
        assertTrue(texts(credit).contains("-100"));
        assertFalse(credit.isFinishing());
    }
}
