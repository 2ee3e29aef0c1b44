/*
 * Drives the app's account screens end to end under Robolectric. Each test starts as a guest, logs
 * in through the real login screen, and follows the app from screen to screen by taking the intent
 * it last started and building that activity from it. The shop server's replies arrive
 * asynchronously, so checks wait through `waitFor` on visible text, row counts, toasts or a screen
 * finishing, never on a fixed delay, except one real-time sleep for a timeout. The helpers share
 * the preference singleton and Robolectric's global records of started activities, dialogs and
 * toasts. Each step must therefore consume the start it expects before the next one happens.
 */
package com.lansano.emax;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lansano.emax.adapter.AddressViewAdapter;
import com.lansano.emax.ui.AddAddressActivity;
import com.lansano.emax.ui.CallUsActivity;
import com.lansano.emax.ui.ChangePasswordActivity;
import com.lansano.emax.ui.Checkout1Activity;
import com.lansano.emax.ui.Checkout2Activity;
import com.lansano.emax.ui.ConditionOfUseActivity;
import com.lansano.emax.ui.CountryViewActivity;
import com.lansano.emax.ui.DrawerClickActivity;
import com.lansano.emax.ui.EmailUsActivity;
import com.lansano.emax.ui.HomeActivity;
import com.lansano.emax.ui.LoginActivity;
import com.lansano.emax.ui.MyAccountActivity;
import com.lansano.emax.ui.MyOrderActivity;
import com.lansano.emax.ui.MyWishlistActivity;
import com.lansano.emax.ui.OrderViewActivity;
import com.lansano.emax.ui.ProductViewActivity;
import com.lansano.emax.ui.RMAScreen;
import com.lansano.emax.ui.RegisterActivity;
import com.lansano.emax.ui.StoreLocatorActivity;
import com.lansano.emax.ui.ViewProfileActivity;
import com.lansano.emax.ui.pride.EmaxPrideActivity;
import com.lansano.emax.ui.pride.PrideCreditActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import shop.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account jobs: log in, sign up, my account, addresses, orders, wishlist, contact, content pages.
 */
public class AccountJobsTest extends ShopTest {

    /** A guest in the UAE English store, as the splash screen leaves a first run. */
    @Before
    public void guestInUae() {
        // Initialised first so that every `prefs()` call below acts on this test's application.
        PreferencesServices.init(RuntimeEnvironment.getApplication());
        prefs().setStorecode(1);
        prefs().setCountryStoreCode("s001");
        // Granted up front so no screen under test stops at a request for phone-state permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
    }

    static PreferencesServices prefs() {
        return PreferencesServices.getInstance();
    }

