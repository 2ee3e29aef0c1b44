/*
 * Drives the app's browse and search screens with Robolectric against the test shop server. It
 * checks list rows, sort, filter, paging, row actions and search. Most tests open Home with
 * HomeJobsTest.home(), then follow each started intent into the next screen, so every
 * assertStarted call has to match the order in which the app starts its screens. The helpers read
 * a list's DrawerClickAdapter items as maps with the keys "id", "name", "price" and "wishlist".
 * filter() drives FilterActivity and hands its result intent back to the list. Counts from
 * volleyQueues() and timers() show that reloads reuse one request queue and one countdown clock.
 */
package com.lansano.emax;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansano.emax.adapter.DrawerClickAdapter;
import com.lansano.emax.model.SearchSuggestionProductModel;
import com.lansano.emax.ui.BrandStoreActivity;
import com.lansano.emax.ui.DrawerClickActivity;
import com.lansano.emax.ui.FilterActivity;
import com.lansano.emax.ui.HomeActivity;
import com.lansano.emax.ui.LoginActivity;
import com.lansano.emax.ui.ProductViewActivity;
import com.lansano.emax.ui.SearchProductActivity;
import com.lansano.emax.utils.RecentSearchManageUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import shop.ShopServer;

import static com.lansano.emax.HomeJobsTest.assertStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browse and search jobs: category list, flash-sale list, brand store, row actions, search.
 */
public class ListJobsTest extends ShopTest {

    /** Category tabs, a second page of ten, sort, filter through FilterActivity, a new tab after it, and clearing it. */
    @Test
    public void categoryList() throws Exception {
        // Home's first menu entry is "Mobiles & Tablets", which opens a category list.
        HomeActivity home = HomeJobsTest.home();
        ((LinearLayout) home.findViewById(R.id.llMenu)).getChildAt(0).performClick();
        // The list is opened with the intent Home started, so it receives the category extras Home
        // put in it.
        final DrawerClickActivity list = open(DrawerClickActivity.class, assertStarted(DrawerClickActivity.class));
        final LinearLayout tabs = list.findViewById(R.id.llCategory);
        // A first page holds ten rows. The second tab's category has thirteen products, so a
        // second page adds three.
        waitRows(list, 10);
        assertEquals(4, tabs.getChildCount());
        assertEquals("Smartphones", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        waitRows(list, 10);
        nextPage(list);
        waitRows(list, 13);

        // The count is taken before the sort. An equal count afterwards shows that the sorted
        // reload made no request queue of its own.
        int queues = volleyQueues();
        sort(list, R.id.rdoLowToHigh);
        waitRows(list, 10);
        assertEquals(queues, volleyQueues());
        List<Double> prices = prices(list);
        // Ascending order: each price is at least the one before it, and the whole list is printed
        // if not.
        for (int i = 1; i < prices.size(); i++) {
            assertTrue(prices.toString(), prices.get(i - 1) <= prices.get(i));
        }

        filter(list, "Samsung");
        waitFor("the Samsung phones", () -> adapter(list) != null && adapter(list).getCount() == 5);
        for (HashMap<String, String> row : rows(list)) {
            assertTrue(row.get("name"), row.get("name").startsWith("Samsung"));
        }
        // The filter puts the sort label back to popularity, even though low-to-high was chosen
        // before it.
        assertEquals(list.getString(R.string.popularity), ((TextView) list.findViewById(R.id.txtSortValue)).getText().toString());
        // A new tab after a filter: its own rows, sorted and paged without the old filter.
        tabs.getChildAt(0).performClick();
        waitRows(list, 10);
        sort(list, R.id.rdoHighToLow);
        waitRows(list, 10);
        // After the tab change and a high-to-low sort, the second row is 7672.
        assertEquals("7672", rows(list).get(1).get("id"));
        nextPage(list);
        // Seventeen rows means the whole tab was paged, with none of the Samsung filter left in
        // the request.
        waitRows(list, 17);

        // Passing null taps Clear on the filter screen. Paging afterwards reaches all seventeen
        // rows again.
        filter(list, null);
        waitRows(list, 10);
        nextPage(list);
        waitRows(list, 17);
    }

    /** The flash-sale list from Home's "view all": countdowns, sort, a filter that keeps the deals, and its clock stops with it. */
    @Test
    public void flashSaleList() throws Exception {
        HomeActivity home = HomeJobsTest.home();
        // Counted while Home's carousel clock runs; the flash-sale list should add exactly one
        // more.
        final int clocks = timers();
        home.findViewById(R.id.txtViewAll).performClick();
        // Built through a controller so the test can later pause, stop and destroy the list and
        // watch its clock go away.
        ActivityController<DrawerClickActivity> controller = Robolectric.buildActivity(DrawerClickActivity.class, assertStarted(DrawerClickActivity.class)).setup();
        final DrawerClickActivity list = controller.get();
        // Three rows, the same three deals as Home's flash-sale carousel.
        waitRows(list, 3);
        // The timer text is read from a row the ListView has laid out, not from a row built apart
        // from the list.
        final TextView timer = shownRow(list).findViewById(R.id.txtTimer);
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("Ends in "));
        assertTrue(((TextView) shownRow(list).findViewById(R.id.txtQty)).getText().toString().endsWith(" left"));
        String before = timer.getText().toString();
        // Only the main looper is advanced, by three seconds, and the countdown text must still
        // change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(before, timer.getText().toString());

        sort(list, R.id.rdoHighToLow);
        waitRows(list, 3);
        // With high-to-low, the first deal is 7700.
        assertEquals("7700", rows(list).get(0).get("id"));
        // After the sorted reload there is still only one list clock on top of Home's, so the
        // replaced rows' clock stopped.
        waitFor("one list clock", () -> timers() == clocks + 1);

        filter(list, "JBL");
        waitRows(list, 1);
        // The JBL filter leaves the single deal 7705, and its row still shows a countdown.
        assertEquals("7705", rows(list).get(0).get("id"));
        assertTrue(((TextView) shownRow(list).findViewById(R.id.txtTimer)).getText().toString().startsWith("Ends in "));
        // JBL and a price it has no deal in: no deals, said so.
        filter(list, "AED 2000 - 5000");
        waitFor("no deals", () -> ((TextView) list.findViewById(R.id.txtError)).getText().toString().equals(list.getString(R.string.product_not_found)));
        // The full teardown must bring the clock count back to what it was before the list opened.
        controller.pause().stop().destroy();
        waitFor("the list's clock to stop", () -> timers() == clocks);
    }

