/*
 * Robolectric tests for the product page and the flows that start from it: cart, buy now,
 * wishlist, share, stores, view more, reviews and the custom bundle. Every test begins from the
 * country and store settings made in firstRun. It then usually opens a product through a category
 * list with fromList, which waits until loaded reports the page complete. Because the app's
 * started activities are only recorded, helpers read the next started intent and open it
 * themselves, and results are fed back by hand with receiveResult. What the app sent is checked by
 * querying the test server with server(...) and by toasts, which toastAfter waits for.
 */
package com.lansano.emax;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lansano.emax.ui.AddReviewActivity;
import com.lansano.emax.ui.Checkout1Activity;
import com.lansano.emax.ui.CustomizeBundleActivity;
import com.lansano.emax.ui.CustomizeBundleListActivity;
import com.lansano.emax.ui.DrawerClickActivity;
import com.lansano.emax.ui.ImageZoomActivity;
import com.lansano.emax.ui.LoginActivity;
import com.lansano.emax.ui.ProductViewActivity;
import com.lansano.emax.ui.ProductViewMoreActivity;
import com.lansano.emax.ui.ProductViewMoreWebViewActivity;
import com.lansano.emax.ui.SplashActivity;
import com.lansano.emax.ui.YoutubePlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Product jobs: the product page, cart and wishlist from it, share, stores, view more
 * and reviews, and the custom bundle.
 */
public class ProductJobsTest extends ShopTest {
    /**
     * Shared preferences singleton, set up again before each test and changed inside tests to
     * switch country.
     */
    private PreferencesServices prefs;

    /** The first run's settings, as the splash screen makes them: UAE in English. */
    @Before
    public void firstRun() {
        // init must run before getInstance so the singleton is bound to this test's application.
        PreferencesServices.init(RuntimeEnvironment.getApplication());
        prefs = PreferencesServices.getInstance();
        prefs.setSelectedCountry(0);
        prefs.setStorecode(1);
        prefs.setCountrySelected();
        // Recomputes the store code from the selected country. Any later change of country must
        // call it again, as productPage does.
        SplashActivity.updateCountryStoreCode();
    }

    /** A product opened from a list and from a related carousel; a bundle product in Qatar. */
    @Test
    public void productPage() throws Exception {
        logIn("ali@example.com", "Secret123");
        // Category "11" and product ids are keys in the test server's catalogue; fromList fails
        // with AssertionError if the row is absent.
        ProductViewActivity iphone = fromList("11", "7671");
        RecyclerView related = iphone.findViewById(R.id.recycleRelated);
        ProductViewActivity a50 = loaded(clickRow(related, "Samsung Galaxy A50 128GB Black", ProductViewActivity.class));
        assertEquals("AED 1099.00", text(a50, R.id.txtPrice));
        assertEquals("AED 1299.00", text(a50, R.id.txtOldPrice));
        assertEquals("Black", text(a50, R.id.txtColor));
        assertEquals("128 GB", text(a50, R.id.txtCapacity));
        assertEquals(3, ((RadioGroup) a50.findViewById(R.id.rdoWaranty)).getChildCount());
        // The checked ids are the option value ids of the default warranty and swap choices, used
        // directly as view ids.
        assertEquals(501, ((RadioGroup) a50.findViewById(R.id.rdoWaranty)).getCheckedRadioButtonId());
        assertEquals(602, ((RadioGroup) a50.findViewById(R.id.rdoSwap)).getCheckedRadioButtonId());
        for (int id : new int[]{R.id.rlRelated, R.id.rlRecommended, R.id.rlMostViewed, R.id.rlRecommendedBundle}) {
            assertEquals(View.VISIBLE, a50.findViewById(id).getVisibility());
        }
        android.support.v4.view.ViewPager pager = a50.findViewById(R.id.pager);
        ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.imageView).performClick();
        Intent zoom = nextStarted(ImageZoomActivity.class);
        assertEquals("https://www.shop.example/media/a50-1.png", zoom.getStringExtra("zoomimage"));
        open(ImageZoomActivity.class, zoom);

