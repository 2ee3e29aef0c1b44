/*
 * Drives the cart and checkout screens end to end and checks both what they show and what the shop
 * server then holds. Static helpers set the store and login preferences, put lines into a cart
 * through server calls and read the cart back. Tests then open a screen, click inside bound rows
 * and wait for the reload that follows each accepted change. Screen changes are followed by
 * draining the queue of started activities through next or nextIntent, so each expected start must
 * be taken before a later call consumes it. toAddressStep and toShippingStep chain the cart,
 * address and shipping screens so that later steps start from a settled state.
 */
package com.lansano.emax;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansano.emax.ui.AddAddressActivity;
import com.lansano.emax.ui.AddressSelectionActivity;
import com.lansano.emax.ui.CartBundleViewActivity;
import com.lansano.emax.ui.Checkout1Activity;
import com.lansano.emax.ui.Checkout2Activity;
import com.lansano.emax.ui.Checkout3Activity;
import com.lansano.emax.ui.Checkout4Activity;
import com.lansano.emax.ui.DrawerClickActivity;
import com.lansano.emax.ui.LoginActivity;
import com.lansano.emax.ui.MyCartActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import shop.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cart and checkout jobs: member and guest carts, coupon and points, the address
 * and shipping steps. The payment step is in PaymentJobsTest.
 */
public class CheckoutJobsTest extends ShopTest {

    /**
     * Product ids sent to the add-to-cart call; the tests below assert on lines built from these
     * two products.
     */
    static final String A50 = "7667", BACKPACK = "7696";

    /** The customer is signed in (as LoginActivity leaves it) in the UAE English store. */
    static void signIn(String id) {
        // store() runs first so that PreferencesServices is initialised before the login flag and
        // the user id are written.
        store();
        PreferencesServices.getInstance().setLoginstatus(true);
        PreferencesServices.getInstance().setUserid(id);
    }

    /** The UAE English store, as the first start settles it. */
    static void store() {
        // init must come before getInstance, which every helper and screen below reads the
        // settings through.
        PreferencesServices.init(RuntimeEnvironment.getApplication());
        PreferencesServices.getInstance().setCountryStoreCode("s001");
        PreferencesServices.getInstance().setStorecode(1);
        // Resetting the count to "0" lets tests assert the count the cart screen writes back, such
        // as "2" after two adds.
        PreferencesServices.getInstance().setCartcount("0");
    }

    /** The member adds a product through the shop's add-to-cart call (warranty and swap ids, or ""). */
    static void add(String customer, String product, String qty, String warranty, String swap) throws Exception {
        // Option 101 carries the warranty value and option 102 the swap value; tests later read
        // both back through selected().
        JSONObject r = server("addtocart1", "customerid", customer, "productid", product, "sku", "", "qty", qty,
                "opid1", "101", "opvalue1", warranty, "opid2", "102", "opvalue2", swap);
        // The server reports success as the string "true", not as a JSON boolean, so it is
        // compared as text; the message shows the whole reply when it fails.
        assertEquals(r.toString(), "true", r.getString("success"));
    }

    /** The member's cart as the server holds it. */
    static JSONObject cart(String customer) throws Exception {
        // Reads the cart straight from the server, so assertions check what was saved rather than
        // what the screen shows.
        return server("gcshoppingcart", "customerid", customer);
    }

    /**
     * Fetches the cart anew on every call, so it sees changes made since the previous read; i is
     * the line's position in "products".
     */
    static JSONObject line(String customer, int i) throws Exception {
        return cart(customer).getJSONArray("products").getJSONObject(i);
    }