    /** A brand store from a home banner: banners, tabs, list, sort, filter, a new tab after it, and clearing it. */
    @Test
    public void brandStore() throws Exception {
        HomeActivity home = HomeJobsTest.home();
        // Slide 2 of Home's slider is the banner that opens the store with id "11".
        HomeJobsTest.tapSlide(home, 2);
        final BrandStoreActivity store = open(BrandStoreActivity.class, assertStarted(BrandStoreActivity.class));
        waitRows(store, 10);
        assertEquals(2, ((LinearLayout) store.findViewById(R.id.llCategory)).getChildCount());
        // The store shows two category tabs and three banners of its own.
        assertEquals(3, ((android.support.v4.view.ViewPager) store.findViewById(R.id.pager)).getAdapter().getCount());

        sort(store, R.id.rdoHighToLow);
        waitRows(store, 10);
        List<Double> prices = prices(store);
        // Descending order: each price is at most the one before it.
        for (int i = 1; i < prices.size(); i++) {
            assertTrue(prices.toString(), prices.get(i - 1) >= prices.get(i));
        }

        filter(store, "Apple");
        // Four Apple rows, and each name contains "iPhone".
        waitFor("the Apple phones", () -> adapter(store) != null && adapter(store).getCount() == 4);
        for (HashMap<String, String> row : rows(store)) {
            assertTrue(row.get("name"), row.get("name").contains("iPhone"));
        }
        // A tab after a filter: its own rows, sorted and paged without the old filter.
        ((LinearLayout) store.findViewById(R.id.llCategory)).getChildAt(1).performClick();
        waitRows(store, 10);
        sort(store, R.id.rdoHighToLow);
        waitRows(store, 10);
        // The new tab, sorted high to low, starts with 7679 and pages to thirteen rows, so the
        // Apple filter is not applied.
        assertEquals("7679", rows(store).get(0).get("id"));
        nextPage(store);
        waitRows(store, 13);
        // Cleared: the whole store again, in every order and on every page.
        filter(store, null);
        waitRows(store, 10);
        sort(store, R.id.rdoLowToHigh);
        waitRows(store, 10);
        // A low-to-high first row that is not an iPhone shows the filter is gone from the sorted
        // request too.
        assertFalse(rows(store).get(0).get("name").contains("iPhone"));
        nextPage(store);
        waitRows(store, 13);
    }