        // Country index 1 with a recomputed store code switches prices to QAR for the bundle
        // below.
        prefs.setSelectedCountry(1);
        SplashActivity.updateCountryStoreCode();
        ProductViewActivity bundle = fromList("60", "9001");
        assertEquals("QAR 1484.01", text(bundle, R.id.txtPrice));
        // For a bundle product the add-bundle button is hidden, and its two sub-products are shown
        // as child rows with their own prices.
        assertEquals(View.GONE, bundle.findViewById(R.id.txtAddBundle).getVisibility());
        ViewGroup items = bundle.findViewById(R.id.llSubProduct);
        assertEquals(2, items.getChildCount());
        assertEquals("QAR 1088.01", ((TextView) items.getChildAt(0).findViewById(R.id.txtPrice)).getText().toString());
        assertEquals(View.GONE, bundle.findViewById(R.id.imgClickCollect).getVisibility());
    }

    /** Add to cart and buy now with warranty and swap choices, as a guest and then as a member. */
    @Test
    public void addToCartAndBuyNow() throws Exception {
        ProductViewActivity page = fromList("11", "7667");
        ((RadioButton) page.findViewById(503)).performClick();
        assertTrue(toastAfter(page.findViewById(R.id.txtAddCart)).startsWith("Added to cart"));
        assertEquals("1", text(page, R.id.count));
        // As a guest the cart is looked up by the cart id and key the app saved in preferences.
        JSONObject line = server("guestcart", "cartid", prefs.getCartId(), "key", prefs.getCartKey())
                .getJSONArray("products").getJSONObject(0);
        assertEquals("7667", line.getString("id"));
        assertEquals("[503, 602]", opvalues(line).toString());
        // Buying now with the same product and options updates the existing line, so the badge
        // count stays "1".
        assertTrue(toastAfter(page.findViewById(R.id.txtBuyNow)).startsWith("Quantity updated"));
        nextStarted(Checkout1Activity.class);
        assertEquals("1", text(page, R.id.count));

        // Logging in as another customer replaces the guest session; the cart is then read by
        // customer id "2".
        logIn("sara@example.com", "Password1");
        page = fromList("11", "7667");
        ((RadioButton) page.findViewById(502)).performClick();
        ((RadioButton) page.findViewById(601)).performClick();
        assertTrue(toastAfter(page.findViewById(R.id.txtBuyNow)).startsWith("Added to cart"));
        nextStarted(Checkout1Activity.class);
        // Two lines in the member's cart give a badge of "2", the first line at quantity 2 and the
        // second with the new choices [502, 601].
        assertEquals("2", text(page, R.id.count));
        JSONArray lines = server("gcshoppingcart", "customerid", "2").getJSONArray("products");
        assertEquals(2, lines.length());
        assertEquals("2", lines.getJSONObject(0).getString("qty"));
        assertEquals("[502, 601]", opvalues(lines.getJSONObject(1)).toString());
    }

    /** A guest's heart asks for a login that adds the product; a member's heart toggles it. */
    @Test
    public void wishlist() throws Exception {
        ProductViewActivity page = fromList("11", "7667");
        page.findViewById(R.id.imvWishlist).performClick();
        // A guest's tap starts the login screen; finishing that login must add the product without
        // another tap.
        LoginActivity login = open(LoginActivity.class, nextStarted(LoginActivity.class));
        submitLogin(login, "omar@example.com", "Doha2020");
        assertTrue(wishlistOf("3").contains("7667"));

        page = fromList("11", "7667");
        // Each member tap toggles the product and shows a toast; the server's wishlist is read
        // after each to see the toggle.
        assertTrue(toastAfter(page.findViewById(R.id.imvWishlist)).length() > 0);
        assertFalse(wishlistOf("3").contains("7667"));
        toastAfter(page.findViewById(R.id.imvWishlist));
        assertTrue(wishlistOf("3").contains("7667"));
    }

    /** Share hands the chooser the product text; the stores popup; a bundle item's details popup. */
    @Test
    public void shareStoresAndBundleItem() throws Exception {
        ProductViewActivity page = fromList("11", "7667");
        page.findViewById(R.id.imvShare).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text has the name, price and product URL.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Samsung Galaxy A50 128GB Black for AED 1099.00"));
        assertTrue(shared, shared.endsWith("https://www.shop.example/samsung-galaxy-a50-128gb-black.html"));

        page.findViewById(R.id.imgClickCollect).performClick();
        // The stores popup is a dialog whose list holds the store names as plain string items.
        ListView stores = ShadowDialog.getLatestDialog().findViewById(R.id.listNumber);
        assertEquals(2, stores.getAdapter().getCount());
        assertEquals("Shop The Dubai Mall", stores.getAdapter().getItem(1));

        ProductViewActivity bundle = fromList("60", "9001");
        ((ViewGroup) bundle.findViewById(R.id.llSubProduct)).getChildAt(1).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Samsung Galaxy Buds White", ((TextView) details.findViewById(R.id.txtProduct)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.txtDescription)).getText().toString().contains("tuned by AKG"));
    }

    /** View more shows description, specifications and reviews; a product with rich content opens that page. */
    @Test
    public void viewMore() throws Exception {
        ProductViewActivity page = fromList("32", "7705");
        page.findViewById(R.id.txtViewMore).performClick();
        // View more starts only after a server reply, so this waits for the start rather than
        // opening at once.
        final ProductViewMoreActivity more = openNextAfterWait(ProductViewMoreActivity.class);
        waitFor("reviews", () -> ((ListView) more.findViewById(R.id.listReview)).getAdapter() != null);
        assertEquals("JBL Flip 5 Portable Speaker", text(more, R.id.txtProductName));
        // Specification rows are read by building each row's view from the adapter.
        List<String> specs = rows((ListView) more.findViewById(R.id.listSpecification), R.id.txtCode);
        assertTrue(specs.toString(), specs.contains("Waterproof"));
        // The reviews section appears only after its heading is tapped.
        more.findViewById(R.id.txtReview).performClick();
        assertEquals(View.VISIBLE, more.findViewById(R.id.rlReview).getVisibility());
        assertEquals("[Loud]", rows((ListView) more.findViewById(R.id.listReview), R.id.txtTitle).toString());
        assertEquals("(4.00)", text(more, R.id.txtValue));

        page = fromList("11", "7667");
        page.findViewById(R.id.txtViewMore).performClick();
        // A product with rich content opens the web-view page instead, loading the URL the server
        // supplies.
        ProductViewMoreWebViewActivity rich = openNextAfterWait(ProductViewMoreWebViewActivity.class);
        assertEquals("https://media.flixcar.com/delivery/mobile/show/8788/u1/41187",
                shadowOf((WebView) rich.findViewById(R.id.web_product)).getLastLoadedUrl());
    }

    /** Writing a review is refused to a guest and to a customer who has not bought the product; sent for one who has. */
    @Test
    public void writeReview() throws Exception {
        ProductViewMoreActivity more = viewMoreOf("7670");
        // Toasts are compared with string resources, so the test follows the app's current
        // wording.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_first_for_review), toastAfter(more.findViewById(R.id.txtAddReview)));
        logIn("omar@example.com", "Doha2020");
        more = viewMoreOf("7670");
        // This customer is logged in but has not bought the product, so a different refusal is
        // shown.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buy_for_review), toastAfter(more.findViewById(R.id.txtAddReview)));

        logIn("ali@example.com", "Secret123");
        more = viewMoreOf("7670");
        more.findViewById(R.id.txtAddReview).performClick();
        final AddReviewActivity review = openNext(AddReviewActivity.class);
        // The nickname is filled in from the logged-in customer's name.
        assertEquals("Ali Khan", ((EditText) review.findViewById(R.id.edtNickname)).getText().toString());
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) review.findViewById(R.id.edtTitle)).setText("Still great");
        ((EditText) review.findViewById(R.id.edtDetail)).setText("Two years and the battery holds.");
        assertEquals("Thank you for your review", toastAfter(review.findViewById(R.id.txtSubmit)));
        // A successful submit finishes the review screen; reopening view more shows the new review
        // and a 4.00 rating.
        assertTrue(review.isFinishing());
        more = viewMoreOf("7670");
        assertEquals("[Still great]", rows((ListView) more.findViewById(R.id.listReview), R.id.txtTitle).toString());
        assertEquals("(4.00)", text(more, R.id.txtValue));
    }

    /** Base product, two steps added with their discounts, one removed, one product refused, the bundle into the cart. */
    @Test
    public void customBundle() throws Exception {
        logIn("ali@example.com", "Secret123");
        ProductViewActivity page = fromList("11", "7667");
        page.findViewById(R.id.txtAddBundle).performClick();
        final CustomizeBundleActivity cb = openNext(CustomizeBundleActivity.class);
        final android.widget.GridView grid = cb.findViewById(R.id.gridView);
        // The grid holds the "add product" tile at position 0, so 2 entries means the tile plus
        // the base product.
        waitFor("base product", () -> grid.getAdapter().getCount() == 2);
        assertEquals("AED 1099.00", text(cb, R.id.txtPayableValue));

        cb.findViewById(R.id.txtAddCart).performClick();
        // Adding to the cart with only the base product is refused in a dialog, and the server
        // cart of customer "1" stays empty.
        TextView refusal = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(cb.getString(R.string.cb_min_prod), refusal.getText().toString());
        assertEquals(0, server("gcshoppingcart", "customerid", "1").getJSONArray("products").length());

        // Each pick checks the category step the list was opened for, "72" then "73".
        pick(cb, "72", "Samsung Galaxy A50 Clear Cover");
        pick(cb, "73", "Samsung Galaxy Buds White");
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("AED 1727.00", text(cb, R.id.txtTotalPriceValue));
        assertEquals("AED 1636.75", text(cb, R.id.txtPayableValue));
        // Saving is total minus payable: 1727.00 - 1636.75 = 90.25.
        assertEquals("AED 90.25", text(cb, R.id.txtSavePrice));

        // Position 3 is the last product added; removing it drops the count from 4 to 3 and the
        // payable to 1170.10.
        grid.getAdapter().getView(3, null, grid).findViewById(R.id.imgRemove).performClick();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("AED 1170.10", text(cb, R.id.txtPayableValue));

        cb.findViewById(R.id.video).performClick();
        YoutubePlayer video = openNext(YoutubePlayer.class);
        assertTrue(shadowOf((WebView) video.findViewById(R.id.webVideo)).getLastLoadedUrl().contains("youtube.com"));

        cb.findViewById(R.id.txtAddCart).performClick();
        // The cart request completes before checkout starts, so the test waits for the start
        // before reading the server cart.
        waitFor("bundle in cart", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        nextStarted(Checkout1Activity.class);
        JSONObject line = server("gcshoppingcart", "customerid", "1").getJSONArray("products").getJSONObject(0);
        assertEquals("Custom bundle: Samsung Galaxy A50 128GB Black", line.getString("name"));
        // The server stores the bundle as a single line at the payable price, with its 2 added
        // products as sub-products.
        assertEquals("1170.10", line.getString("price"));
        assertEquals(2, line.getJSONArray("subproducts").length());
    }

    /** Reloading the product page on resume and opening view more start no new request queues. */
    @Test
    public void productPageAndViewMoreUseTheAppQueue() throws Exception {
        // Built with a controller rather than open so the test can pause and resume this exact
        // activity.
        ActivityController<ProductViewActivity> controller = Robolectric.buildActivity(ProductViewActivity.class, new Intent()
                .putExtra("productid", "7705").putExtra("sku", "100000311460").putExtra("type", "simple")).setup();
        ProductViewActivity page = loaded(controller.get());
        final RecyclerView related = page.findViewById(R.id.recycleRelated);
        // The adapter reference is kept so a replaced adapter shows that the resume reload has
        // finished.
        final Object shown = related.getAdapter();
        int queues = volleyQueues();
        controller.pause().resume();
        waitFor("the reload", () -> related.getAdapter() != shown);
        page.findViewById(R.id.txtViewMore).performClick();
        final ProductViewMoreActivity more = openNextAfterWait(ProductViewMoreActivity.class);
        waitFor("reviews", () -> ((ListView) more.findViewById(R.id.listReview)).getAdapter() != null);
        // The number of Volley request queues must be the same before and after the reload and
        // view more.
        assertEquals(queues, volleyQueues());
    }

    /** A description with a per cent sign and a hash reaches the view-more page whole. */
    @Test
    public void viewMoreDescriptionWhole() throws Exception {
        // Contains both a per cent sign and a hash, the two characters shownHtml treats specially
        // when data is loaded as a URL body.
        String description = "<p>100% recycled plastic, #1 seller</p>";
        ProductViewMoreActivity more = open(ProductViewMoreActivity.class, new Intent().putExtra("productid", "7705")
                .putExtra("name", "JBL Flip 5 Portable Speaker").putExtra("review", "0").putExtra("description", description));
        assertEquals(description, shownHtml((WebView) more.findViewById(R.id.webDescriptionValue)));
    }

    // ---- the app's screens ----

    /** Logs in through the login screen. */
    private void logIn(String email, String password) throws Exception {
        // Unlike fromList's flows, this opens the login screen directly instead of taking it from
        // a started intent.
        submitLogin(open(LoginActivity.class, new Intent()), email, password);
    }

    /**
     * Shared by logIn and by the wishlist test, which reaches the login screen from the product
     * page.
     */
    private void submitLogin(final LoginActivity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.txtLogin).performClick();
        // Login is complete once the activity finishes; callers assume the session is stored by
        // then.
        waitFor("login", login::isFinishing);
    }

    /** Opens a category list, taps the product's row and waits until its page has loaded. */
    private ProductViewActivity fromList(String categoryId, String productId) throws Exception {
        // "isPage" set to "Filter" is passed as the list screen reads it; the name extra is only a
        // title.
        final DrawerClickActivity list = open(DrawerClickActivity.class, new Intent()
                .putExtra("id", categoryId).putExtra("name", "List").putExtra("isPage", "Filter"));
        final ListView rows = list.findViewById(R.id.recycleList);
        waitFor("list", () -> rows.getAdapter() != null);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Adapter items are maps whose "id" entry is compared to the wanted product id.
            if (productId.equals(((java.util.Map<?, ?>) rows.getAdapter().getItem(i)).get("id"))) {
                // getView with a null convertView inflates a new row, so the click works without a
                // layout pass.
                rows.getAdapter().getView(i, null, rows).findViewById(R.id.main).performClick();
                return loaded(openNext(ProductViewActivity.class));
            }
        }
        throw new AssertionError("no row " + productId);
    }

    /** Waits until the product page has its product, options, review flag and carousels. */
    private ProductViewActivity loaded(final ProductViewActivity page) throws Exception {
        waitFor("product page", () -> page.findViewById(R.id.rlRelated).getVisibility() == View.VISIBLE);
        return page;
    }

    /** Binds the carousel's rows until one shows the name, taps it and opens what it starts. */
    private <T extends Activity> T clickRow(RecyclerView carousel, String name, Class<T> type) {
        // Unchecked cast, so the adapter's own createViewHolder and bindViewHolder can be called.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) carousel.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creating and binding a holder for each position means no row depends on what the
            // RecyclerView has laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(carousel, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (texts(holder.itemView).contains(name)) {
                holder.itemView.findViewById(R.id.main).performClick();
                return openNext(type);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The product's view-more page opened from its product page. */
    private ProductViewMoreActivity viewMoreOf(String productId) throws Exception {
        ProductViewActivity page = fromList("11", productId);
        page.findViewById(R.id.txtViewMore).performClick();
        final ProductViewMoreActivity more = openNextAfterWait(ProductViewMoreActivity.class);
        // The wait ends either when reviews load or when the no-reviews message shows, so products
        // without reviews also return.
        waitFor("reviews", () -> ((ListView) more.findViewById(R.id.listReview)).getAdapter() != null
                || more.findViewById(R.id.txtReviewError).getVisibility() == View.VISIBLE);
        return more;
    }

    /** Taps the bundle's "add product" tile, checks the step listed, picks the named product and hands the result back. */
    private void pick(final CustomizeBundleActivity cb, String step, String name) throws Exception {
        android.widget.GridView grid = cb.findViewById(R.id.gridView);
        // Position 0 is the "add product" tile; its view is built fresh so performItemClick has a
        // view to pass.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Peek leaves the intent queued for openNext and keeps it to pass back as the request in
        // receiveResult.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(step, request.getStringExtra("catId"));
        final CustomizeBundleListActivity list = openNext(CustomizeBundleListActivity.class);
        final ListView rows = list.findViewById(R.id.listProduct);
        waitFor("bundle step", () -> rows.getAdapter() != null);
        List<String> names = rows(rows, R.id.txtProductName);
        // If the name is missing, indexOf gives -1 and the click goes to an invalid position.
        rows.performItemClick(null, names.indexOf(name), 0);
        assertTrue(list.isFinishing());
        // The list's result code and intent are delivered to the bundle screen by hand, as the
        // real result would be.
        shadowOf(cb).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    // ---- reading what the app shows and what the server holds ----

    /** The texts of one view of every row of a list. */
    private static List<String> rows(AdapterView<?> list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row with a null convertView and assumes the id is a TextView in every
            // row.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * Walks the view tree depth first, collecting the text of every TextView, including Buttons
     * and EditTexts.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Clicks and waits for the toast that follows (the server's reply). */
    private static String toastAfter(View view) throws Exception {
        // The count is taken before the click so an earlier toast cannot end the wait.
        final int shown = ShadowToast.shownToastCount();
        view.performClick();
        waitFor("toast", () -> ShadowToast.shownToastCount() > shown);
        return lastToast();
    }

    /** The intent the app last started, which must open the given screen. */
    private static Intent nextStarted(Class<?> type) {
        // getNextStartedActivity removes the intent from the queue; if nothing was started, the
        // null intent throws here.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for a start that follows a server reply, then opens it. */
    private static <T extends Activity> T openNextAfterWait(Class<T> type) throws Exception {
        // Peeking does not remove the intent, so openNext still finds it afterwards.
        waitFor("start of " + type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return openNext(type);
    }

    /** The HTML a web view shows after its last load of data: data given as a URL body is percent-decoded and ends at "#". */
    private static String shownHtml(WebView web) throws Exception {
        // Data loaded with a base URL is returned as given.
        ShadowWebView.LoadDataWithBaseURL text = shadowOf(web).getLastLoadDataWithBaseURL();
        if (text != null) return text.data;
        ShadowWebView.LoadData url = shadowOf(web).getLastLoadData();
        // Base64 data is decoded as UTF-8.
        if ("base64".equals(url.encoding)) return new String(android.util.Base64.decode(url.data, 0), "UTF-8");
        // Otherwise the data is read as a URL body: text after "#" is cut off, so "#1 seller"
        // would leave "<p>100% recycled plastic, ", and the assertion would fail.
        return android.net.Uri.decode(url.data.split("#")[0]);
    }

    /**
     * Lists each "opvalue" of the line's "selected" array in server order, for example [503, 602].
     */
    private static List<String> opvalues(JSONObject line) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray selected = line.getJSONArray("selected");
        for (int i = 0; i < selected.length(); i++) out.add(selected.getJSONObject(i).getString("opvalue"));
        return out;
    }

    /**
     * Collects the product ids of the customer's wishlist as the server holds it.
     */
    private static List<String> wishlistOf(String customer) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray products = server("wishlist", "cid", customer).getJSONArray("products");
        for (int i = 0; i < products.length(); i++) ids.add(products.getJSONObject(i).getString("id"));
        return ids;
    }
}
