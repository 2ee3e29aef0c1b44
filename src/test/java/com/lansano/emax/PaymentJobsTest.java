/*
 * Drives the checkout under Robolectric to the payment step, picks each payment method in turn and
 * checks both the screens and the order the server stores. Every test starts with toPaymentStep,
 * which signs in customer "2", fills the cart and waits until the payment list has rows. method
 * finds a row by its title, lastOrder reads the newest order back, followResult hands a WebView
 * screen the link on its loaded page, and failed checks the failure title. The static helpers
 * imported from CheckoutJobsTest (signIn, add, next, row, cart) act on the same server and
 * preferences, so each test builds on what they leave.
 */
package com.lansano.emax;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lansano.emax.ui.CashonDeliveryActivity;
import com.lansano.emax.ui.Checkout4Activity;
import com.lansano.emax.ui.DrawerClickActivity;
import com.lansano.emax.ui.HomeActivity;
import com.lansano.emax.ui.MyOrderActivity;
import com.lansano.emax.ui.ThankYouActivity;
import com.lansano.emax.ui.knPay.KnPayWebViewActivity;
import com.lansano.emax.ui.payfort.PayfortPaymentActivity;
import com.lansano.emax.ui.payit.TopupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shop.ShopServer;

import static com.lansano.emax.CheckoutJobsTest.A50;
import static com.lansano.emax.CheckoutJobsTest.add;
import static com.lansano.emax.CheckoutJobsTest.cart;
import static com.lansano.emax.CheckoutJobsTest.next;
import static com.lansano.emax.CheckoutJobsTest.row;
import static com.lansano.emax.CheckoutJobsTest.signIn;
import static com.lansano.emax.CheckoutJobsTest.toShippingStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payment jobs: cash on delivery and checkmo place orders; card, installments,
 * KNET and the Payit wallet reach their stand-ins, which answer unpaid, and end on the failure path.
 */
public class PaymentJobsTest extends ShopTest {

    /** Sara's cart holds the product; the checkout runs to the payment step with its methods loaded. */
    static Checkout4Activity toPaymentStep(String product) throws Exception {
        signIn("2");
        // The last two arguments are "501" and "601" only when the product is A50 and empty
        // strings for any other product; the quantity is always "1".
        add("2", product, "1", product.equals(A50) ? "501" : "", product.equals(A50) ? "601" : "");
        // Clicking the shipping step's footer starts the next screen, which next() then returns as
        // the payment step.
        toShippingStep().findViewById(R.id.footer).performClick();
        final Checkout4Activity c4 = next(Checkout4Activity.class);
        final LinearLayout methods = c4.findViewById(R.id.llPayment);
        // The methods arrive asynchronously, so without this wait the caller could get a screen
        // whose list is still empty and method() would fail.
        waitFor("payment methods", () -> methods.getChildCount() > 0);
        return c4;
    }

    /**
     * Compares each row's txtCat text exactly and returns the first match, so a duplicate title
     * yields the upper row. An unknown title throws an AssertionError naming it, which fails the
     * test with a readable message.
     */
    static View method(Checkout4Activity c4, String title) {
        LinearLayout methods = c4.findViewById(R.id.llPayment);
        for (int i = 0; i < methods.getChildCount(); i++) {
            if (text(methods.getChildAt(i), R.id.txtCat).equals(title)) {
                return methods.getChildAt(i);
            }
        }
        throw new AssertionError("no payment method " + title);
    }

    /** Sara's newest order as the server holds it. */
    static JSONObject lastOrder() throws Exception {
        // Reads index 0 of page 1, so the result is the newest order only if the server lists
        // newest first.
        return server("getOrders", "cid", "2", "page", "1").getJSONArray("result").getJSONObject(0);
    }

    /** The stand-in's page at the URL, and the result address its only link goes on to. */
    static String resultLink(String url) throws Exception {
        // Takes the first href value on the page: for href="x" group(1) is x. assertTrue fails the
        // test when the page has no link.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(read(new URL(url).openStream()));
        assertTrue(m.find());
        return m.group(1);
    }