    /** A filter cleared on the filter screen: the whole store again, in the order its label names, on every page. */
    @Test
    public void brandStoreFilterCleared() throws Exception {
        HomeActivity home = HomeJobsTest.home();
        HomeJobsTest.tapSlide(home, 2);
        final BrandStoreActivity store = open(BrandStoreActivity.class, assertStarted(BrandStoreActivity.class));
        waitRows(store, 10);
        // The first id under the default sort, kept to compare with the order after clearing.
        String popular = rows(store).get(0).get("id");
        filter(store, "Apple");
        waitFor("the Apple phones", () -> adapter(store) != null && adapter(store).getCount() == 4);
        sort(store, R.id.rdoHighToLow);
        // The sort keeps the filter: still four rows.
        waitFor("the Apple phones by price", () -> adapter(store) != null && adapter(store).getCount() == 4);
        filter(store, null);
        waitRows(store, 10);
        // Clearing the filter resets the sort as well: the label reads popularity, and the first
        // row is the one recorded before.
        assertEquals(store.getString(R.string.popularity), text(store, R.id.txtSortValue));
        assertEquals(popular, rows(store).get(0).get("id"));
        nextPage(store);
        waitRows(store, 13);
    }

    /** The store's loads share the app's one queue; its next page comes after a network error, and after a timeout that Volley retries. */
    @Test
    public void brandStorePaging() throws Exception {
        HomeActivity home = HomeJobsTest.home();
        HomeJobsTest.tapSlide(home, 2);
        final BrandStoreActivity store = open(BrandStoreActivity.class, assertStarted(BrandStoreActivity.class));
        waitRows(store, 10);
        // The queue count before the sort; unchanged afterwards means the store's reloads reuse
        // one queue.
        int queues = volleyQueues();
        sort(store, R.id.rdoHighToLow);
        waitRows(store, 10);
        assertEquals(queues, volleyQueues());

        // The server is stopped only for this page load. The finally block restarts it even if the
        // wait fails, so the later steps and tests still have a server.
        ShopServer.stop();
        try {
            nextPage(store);
            waitFor("the failed page", () -> lastToast().startsWith("Cannot connect"));
        } finally {
            ShopServer.start();
        }
        // A failed page does not block paging: scrolling again loads the three remaining rows.
        nextPage(store);
        waitRows(store, 13);

        // The app waits 30 s for a page, then asks again.
        sort(store, R.id.rdoLowToHigh);
        waitRows(store, 10);
        // 31000 ms is one second longer than the 30 s that the comment above gives the app, so the
        // first request times out and the rows can only come from the retry.
        ShopServer.delayNext("brandlisting", 31000);
        nextPage(store);
        // A real sleep through the 30 s, before the wait for the thirteen rows.
        Thread.sleep(30000);
        waitRows(store, 13);
    }