    /**
     * Returns the value chosen for an option id on a cart line, for example "502" under "101"
     * after a warranty is picked.
     */
    static String selected(JSONObject line, String opid) throws Exception {
        JSONArray a = line.getJSONArray("selected");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString("opid").equals(opid)) {
                return a.getJSONObject(i).getString("opvalue");
            }
        }
        // An option id missing from "selected" yields "", which no asserted value equals.
        return "";
    }

    /** The bound row at an adapter position, scrolled into view. */
    static View row(RecyclerView rv, int i) {
        // Scrolling first makes the RecyclerView bind the holder for a position that is off
        // screen.
        rv.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        // Null until layout has run on the idled main looper, which the assertion reports with the
        // position.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i, h);
        return h.itemView;
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).isShown();
    }

    /** Clicks and waits for the screen's reload after the server accepted the change. */
    static void clickAndReload(View view, final RecyclerView rv) throws Exception {
        // Kept so the wait can tell a fresh adapter from the one in place before the click.
        final RecyclerView.Adapter before = rv.getAdapter();
        view.performClick();
        // Ends only once a new adapter is installed; a screen that refreshed the old adapter would
        // never end this wait.
        waitFor("reload", () -> rv.getAdapter() != null && rv.getAdapter() != before);
    }

    /** Waits for the app to start an activity of that class (skipping others started before it) and opens it. */
    static <T extends Activity> T next(final Class<T> type) throws Exception {
        // A one-slot array, because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent i;
            // Each pass takes started intents until one matches or the queue is empty; unmatched
            // intents are consumed and lost.
            while (found[0] == null && (i = nextIntent()) != null) {
                // A non-matching intent sets the slot back to null, so the loop goes on to the
                // next one.
                found[0] = i.getComponent().getClassName().equals(type.getName()) ? i : null;
            }
            return found[0] != null;
        });
        // Opens the activity with the very intent the app started it with, extras included.
        return open(type, found[0]);
    }

    static Intent nextIntent() {
        // Returns null once the queue of started activities is empty, which
        // outOfStockLineStopsCheckout relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Checkout1Activity openCart() throws Exception {
        // The cart screen gets an empty intent; it loads its lines itself.
        final Checkout1Activity c1 = open(Checkout1Activity.class, new Intent());
        final RecyclerView rv = c1.findViewById(R.id.recyclerView);
        // Either a bound list or a shown error ends the wait, so callers must check which one they
        // got.
        waitFor("cart", () -> rv.getAdapter() != null || c1.findViewById(R.id.txtError).isShown());
        return c1;
    }

    /** A member changes the quantity, the warranty and the swap of a line, and removes a line. */
    @Test
    public void memberCartLines() throws Exception {
        signIn("2");
        // Warranty "501" and swap "602" are set; the removals below bring them back to "501" and
        // "601".
        add("2", A50, "1", "501", "602");
        add("2", BACKPACK, "1", "", "");
        Checkout1Activity c1 = openCart();
        RecyclerView rv = c1.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("2", PreferencesServices.getInstance().getCartcount());
        // Shows the total for both lines at quantity one.
        assertEquals("AED 1228.00", text(c1, R.id.txtTotalSavingValue));

        // The update and the reload go through the request queue the load used.
        int queues = volleyQueues();
        // One more unit: 2327.00 minus 1228.00 is 1099.00, the extra phone's share of the total.
        clickAndReload(row(rv, 0).findViewById(R.id.txtPlus), rv);
        // The queue count must not change, so the update and the reload reuse the load's request
        // queue.
        assertEquals(queues, volleyQueues());
        assertEquals("2", line("2", 0).getString("qty"));
        assertEquals("2", text(row(rv, 0), R.id.txtQty));
        assertEquals("AED 2327.00", text(c1, R.id.txtTotalSavingValue));

        // The warranty popup lists the extended warranties; the chosen one is sent and kept.
        row(rv, 0).findViewById(R.id.llExtendedWaranty).performClick();
        // The warranty popup is the newest dialog; its list holds one row per extended warranty
        // offered.
        Dialog popup = ShadowDialog.getLatestDialog();
        LinearLayout options = popup.findViewById(R.id.llExtenData);
        assertEquals(2, options.getChildCount());
        // The first option's value is "502"; the row then shows the warranty panel with its name.
        clickAndReload(options.getChildAt(0), rv);
        assertEquals("502", selected(line("2", 0), "101"));
        assertTrue(shown(row(rv, 0), R.id.rlExt));
        assertTrue(text(row(rv, 0), R.id.txtExtName).startsWith("1 Year Extended Warranty for"));

        // Removing the swap sets option 102 back to "601" and hides the swap panel.
        clickAndReload(row(rv, 0).findViewById(R.id.txtRemoveSwap), rv);
        assertEquals("601", selected(line("2", 0), "102"));
        assertFalse(shown(row(rv, 0), R.id.rlSwap));

        // Removing the warranty sets option 101 back to "501" and keeps the quantity at 2.
        clickAndReload(row(rv, 0).findViewById(R.id.txtRemoveExt), rv);
        assertEquals("501", selected(line("2", 0), "101"));
        assertEquals("2", line("2", 0).getString("qty"));

        // Removing a line needs the confirm dialog's positive button; the click alone changes
        // nothing yet.
        row(rv, 1).findViewById(R.id.txtRemove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // After removal both the list and the saved cart count drop to one.
        clickAndReload(confirm.getButton(DialogInterface.BUTTON_POSITIVE), rv);
        assertEquals(1, cart("2").getJSONArray("products").length());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("1", PreferencesServices.getInstance().getCartcount());
    }

    /** Per line standard, express or store pickup; a bundle line's contents; the delivery address. */
    @Test
    public void deliveryPerLineBundleAndAddress() throws Exception {
        signIn("2");
        add("2", A50, "1", "501", "601");
        // Adds a bundle as a second line straight through the server, with its own product id and
        // SKU.
        assertEquals("true", server("valuebundle1", "customerid", "2", "productid", "9001", "sku", "BNDL-9001", "qty", "1").getString("success"));
        Checkout1Activity c1 = openCart();
        RecyclerView rv = c1.findViewById(R.id.recyclerView);
        assertTrue(((RadioButton) row(rv, 0).findViewById(R.id.chkHomeDelivery)).isChecked());

        // Express puts a label starting "Express Delivery" in the line's selectedstore and sets
        // the default-shipping setting.
        clickAndReload(row(rv, 0).findViewById(R.id.chkExpress), rv);
        assertTrue(line("2", 0).getString("selectedstore").startsWith("Express Delivery"));
        assertTrue(((RadioButton) row(rv, 0).findViewById(R.id.chkExpress)).isChecked());
        assertTrue(PreferencesServices.getInstance().getDefaultShipping());

        // Store pickup first opens a store list; no change is sent until a store is picked.
        row(rv, 0).findViewById(R.id.chkCollectStore).performClick();
        LinearLayout stores = ShadowDialog.getLatestDialog().findViewById(R.id.llView);
        assertEquals("Shop Mall of the Emirates", text(stores.getChildAt(0), R.id.spinnertext));
        // The second store's code is "SL02", and its name then shows on the row.
        clickAndReload(stores.getChildAt(1), rv);
        assertEquals("SL02", line("2", 0).getString("selectedstore"));
        assertEquals("Shop The Dubai Mall", text(row(rv, 0), R.id.txtStoreName));

        // Back to standard: selectedstore starts "Standard Delivery" and the store name is hidden
        // again.
        clickAndReload(row(rv, 0).findViewById(R.id.chkHomeDelivery), rv);
        assertTrue(line("2", 0).getString("selectedstore").startsWith("Standard Delivery"));
        assertFalse(shown(row(rv, 0), R.id.txtStoreName));

        // The bundle line opens its contents.
        row(rv, 1).findViewById(R.id.main).performClick();
        // The bundle row's click starts the contents screen, found among the started intents.
        CartBundleViewActivity bundle = next(CartBundleViewActivity.class);
        assertTrue(texts(bundle).toString(), texts(bundle).contains("Samsung Galaxy Buds White"));
        // An entry without an image is listed too.
        bundle = open(CartBundleViewActivity.class, new Intent().putExtra("subproducts", "[{\"image\":\"\",\"name\":\"Gift box\"}]"));
        // The entry with an empty image still appears in the listed texts.
        assertTrue(texts(bundle).toString(), texts(bundle).contains("Gift box"));

        // Change delivery address: Ali picks his office address; the cart's address follows.
        add("1", A50, "1", "501", "601");
        signIn("1");
        c1 = openCart();
        rv = c1.findViewById(R.id.recyclerView);
        // The change-delivery link starts the address picker; the current default address is the
        // checked one.
        row(rv, 0).findViewById(R.id.txtChangeDelivery).performClick();
        final AddressSelectionActivity pick = next(AddressSelectionActivity.class);
        final RecyclerView addresses = pick.findViewById(R.id.recyclerView);
        waitFor("addresses", () -> addresses.getAdapter() != null);
        assertTrue(((RadioButton) row(addresses, 0).findViewById(R.id.txtName)).isChecked());
        assertEquals("Office", text(row(addresses, 1), R.id.txtType));
        // Picking the second address closes the picker once the server has saved it.
        row(addresses, 1).findViewById(R.id.main).performClick();
        waitFor("address saved", pick::isFinishing);
        // default_shipping moves from the first saved address ("0") to the second ("1").
        JSONArray saved = server("getcustomer", "cid", "1").getJSONArray("address");
        assertEquals("0", saved.getJSONObject(0).getString("default_shipping"));
        assertEquals("1", saved.getJSONObject(1).getString("default_shipping"));
    }

    /** A guest's cart keeps its id and key from the first add; checkout sends the guest to log in. */
    @Test
    public void guestCartGoesToLogin() throws Exception {
        // No signIn: the cart built here is a guest cart.
        store();
        final DrawerClickActivity list = open(DrawerClickActivity.class, new Intent()
                .putExtra("id", "11").putExtra("name", "Smartphones").putExtra("isPage", "Normal"));
        final android.widget.AbsListView products = list.findViewById(R.id.recycleList);
        waitFor("products", () -> products.getAdapter() != null && products.getChildCount() > 1);
        products.getChildAt(0).findViewById(R.id.imgCart).performClick();
        // The first add makes the app store a cart id and key; a non-empty key ends the wait.
        waitFor("first add", () -> !PreferencesServices.getInstance().getCartKey().isEmpty());
        String cartId = PreferencesServices.getInstance().getCartId(), key = PreferencesServices.getInstance().getCartKey();
        // Clears old toasts, so the wait below only sees the toast from the second add.
        ShadowToast.reset();
        products.getChildAt(1).findViewById(R.id.imgCart).performClick();
        waitFor("second add", () -> lastToast().startsWith("Added to cart"));
        // Both adds must use the same cart; a new id or key would split the guest's lines.
        assertEquals(cartId, PreferencesServices.getInstance().getCartId());
        assertEquals(key, PreferencesServices.getInstance().getCartKey());

        Checkout1Activity c1 = openCart();
        RecyclerView rv = c1.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        clickAndReload(row(rv, 1).findViewById(R.id.txtPlus), rv);
        // A guest cart is read with its id and key instead of a customer id.
        assertEquals("2", server("guestcart", "cartid", cartId, "key", key).getJSONArray("products").getJSONObject(1).getString("qty"));
        // The guest picks an extended warranty for that line; the choice reaches the cart.
        row(rv, 1).findViewById(R.id.llExtendedWaranty).performClick();
        clickAndReload(((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.llExtenData)).getChildAt(0), rv);
        assertEquals("502", selected(server("guestcart", "cartid", cartId, "key", key).getJSONArray("products").getJSONObject(1), "101"));

        c1.findViewById(R.id.txtCoupon).performClick();
        // A guest gets an alert asking to log in instead of the coupon popup.
        assertEquals("Please Login to apply coupon code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        c1.findViewById(R.id.txtCheckout).performClick();
        // Checkout starts the login screen, marked with isFrom "cartview".
        Intent login = nextIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("cartview", login.getStringExtra("isFrom"));
    }

    /** The cart from Home's cart icon: delivery, warranty on one of several lines, remove, continue. */
    @Test
    public void myCartFromHome() throws Exception {
        signIn("2");
        add("2", A50, "1", "501", "602");
        add("2", BACKPACK, "1", "", "");
        // This is the cart reached from Home's cart icon; its totals show under different views
        // than the checkout cart's.
        final MyCartActivity cart = open(MyCartActivity.class, new Intent());
        final RecyclerView rv = cart.findViewById(R.id.recyclerView);
        waitFor("cart", () -> rv.getAdapter() != null);
        // Taken after the first load, so the closing check covers every later update, removal and
        // reload.
        int queues = volleyQueues();
        assertEquals("My Cart (2)", text(cart, R.id.txtCart));
        assertEquals("AED 1228.00", text(cart, R.id.txtPayableValue));
        assertTrue(((RadioButton) row(rv, 0).findViewById(R.id.chkHomeDelivery)).isChecked());

        // The backpack (no warranty) is bound last; the phone's warranty still changes.
        row(rv, 0).findViewById(R.id.txtExtWaranty).performClick();
        LinearLayout options = ShadowDialog.getLatestDialog().findViewById(R.id.llExtenData);
        // The second option is "503"; the swap "602" must be left as it was.
        clickAndReload(options.getChildAt(1), rv);
        assertEquals("503", selected(line("2", 0), "101"));
        assertEquals("602", selected(line("2", 0), "102"));

        row(rv, 0).findViewById(R.id.chkCollectStore).performClick();
        LinearLayout stores = ShadowDialog.getLatestDialog().findViewById(R.id.llView);
        // The first store's code is "SL01", and pickup then shows as checked.
        clickAndReload(stores.getChildAt(0), rv);
        assertEquals("SL01", line("2", 0).getString("selectedstore"));
        assertTrue(((RadioButton) row(rv, 0).findViewById(R.id.chkCollectStore)).isChecked());
        clickAndReload(row(rv, 0).findViewById(R.id.chkHomeDelivery), rv);
        assertTrue(((RadioButton) row(rv, 0).findViewById(R.id.chkHomeDelivery)).isChecked());

        row(rv, 1).findViewById(R.id.txtRemove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title count drops from "My Cart (2)" to "My Cart (1)".
        clickAndReload(confirm.getButton(DialogInterface.BUTTON_POSITIVE), rv);
        assertEquals("My Cart (1)", text(cart, R.id.txtCart));
        // Updates, removal and reloads all went through the request queue the first load used.
        assertEquals(queues, volleyQueues());

        // Continue from this cart starts the checkout cart screen.
        cart.findViewById(R.id.txtContinue).performClick();
        assertEquals(Checkout1Activity.class.getName(), nextIntent().getComponent().getClassName());
    }

    /** The cart from Home: a failed quantity change shows the saved quantity; continue during a reload goes on. */
    @Test
    public void myCartUpdateFailsOrReloads() throws Exception {
        signIn("2");
        add("2", A50, "1", "501", "601");
        final MyCartActivity cart = open(MyCartActivity.class, new Intent());
        final RecyclerView rv = cart.findViewById(R.id.recyclerView);
        waitFor("cart", () -> rv.getAdapter() != null);
        // With the server stopped, the update fails with a connection toast and the row keeps
        // quantity "1".
        ShopServer.stop();
        try {
            ShadowToast.reset();
            row(rv, 0).findViewById(R.id.txtPlus).performClick();
            waitFor("the failed update", () -> lastToast().startsWith("Cannot connect"));
            assertEquals("1", text(row(rv, 0), R.id.txtQty));
        } finally {
            // Restarted in finally, so the server is up again even when an assertion above fails.
            ShopServer.start();
        }

        // The update is taken; while the cart reloads, continue goes on to the checkout.
        ShopServer.delayNext("gcshoppingcart", 1500);
        // Kept so the final wait sees the reload that the delayed cart reply, held back 1500 ms,
        // brings.
        final RecyclerView.Adapter before = rv.getAdapter();
        ShadowToast.reset();
        row(rv, 0).findViewById(R.id.txtPlus).performClick();
        waitFor("the update", () -> lastToast().equals("Cart updated"));
        // Continue is pressed while the reload is still held back and must start the checkout
        // anyway.
        cart.findViewById(R.id.txtContinue).performClick();
        assertEquals(Checkout1Activity.class.getName(), nextIntent().getComponent().getClassName());
        // The reload lands after continue, showing quantity "2".
        waitFor("reload", () -> rv.getAdapter() != before);
        assertEquals("2", text(row(rv, 0), R.id.txtQty));
    }

    /** A line that went out of stock (another customer bought the rest) stops the checkout. */
    @Test
    public void outOfStockLineStopsCheckout() throws Exception {
        // Customer "2" holds one unit of product 7676 before customer "1" orders three of it.
        add("2", "7676", "1", "501", "601");
        add("1", "7676", "3", "501", "601");
        // The order placed for customer "1" is what puts customer "2"'s line out of stock.
        JSONObject placed = server("placeOrder", "customerid", "1", "cartid", cart("1").getString("cartId"), "addressid", "1",
                "shipmethod", "flatrate", "paymethod", "cashondelivery");
        assertEquals(placed.toString(), "true", placed.getString("success"));
        signIn("2");
        Checkout1Activity c1 = openCart();
        assertTrue(shown(row((RecyclerView) c1.findViewById(R.id.recyclerView), 0), R.id.txtOutStock));
        c1.findViewById(R.id.txtCheckout).performClick();
        // The out-of-stock line blocks checkout with a toast.
        assertEquals(c1.getString(R.string.remove_out_stock_prod), lastToast());
        // No activity was started, so the checkout stopped at the cart.
        assertEquals(null, nextIntent());
    }

    /** A wrong coupon shows the server's message, a valid one lowers the total, removing it restores it. */
    @Test
    public void coupon() throws Exception {
        signIn("2");
        add("2", A50, "1", "501", "601");
        Checkout1Activity c1 = openCart();
        RecyclerView rv = c1.findViewById(R.id.recyclerView);
        // 1099.00 is the starting total the coupon and points tests change.
        assertEquals("AED 1099.00", text(c1, R.id.txtTotalPrice));

        c1.findViewById(R.id.txtCoupon).performClick();
        final Dialog popup = ShadowDialog.getLatestDialog();
        // Applying with an empty field only shows a toast and sends nothing.
        popup.findViewById(R.id.txtApply).performClick();
        assertEquals(c1.getString(R.string.enter_coupon), lastToast());
        ((EditText) popup.findViewById(R.id.edtCouponCode)).setText("WRONG1");
        // The server's refusal message quotes the code and appears inside the popup.
        popup.findViewById(R.id.txtApply).performClick();
        waitFor("refusal", () -> text(popup.getWindow().getDecorView(), R.id.txtInvalidMsg).contains("WRONG1"));
        assertEquals("The coupon code \"WRONG1\" is not valid.", text(popup.getWindow().getDecorView(), R.id.txtInvalidMsg));

        ((EditText) popup.findViewById(R.id.edtCouponCode)).setText("SAVE10");
        // A valid code triggers a cart reload, which this waits for.
        clickAndReload(popup.findViewById(R.id.txtApply), rv);
        // A ten percent coupon: 1099.00 minus 109.90 is 989.10.
        assertEquals("AED 989.10", text(c1, R.id.txtTotalPrice));
        assertEquals("AED 109.90", text(c1, R.id.txtDiscountValue));
        assertEquals(c1.getString(R.string.coupon_applied), text(c1, R.id.txtCoupon));

        c1.findViewById(R.id.txtCoupon).performClick();
        Dialog applied = ShadowDialog.getLatestDialog();
        // Cancel in the applied-coupon popup removes the coupon; the server then reports
        // coupon_code "0".
        clickAndReload(applied.findViewById(R.id.txtCancel), rv);
        assertEquals("AED 1099.00", text(c1, R.id.txtTotalPrice));
        assertEquals("0", cart("2").getString("coupon_code"));
    }

    /** Reward points lower the total and come off again. */
    @Test
    public void rewardPoints() throws Exception {
        signIn("2");
        add("2", A50, "1", "501", "601");
        Checkout1Activity c1 = openCart();
        RecyclerView rv = c1.findViewById(R.id.recyclerView);
        // The points popup reuses the edtCouponCode field for the amount.
        c1.findViewById(R.id.txtApplyPoint).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The available-points text is built from the customer's points as the server reports
        // them.
        String points = server("getcustomer", "cid", "2").getJSONObject("customer").getString("points");
        assertEquals("You have " + points + " credits available", text(popup.getWindow().getDecorView(), R.id.txtAvailableMsg));
        ((EditText) popup.findViewById(R.id.edtCouponCode)).setText("50");
        clickAndReload(popup.findViewById(R.id.txtApply), rv);
        // 50 points lower 1099.00 by 5.00 to 1094.00.
        assertEquals("AED 1094.00", text(c1, R.id.txtTotalPrice));
        assertEquals("50", cart("2").getString("points_applied"));

        c1.findViewById(R.id.txtApplyPoint).performClick();
        // Cancel takes the points off; points_applied goes back to "0".
        clickAndReload(ShadowDialog.getLatestDialog().findViewById(R.id.txtCancel), rv);
        assertEquals("AED 1099.00", text(c1, R.id.txtTotalPrice));
        assertEquals("0", cart("2").getString("points_applied"));
    }

    /** From the cart's checkout button to the address step. */
    static Checkout2Activity toAddressStep() throws Exception {
        // The cart must hold at least one line and the customer be signed in, or checkout goes
        // elsewhere.
        Checkout1Activity c1 = openCart();
        c1.findViewById(R.id.txtCheckout).performClick();
        final Checkout2Activity c2 = next(Checkout2Activity.class);
        final RecyclerView rv = c2.findViewById(R.id.recyclerView);
        waitFor("addresses", () -> rv.getAdapter() != null);
        return c2;
    }

    /** From the address step's first address to the shipping step, its totals loaded. */
    static Checkout3Activity toShippingStep() throws Exception {
        Checkout2Activity c2 = toAddressStep();
        // Picking the first saved address moves on to the shipping step.
        row((RecyclerView) c2.findViewById(R.id.recyclerView), 0).findViewById(R.id.main).performClick();
        final Checkout3Activity c3 = next(Checkout3Activity.class);
        final LinearLayout methods = c3.findViewById(R.id.linearLayout);
        waitFor("methods", () -> methods.getChildCount() > 0);
        // The totals on the shipping step are only stable after all setshipping replies have come
        // in.
        shippingSettled();
        return c3;
    }

    /** Waits until every setshipping.php request the shipping step sent has been answered. */
    static void shippingSettled() throws Exception {
        // Compares two log counts: URLs naming setshipping.php and responses containing
        // grand_total.
        waitFor("setshipping replies", () -> logs("URL", "setshipping.php") == logs("Response", "grand_total"));
    }

    /**
     * Counts log entries under a tag whose message contains part; one entry counts once however
     * often part occurs.
     */
    static int logs(String tag, String part) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            n += item.msg.contains(part) ? 1 : 0;
        }
        return n;
    }

    /** The address step lists saved addresses; one is added and one edited. */
    @Test
    public void addressStep() throws Exception {
        // Customer "2" starts with one saved address.
        signIn("2");
        add("2", A50, "1", "501", "601");
        Checkout2Activity c2 = toAddressStep();
        final RecyclerView rv = c2.findViewById(R.id.recyclerView);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Sara Ahmed", text(row(rv, 0), R.id.txtName));

        // Edit opens the address form for that address; saving closes the form.
        row(rv, 0).findViewById(R.id.txtEdit).performClick();
        AddAddressActivity edit = next(AddAddressActivity.class);
        ((EditText) edit.findViewById(R.id.edtStreet1)).setText("Villa 7, Al Majaz Street");
        ((EditText) edit.findViewById(R.id.edtStreet2)).setText("Near the park");
        edit.findViewById(R.id.txtSave).performClick();
        waitFor("edit saved", edit::isFinishing);

        // The footer opens a blank form for a new address.
        c2.findViewById(R.id.footer).performClick();
        AddAddressActivity add = next(AddAddressActivity.class);
        ((EditText) add.findViewById(R.id.edtFirstName)).setText("Sara");
        ((EditText) add.findViewById(R.id.edtLastName)).setText("Office");
        ((EditText) add.findViewById(R.id.edtMobile)).setText("55-765-4321");
        ((EditText) add.findViewById(R.id.edtStreet1)).setText("Office 12, Tower B");
        ((EditText) add.findViewById(R.id.edtStreet2)).setText("Business Bay");
        // The region and city pickers answer.
        shadowOf(add).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("id", "540").putExtra("code", "DU").putExtra("name", "Dubai"));
        // Result codes 2 and 1 answer the region and city pickers with the ids and names the form
        // saves.
        shadowOf(add).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("id", "54001").putExtra("name", "Al Barsha"));
        add.findViewById(R.id.txtSave).performClick();
        waitFor("address added", add::isFinishing);

        // Resumes the address step by hand, which makes it reload the list with both addresses.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(c2);
        waitFor("reloaded", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        assertTrue(text(row(rv, 0), R.id.txtAddress).startsWith("Villa 7, Al Majaz Street, Near the park"));
        // The new address shows its streets, then city and region on a new line.
        assertTrue(text(row(rv, 1), R.id.txtAddress).startsWith("Office 12, Tower B, Business Bay\nAl Barsha, Dubai"));
    }

    /** The shipping step shows the server's methods and totals; another method changes them. */
    @Test
    public void shippingStep() throws Exception {
        signIn("2");
        add("2", A50, "1", "501", "601");
        Checkout3Activity c3 = toShippingStep();
        ViewGroup group = (ViewGroup) ((LinearLayout) c3.findViewById(R.id.linearLayout)).getChildAt(0);
        // Two methods are offered: standard, checked first, and express.
        assertEquals(2, group.getChildCount());
        assertEquals("Standard Delivery", ((TextView) group.getChildAt(0)).getText().toString());
        assertTrue(((CompoundButton) group.getChildAt(0)).isChecked());
        assertEquals("AED 1099.00", text(c3, R.id.txtPrice));
        assertEquals(c3.getString(R.string.free), text(c3, R.id.txtDeliveryValue));
        assertEquals("AED 1099.00", text(c3, R.id.txtPayableValue));

        // Picking express sends setshipping again; the totals only change after its reply.
        group.getChildAt(1).performClick();
        // Express adds 30.00: 1099.00 plus 30.00 is 1129.00.
        shippingSettled();
        assertEquals("AED 1129.00", text(c3, R.id.txtPayableValue));
        assertEquals("AED 30.00", text(c3, R.id.txtDeliveryValue));
        c3.findViewById(R.id.footer).performClick();
        // The footer starts the payment step with the chosen method and total as extras.
        Intent pay = nextIntent();
        assertEquals(Checkout4Activity.class.getName(), pay.getComponent().getClassName());
        assertEquals("express", pay.getStringExtra("shipMethod"));
        // The total is passed as plain digits, without the currency shown on screen.
        assertEquals("1129.00", pay.getStringExtra("totalPrice"));
    }
}