    /** The WebView screen reaches the stand-in's result address, as the page's redirect does. */
    static void followResult(Activity screen) throws Exception {
        WebView web = screen.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        // Rather than loading the result page, the helper calls the screen's
        // WebViewClient.onPageStarted with the result URL, which is the hook through which the
        // screen sees a navigation. The favicon is passed as null.
        shadowOf(web).getWebViewClient().onPageStarted(web, resultLink(page), null);
    }

    static ThankYouActivity failed() throws Exception {
        // Asserts the title equals order_failed_title and returns the screen so callers can check
        // more.
        ThankYouActivity thanks = next(ThankYouActivity.class);
        assertEquals(thanks.getString(R.string.order_failed_title), text(thanks, R.id.txtTitle));
        return thanks;
    }

    /** Cash on delivery places the order; ThankYou shows its number; the cart is empty; My orders lists it. */
    @Test
    public void cashOnDelivery() throws Exception {
        Checkout4Activity c4 = toPaymentStep(A50);
        List<String> titles = new ArrayList<>();
        LinearLayout methods = c4.findViewById(R.id.llPayment);
        for (int i = 0; i < methods.getChildCount(); i++) {
            titles.add(text(methods.getChildAt(i), R.id.txtCat));
        }
        // The joined list fixes both the set and the order of the six methods, so a reordered or
        // missing method fails here.
        assertEquals("[Cash on delivery, Check / Money order, Credit / Debit card, Easy installments, KNET, Payit wallet]", titles.toString());

        method(c4, "Cash on delivery").performClick();
        CashonDeliveryActivity cod = next(CashonDeliveryActivity.class);
        assertEquals("AED 1109.00", text(cod, R.id.txtPayableValue));
        cod.findViewById(R.id.txtContinue).performClick();
        ThankYouActivity thanks = next(ThankYouActivity.class);
        JSONObject order = lastOrder();
        assertEquals("Pending", order.getString("status"));
        assertEquals("1109.00", order.getString("total"));
        // The message is the order_number string, one space, then the server's increment_id.
        assertEquals(thanks.getString(R.string.order_number) + " " + order.getString("increment_id"), text(thanks, R.id.txtMessage));
        assertTrue(texts(thanks).contains("1 x Samsung Galaxy A50 128GB Black"));
        assertEquals(0, cart("2").getJSONArray("products").length());
        // Both the server cart and the locally kept cart count must be cleared, since the count is
        // stored separately.
        assertEquals("0", PreferencesServices.getInstance().getCartcount());

        thanks.findViewById(R.id.txtContinue).performClick();
        Intent home = CheckoutJobsTest.nextIntent();
        // The flags are ORed, and assertEquals requires exactly these two with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        // Opens My orders directly instead of following the home intent, then waits until the new
        // order's number shows in the list.
        final MyOrderActivity orders = open(MyOrderActivity.class, new Intent());
        final String number = order.getString("increment_id");
        waitFor("my orders", () -> texts(orders).toString().contains(number));
    }

    /** An order whose reply comes after the 30 s timeout is not sent again: the timeout is told, no failure shown. */
    @Test
    public void cashOnDeliveryTimeoutIsNotResent() throws Exception {
        Checkout4Activity c4 = toPaymentStep(A50);
        method(c4, "Cash on delivery").performClick();
        CashonDeliveryActivity cod = next(CashonDeliveryActivity.class);
        // The reply to placeOrder is held for 33000 ms, which is longer than the 30000 ms sleep
        // below, so the client gives up before the reply arrives.
        ShopServer.delayNext("placeOrder", 33000);
        // The reset clears any earlier toast, so the wait below ends only on a toast raised by
        // this order attempt.
        ShadowToast.reset();
        cod.findViewById(R.id.txtContinue).performClick();
        // A count of exactly 1 confirms a single placeOrder request was logged before the timeout
        // runs.
        waitFor("the order request", () -> CheckoutJobsTest.logs("URL", "placeOrder.php") == 1);
        Thread.sleep(30000);
        waitFor("the order's outcome", () -> !lastToast().isEmpty());
        assertEquals("Connection TimeOut! Please check your internet connection.", lastToast());
        // No started intent means no ThankYou or other screen opened after the timeout, and the
        // order stays Pending on the server.
        assertEquals(null, CheckoutJobsTest.nextIntent());
        assertEquals("Pending", lastOrder().getString("status"));
    }