    /** Quick add (simple and bundle) as a guest, then the wishlist through login, then as a member; open a product. */
    @Test
    public void rowActions() throws Exception {
        HomeActivity home = HomeJobsTest.home();
        HomeJobsTest.row(home, R.id.recycleCategory, 0).performClick();
        // A controller is used so that pause and resume can later stand for coming back to this
        // list from the login screen.
        ActivityController<DrawerClickActivity> controller = Robolectric.buildActivity(DrawerClickActivity.class, assertStarted(DrawerClickActivity.class)).setup();
        final DrawerClickActivity list = controller.get();
        waitRows(list, 10);
        row(list, "7667").findViewById(R.id.imgCart).performClick();
        // "1" assumes the guest cart starts empty; each add raises the stored count by one.
        waitFor("the guest add", () -> "1".equals(PreferencesServices.getInstance().getCartcount()));
        // The list's static count view shows the same number as the stored cart count.
        assertEquals("1", DrawerClickActivity.count.getText().toString());

        // Home's fourth category row opens a bundle category with two rows.
        HomeJobsTest.row(home, R.id.recycleCategory, 3).performClick();
        final DrawerClickActivity bundles = open(DrawerClickActivity.class, assertStarted(DrawerClickActivity.class));
        waitRows(bundles, 2);
        row(bundles, "9001").findViewById(R.id.imgCart).performClick();
        waitFor("the guest bundle add", () -> "2".equals(PreferencesServices.getInstance().getCartcount()));
        // The server's guest cart is found by the cart id and key the app stored. Its products
        // come in the order they were added.
        JSONArray guestCart = server("guestcart", "cartid", PreferencesServices.getInstance().getCartId(),
                "key", PreferencesServices.getInstance().getCartKey()).getJSONArray("products");
        assertEquals("7667", guestCart.getJSONObject(0).getString("id"));
        assertEquals("9001", guestCart.getJSONObject(1).getString("id"));

        // A guest's heart asks for a login, after which the product is in the wishlist.
        row(list, "7667").findViewById(R.id.imgWishlist).performClick();
        Intent login = assertStarted(LoginActivity.class);
        // The login intent carries "addwishlist", and the wishlist add takes place once the login
        // finishes.
        assertEquals("addwishlist", login.getStringExtra("isFrom"));
        final LoginActivity loginActivity = open(LoginActivity.class, login);
        ((EditText) loginActivity.findViewById(R.id.edtEmail)).setText("ali@example.com");
        ((EditText) loginActivity.findViewById(R.id.edtPassword)).setText("Secret123");
        loginActivity.findViewById(R.id.txtLogin).performClick();
        waitFor("the login and the wishlist add", loginActivity::isFinishing);
        assertTrue(wishlist().contains("7667"));

        // Back on the list as a member: the list reloads, the heart toggles, the add goes to the member cart.
        controller.pause().resume();
        // Resuming reloads the list for the member. The wait ends when row 7667 reports "wishlist"
        // as "true".
        waitFor("the member's list", () -> adapter(list) != null && "true".equals(row(list, "7667", "wishlist")));
        row(list, "7667").findViewById(R.id.imgWishlist).performClick();
        waitFor("the wishlist removal", () -> "false".equals(row(list, "7667", "wishlist")));
        assertFalse(wishlist().contains("7667"));
        row(list, "7668").findViewById(R.id.imgCart).performClick();
        waitFor("the member add", () -> lastToast().startsWith("Added to cart"));
        // The bundle list opened earlier is still in use, so its row is tapped after the member's
        // login too.
        row(bundles, "9002").findViewById(R.id.imgCart).performClick();
        waitFor("the member bundle add", () -> lastToast().equals("Added to cart: iPhone 11 + AirPods Bundle"));
        // Customer "1" is the signed-in member. The two adds are read from the end of the cart
        // because it may hold earlier products.
        JSONArray memberCart = server("gcshoppingcart", "customerid", "1").getJSONArray("products");
        assertEquals("7668", memberCart.getJSONObject(memberCart.length() - 2).getString("id"));
        assertEquals("9002", memberCart.getJSONObject(memberCart.length() - 1).getString("id"));

        // Tapping the row body opens the product, passing its sku and type.
        row(list, "7667").findViewById(R.id.main).performClick();
        Intent product = assertStarted(ProductViewActivity.class);
        assertEquals("100000311396", product.getStringExtra("sku"));
        assertEquals("simple", product.getStringExtra("type"));
    }

