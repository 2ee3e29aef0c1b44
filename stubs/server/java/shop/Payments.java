/*
 * Stand-in for the payment services the app uses: the Payit wallet API (<store>/payit/payit/callapi) and its top-up
 * page, the KNET gateway pages (/knpay/), Payfort's installment plans and signature call, and the payment of the
 * Pride subscription. They are not rebuilt: every payment answers unpaid.
 */
package shop;

import com.google.gson.JsonArray;
import shop.ShopServer.Html;
import shop.ShopServer.Req;

import static shop.Carts.fail;
import static shop.Db.money;
import static shop.Db.o;

/** Payment stand-ins. */
public final class Payments {
    private Payments() { }

    /** <store>/payit/payit/callapi: type is-payit-user (mobileNumber), link-wallet (otp, reference, mobileNumber, orderTotal), customer/payment. */
    static Object payit(Req r) {
        Db db = r.db;
        switch (r.s("type")) {
            case "is-payit-user": {
                String mobile = r.s("mobileNumber").replaceAll("[^0-9]", "");
                if (mobile.length() < 8) return fail("Please enter a valid mobile number");
                String ref = "REF" + Db.token().substring(0, 10).toUpperCase();
                db.tokens.put(ref, mobile);
                return o("success", "true", "message", "We sent a one-time password to +" + mobile, "reference", ref);
            }
            case "link-wallet": {
                if (!db.tokens.containsKey(r.s("reference")) || !r.s("otp").matches("\\d{6}")) return fail("The one-time password is not valid");
                String token = "TOK" + Db.token().toUpperCase();
                db.tokens.put(token, db.tokens.get(r.s("reference")));
                return o("success", "true", "customerToken", token, "availableBalance", 0.0,
                        "topupUrl", "https://www.shop.example/payit/topup.php?token=" + token);
            }
            case "customer/payment":
                if (!db.tokens.containsKey(r.s("customerToken"))) return fail("Wallet not linked");
                return fail("Insufficient balance");
            default:
                return fail("Unknown wallet operation " + r.s("type"));
        }
    }

    /** The gateway pages: /knpay/pay.php?orderid=&amount=, /knpay/result.php, /payit/topup.php?token=, /payit/topupresult.php. */
    static Object page(Req r) {
        Db db = r.db;
        switch (r.path) {
            case "/knpay/pay.php": {
                Db.Order o = db.order(r.s("orderid"));
                if (o == null) return new Html(html("KNET", "<p>Unknown order " + Content.esc(r.s("orderid")) + "</p>", null));
                // The gateway page in this stub always sends the user on with the result NOT
                // CAPTURED, whatever is paid, whereas the KNET gateway reports CAPTURED for an
                // approved payment.
                String next = "https://www.shop.example/knpay/result.php?orderid=" + r.s("orderid").replaceAll("[^A-Za-z0-9-]", "")
                        + "&result=NOT%20CAPTURED";
                return new Html(html("KNET", "<p>Order " + o.inc + ": " + Db.cur(o.store) + " " + money(o.total) + "</p><a id=\"result\" href=\""
                        + next + "\">Continue</a>", next));
            }
            case "/knpay/result.php":
                return new Html(html("KNET", "<p>Order " + Content.esc(r.s("orderid")) + ": NOT CAPTURED</p>", null));
            case "/payit/topup.php": {
                String next = "https://www.shop.example/payit/topupresult.php?status=false";
                return new Html(html("Payit", "<p>Wallet top-up</p><a id=\"result\" href=\"" + next + "\">Continue</a>", next));
            }
            case "/payit/topupresult.php":
                return new Html(html("Payit", "<p>Top-up failed</p>", null));
            default:
                return null;
        }
    }

    static String html(String title, String body, String redirect) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + (redirect == null ? "" : "<meta http-equiv=\"refresh\" content=\"1;url=" + redirect + "\">")
                + "</head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /** installments.php: amount, currency, lang. Plans of each bank for totals of 500 AED (or its equal) or more. */
    static Object installments(Req r) {
        Db db = r.db;
        String cur = r.s("currency").isEmpty() ? Db.cur(r.lang()) : r.s("currency").toUpperCase();
        Double rate = db.rates.get(cur);
        if (rate == null) return fail("Unknown currency " + cur);
        double amount = r.d("amount", 0), min = Db.round2(500 * rate);
        if (amount < min) return fail("Installments need a total of " + (min == Math.floor(min) ? String.valueOf((long) min) : String.valueOf(min)) + " or more");
        double vat = db.vat.get(cur);
        JsonArray plans = new JsonArray();
        for (Db.Bank b : db.banks)
            for (int n : b.terms) {
                int fee = (int) Math.round(b.fee * rate);
                plans.add(o("bank_name", b.bank_name, "card_bin", b.card_bin, "processing_fees_amount", fee,
                        "terms_and_conditons", "Pay " + cur + " " + money(Db.round2(amount / n)) + " a month for " + n + " months.",
                        "number_of_installment", String.valueOf(n), "issuer_code", b.issuer_code,
                        "installment_amount", money(Db.round2(amount / n)), "fee_display_value", fee > 0 ? money(fee) : "0",
                        "plan_code", b.issuer_code + "-" + n, "smartpay_logo", b.logo, "smartpay_discount", "0",
                        "smartpay_charge", money(fee), "net_amount", money(amount + fee), "vat_amount", money(Db.round2(amount - amount / (1 + vat / 100)))));
            }
        return o("success", "true", "installment_detail", o("issuer_detail", plans, "amount", money(amount), "currency", cur));
    }

    /** subscribe.php: customerid, plan (yearly/monthly), lang. The Pride membership purchase through the payment stand-in. */
    static Object subscribe(Req r) {
        Db db = r.db;
        Db.Customer c = r.customer("customerid", "cid");
        if (c == null) return fail("Please log in to join Pride");
        Double price = db.pride.plans.get(r.s("plan").isEmpty() ? "yearly" : r.s("plan"));
        if (price == null) return fail("Unknown plan " + r.s("plan"));
        return o("success", "false", "paid", "false", "message", "Payment was not completed");
    }

    /** payfort1.php: the card payment signature. The card service is not rebuilt, so no signature is given. */
    static Object payfortSignature(Req r) {
        return o("success", "", "message", "Card payments are not available");
    }
}