    /** Checkmo places the order straight from the payment step; ThankYou's top sellers list goes back Home. */
    @Test
    public void checkmo() throws Exception {
        Checkout4Activity c4 = toPaymentStep(A50);
        method(c4, "Check / Money order").performClick();
        ThankYouActivity thanks = next(ThankYouActivity.class);
        JSONObject order = lastOrder();
        assertEquals("Pending", order.getString("status"));
        assertEquals(thanks.getString(R.string.order_number) + " " + order.getString("increment_id"), text(thanks, R.id.txtMessage));
        assertEquals(0, cart("2").getJSONArray("products").length());
        assertEquals("0", PreferencesServices.getInstance().getCartcount());

        // From ThankYou, the top sellers link opens the drawer screen, and its back button must
        // lead Home with a cleared task.
        thanks.findViewById(R.id.txtTopSeller).performClick();
        final DrawerClickActivity top = next(DrawerClickActivity.class);
        waitFor("top sellers", () -> texts(top).contains("Samsung Galaxy A50 128GB Black"));
        top.findViewById(R.id.back).performClick();
        Intent home = CheckoutJobsTest.nextIntent();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    /** The card page places the order, pays through the Payfort stand-in (unpaid) and reports the failure. */
    @Test
    public void cardPaymentFails() throws Exception {
        Checkout4Activity c4 = toPaymentStep(A50);
        method(c4, "Credit / Debit card").performClick();
        PayfortPaymentActivity card = next(PayfortPaymentActivity.class);
        final RecyclerView plans = card.findViewById(R.id.recyclerView);
        waitFor("plans", () -> plans.getAdapter() != null);
        // Six plans: row 0 pays in full, row 1 is 3 months. In the loop, rows 2 and 3 (i < 4) must
        // show a fee containing "49" and rows 4 and 5 none.
        assertEquals(6, plans.getAdapter().getItemCount());
        assertEquals("Pay full amount", text(row(plans, 0), R.id.txt_title));
        assertEquals("3 Months", text(row(plans, 1), R.id.txt_amount));
        // Scrolled through, later plans reuse earlier rows' views: each shows its own fee (ADCB's have none).
        for (int i = 2; i <= 5; i++) {
            String fee = text(row(plans, i), R.id.txt_processing_fee);
            // The message carries the row index and fee text, so a failure shows which row went
            // wrong.
            assertTrue(i + ": " + fee, i < 4 ? fee.contains("49") : fee.isEmpty());
        }
        ((EditText) card.findViewById(R.id.edtCardNumber)).setText("4111111111111111");
        ((EditText) card.findViewById(R.id.edtCardName)).setText("Sara Ahmed");
        ((EditText) card.findViewById(R.id.edtExpiry)).setText("2712");
        ((EditText) card.findViewById(R.id.edtCvv)).setText("123");
        // Plan row 1 is selected before Pay, so the payment goes out with that plan.
        row(plans, 1).findViewById(R.id.lyt_item).performClick();
        card.findViewById(R.id.txtPay).performClick();
        failed();
        assertEquals("Payment failed", lastToast());
        // The order is Canceled but the cart keeps its one product, so the customer can retry.
        assertEquals("Canceled", lastOrder().getString("status"));
        assertEquals(1, cart("2").getJSONArray("products").length());
    }

    /** Installments are refused under the minimum, by the payment step and by the server's plans. */
    @Test
    public void installmentsRefusedUnderMinimum() throws Exception {
        Checkout4Activity c4 = toPaymentStep("7705");
        method(c4, "Easy installments").performClick();
        // For this product the payment step refuses installments with a dialog whose message is
        // smart_pay_msg followed by " AED". The card page still opens, and the server's plans then
        // come back as a single row.
        assertEquals(c4.getString(R.string.smart_pay_msg) + " AED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        method(c4, "Credit / Debit card").performClick();
        final PayfortPaymentActivity card = next(PayfortPaymentActivity.class);
        final RecyclerView plans = card.findViewById(R.id.recyclerView);
        waitFor("plans", () -> plans.getAdapter() != null);
        assertEquals("Installments need a total of 500 or more", text(card, R.id.txtPlans));
        assertEquals(1, plans.getAdapter().getItemCount());
    }

    /** Installments for a placed order go to the card page with its plans; unpaid, the order fails. */
    @Test
    public void installmentPlanFails() throws Exception {
        Checkout4Activity c4 = toPaymentStep(A50);
        method(c4, "Easy installments").performClick();
        PayfortPaymentActivity card = next(PayfortPaymentActivity.class);
        // The number is taken before paying, so the check below proves the failure canceled the
        // same order rather than placing a new one.
        String placed = lastOrder().getString("increment_id");
        assertEquals("Pending Payment", lastOrder().getString("status"));
        final RecyclerView plans = card.findViewById(R.id.recyclerView);
        waitFor("plans", () -> plans.getAdapter() != null);
        // Selects the last of the six plan rows.
        row(plans, 5).findViewById(R.id.lyt_item).performClick();
        card.findViewById(R.id.txtPay).performClick();
        failed();
        assertEquals(placed, lastOrder().getString("increment_id"));
        assertEquals("Canceled", lastOrder().getString("status"));
    }

    /** KNET pays on the gateway's page; the stand-in answers NOT CAPTURED and the order fails. */
    @Test
    public void knetFails() throws Exception {
        Checkout4Activity c4 = toPaymentStep(A50);
        method(c4, "KNET").performClick();
        KnPayWebViewActivity knet = next(KnPayWebViewActivity.class);
        // The order already exists as Pending Payment when the gateway screen opens, before any
        // result arrives.
        assertEquals("Pending Payment", lastOrder().getString("status"));
        followResult(knet);
        failed();
        assertEquals("Canceled", lastOrder().getString("status"));
    }

    /** The Payit wallet: a short number is refused, the OTP links the wallet, its balance is short, the top-up fails. */
    @Test
    public void payitWalletTopupFails() throws Exception {
        Checkout4Activity c4 = toPaymentStep(A50);
        View payit = method(c4, "Payit wallet");
        payit.performClick();
        // The country code field comes prefilled.
        assertEquals("+971", text(payit, R.id.edtCountryCode));
        ((EditText) payit.findViewById(R.id.edtMobile)).setText("5");
        payit.findViewById(R.id.txt_send).performClick();
        // The one-digit number is refused locally with a toast before any OTP step.
        assertEquals(c4.getString(R.string.txt_not_valid_number), lastToast());

        ((EditText) payit.findViewById(R.id.edtMobile)).setText("501234567");
        payit.findViewById(R.id.txt_send).performClick();
        final View otp = payit.findViewById(R.id.etxt_otp);
        // The OTP field appears asynchronously after the send reply, so the test waits for it to
        // be shown.
        waitFor("OTP input", otp::isShown);
        ((EditText) otp).setText("123456");
        payit.findViewById(R.id.txt_confirm).performClick();
        final View recharge = payit.findViewById(R.id.txt_recharge);
        waitFor("insufficient balance", recharge::isShown);
        // The error is three parts joined: txt_insufficient_balance, the balance "0.0", then
        // txt_use_another_payment.
        assertEquals(c4.getString(R.string.txt_insufficient_balance) + "0.0" + c4.getString(R.string.txt_use_another_payment), text(payit, R.id.txt_error));

        recharge.performClick();
        // Recharge starts the top-up screen for a result. The test reads the request from the
        // shadow, since Robolectric records the start but does not run that screen.
        ShadowActivity.IntentForResult forResult = shadowOf(c4).getNextStartedActivityForResult();
        assertEquals(999, forResult.requestCode);
        Intent topupIntent = forResult.intent;
        // The top-up screen is opened by hand with the recorded intent, so it sees the same
        // extras.
        TopupActivity topup = open(TopupActivity.class, topupIntent);
        followResult(topup);
        assertTrue(topup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(topup).getResultCode());
        // The screen finishes with RESULT_OK even on failure; the outcome travels in the "result"
        // extra as "false".
        assertEquals("false", shadowOf(topup).getResultIntent().getStringExtra("result"));
        ShadowToast.reset();
        // The toast reset lets lastToast reflect only the result handling. receiveResult then
        // delivers the top-up's code and data to the payment step as its activity result.
        shadowOf(c4).receiveResult(topupIntent, shadowOf(topup).getResultCode(), shadowOf(topup).getResultIntent());
        assertEquals("Topup failed", lastToast());
    }
}