    /** Suggestions from two letters, their results with filters, a typed search, voice, the recent list and clearing it. */
    @Test
    public void search() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        HomeActivity home = HomeJobsTest.home();
        home.findViewById(R.id.search).performClick();
        final SearchProductActivity search = open(SearchProductActivity.class, assertStarted(SearchProductActivity.class));
        final EditText field = search.findViewById(R.id.search_product_searchview);
        final RecyclerView items = search.findViewById(R.id.recylerview_recent_search_item);
        field.setText("s");
        // One letter gives no suggestions; they appear from the second letter on.
        assertEquals(0, items.getAdapter().getItemCount());
        field.setText("sa");
        // Both counts are awaited, because getChildAt(0) needs a laid-out row and not only adapter
        // items.
        waitFor("the suggestions", () -> items.getAdapter().getItemCount() > 0 && items.getChildCount() > 0);
        assertEquals("Samsung", ((TextView) items.getChildAt(0).findViewById(R.id.tx_search_product_item_name)).getText().toString());
        items.getChildAt(0).performClick();
        Intent results = assertStarted(DrawerClickActivity.class);
        // A suggestion opens a result list with an empty id, not a category id.
        assertEquals("", results.getStringExtra("id"));
        final DrawerClickActivity list = open(DrawerClickActivity.class, results);
        waitRows(list, 10);
        filter(list, "Black");
        // The Black filter on the Samsung results leaves five rows.
        waitRows(list, 5);

        // A typed search, then voice: its first result goes into the field.
        field.setText("zzzz");
        // The IME search action on the still-open search screen starts a new result list for
        // "zzzz".
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final DrawerClickActivity none = open(DrawerClickActivity.class, assertStarted(DrawerClickActivity.class));
        waitFor("no products", () -> ((TextView) none.findViewById(R.id.txtError)).getText().toString().equals(none.getString(R.string.product_not_found)));
        none.findViewById(R.id.llFilter).performClick();
        // Filter on the empty result starts no screen.
        assertNull(shadowOf(none).getNextStartedActivity());
        // The recent list is newest first: the typed "zzzz", then the "Samsung" suggestion tapped
        // before it.
        assertEquals(Arrays.asList("zzzz", "Samsung"), recent(search));