    /** Starts the activity the app last asked to start and keeps its controller (to resume it later). */
    static <T extends Activity> ActivityController<T> next(Class<T> type) {
        // `getNextStartedActivity` removes the intent from the application's record, so each start
        // can be consumed only once. A null or a different class fails with both names in the
        // message.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but got " + next, next != null && type.getName().equals(next.getComponent().getClassName()));
        // `setup()` takes the screen through create, start and resume to visible. The controller
        // is returned so a test can later pause and resume the screen to make it reload.
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Fills the login form the app opened and sends it; waits until the screen closes. */
    static Intent logIn(String email, String password) throws Exception {
        // `peek` leaves the intent in place for `openNext` to consume. It is returned so callers
        // can check the isFrom extra the app gave the login screen.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        final LoginActivity login = openNext(LoginActivity.class);
        type(login, R.id.edtEmail, email);
        type(login, R.id.edtPassword, password);
        login.findViewById(R.id.txtLogin).performClick();
        // A successful login closes the screen, while a refusal leaves it open (see the
        // wrong-password checks), so this waits out the server's reply.
        waitFor("login", login::isFinishing);
        return started;
    }

    /** Clicks a row of the menu (or any dialog) the screen showed last. */
    static void tapInDialog(int id) {
        // `getLatestDialog` is global, so the menu must be the last dialog shown before this call.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Confirms the alert the screen showed last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main thread before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rows(ListView list) {
        // -1 marks a list with no adapter yet, so it is never mistaken for an empty list of 0
        // rows.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Scrolls my orders' first page row by row (which asks for the next page) until it grows. */
    static void scroll(ListView list) {
        // Each pass selects row i and idles the main looper, so the list's scroll handling and the
        // page request can run. The loop ends as soon as the count leaves 10, or after ten rows.
        for (int i = 0; i < 10 && rows(list) == 10; i++) {
            list.setSelection(i);
            // A ListView with no size lays out no rows, so it is measured and laid out at a fixed
            // 480 by 800 pixels.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The menu's sign-in, my orders and my wishlist rows send a guest to log in, then where each wants. */
    @Test
    public void logInFromTheMenu() throws Exception {
        // The extras are the ids the shop server knows for this product; here the page only hosts
        // the menu.
        ProductViewActivity pv = open(ProductViewActivity.class, new Intent()
                .putExtra("productid", "7667").putExtra("sku", "100000311396").putExtra("type", "simple").putExtra("stock", "true"));
        pv.findViewById(R.id.menu).performClick();
        tapInDialog(R.id.llLogin);
        // A null isFrom marks a plain sign-in from the menu. After it no further screen starts,
        // which the next line checks.
        assertNull(logIn("ali@example.com", "Secret123").getStringExtra("isFrom"));
        assertNull("back where the user was", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("1", prefs().getUserid());
        // Once logged in, the same menu row leads to my account instead of the login screen.
        pv.findViewById(R.id.menu).performClick();
        tapInDialog(R.id.llLogin);
        assertEquals(MyAccountActivity.class.getName(), shadowOf(pv).getNextStartedActivity().getComponent().getClassName());
        signOutFromMenu(pv);

        pv.findViewById(R.id.menu).performClick();
        tapInDialog(R.id.llMyOrder);
        // This time the login screen is told it came from my orders, and after the login the app
        // starts that screen; its first page holds 10 rows.
        assertEquals("myorder", logIn("ali@example.com", "Secret123").getStringExtra("isFrom"));
        final ListView orders = (ListView) next(MyOrderActivity.class).get().findViewById(R.id.listOrders);
        // The orders list fills asynchronously, so its count is polled.
        waitFor("orders", () -> rows(orders) == 10);
        signOutFromMenu(pv);

        pv.findViewById(R.id.menu).performClick();
        tapInDialog(R.id.llMyWishlist);
        // Signed out again, the wishlist row also goes through login first, here as the second
        // member.
        assertEquals("mywishlist", logIn("sara@example.com", "Password1").getStringExtra("isFrom"));
        final ListView wishlist = (ListView) next(MyWishlistActivity.class).get().findViewById(R.id.listWishlist);
        // This member's wishlist holds exactly one product.
        waitFor("wishlist", () -> rows(wishlist) == 1);
    }

    /** Signs out through the menu: the login is cleared and Home starts on a new task. */
    static void signOutFromMenu(Activity screen) {
        // Opens the menu itself, so callers need no dialog shown beforehand.
        screen.findViewById(R.id.menu).performClick();
        tapInDialog(R.id.llSignOut);
        confirm();
        // The user id is checked as the empty string and the login flag as false before the Home
        // start is consumed.
        assertEquals("", prefs().getUserid());
        assertFalse(prefs().getLoginstatus());
        // Consumes the Home start, so callers continue with an empty record of started activities.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    /** A guest's wishlist heart and cart checkout log in and come back; a wrong password is refused. */
    @Test
    public void logInToAddToWishlistAndToCheckOut() throws Exception {
        // Kept as a controller so the same product page stays in use after the cart, the login and
        // the sign-out.
        final ActivityController<ProductViewActivity> pv = Robolectric.buildActivity(ProductViewActivity.class, new Intent()
                .putExtra("productid", "7705").putExtra("sku", "100000311460").putExtra("type", "simple").putExtra("stock", "true")).setup();
        // The product name only appears once the product reply has arrived.
        waitFor("product", () -> text(pv.get(), R.id.txtProductName).startsWith("JBL"));
        pv.get().findViewById(R.id.txtBuyNow).performClick();
        // Buying as a guest creates a guest cart, whose key is saved in the preferences; the key
        // is empty until then.
        waitFor("guest cart", () -> !prefs().getCartKey().isEmpty());
        final ActivityController<Checkout1Activity> cart = next(Checkout1Activity.class);
        cart.get().findViewById(R.id.txtCheckout).performClick();
        // A guest's checkout opens the login screen, marked cartview, instead of checkout step 2.
        LoginActivity login = openNext(LoginActivity.class);
        assertEquals("cartview", login.getIntent().getStringExtra("isFrom"));
        type(login, R.id.edtEmail, "ali@example.com");
        type(login, R.id.edtPassword, "wrong-pass");
        login.findViewById(R.id.txtLogin).performClick();
        // The server's refusal arrives as a toast. The screen stays open and no user id is saved.
        waitFor("refusal", () -> lastToast().equals("Invalid login or password."));
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getUserid());
        type(login, R.id.edtPassword, "Secret123");
        login.findViewById(R.id.txtLogin).performClick();
        waitFor("login", login::isFinishing);
        // After a login from the cart no new screen starts, so the user is back on the cart.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A cart count of 1 shows the single guest line was merged into the member's cart.
        assertEquals("the guest's line is in the member's cart", "1", prefs().getCartcount());
        // Pausing and resuming makes the cart reload, now as the member.
        cart.pause().resume();
        // The tap is repeated on each poll until one of them starts checkout step 2.
        waitFor("checkout goes on", () -> {
            cart.get().findViewById(R.id.txtCheckout).performClick();
            Intent step2 = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return step2 != null && Checkout2Activity.class.getName().equals(step2.getComponent().getClassName());
        });

        signOutFromMenu(pv.get());
        // As a guest, the heart opens login marked addwishlist, and after the login the product is
        // added to the wishlist.
        pv.get().findViewById(R.id.imvWishlist).performClick();
        assertEquals("addwishlist", logIn("sara@example.com", "Password1").getStringExtra("isFrom"));
        waitFor("added", () -> lastToast().contains("added to your wishlist"));
    }

    /** Logs in from the login screen itself (the caller of each job below is the menu, tested above). */
    static void logInAs(String email, String password) throws Exception {
        // `FLAG_ACTIVITY_NEW_TASK` is needed because an application context, not an activity,
        // starts the screen.
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        logIn(email, password);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** A row of the list built as the list builds it (click listeners included). */
    static View row(ListView list, int position) {
        // A null `convertView` builds a fresh row on each call. The returned row is not the one on
        // screen, so after a reload it must be fetched again.
        return list.getAdapter().getView(position, null, list);
    }

    /** A row of the address book, bound as the recycler binds it. */
    static View addressRow(ViewProfileActivity profile, int position) {
        RecyclerView recycler = (RecyclerView) profile.findViewById(R.id.recyclerAddress);
        // Every row uses view type 0. A new holder is made on each call, so nothing carries over
        // between calls.
        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
        recycler.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** A guest signs up from the login screen and can then log in; a taken e-mail is refused. */
    @Test
    public void signUp() throws Exception {
        // The login screen stays open under the register screen and is used again at the end.
        LoginActivity login = open(LoginActivity.class, new Intent());
        login.findViewById(R.id.txtRegister).performClick();
        RegisterActivity register = openNext(RegisterActivity.class);
        type(register, R.id.edtFirstName, "Nadia");
        type(register, R.id.edtLastName, "Saleh");
        type(register, R.id.edtMobile, "52-345-6789");
        // An e-mail that already has an account is refused by the server, and the form stays open.
        type(register, R.id.edtEmail, "ali@example.com");
        type(register, R.id.edtPassword, "Welcome12");
        register.findViewById(R.id.txtSignUp).performClick();
        waitFor("refusal", () -> lastToast().equals("There is already an account with this email address."));
        assertFalse(register.isFinishing());

        // Only the e-mail changes; the other fields keep what was typed.
        type(register, R.id.edtEmail, "nadia@example.com");
        register.findViewById(R.id.txtSignUp).performClick();
        waitFor("welcome", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Thank you for registering with us. Please log in.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The welcome alert's positive button closes the register screen, which leaves the login
        // screen opened above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.isFinishing());

        // The same login instance from the start of the test is filled in.
        type(login, R.id.edtEmail, "nadia@example.com");
        type(login, R.id.edtPassword, "Welcome12");
        login.findViewById(R.id.txtLogin).performClick();
        waitFor("login", login::isFinishing);
        assertEquals("Nadia Saleh", prefs().getUserName());
        // The saved mobile gains the store's dialling code in front of what was typed, so
        // "52-345-6789" is saved as "+971-52-345-6789".
        assertEquals("+971-52-345-6789", prefs().getMobile());
    }

    /** Harmless mistakes are caught before anything is sent: an empty name or a bad e-mail, new passwords that differ. */
    @Test
    public void mistakesAreCaught() throws Exception {
        // isRegister true opens the empty sign-up form.
        RegisterActivity register = open(RegisterActivity.class, new Intent().putExtra("isRegister", true));
        type(register, R.id.edtLastName, "Saleh");
        type(register, R.id.edtMobile, "52-345-6789");
        type(register, R.id.edtEmail, "nadia@example");
        type(register, R.id.edtPassword, "Welcome12");
        register.findViewById(R.id.txtSignUp).performClick();
        // The first-name check fails before the e-mail check, so the bad e-mail only shows once
        // the name is filled in.
        assertEquals(register.getString(R.string.enter_first_name), lastToast());
        type(register, R.id.edtFirstName, "Nadia");
        register.findViewById(R.id.txtSignUp).performClick();
        // "nadia@example" has no dot after the at sign, and the form refuses it.
        assertEquals(register.getString(R.string.valid_email), lastToast());

        ChangePasswordActivity change = open(ChangePasswordActivity.class, new Intent());
        type(change, R.id.edtOld, "Secret123");
        type(change, R.id.edtNew, "NewSecret1");
        type(change, R.id.edtConfirm, "NewSecret2");
        change.findViewById(R.id.txtSubmit).performClick();
        // The two new passwords differ only in their last digit, which is enough to fail the match
        // check.
        assertEquals(change.getString(R.string.not_match), lastToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Neither screen finishes, even after the main looper has run everything posted.
        assertFalse(register.isFinishing() || change.isFinishing());
    }

    /** My account opens the profile, edits it (shown again), changes the password, and signs out to Home. */
    @Test
    public void myAccount() throws Exception {
        // A Pride member, for whom the hub shows the Pride credit row.
        logInAs("ali@example.com", "Secret123");
        MyAccountActivity account = open(MyAccountActivity.class, new Intent());
        account.findViewById(R.id.txtPrideCredit).performClick();
        // The Pride credit row is visible for this member and opens `PrideCreditActivity`.
        assertEquals(PrideCreditActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        account.findViewById(R.id.txtProfile).performClick();
        final ActivityController<ViewProfileActivity> profile = next(ViewProfileActivity.class);
        waitFor("profile", () -> text(profile.get(), R.id.txtFnameValue).equals("Ali"));
        // The profile masks the middle of the mobile number and keeps the dialling code and the
        // last four digits.
        assertEquals("+971-XX-XXX-4567", text(profile.get(), R.id.txtMobileValue));

        account.findViewById(R.id.txtEditProfile).performClick();
        final RegisterActivity edit = openNext(RegisterActivity.class);
        waitFor("form", () -> text(edit, R.id.edtFirstName).equals("Ali"));
        // The edit form shows the mobile without its dialling code, as it was typed at sign-up.
        assertEquals("50-123-4567", text(edit, R.id.edtMobile));
        type(edit, R.id.edtFirstName, "Alex");
        edit.findViewById(R.id.txtSignUp).performClick();
        waitFor("update", edit::isFinishing);
        // Pausing and resuming reloads the profile from the server, which now holds the new first
        // name.
        profile.pause().resume();
        waitFor("profile shown again", () -> text(profile.get(), R.id.txtFnameValue).equals("Alex"));

        account.findViewById(R.id.txtChangePassword).performClick();
        ChangePasswordActivity change = openNext(ChangePasswordActivity.class);
        type(change, R.id.edtOld, "Secret123");
        type(change, R.id.edtNew, "NewSecret1");
        type(change, R.id.edtConfirm, "NewSecret1");
        change.findViewById(R.id.txtSubmit).performClick();
        // The form closes only once the change is accepted.
        waitFor("change", change::isFinishing);

        account.findViewById(R.id.txtSignOut).performClick();
        confirm();
        assertEquals("", prefs().getUserid());
        assertFalse(prefs().getLoginstatus());
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flags must equal exactly `NEW_TASK | CLEAR_TASK`, so the account screens are dropped
        // from the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        final LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.edtEmail, "ali@example.com");
        type(login, R.id.edtPassword, "Secret123");
        login.findViewById(R.id.txtLogin).performClick();
        // The old password being refused shows the change reached the server.
        waitFor("old password refused", () -> lastToast().equals("Invalid login or password."));
        type(login, R.id.edtPassword, "NewSecret1");
        login.findViewById(R.id.txtLogin).performClick();
        waitFor("new password", login::isFinishing);
    }

    /** The hub's Pride rows: the Pride page for every member, Pride credit only for Pride members. */
    @Test
    public void prideRowsOfMyAccount() throws Exception {
        logInAs("sara@example.com", "Password1");
        MyAccountActivity account = open(MyAccountActivity.class, new Intent());
        // This member is not a Pride member, so the credit row is hidden.
        assertEquals(View.GONE, account.findViewById(R.id.txtPrideCredit).getVisibility());
        account.findViewById(R.id.txtPride).performClick();
        assertEquals(EmaxPrideActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    /** Edit profile in Qatar, where the mobile field holds 9 characters. */
    @Test
    public void editProfileInQatar() throws Exception {
        // These two settings select the Qatar store, as the test's name says.
        prefs().setSelectedCountry(1);
        prefs().setCountryStoreCode("s005");
        logInAs("omar@example.com", "Doha2020");
        // isRegister false opens the form in edit mode, filled from the server.
        final RegisterActivity edit = open(RegisterActivity.class, new Intent().putExtra("isRegister", false));
        waitFor("form", () -> text(edit, R.id.edtFirstName).equals("Omar"));
        // Only the last name changes. The filled-in Qatar mobile is sent unchanged, so the update
        // goes through only if the form accepts its length.
        type(edit, R.id.edtLastName, "Al Nasser");
        edit.findViewById(R.id.txtSignUp).performClick();
        waitFor("update", edit::isFinishing);
        assertEquals("Your profile has been updated.", lastToast());
    }

    /** Add an address with region and city picked, edit it, make another the default, delete one. */
    @Test
    public void addressBook() throws Exception {
        logInAs("ali@example.com", "Secret123");
        final ActivityController<ViewProfileActivity> profile = Robolectric.buildActivity(ViewProfileActivity.class, new Intent()).setup();
        final RecyclerView recycler = (RecyclerView) profile.get().findViewById(R.id.recyclerAddress);
        // The member starts with two saved addresses.
        waitFor("addresses", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 2);
        // A row recycled from the other address to the default one sends no billing update.
        RecyclerView.ViewHolder recycled = recycler.getAdapter().createViewHolder(recycler, 0);
        // Binding row 1 and then row 0 into the same holder imitates recycling; the default row's
        // check must end up ticked.
        recycler.getAdapter().bindViewHolder(recycled, 1);
        recycler.getAdapter().bindViewHolder(recycled, 0);
        assertTrue(((CheckBox) recycled.itemView.findViewById(R.id.check)).isChecked());
        assertFalse("nothing sent", ShadowDialog.getLatestDialog().isShowing());
        // A saved phone shorter than a dialling code is shown whole.
        HashMap<String, String> shortTel = new HashMap<>();
        // Every field the adapter reads is set to blank, so only the phone fills the last line of
        // the address.
        for (String key : new String[]{"fname", "lname", "street1", "street2", "city", "region", "countryname", "company", "default_billing"}) shortTel.put(key, "");
        shortTel.put("tel", "8001");
        // A one-row adapter built outside the recycler tests the phone formatting on its own.
        AddressViewAdapter one = new AddressViewAdapter(profile.get(), new ArrayList<>(Collections.singletonList(shortTel)));
        AddressViewAdapter.MyViewHolder holder = one.createViewHolder(recycler, 0);
        one.bindViewHolder(holder, 0);
        assertTrue(holder.txtAddress.getText().toString().endsWith("\n8001"));

        profile.get().findViewById(R.id.imgAddAddress).performClick();
        final AddAddressActivity add = openNext(AddAddressActivity.class);
        // Position 2 of the region list and position 1 of the area list must give the names
        // checked inside `pick`. The region is picked first.
        pick(add, R.id.edtState, "City", 2, "Sharjah");
        pick(add, R.id.edtArea, "Area", 1, "Al Nahda");
        type(add, R.id.edtFirstName, "Ali");
        type(add, R.id.edtLastName, "Khan");
        type(add, R.id.edtMobile, "55-222-3333");
        type(add, R.id.edtStreet1, "Flat 4, Nahda Tower");
        type(add, R.id.edtStreet2, "Near the park");
        add.findViewById(R.id.txtSave).performClick();
        waitFor("saved", add::isFinishing);
        // Resuming reloads the list, and the new address comes third, at position 2.
        profile.pause().resume();
        waitFor("three addresses", () -> recycler.getAdapter().getItemCount() == 3);
        assertTrue(((TextView) addressRow(profile.get(), 2).findViewById(R.id.txtAddress)).getText().toString()
                .contains("Al Nahda, Sharjah"));

        addressRow(profile.get(), 2).findViewById(R.id.txtEdit).performClick();
        final AddAddressActivity edit = openNext(AddAddressActivity.class);
        // The edit form is filled with the saved region.
        assertEquals("Sharjah", text(edit, R.id.edtState));
        type(edit, R.id.edtStreet1, "Flat 9, Nahda Tower");
        edit.findViewById(R.id.txtSave).performClick();
        waitFor("updated", edit::isFinishing);
        profile.pause().resume();
        waitFor("edit shown", () -> ((TextView) addressRow(profile.get(), 2).findViewById(R.id.txtAddress)).getText().toString()
                .startsWith("Flat 9, Nahda Tower"));

        ((CheckBox) addressRow(profile.get(), 1).findViewById(R.id.check)).setChecked(true);
        // Ticking another row's check saves the new default; the profile screen then finishes and
        // starts itself again, which is why the next screen comes from `openNext`.
        waitFor("default set", () -> profile.get().isFinishing());
        final ViewProfileActivity again = openNext(ViewProfileActivity.class);
        final RecyclerView list = (RecyclerView) again.findViewById(R.id.recyclerAddress);
        waitFor("reloaded", () -> list.getAdapter() != null);
        // The default moved from row 0 to row 1.
        assertFalse(((CheckBox) addressRow(again, 0).findViewById(R.id.check)).isChecked());
        assertTrue(((CheckBox) addressRow(again, 1).findViewById(R.id.check)).isChecked());

        // Deleting asks for confirmation first; its positive button sends the request.
        addressRow(again, 0).findViewById(R.id.txtDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the deletion the screen again finishes and starts a fresh profile.
        waitFor("deleted", again::isFinishing);
        final ViewProfileActivity last = openNext(ViewProfileActivity.class);
        final RecyclerView rest = (RecyclerView) last.findViewById(R.id.recyclerAddress);
        waitFor("two left", () -> rest.getAdapter() != null && rest.getAdapter().getItemCount() == 2);
        // Two addresses remain, and the first is typed Office.
        assertEquals("Office", ((TextView) addressRow(last, 0).findViewById(R.id.txtType)).getText().toString());
    }

    /** My orders, a first and a second page, cancel, the order's details, rate a product, return a line. */
    @Test
    public void myOrders() throws Exception {
        logInAs("ali@example.com", "Secret123");
        ActivityController<MyOrderActivity> orders = Robolectric.buildActivity(MyOrderActivity.class, new Intent()).setup();
        final ListView list = (ListView) orders.get().findViewById(R.id.listOrders);
        waitFor("first page", () -> rows(list) == 10);
        // The number of Volley request queues before paging, compared after the second page loads.
        int queues = volleyQueues();
        scroll(list);
        waitFor("second page", () -> rows(list) == 12);
        // The list holds 12 orders, newest first, from 100000112 in row 0 down to 100000101 in row
        // 11.
        assertTrue(((TextView) row(list, 11).findViewById(R.id.order)).getText().toString().startsWith("100000101"));
        assertEquals("a page load starts no request queue", queues, volleyQueues());

        View first = row(list, 0);
        assertTrue(((TextView) first.findViewById(R.id.order)).getText().toString().startsWith("100000112"));
        // Row 2's order can't be cancelled, so its button is disabled.
        assertFalse(row(list, 2).findViewById(R.id.btnCancelOrder).isEnabled());
        first.findViewById(R.id.btnCancelOrder).performClick();
        confirm();
        // A cancel reloads the list from its first page, back to 10 rows, where the first order
        // can no longer be cancelled.
        waitFor("cancelled", () -> rows(list) == 10 && !row(list, 0).findViewById(R.id.btnCancelOrder).isEnabled());
        assertTrue(((TextView) row(list, 0).findViewById(R.id.txtStatus)).getText().toString().startsWith("Canceled"));

        View returnable = row(list, 2);
        returnable.performClick();
        final OrderViewActivity details = openNext(OrderViewActivity.class);
        // The main view is shown only once the details have loaded.
        waitFor("details", () -> details.findViewById(R.id.main).getVisibility() == View.VISIBLE);
        assertEquals("100000110", text(details, R.id.txtOIdValue));
        assertEquals("Check / Money order", text(details, R.id.txtPayModeValue));
        // Dragged down to no star, the bar shows one and sends nothing.
        RatingBar stars = (RatingBar) details.findViewById(R.id.ratingBar);
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 0, true);
        assertEquals(1f, stars.getRating(), 0f);
        assertFalse("nothing sent", ShadowDialog.getLatestDialog().isShowing());
        // `setRating(4)` fires the listener with a real rating; a successful rating hides the rate
        // section.
        stars.setRating(4);
        waitFor("rated", () -> details.findViewById(R.id.llRate).getVisibility() == View.GONE);
        assertEquals("Thank you for your review", lastToast());

        // The first product line of this order offers an action, which opens the return form.
        View line = ((LinearLayout) returnable.findViewById(R.id.llProductView)).getChildAt(0);
        assertEquals(View.VISIBLE, line.findViewById(R.id.txtAction).getVisibility());
        line.findViewById(R.id.txtAction).performClick();
        final RMAScreen rma = openNext(RMAScreen.class);
        assertEquals("Samsung Galaxy A50 Clear Cover", text(rma, R.id.txtProductName));
        // The return form starts with the line's ordered quantity of 2, lowered to 1 before
        // sending.
        assertEquals("2", text(rma, R.id.edtQty));
        type(rma, R.id.edtQty, "1");
        rma.findViewById(R.id.txtSubmit).performClick();
        waitFor("return sent", rma::isFinishing);
        assertEquals("Return request submitted", lastToast());
        // Resuming reloads the list, and row 2's first line now shows its return status.
        orders.pause().resume();
        waitFor("return shown", () -> rows(list) == 10 && ((TextView) ((LinearLayout) row(list, 2).findViewById(R.id.llProductView))
                .getChildAt(0).findViewById(R.id.txtStatus)).getText().toString().startsWith("Return Requested"));
    }

    /**
     * My orders when the network fails: the page that failed loads on the next scroll, and so does one
     * retried after a timeout; the details screen lets go; after a cancel whose reload fails, the
     * list still scrolls.
     */
    @Test
    public void myOrdersWhenTheNetworkFails() throws Exception {
        logInAs("ali@example.com", "Secret123");
        MyOrderActivity orders = open(MyOrderActivity.class, new Intent());
        final ListView list = (ListView) orders.findViewById(R.id.listOrders);
        waitFor("first page", () -> rows(list) == 10);
        // With the server stopped, every request below fails until it is started again.
        ShopServer.stop();
        // Toasts are counted instead of read, because only the fact that a failure is reported is
        // checked.
        final int toasts = ShadowToast.shownToastCount();
        scroll(list);
        waitFor("no connection", () -> ShadowToast.shownToastCount() > toasts);
        row(list, 2).performClick();
        openNext(OrderViewActivity.class);
        // The details screen's failure adds a second toast, and the check after it needs its
        // progress dialog closed.
        waitFor("details fail", () -> ShadowToast.shownToastCount() > toasts + 1);
        assertFalse("the details screen lets go", ShadowDialog.getLatestDialog().isShowing());

        ShopServer.start();
        // This reply outlasts the screen's 30 s timeout, so Volley sends the request again.
        ShopServer.delayNext("getOrders", 30500);
        scroll(list);
        // Real time passes so the first attempt reaches its 30 s timeout; the retried reply then
        // fills page two.
        Thread.sleep(30000);
        waitFor("second page", () -> rows(list) == 12);
        assertTrue(((TextView) row(list, 11).findViewById(R.id.order)).getText().toString().startsWith("100000101"));

        row(list, 0).findViewById(R.id.btnCancelOrder).performClick();
        // Delays the reload that follows the cancel by a second, leaving time to stop the server
        // before it answers.
        ShopServer.delayNext("getOrders", 1000);
        confirm();
        waitFor("cancelled", () -> lastToast().endsWith("has been cancelled"));
        ShopServer.stop();
        final int shown = ShadowToast.shownToastCount();
        // The reload's failure is reported as a new toast.
        waitFor("reload fails", () -> ShadowToast.shownToastCount() > shown);
        // Dragging must not throw after the failed reload; the test ends without a further check.
        drag(list);
    }

    /** A finger drags the list down by most of its height, back towards its first rows. */
    static void drag(ListView list) {
        // Every event shares the down time t, and the event times grow with y, so the gesture
        // reads as one steady drag.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // Moves from y 40 to y 400 in 20-pixel steps, which is 19 move events.
        for (int y = 40; y <= 400; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Products wished from a list and from a product page show in my wishlist, open, and can be removed. */
    @Test
    public void myWishlist() throws Exception {
        logInAs("sara@example.com", "Password1");
        DrawerClickActivity category = open(DrawerClickActivity.class, new Intent().putExtra("id", "11").putExtra("name", "Smartphones").putExtra("isPage", "Filter"));
        final ListView products = (ListView) category.findViewById(R.id.recycleList);
        waitFor("products", () -> rows(products) > 0);
        // Finds the row whose item map has id 7671, whatever order the products arrive in.
        int at = 0;
        while (!"7671".equals(((HashMap<?, ?>) products.getAdapter().getItem(at)).get("id"))) at++;
        row(products, at).findViewById(R.id.imgWishlist).performClick();
        // A wish from the list is confirmed by a toast, as one from the product page is.
        waitFor("wished from the list", () -> lastToast().contains("added to your wishlist"));
        final ProductViewActivity product = open(ProductViewActivity.class, new Intent()
                .putExtra("productid", "7705").putExtra("sku", "100000311460").putExtra("type", "simple").putExtra("stock", "true"));
        waitFor("product", () -> text(product, R.id.txtProductName).startsWith("JBL"));
        product.findViewById(R.id.imvWishlist).performClick();
        waitFor("wished from the page", () -> lastToast().contains("JBL Flip 5 Portable Speaker has been added"));

        MyWishlistActivity wishlist = open(MyWishlistActivity.class, new Intent());
        final ListView list = (ListView) wishlist.findViewById(R.id.listWishlist);
        // Three rows: the two products wished above and the one the member already had.
        waitFor("wishlist", () -> rows(list) == 3);
        // Prices show the currency code and two decimals.
        assertEquals("AED 349.00", ((TextView) row(list, 2).findViewById(R.id.txtPrice)).getText().toString());
        row(list, 2).performClick();
        // Opening a row passes the product page the same four extras the test used to open that
        // product.
        Intent open = shadowOf(wishlist).getNextStartedActivity();
        assertEquals(ProductViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7705", open.getStringExtra("productid"));
        assertEquals("100000311460", open.getStringExtra("sku"));
        assertEquals("simple", open.getStringExtra("type"));
        assertEquals("true", open.getStringExtra("stock"));
        // Removing row 0 drops the count from 3 to 2, and the toast names the product removed.
        row(list, 0).findViewById(R.id.imgRemove).performClick();
        waitFor("removed", () -> rows(list) == 2);
        assertEquals("Samsung Galaxy A50 128GB Black has been removed from your wishlist", lastToast());
    }

    /** Call-us numbers (the store's first) open the dialer; live chat for a member and for a guest; email us; the store list. */
    @Test
    public void contactUs() throws Exception {
        ActivityController<CallUsActivity> screen = Robolectric.buildActivity(CallUsActivity.class, new Intent()).setup();
        CallUsActivity callUs = screen.get();
        callUs.findViewById(R.id.llTalkUs).performClick();
        // Polls until the latest dialog is the one holding the list of numbers.
        waitFor("numbers", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listNumber) != null);
        final Dialog uae = ShadowDialog.getLatestDialog();
        ListView numbers = (ListView) uae.findViewById(R.id.listNumber);
        // The UAE store has three numbers; tapping the first opens the dialer with it.
        assertEquals(3, rows(numbers));
        numbers.performItemClick(null, 0, 0);
        Intent dial = shadowOf(callUs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // `Uri.decode` undoes the encoding of the space in the tel: data.
        assertEquals("tel:800 3629", Uri.decode(dial.getDataString()));
        // Changing the store code before the next tap shows another store's numbers, so the list
        // is built on each tap.
        prefs().setCountryStoreCode("s005");
        callUs.findViewById(R.id.llTalkUs).performClick();
        // The wait needs a dialog other than the UAE one, so the first dialog can't satisfy it
        // again.
        waitFor("Qatar's numbers", () -> ShadowDialog.getLatestDialog() != uae && ShadowDialog.getLatestDialog().findViewById(R.id.listNumber) != null);
        numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listNumber);
        assertEquals("+974 4450 4444", numbers.getAdapter().getItem(0));
        numbers.performItemClick(null, 0, 0);
        prefs().setCountryStoreCode("s001");
        // However many numbers were tapped, one call-state toast while the screen lives, none after.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) callUs.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        int toasts = ShadowToast.shownToastCount();
        // Going off-hook fires the call-state listener once; the count must rise by exactly one.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("one call-state toast", toasts + 1, ShadowToast.shownToastCount());

        callUs.findViewById(R.id.llChatUs).performClick();
        ZopimChatActivity guestChat = openNext(ZopimChatActivity.class);
        ViewGroup form = (ViewGroup) ((ViewGroup) guestChat.findViewById(android.R.id.content)).getChildAt(0);
        // A guest's chat screen shows the pre-chat form.
        assertEquals("the title and the four pre-chat fields", 5, form.getChildCount());
        logInAs("ali@example.com", "Secret123");
        callUs.findViewById(R.id.llChatUs).performClick();
        // A member's chat screen is filled with the member's name and full mobile number.
        assertTrue(texts(openNext(ZopimChatActivity.class)).contains("Ali Khan +971-50-123-4567"));

        callUs.findViewById(R.id.llEmailUS).performClick();
        EmailUsActivity email = openNext(EmailUsActivity.class);
        type(email, R.id.edtName, "Ali");
        type(email, R.id.edtEmail, "ali@example");
        type(email, R.id.edtMessage, "Where is my order?");
        email.findViewById(R.id.txtSubmit).performClick();
        // The e-mail is checked on the form, and the message is refused.
        waitFor("refused", () -> lastToast().equals("Please enter a valid email address."));
        type(email, R.id.edtEmail, "ali@example.com");
        email.findViewById(R.id.txtSubmit).performClick();
        waitFor("sent", email::isFinishing);
        assertEquals("Thank you Ali, we will get back to you soon.", lastToast());

        callUs.findViewById(R.id.llStoreLocator).performClick();
        StoreLocatorActivity stores = openNext(StoreLocatorActivity.class);
        final ListView list = (ListView) stores.findViewById(R.id.listStores);
        // The store list shows three stores, and row 1's title is checked.
        waitFor("stores", () -> rows(list) == 3);
        assertEquals("Shop The Dubai Mall", ((TextView) row(list, 1).findViewById(R.id.txtTitle)).getText().toString());
        // Full teardown through the controller. The toast count is taken after it, so only the
        // ringing call below could raise it.
        screen.pause().stop().destroy();
        toasts = ShadowToast.shownToastCount();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "800 3629");
        assertEquals("none once the screen is gone", toasts, ShadowToast.shownToastCount());
    }

    /** The conditions page from the menu and a page named by id (as a push names it) show the server's HTML, in Qatar too. */
    @Test
    public void contentPages() throws Exception {
        ProductViewActivity pv = open(ProductViewActivity.class, new Intent()
                .putExtra("productid", "7667").putExtra("sku", "100000311396").putExtra("type", "simple").putExtra("stock", "true"));
        pv.findViewById(R.id.menu).performClick();
        tapInDialog(R.id.llConditionUse);
        final ConditionOfUseActivity conditions = openNext(ConditionOfUseActivity.class);
        waitFor("conditions", () -> text(conditions, R.id.txtHeader).equals("Conditions of Use"));
        // `getLastLoadDataWithBaseURL` records the HTML the screen handed to the WebView.
        assertTrue(shadowOf((WebView) conditions.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("<h1>Conditions of Use (UAE)</h1>"));

        // is_push marks a page opened from a notification, which changes where the back button
        // goes.
        final ConditionOfUseActivity page = open(ConditionOfUseActivity.class, new Intent().putExtra("pageId", "105").putExtra("is_push", "true"));
        waitFor("page", () -> text(page, R.id.txtHeader).equals("Returns and Exchange"));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Return unopened items within 14 days."));
        page.findViewById(R.id.back).performClick();
        // Back from a page opened by a push starts Home instead of only closing.
        assertEquals(HomeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // In Qatar the conditions page is Qatar's, while a page named by id stays that page.
        prefs().setSelectedCountry(1);
        // With Qatar selected, page id 103 loads the Qatar conditions.
        final ConditionOfUseActivity qatar = open(ConditionOfUseActivity.class, new Intent().putExtra("pageId", "103"));
        waitFor("Qatar conditions", () -> shadowOf((WebView) qatar.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) qatar.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("(Qatar)"));
        final ConditionOfUseActivity linked = open(ConditionOfUseActivity.class, new Intent().putExtra("pageId", "105"));
        waitFor("linked page", () -> text(linked, R.id.txtHeader).equals("Returns and Exchange"));
    }

    /** Taps the picker field until its list has come from the server, then picks one entry in CountryViewActivity. */
    static void pick(AddAddressActivity screen, int field, String title, int position, String name) throws Exception {
        // Every start is logged for a result too, newest first: wait until the newest is the picker.
        waitFor("list of " + title, () -> {
            screen.findViewById(field).performClick();
            ShadowActivity.IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
            return next != null && CountryViewActivity.class.getName().equals(next.intent.getComponent().getClassName());
        });
        // Consumes the picker's start, so the next `pick` call can't find it again.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker is built from the very intent the address screen sent, so it gets the same
        // extras.
        CountryViewActivity picker = open(CountryViewActivity.class, request);
        assertEquals(title, text(picker, R.id.txtHeader));
        ListView list = (ListView) picker.findViewById(R.id.listCountry);
        // The position is passed both as the row and as its id.
        list.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        assertEquals(name, shadowOf(picker).getResultIntent().getStringExtra("name"));
        // `receiveResult` hands the picker's result back to the address screen with the original
        // request intent, as `onActivityResult` would receive it.
        shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The field shows the picked name once the result is handled.
        assertEquals(name, text(screen, field));
    }
}