        search.findViewById(R.id.img_mic).performClick();
        // The mic starts an activity for a result. Answering it with two candidates must put the
        // first, "jbl", into the field.
        Intent voice = shadowOf(search).getNextStartedActivityForResult().intent;
        shadowOf(search).receiveResult(voice, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("jbl", "j b l"))));
        assertEquals("jbl", field.getText().toString());
        waitFor("the voice suggestions", () -> items.getAdapter().getItemCount() > 0 && items.getChildCount() > 0);

        field.setText("");
        search.findViewById(R.id.tx_search_clear_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper runs the work the confirmation posts, before the toast and the list
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(search.getString(R.string.recent_search_cleared), lastToast());
        assertEquals(0, recent(search).size());
    }

    // ---- helpers ----

    private static DrawerClickAdapter adapter(Activity list) {
        // Null until the list has set its adapter, which is why the waits test for null first.
        return (DrawerClickAdapter) ((ListView) list.findViewById(R.id.recycleList)).getAdapter();
    }

    private static void waitRows(final Activity list, final int count) throws Exception {
        try {
            // waitFor fails by throwing an AssertionError. The catch adds the rows present, the
            // error text and the last toast to the message.
            waitFor(count + " rows", () -> adapter(list) != null && adapter(list).getCount() == count);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " but have " + (adapter(list) == null ? "none" : rows(list).toString())
                    + " / " + ((TextView) list.findViewById(R.id.txtError)).getText() + " / " + lastToast());
        }
    }

    private static List<HashMap<String, String>> rows(Activity list) {
        // A copy of the adapter's items in list order, so a later reload does not change what the
        // caller holds.
        List<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < adapter(list).getCount(); i++) {
            rows.add(adapter(list).getItem(i));
        }
        return rows;
    }

    private static List<Double> prices(Activity list) {
        List<Double> prices = new ArrayList<>();
        for (HashMap<String, String> row : rows(list)) {
            // Each price must be a plain number; a currency prefix would make parseDouble throw.
            prices.add(Double.parseDouble(row.get("price")));
        }
        return prices;
    }

    /** The list's row of a product, as the list builds it. */
    private static View row(Activity list, String productId) {
        ListView listView = list.findViewById(R.id.recycleList);
        for (int i = 0; i < adapter(list).getCount(); i++) {
            if (adapter(list).getItem(i).get("id").equals(productId)) {
                // With a null convertView the adapter builds and binds a fresh row, with its click
                // listeners, even when the row is off screen.
                return adapter(list).getView(i, null, listView);
            }
        }
        // Fails loudly when no row has the id, so a missing product is not mistaken for an empty
        // click.
        throw new AssertionError("no row of " + productId);
    }

    private static String row(Activity list, String productId, String key) {
        for (HashMap<String, String> row : rows(list)) {
            if (row.get("id").equals(productId)) {
                return row.get(key);
            }
        }
        // Null when no row has the id. The waits compare with a literal first, so null only means
        // not yet.
        return null;
    }

    /** The first row the list shows. */
    private static View shownRow(final Activity list) throws Exception {
        final ListView listView = list.findViewById(R.id.recycleList);
        // getChildAt(0) needs the ListView to have laid out a child.
        waitFor("a shown row", () -> listView.getChildCount() > 0);
        return listView.getChildAt(0);
    }

    /** Scrolls the list to three rows before its end, which asks for the next page. */
    private static void nextPage(Activity list) {
        ListView listView = list.findViewById(R.id.recycleList);
        int total = listView.getAdapter().getCount();
        // With total = 10, the first visible row is 5 and two rows are visible, so the last shown
        // is 6, three rows before the end.
        shadowOf(listView).getOnScrollListener().onScroll(listView, total - 5, 2, total);
    }

    private static void sort(Activity list, int option) {
        // Checking the radio button applies the sort; no confirm button is tapped.
        list.findViewById(R.id.llSort).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(option)).setChecked(true);
    }

    /** Opens the filter screen from the list, ticks the value (under whichever filter has it) or clears all, applies it and hands the result back. */
    private static void filter(final Activity list, String value) throws Exception {
        // The filters come in a call of their own after the first page.
        waitFor("the filters", () -> ReflectionHelpers.getField(list, "filterCat") != null
                && !((List<?>) ReflectionHelpers.getField(list, "filterCat")).isEmpty());
        list.findViewById(R.id.llFilter).performClick();
        // The intent is kept so that the result can be handed back as the answer to this same
        // request.
        Intent intent = assertStarted(FilterActivity.class);
        FilterActivity filter = open(FilterActivity.class, intent);
        ListView values = filter.findViewById(R.id.listValue);
        if (value == null) {
            filter.findViewById(R.id.txtClear).performClick();
        } else {
            ListView filters = filter.findViewById(R.id.listCategory);
            // If the value is not among the values shown, the filters are tapped in turn from
            // index 1 until a filter's values contain the text.
            for (int i = 1; shadowOf(values).findIndexOfItemContainingText(value) < 0; i++) {
                shadowOf(filters).performItemClick(i);
            }
            shadowOf(values).performItemClick(shadowOf(values).findIndexOfItemContainingText(value));
        }
        filter.findViewById(R.id.txtApply).performClick();
        assertTrue(filter.isFinishing());
        // The filter screen must finish on Apply. Its result intent is delivered to the list as
        // RESULT_OK.
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
    }

    private static List<String> wishlist() throws Exception {
        // The wishlist of customer "1", the member that rowActions signs in.
        JSONArray products = server("wishlist", "cid", "1").getJSONArray("products");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            ids.add(products.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static List<String> recent(Activity search) {
        List<String> names = new ArrayList<>();
        // Names of the recent searches as the app keeps them for this screen, in stored order.
        for (SearchSuggestionProductModel entry : RecentSearchManageUtils.getRecentSearchFromSession(search)) {
            names.add(entry.getName());
        }
        return names;
    }

    /** Each keystroke of a search asks for suggestions without starting a request queue of its own. */
    @Test
    public void searchTypingUsesTheAppQueue() throws Exception {
        // The search screen is opened directly, without Home.
        SearchProductActivity search = open(SearchProductActivity.class, new Intent());
        EditText field = search.findViewById(R.id.search_product_searchview);
        final RecyclerView items = search.findViewById(R.id.recylerview_recent_search_item);
        field.setText("sa");
        waitFor("the suggestions", () -> items.getAdapter().getItemCount() > 0);
        // Each response brings a new adapter, so the wait below compares object identity.
        final Object shown = items.getAdapter();
        int queues = volleyQueues();
        field.setText("sam");
        waitFor("the new suggestions", () -> items.getAdapter() != shown && items.getAdapter().getItemCount() > 0);
        // Typing another letter asked for new suggestions without adding a request queue.
        assertEquals(queues, volleyQueues());
    }
}
