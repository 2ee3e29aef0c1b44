/*
 * Shows the cart for a logged-in customer or a guest and lets the user change quantities,
 * delivery, warranty and swap options, coupons and reward points. onResume picks getCartData or
 * getGuestCartData by login status. Each posts through Volley, flattens the products into string
 * maps in listCart, fills the totals (and, for customers, the membership banners) and installs a
 * fresh adapter over that list. Row and popup changes are further requests whose success starts
 * the matching reload. The shared pDialog stays up from a change through its reload, and
 * updateMessage carries the change's message into that reload's toast.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Checkout1Activity extends Activity implements View.OnClickListener {

    /**
     * Closes the screen through finish() in onClick. onCreate turns it half a turn when the store
     * code is 2, together with the header image swap below.
     */
    private ImageButton back;
    /**
     * Header image for this checkout step. onCreate replaces it with another drawable for store
     * code 2; otherwise it keeps the layout's image.
     */
    private ImageView imgc1;

    /**
     * txtCoupon shows the apply label or the applied label depending on couponCode after each
     * successful customer load. txtApplyPoint is shown or hidden after each customer load from
     * reward_points and points_applied. txtCoupon, txtCheckout, txtApplyPoint and txtContinueShop
     * all route their clicks to onClick.
     */
    private TextView txtVIP, txtVVIP, txtCount, txtCoupon, txtCheckout, txtApplyPoint;
    /**
     * txtTotalSavingValue receives the subtotal, txtTotalPrice the grand total and
     * txtDiscountValue the discount without its minus sign. Each gets the currency prefix picked
     * from the store code. The remaining labels only get fonts here and keep their layout text.
     */
    private TextView txtTotalSaving, txtTotalSavingValue, txtTotalPrice, txtDiscount, txtDiscountValue, txtContinueShop;

    /**
     * An ImageView despite its name. It is shown when the product list is empty or a load fails,
     * always together with hiding the footer, and hidden again when a load returns rows.
     */
    private ImageView txtError;

    /**
     * llPrice stays hidden from onCreate until the first successful load. llVip and llVVip are two
     * banner rows; the customer load works out their text and visibility from the group and
     * membership thresholds. A successful guest load leaves them as they are, and any failed load
     * hides them. footer is hidden whenever the error image is shown.
     */
    private LinearLayout llPrice, llVip, llVVip, footer;

    /**
     * Holds the coupon or points popup opened last. Both showPopup methods overwrite it, and the
     * success callbacks of applyCouponCode and applyPridePoints dismiss through it, so it has to
     * point at the popup that sent the request.
     */
    private Dialog popupDialog;
    private RecyclerView recyclerView;
    /**
     * Shared by the requests in this class. showpDialog does nothing while it is up, so a change
     * request and the reload it starts share one spinner. The reload's own callback, or an error
     * listener, takes it down.
     */
    private ProgressDialog pDialog;
    /**
     * Rows of the current cart as string maps keyed by the server's field names. Nested option
     * data (extwar, swap, selected, stores, subproducts) stays as raw JSON text for the adapter to
     * parse on each bind. The new adapter gets this very list, so the isQtyMore flags written
     * during binding are what the checkout click later reads.
     */
    private ArrayList<HashMap<String, String>> listCart = new ArrayList<HashMap<String, String>>();

    /**
     * Built anew on each successful guest load over the current listCart.
     */
    private MyGuestCartAdapter guestCartAdapter;
    /**
     * Built anew on each successful customer load that returns at least one row.
     */
    private MyCartAdapter cartAdapter;

    /**
     * couponCode "0" means no coupon is applied; it decides both the coupon button label and the
     * popup mode. couponDiscount is the discount with any leading minus removed. updateMessage is
     * set by a change request and toasted by the next successful load, which then clears it.
     * appliedPoints "0" means no reward points are applied.
     */
    private String couponCode = "0", couponDiscount = "0", updateMessage = "", appliedPoints = "0";

    /**
     * Store code that picks the currency prefix from three pairs of codes. It is re-read from
     * preferences before each use. A code outside the pairs leaves the affected labels with
     * whatever text they already had.
     */
    private String countryCode = "";

    /**
     * Builds the views, fonts and listeners only. The cart itself is fetched in onResume, which
     * also runs right after the first onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so the back key can't close it while a request is in flight; only
        // hidepDialog does.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Has to run before the getInstance calls below, in onResume and in the requests'
        // getParams.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_checkout_one);

        back = (ImageButton) findViewById(R.id.back);
        imgc1 = (ImageView) findViewById(R.id.imgc1);
        footer = (LinearLayout) findViewById(R.id.footer);
        llPrice = (LinearLayout) findViewById(R.id.llPrice);
        llVip = (LinearLayout) findViewById(R.id.llVip);
        llVVip = (LinearLayout) findViewById(R.id.llVVip);
        txtVIP = (TextView) findViewById(R.id.txtVIP);
        txtVVIP = (TextView) findViewById(R.id.txtVVIP);
        txtContinueShop = (TextView) findViewById(R.id.txtContinueShop);
        txtError = (ImageView) findViewById(R.id.txtError);
        txtCount = (TextView) findViewById(R.id.txtCount);
        txtCoupon = (TextView) findViewById(R.id.txtCoupon);

        txtCheckout = (TextView) findViewById(R.id.txtCheckout);
        txtApplyPoint = (TextView) findViewById(R.id.txtApplyPoint);

        txtTotalSaving = (TextView) findViewById(R.id.txtTotalSaving);
        txtTotalSavingValue = (TextView) findViewById(R.id.txtTotalSavingValue);
        txtTotalPrice = (TextView) findViewById(R.id.txtTotalPrice);
        txtDiscount = (TextView) findViewById(R.id.txtDiscount);
        txtDiscountValue = (TextView) findViewById(R.id.txtDiscountValue);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(Checkout1Activity.this);
        recyclerView.setLayoutManager(mLayoutManager);
        // The list takes no part in nested scrolling, so it passes no nested scroll events to a
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        // Kept hidden until a load succeeds; both success paths make it visible.
        llPrice.setVisibility(View.GONE);

        // Typefaces come from static fields of SplashActivity and are applied with whatever those
        // fields hold at this point.
        txtContinueShop.setTypeface(SplashActivity.fontRegular);
        txtCount.setTypeface(SplashActivity.fontBold);
        txtCoupon.setTypeface(SplashActivity.fontRegular);
        txtCheckout.setTypeface(SplashActivity.fontRegular);
        txtApplyPoint.setTypeface(SplashActivity.fontRegular);

        txtTotalSaving.setTypeface(SplashActivity.fontBold);
        txtTotalSavingValue.setTypeface(SplashActivity.fontRegular);
        txtTotalPrice.setTypeface(SplashActivity.fontRegular);
        txtDiscount.setTypeface(SplashActivity.fontBold);
        txtDiscountValue.setTypeface(SplashActivity.fontRegular);

        txtVIP.setTypeface(SplashActivity.fontSemiBold);
        txtVVIP.setTypeface(SplashActivity.fontSemiBold);

        // Store code 2 gets a back arrow turned half a turn and another header drawable. The row
        // holders of both adapters turn their imgChange button the same way.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
            imgc1.setImageResource(R.drawable.newcheckoutonear);
        }

        // The five clickable views share onClick, which branches on the view id.
        back.setOnClickListener(this);
        txtContinueShop.setOnClickListener(this);
        txtCoupon.setOnClickListener(this);
        txtCheckout.setOnClickListener(this);
        txtApplyPoint.setOnClickListener(this);

    }

    /**
     * Reloads on every return to the foreground. Changes made on other screens, such as logging in
     * from the guest cart or picking an address, therefore show up here without extra calls.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A logged-in user gets the customer cart by user id. Otherwise the guest cart is fetched
        // with the cart id and key saved by the previous guest load.
        if (PreferencesServices.getInstance().getLoginstatus())
            getCartData();
        else
            getGuestCartData();

    }

    /**
     * Fetches the logged-in customer's cart and redraws the screen: rows, totals, coupon and
     * points state, and the membership banners. Change requests call it while pDialog is already
     * showing, and this response handler closes the spinner at its end.
     */
    private void getCartData() {
        showpDialog();

        // No query string is added to this URL; the fields travel in the POST body built by
        // getParams.
        String url = "https://www.shop.example/api1/gcshoppingcart.php?";
        Log.e("URL", url);

        // Volley delivers both listeners on the main thread, so they update views directly.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("Response", response);
                // Replaced only now, so a failed reload leaves the shown cart for the checkout.
                listCart = new ArrayList<HashMap<String, String>>();
                boolean isSuccess;

                try {
                    JSONObject obj = new JSONObject(response);

                    // "success" is compared as text, so both a JSON true and the string "true"
                    // pass. A missing key throws and lands in the catch as a failure.
                    if (obj.getString("success").equals("true")) {
                        // Read before anything else; a missing key throws, and the whole response
                        // is treated as a failure. The flag is applied only after the banner
                        // logic, so it overrides every banner decision.
                        boolean hide_vip = obj.getBoolean("hide_vip");

                        // The cart id saved here is what the coupon, points, update and delivery
                        // requests send.
                        PreferencesServices.getInstance().setCartid(obj.getString("cartId"));
                        // getString returns the JSON text of a nested array as well as of a string
                        // value, so products parses either way.
                        JSONArray jsonArray = new JSONArray(obj.getString("products"));
                       // Reset on every load and set again below if any product's selected store
                       // starts with the express prefix.
                       PreferencesServices.getInstance().setDefaultShipping(false);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Each product becomes one map. The keys below are the names the
                            // adapter and the checkout click read, so renaming one here means
                            // renaming it there too.
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", jsonObject.getString("id"));
                            map.put("itemid", jsonObject.getString("itemid"));
                            map.put("sku", jsonObject.getString("sku"));
                            map.put("type", jsonObject.getString("type"));
                            map.put("name", jsonObject.getString("name"));
                            map.put("old-price", jsonObject.getString("old-price"));
                            map.put("price", jsonObject.getString("price"));
                            map.put("qty", jsonObject.getString("qty"));

                            // stock and is_free may be absent. The exception is swallowed, and the
                            // map simply lacks the key. Binding treats a missing is_free as not
                            // free.
                            try {
                                map.put("stock", jsonObject.getString("stock"));
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                            try {
                                map.put("is_free", jsonObject.getString("is_free"));
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                            map.put("small_image", jsonObject.getString("small_image"));
                            // Starts at "1". Binding lowers it to "0" when stock is below the
                            // quantity, and the checkout click refuses to proceed on "0".
                            map.put("isQtyMore", "1");
                            map.put("extwar", jsonObject.getString("extwar"));
                            map.put("selected", jsonObject.getString("selected"));
                            map.put("swap", jsonObject.getString("swap"));

                            map.put("stores", jsonObject.getString("stores"));
                            // A row whose selected store starts with "Express Delivery" marks
                            // express as the default shipping in preferences for later screens.
                            if (jsonObject.getString("selectedstore").startsWith("Express Delivery"))
                                PreferencesServices.getInstance().setDefaultShipping(true);
                            map.put("subproducts", jsonObject.getString("subproducts"));

                            // Keys with spaces are the server's field names kept verbatim. The
                            // row's radio buttons read these exact keys for their labels.
                            map.put("Standard Delivery", jsonObject.getString("Standard Delivery"));
                            map.put("Express Delivery", jsonObject.getString("Express Delivery"));
                            map.put("Express_Delivery_Avaialabel", jsonObject.getString("Express_Delivery_Avaialabel"));
                            map.put("standardstore", jsonObject.getString("standardstore"));
                            map.put("selectedstore", jsonObject.getString("selectedstore"));

                            listCart.add(map);
                        }
                        // The discount is shown unsigned: "-25.00" becomes "25.00", and "25.00"
                        // stays as it is. The same value is saved in couponDiscount for the coupon
                        // popup's summary line.
                        String dis;
                        if (obj.getString("coupon_discount").startsWith("-"))
                            dis = obj.getString("coupon_discount").substring(1);
                        else
                            dis = obj.getString("coupon_discount");

                        // The same three pairs of store codes choose the prefix everywhere in this
                        // class.
                        countryCode = PreferencesServices.getInstance().getCountryStoreCode();
                        if (countryCode.equals("s001") || countryCode.equals("s002")) {
                            txtTotalSavingValue.setText("AED " + obj.getString("subtotal"));
                            txtTotalPrice.setText("AED " + obj.getString("grandtotal"));
                            txtDiscountValue.setText("AED " + dis);
                        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                            txtTotalSavingValue.setText("QAR " + obj.getString("subtotal"));
                            txtTotalPrice.setText("QAR " + obj.getString("grandtotal"));
                            txtDiscountValue.setText("QAR " + dis);
                        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                            txtTotalSavingValue.setText("OMR " + obj.getString("subtotal"));
                            txtTotalPrice.setText("OMR " + obj.getString("grandtotal"));
                            txtDiscountValue.setText("OMR " + dis);
                        }

                        // A value of "0" switches the coupon button and popup to apply mode;
                        // anything else is shown as the applied code.
                        couponCode = obj.getString("coupon_code");
                        // reward_points is required, so a missing key fails the whole load.
                        // points_applied is optional and falls back to "0" in the catch below.
                        rewardPoints = obj.getString("reward_points");
						try {
                        appliedPoints = obj.getString("points_applied");
						}catch(JSONException e){
							appliedPoints = "0";
						}
                        // The points button appears when there is a non-zero balance. It also
                        // appears when the balance is non-empty and points are already applied, so
                        // they can be removed. For example, reward "0" with applied "50" shows it;
                        // reward "0" with applied "0" hides it.
                        if ((rewardPoints != null && !rewardPoints.isEmpty() && rewardPoints.length() > 0 && !rewardPoints.equals("0"))) {
                            txtApplyPoint.setVisibility(View.VISIBLE);
                        } else if ((rewardPoints != null && !rewardPoints.isEmpty() && rewardPoints.length() > 0 && !appliedPoints.equals("0"))) {
                            txtApplyPoint.setVisibility(View.VISIBLE);
                        } else
                            txtApplyPoint.setVisibility(View.GONE);

                        // Kept for the coupon popup, which shows it after the applied code.
                        couponDiscount = dis;

                        // For a user with an id whose stored flag is "1", both banners are hidden
                        // and the whole else block is skipped, including the cart-count update.
                        // The empty-list handling after the try still runs for these users.
                        if (PreferencesServices.getInstance().getUserid() != null && !PreferencesServices.getInstance().getUserid().isEmpty() && PreferencesServices.getInstance().getIsPride() != null && !PreferencesServices.getInstance().getIsPride().isEmpty() && PreferencesServices.getInstance().getIsPride().equals("1")) {
                            llVip.setVisibility(View.GONE);
                            llVVip.setVisibility(View.GONE);
                        } else {

                            // The stored cart count equals the number of rows parsed in this load.
                            PreferencesServices.getInstance().setCartcount("" + listCart.size());
                            // An empty product list shows the error image and hides the footer and
                            // both banners. The isSuccess block below reaches the same footer
                            // state from listCart.
                            if (jsonArray.length() == 0) {
                                txtError.setVisibility(View.VISIBLE);
                                footer.setVisibility(View.GONE);
                                llVip.setVisibility(View.GONE);
                                llVVip.setVisibility(View.GONE);
                            } else {
                                // Both banners start hidden, and the group rules below reveal
                                // them.
                                llVip.setVisibility(View.GONE);
                                llVVip.setVisibility(View.GONE);
                                // One pass per discount entry. Each pass rewrites the same texts,
                                // so the last entry's title is the one shown. With an empty array,
                                // the vip and vvip groups keep both banners hidden, since their
                                // rules sit inside this loop.
                                JSONArray discounts = new JSONArray(obj.getString("discount"));

                                for (int i = 0; i < discounts.length(); i++) {
                                    JSONObject jsonObject = discounts.getJSONObject(i);

                                    // Group names are matched case-insensitively, so "VVIP" and
                                    // "vvip" both take this branch.
                                    if (obj.getString("group").equalsIgnoreCase("vvip")) {
                                        llVip.setVisibility(View.VISIBLE);
                                        llVVip.setVisibility(View.VISIBLE);
                                        txtVVIP.setText(R.string.congratulation);
                                        txtVIP.setText(jsonObject.getString("title"));
                                    } else if (obj.getString("group").equalsIgnoreCase("vip")) {
                                        // For vip, a subtotal above membership2 shows only the
                                        // first banner, with the welcome text. Otherwise both
                                        // show: the second has the discount title, and the first
                                        // has the amount still to spend. With membership2 1000 and
                                        // subtotal 750.5, that amount is "249.50".
                                        if (obj.getDouble("subtotal") > obj.getDouble("membership2")) {
                                            txtVIP.setText(R.string.welcome_vvip);
                                            llVip.setVisibility(View.VISIBLE);
                                        } else {
                                            llVip.setVisibility(View.VISIBLE);
                                            llVVip.setVisibility(View.VISIBLE);
                                            txtVVIP.setText(jsonObject.getString("title"));
                                            double remaining = obj.getDouble("membership2") - obj.getDouble("subtotal");
                                            if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                                // Locale.US keeps a point as the decimal separator
                                                // whatever the device language.
                                                txtVIP.setText(getString(R.string.buy) + " AED " + String.format(Locale.US, "%.2f", remaining) + " " + getString(R.string.become_vvip));
                                            } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                                txtVIP.setText(getString(R.string.buy) + " QAR " + String.format(Locale.US, "%.2f", remaining) + " " + getString(R.string.become_vvip));
                                            } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                                txtVIP.setText(getString(R.string.buy) + " OMR " + String.format(Locale.US, "%.2f", remaining) + " " + getString(R.string.become_vvip));
                                            }
                                        }
                                    }
                                }

                                // The normal group is handled once, outside the discount loop, on
                                // three ranges of the subtotal against membership1 and
                                // membership2.
                                if (obj.getString("group").equalsIgnoreCase("normal")) {
                                    // Below membership1, the second banner shows the amount still
                                    // to spend and the first shows the extra-offer text. With
                                    // membership1 500 and subtotal 120, the amount is 380.00.
                                    if (obj.getDouble("subtotal") < obj.getDouble("membership1")) {
                                        double remaining = obj.getDouble("membership1") - obj.getDouble("subtotal");
                                        if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                            txtVVIP.setText(getString(R.string.buy) + " AED " + String.format(Locale.US, "%.2f", remaining) + " " + getString(R.string.more_become_vvip));
                                        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                            txtVVIP.setText(getString(R.string.buy) + " QAR " + String.format(Locale.US, "%.2f", remaining) + " " + getString(R.string.more_become_vvip));
                                        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                            txtVVIP.setText(getString(R.string.buy) + " OMR " + String.format(Locale.US, "%.2f", remaining) + " " + getString(R.string.more_become_vvip));
                                        }
                                        llVVip.setVisibility(View.VISIBLE);
                                        txtVIP.setText(R.string.vip_get_extra);
                                        llVip.setVisibility(View.VISIBLE);
                                    } else if ((obj.getDouble("subtotal") > obj.getDouble("membership1")) && (obj.getDouble("subtotal") < obj.getDouble("membership2"))) {
                                        llVip.setVisibility(View.VISIBLE);
                                        llVVip.setVisibility(View.VISIBLE);
                                        txtVVIP.setText(R.string.welcome_vip);
                                        double remaining = obj.getDouble("membership2") - obj.getDouble("subtotal");
                                        if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                            txtVIP.setText(getString(R.string.buy_more) + " AED " + String.format(Locale.US, "%.2f", remaining) + " " + getString(R.string.become_vvip));
                                        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                            txtVIP.setText(getString(R.string.buy_more) + " QAR " + String.format(Locale.US, "%.2f", remaining) + " " + getString(R.string.become_vvip));
                                        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                            txtVIP.setText(getString(R.string.buy_more) + " OMR " + String.format(Locale.US, "%.2f", remaining) + " " + getString(R.string.become_vvip));
                                        }
                                    } else {
                                        // Reached when the subtotal is at or above membership2,
                                        // and also when it equals membership1 exactly, since both
                                        // comparisons above are strict. Only the first banner
                                        // shows, with the welcome text.
                                        llVip.setVisibility(View.VISIBLE);
                                        txtVIP.setText(R.string.welcome_vvip);
                                    }
                                }
                            }
                        }
                        // Overrides every banner decision above, for all groups.
                        if (hide_vip) {
                            llVip.setVisibility(View.GONE);
                            llVVip.setVisibility(View.GONE);
                        }
                        // Set only after every required field has been read; a throw anywhere
                        // above skips this.
                        isSuccess = true;

                    } else {
                        isSuccess = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Checkout1Activity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    isSuccess = false;
                }
                // Toasts a change's message only after the reload succeeded, and clears it so a
                // later reload doesn't repeat it.
                if (isSuccess) {
                    if (!updateMessage.equalsIgnoreCase(""))
                        Toast.makeText(getApplicationContext(), updateMessage, Toast.LENGTH_SHORT).show();
                    updateMessage = "";

                    // Detaching first drops the old rows. A new adapter is then built over the new
                    // list rather than notifying the old one of changes.
                    recyclerView.setAdapter(null);
                    llPrice.setVisibility(View.VISIBLE);
                    if (listCart.isEmpty()) {
                        txtError.setVisibility(View.VISIBLE);
                        footer.setVisibility(View.GONE);
                    } else {
                        txtError.setVisibility(View.GONE);
                        footer.setVisibility(View.VISIBLE);

                        // "0" means no coupon; any other code switches the label to the applied
                        // wording.
                        if (couponCode.equalsIgnoreCase("0"))
                            txtCoupon.setText(R.string.apply_coupon);
                        else
                            txtCoupon.setText(R.string.coupon_applied);
                        cartAdapter = new MyCartAdapter(Checkout1Activity.this, listCart);
                        recyclerView.setAdapter(cartAdapter);
                    }
                } else {
                    // A failed or unsuccessful response empties the list view and hides the footer
                    // and both banners. The total labels are not reset.
                    recyclerView.setAdapter(null);
                    txtError.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.GONE);
                    llVip.setVisibility(View.GONE);
                    llVVip.setVisibility(View.GONE);
                }

                // Closes the spinner opened by this call or by the change request that started it.
                hidepDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is closed first so it doesn't stay up after a failure.
                hidepDialog();

                // Volley's NoConnectionError extends NetworkError, so it gets the first message.
                // Error types not listed leave message null.
                String message = null;
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }) {

            // Volley form-encodes this map as the POST body. lang carries the stored store code.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };

        // 30 seconds per attempt, with Volley's default one retry and backoff multiplier of 1. The
        // retry waits up to 60 seconds, so the error listener can fire about 90 seconds after the
        // call. On a timeout the POST can reach the server twice.
        int socketTimeout = 30000; // 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // The application-wide queue. These requests carry no tag, so nothing in this class
        // cancels them.
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(strReq);
    }

    /**
     * Fetches the guest cart by the saved cart id and key and redraws rows and totals. The
     * response returns the cart id and key again, and they are saved for the next guest request.
     */
    private void getGuestCartData() {
        showpDialog();

        String url = "https://www.shop.example/api1/guestcart.php?";
        Log.e("URL", url);

        // Replaced before the request goes out. Until the response arrives, listCart is empty
        // while the shown adapter keeps the list it was built with.
        listCart = new ArrayList<HashMap<String, String>>();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("guest", response);
                boolean isSuccess;

                try {
                    JSONObject obj = new JSONObject(response);

                    // Only the product parsing depends on success; the totals and ids below are
                    // read either way.
                    if (obj.getString("success").equals("true")) {
                        JSONArray jsonArray = new JSONArray(obj.getString("products"));

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", jsonObject.getString("id"));
                            map.put("itemid", jsonObject.getString("itemid"));
                            map.put("sku", jsonObject.getString("sku"));
                            map.put("type", jsonObject.getString("type"));
                            map.put("name", jsonObject.getString("name"));
                            map.put("old-price", jsonObject.getString("old-price"));
                            map.put("price", jsonObject.getString("price"));
                            map.put("qty", jsonObject.getString("qty"));
                            map.put("small_image", jsonObject.getString("small_image"));
                            // Unlike the customer path, stock is required here and is_free isn't
                            // read, so guest rows don't show the free badge.
                            map.put("stock", jsonObject.getString("stock"));
                            map.put("isQtyMore", "1");
                            map.put("extwar", jsonObject.getString("extwar"));
                            map.put("swap", jsonObject.getString("swap"));

                            map.put("Standard Delivery", jsonObject.getString("Standard Delivery"));
                            map.put("Express Delivery", jsonObject.getString("Express Delivery"));
                            map.put("selectedstore", jsonObject.getString("selectedstore"));
                            // Forced to "no", so binding greys out and disables express delivery
                            // on guest rows.
                            map.put("Express_Delivery_Avaialabel", "no");
                            map.put("selected", jsonObject.getString("selected"));
                            map.put("stores", jsonObject.getString("stores"));
                            map.put("subproducts", jsonObject.getString("subproducts"));
                            map.put("standardstore", jsonObject.getString("standardstore"));

                            listCart.add(map);
                        }

                        // The totals and ids are read next, after the flag is set; a throw there
                        // resets it to false.
                        isSuccess = true;

                    } else {
                        isSuccess = false;
                    }
                    // Runs whether or not success was "true". A missing cartid or key, or a
                    // missing total for one of the three store-code pairs, throws and makes the
                    // load a failure.
                    countryCode = PreferencesServices.getInstance().getCountryStoreCode();
                    String dis;
                    // The discount label is first given the raw save value and then overwritten
                    // with the unsigned one, so "-10.00" ends as "10.00". couponDiscount gets the
                    // same unsigned value.
                    if (countryCode.equals("s001") || countryCode.equals("s002")) {
                        txtTotalSavingValue.setText("AED " + obj.getString("subtotal"));
                        txtTotalPrice.setText("AED " + obj.getString("grandtotal"));
                        txtDiscountValue.setText("AED " + obj.getString("save"));
                        if (obj.getString("save").startsWith("-"))
                            dis = obj.getString("save").substring(1);
                        else
                            dis = obj.getString("save");

                        txtDiscountValue.setText("AED " + dis);
                        couponDiscount = dis;
                    } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                        txtTotalSavingValue.setText("QAR " + obj.getString("subtotal"));
                        txtTotalPrice.setText("QAR " + obj.getString("grandtotal"));
                        txtDiscountValue.setText("QAR " + obj.getString("save"));
                        if (obj.getString("save").startsWith("-"))
                            dis = obj.getString("save").substring(1);
                        else
                            dis = obj.getString("save");

                        txtDiscountValue.setText("QAR " + dis);
                        couponDiscount = dis;
                    } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                        txtTotalSavingValue.setText("OMR " + obj.getString("subtotal"));
                        txtTotalPrice.setText("OMR " + obj.getString("grandtotal"));
                        txtDiscountValue.setText("OMR " + obj.getString("save"));
                        if (obj.getString("save").startsWith("-"))
                            dis = obj.getString("save").substring(1);
                        else
                            dis = obj.getString("save");

                        txtDiscountValue.setText("OMR " + dis);
                        couponDiscount = dis;
                    }

                    // The cart count, cart id and key are saved even when success was not "true",
                    // as long as the fields parse.
                    PreferencesServices.getInstance().setCartcount("" + listCart.size());
                    PreferencesServices.getInstance().setCartid(obj.getString("cartid"));
                    PreferencesServices.getInstance().setCartKey(obj.getString("key"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    isSuccess = false;
                }

                // Same handling as the customer load, without coupon labels or banners.
                if (isSuccess) {

                    if (!updateMessage.equalsIgnoreCase(""))
                        Toast.makeText(getApplicationContext(), updateMessage, Toast.LENGTH_SHORT).show();
                    updateMessage = "";

                    recyclerView.setAdapter(null);
                    llPrice.setVisibility(View.VISIBLE);
                    if (listCart.isEmpty()) {
                        txtError.setVisibility(View.VISIBLE);
                        footer.setVisibility(View.GONE);
                    } else {
                        txtError.setVisibility(View.GONE);
                        footer.setVisibility(View.VISIBLE);

                        // The adapter gets listCart itself, so the isQtyMore flags set during
                        // binding land in the list the checkout click reads.
                        guestCartAdapter = new MyGuestCartAdapter(Checkout1Activity.this, listCart);
                        recyclerView.setAdapter(guestCartAdapter);
                    }
                } else {
                    recyclerView.setAdapter(null);
                    txtError.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.GONE);
                    llVip.setVisibility(View.GONE);
                    llVVip.setVisibility(View.GONE);
                }

                hidepDialog();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();

                String message = null;
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }) {

            // Sends the guest cart id and key that the previous guest load stored, plus the store
            // code.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("cartid", PreferencesServices.getInstance().getCartId());
                params.put("key", PreferencesServices.getInstance().getCartKey());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };

        int socketTimeout = 30000; // 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(strReq);
    }

    /**
     * Handles the five views registered in onCreate.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only closes this screen; the cart stays as the server holds it.
            case R.id.back:
                finish();
                break;

            // Logged-in users move on only with a non-empty cart whose simple rows are all in
            // stock. Guests are sent to the login screen instead.
            case R.id.txtCheckout:
                if (PreferencesServices.getInstance().getLoginstatus()) {
                    if (listCart.isEmpty())
                        Toast.makeText(Checkout1Activity.this, R.string.cart_empty, Toast.LENGTH_SHORT).show();
                    else {
                        boolean isInStock = true;
                        // Only rows of type simple are checked; bundle rows pass regardless of
                        // stock. isQtyMore is lowered only while a row is bound, so it reflects
                        // the rows the list has drawn.
                        for (int i = 0; i < listCart.size(); i++) {
                            if (listCart.get(i).get("type").equalsIgnoreCase("simple") && (listCart.get(i).get("stock").equalsIgnoreCase("0") || listCart.get(i).get("isQtyMore").equalsIgnoreCase("0"))) {
                                isInStock = false;
                                break;
                            }
                        }

                        if (isInStock) {
                            Intent i = new Intent(Checkout1Activity.this, Checkout2Activity.class);
                            startActivity(i);
                        } else {
                            Toast.makeText(Checkout1Activity.this, R.string.remove_out_stock_prod, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // The login screen receives isFrom "cartview", the same extra that the guest
                    // rows' delivery link sends.
                    Intent i = new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", "cartview");
                    startActivity(i);
                }
                break;

            case R.id.txtContinueShop:
                // NEW_TASK with CLEAR_TASK starts the home screen in a cleared task, so back from
                // there doesn't return to this screen.
                Intent i = new Intent(Checkout1Activity.this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                break;

            case R.id.txtCoupon:
                // Coupons need a logged-in user; guests get a plain alert with a single OK button.
                if (PreferencesServices.getInstance().getLoginstatus())
                    showPopupCouponCode();
                else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder
                            .setMessage("Please Login to apply coupon code")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                break;

            case R.id.txtApplyPoint:
                if (PreferencesServices.getInstance().getLoginstatus()) {

                    try {
                        Integer.parseInt(rewardPoints);
                    } catch (NumberFormatException e) {
                    }

                    // Opens the points popup for logged-in users; guests get a plain alert with a
                    // single OK button.
                    showPopupApplyPoints();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder
                            .setMessage("Please Login to apply reward points")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                break;

        }
    }

    /**
     * Opens the coupon popup in one of two modes decided by couponCode: entering a code to apply,
     * or showing the applied code with a button to remove it.
     */
    public void showPopupCouponCode() {
        // Stored in the field so applyCouponCode can dismiss it on success.
        popupDialog = new Dialog(Checkout1Activity.this);
        LayoutInflater inflater = (LayoutInflater) Checkout1Activity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_coupon, null);

        final TextView txtTitle = (TextView) popupView.findViewById(R.id.txtTitle);
        final EditText edtCouponCode = (EditText) popupView.findViewById(R.id.edtCouponCode);
        final TextView txtInvalidMsg = (TextView) popupView.findViewById(R.id.txtInvalidMsg);
        final TextView txtApply = (TextView) popupView.findViewById(R.id.txtApply);
        final TextView txtCancel = (TextView) popupView.findViewById(R.id.txtCancel);
        ImageButton imgCross = (ImageButton) popupView.findViewById(R.id.imgCross);

        txtTitle.setTypeface(SplashActivity.fontBold);
        edtCouponCode.setTypeface(SplashActivity.fontRegular);
        txtInvalidMsg.setTypeface(SplashActivity.fontRegular);
        txtApply.setTypeface(SplashActivity.fontSemiBold);
        txtCancel.setTypeface(SplashActivity.fontSemiBold);

        // Prepares the applied-coupon summary from couponCode and couponDiscount, such as "...
        // SAVE10 ... AED 25.00". Only the applied mode makes it visible. A failed request later
        // reuses this view for the server's message.
        countryCode = PreferencesServices.getInstance().getCountryStoreCode();
        if (countryCode.equals("s001") || countryCode.equals("s002")) {
            txtInvalidMsg.setText(getString(R.string.ur_coupon) + " " + couponCode + " " + getString(R.string.has_applied) + " AED " + couponDiscount);
        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
            txtInvalidMsg.setText(getString(R.string.ur_coupon) + " " + couponCode + " " + getString(R.string.has_applied) + " QAR " + couponDiscount);
        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
            txtInvalidMsg.setText(getString(R.string.ur_coupon) + " " + couponCode + " " + getString(R.string.has_applied) + " OMR " + couponDiscount);
        }

        // With no coupon, the field is editable and only Apply shows. With a coupon applied, the
        // field holds the code and can't take focus, and only the remove button shows.
        if (couponCode.equalsIgnoreCase("0")) {
            txtTitle.setText(R.string.apply_coupon1);
            txtCancel.setVisibility(View.GONE);
            txtApply.setVisibility(View.VISIBLE);
            edtCouponCode.setFocusable(true);
        } else {
            txtTitle.setText(R.string.coupon_detail);
            txtCancel.setVisibility(View.VISIBLE);
            txtInvalidMsg.setVisibility(View.VISIBLE);
            txtApply.setVisibility(View.GONE);
            edtCouponCode.setFocusable(false);
            edtCouponCode.setText(couponCode);
        }

        popupDialog.setCanceledOnTouchOutside(true);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout popupNumber = (RelativeLayout) popupView.findViewById(R.id.popup_bundle);
        // The popup root wraps its content with no margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0); // Left, Top, Right, Bottom
        popupNumber.setLayoutParams(layoutParams);
        popupDialog.setContentView(popupView);
        popupDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams1 = popupDialog.getWindow().getAttributes();

        popupDialog.getWindow().setAttributes(layoutParams1);
        // A transparent window background lets the popup layout draw its own shape.
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();

        // Added after the field was prefilled, so setting the applied code doesn't trigger it.
        // Later edits hide the message and the remove button.
        edtCouponCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                txtInvalidMsg.setVisibility(View.GONE);
                txtCancel.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDialog.dismiss();
            }
        });

        // An empty code is rejected locally. Otherwise the code is sent for applying, and the
        // message view passed along shows the server's reason if it fails.
        txtApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edtCouponCode.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), R.string.enter_coupon, Toast.LENGTH_SHORT).show();
                } else {
                    applyCouponCode(edtCouponCode.getText().toString(), true, txtInvalidMsg);
                }
            }
        });

        // Removes the applied coupon. The code text is checked for emptiness but not sent, since
        // getParams adds it only when applying.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edtCouponCode.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), R.string.enter_coupon, Toast.LENGTH_SHORT).show();
                } else {
                    applyCouponCode(edtCouponCode.getText().toString(), false, txtInvalidMsg);
                }
            }
        });
    }

    /**
     * Applies or removes a coupon on the current cart, then reloads the customer cart on success.
     * On failure the server's message is shown inside the popup and as a toast, and the popup
     * stays open.
     */
    private void applyCouponCode(final String code, final boolean apply, final TextView txtMessage) {
        showpDialog();
        // Cleared first so an earlier message can't be toasted by this request's reload.
        updateMessage = "";

        String url;
        // The apply flag picks between the apply endpoint and the delete endpoint.
        if (apply)
            url = "https://www.shop.example/api1/applyCoupen.php?";
        else
            url = "https://www.shop.example/api1/deletCoupen.php?";
        Log.e("URL", url);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("Response", response);

                try {
                    JSONObject obj = new JSONObject(response);

                    // On success pDialog stays up through getCartData. Its callback closes the
                    // spinner and toasts the message stored here.
                    if (obj.getString("success").equals("true")) {

                        updateMessage = obj.getString("message");
                        popupDialog.dismiss();
                        getCartData();

                    } else {
                        // The message view passed in from the popup shows the reason. The spinner
                        // is closed here, since no reload follows.
                        txtMessage.setVisibility(View.VISIBLE);
                        txtMessage.setText(obj.getString("message"));
                        hidepDialog();
                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hidepDialog();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();

                String message = null;
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("cartid", PreferencesServices.getInstance().getCartId());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                // The code is sent under the key "coupen" only when applying; removal needs just
                // the cart id and store code.
                if (apply)
                    params.put("coupen", code);

                Log.e("Params", params.toString());
                return params;
            }
        };

        int socketTimeout = 30000; // 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(strReq);
    }


    /**
     * Reward balance from the last customer load, as text, and "0" before any load. The points
     * popup shows it, and it decides whether the points button is visible.
     */
    String rewardPoints = "0";

    /**
     * Opens the points popup. It shows the balance and, when points are applied, how many, with
     * the field prefilled so the amount can be changed or removed.
     */
    public void showPopupApplyPoints() {
        popupDialog = new Dialog(Checkout1Activity.this);
        LayoutInflater inflater = (LayoutInflater) Checkout1Activity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_apply_points, null);

        final TextView txtTitle = (TextView) popupView.findViewById(R.id.txtTitle);
        final EditText edtCouponCode = (EditText) popupView.findViewById(R.id.edtCouponCode);
        final TextView txtInvalidMsg = (TextView) popupView.findViewById(R.id.txtInvalidMsg);
        final TextView txtAvailableMsg = (TextView) popupView.findViewById(R.id.txtAvailableMsg);
        final TextView txtApply = (TextView) popupView.findViewById(R.id.txtApply);
        final TextView txtCancel = (TextView) popupView.findViewById(R.id.txtCancel);
        ImageButton imgCross = (ImageButton) popupView.findViewById(R.id.imgCross);

        txtTitle.setTypeface(SplashActivity.fontBold);
        edtCouponCode.setTypeface(SplashActivity.fontRegular);
        txtInvalidMsg.setTypeface(SplashActivity.fontRegular);
        txtApply.setTypeface(SplashActivity.fontSemiBold);
        txtCancel.setTypeface(SplashActivity.fontSemiBold);

        // The applied-points line is filled in here but made visible only in the applied branch
        // below.
        txtInvalidMsg.setText(getString(R.string.ur_points) + " " + appliedPoints + " " + getString(R.string.point_has_applied));
        txtAvailableMsg.setText(getString(R.string.you_have) + " " + rewardPoints + " " + getString(R.string.credit_available));
        txtAvailableMsg.setVisibility(View.VISIBLE);

        // Both modes keep the field editable and both buttons visible. The applied mode also shows
        // the applied line and prefills the amount.
        if (appliedPoints.equalsIgnoreCase("0")) {
            txtTitle.setText(R.string.use_credit_amount);
            txtCancel.setVisibility(View.VISIBLE);
            txtApply.setVisibility(View.VISIBLE);
            edtCouponCode.setFocusable(true);
        } else {
            txtTitle.setText(R.string.use_credit_amount);
            txtCancel.setVisibility(View.VISIBLE);
            txtInvalidMsg.setVisibility(View.VISIBLE);
            txtApply.setVisibility(View.VISIBLE);
            edtCouponCode.setFocusable(true);
            edtCouponCode.setText(appliedPoints);
        }

        popupDialog.setCanceledOnTouchOutside(true);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout popupNumber = (RelativeLayout) popupView.findViewById(R.id.popup_bundle);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0); // Left, Top, Right, Bottom
        popupNumber.setLayoutParams(layoutParams);
        popupDialog.setContentView(popupView);
        popupDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams1 = popupDialog.getWindow().getAttributes();

        popupDialog.getWindow().setAttributes(layoutParams1);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();

        // Added after the prefill, so only the user's own edits hide the applied line.
        edtCouponCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                txtInvalidMsg.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupDialog.dismiss();
            }
        });

        // An empty amount is rejected locally. Otherwise it is sent with remove_points "0".
        txtApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edtCouponCode.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), R.string.enter_credit_amount, Toast.LENGTH_SHORT).show();
                } else {
                    applyPridePoints(edtCouponCode.getText().toString(), true, txtInvalidMsg);
                }
            }
        });

        // Removes points. An empty field sends "0" as the amount and a filled one sends its text,
        // with remove_points "1" in both cases.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edtCouponCode.getText().toString().equalsIgnoreCase("")) {
                    applyPridePoints("0", false, txtInvalidMsg);
                } else {
                    applyPridePoints(edtCouponCode.getText().toString(), false, txtInvalidMsg);
                }
            }
        });
    }

    /**
     * Posts an apply or removal of reward points and, on success, reloads the customer cart. The
     * appliedPoints value set here is replaced again by that reload, from points_applied in the
     * cart response.
     */
    void applyPridePoints(final String points, final boolean apply, final TextView txtMessage) {
        showpDialog();
        updateMessage = "";
        String url;
        url = "https://www.shop.example/api1/applyPoints.php?";

        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Subscribe", response);

                try {
                    JSONObject obj = new JSONObject(response);

                    if (obj.getString("success").equals("true")) {

                        updateMessage = obj.getString("message");
                        // Removing sets appliedPoints to "0". Applying takes points_applied from
                        // this response, or "0" if it's absent.
                        if (!apply) {
                            appliedPoints = "0";
                        } else {
                            try {
                                appliedPoints = obj.getString("points_applied");
                            } catch (JSONException e) {
                                appliedPoints = "0";
                            }
                        }
                        // Closes the popup opened last, which is the points popup when the request
                        // came from it. getCartData's callback closes the spinner later.
                        popupDialog.dismiss();
                        getCartData();

                    } else {
                        // The server's reason goes into the popup's applied-points line and a
                        // toast; the popup stays open.
                        txtMessage.setVisibility(View.VISIBLE);
                        txtMessage.setText(obj.getString("message"));
                        hidepDialog();
                        hidepDialog();
                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A response that doesn't parse only closes the spinner; the user sees no
                    // message.
                    e.printStackTrace();
                    e.toString();
                    hidepDialog();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();

                String message = null;
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    message = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("customer_id", PreferencesServices.getInstance().getUserid());
                params.put("cart_id", PreferencesServices.getInstance().getCartId());
                params.put("points", points);
                // remove_points is "1" for removal and "0" for applying; the amount is sent in
                // both cases.
                if (!apply) {
                    params.put("remove_points", "1");
                } else {
                    params.put("remove_points", "0");
                }


                Log.e("Params", params.toString());
                return params;
            }
        };

        int socketTimeout = 30000; // 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(strReq);
    }

    /**
     * Binds listCart rows for a logged-in customer. Each bind reparses the row's nested warranty,
     * swap, selection and store JSON into short-lived lists that the row's handlers capture. The
     * delivery, quantity, option and removal requests those handlers send end in getCartData on
     * success.
     */
    public class MyCartAdapter extends RecyclerView.Adapter<MyCartAdapter.MyViewHolder> {

        private ArrayList<HashMap<String, String>> mItems;
        private Context context;
        /**
         * Adapter-wide, so each bind overwrites them with the current row's ids. If a row's JSON
         * fails to parse, the previous row's ids stay.
         */
        String extwarID = "", swapID = "";

        /**
         * Looks up the row's views once, sets fonts, and makes the warranty and swap blocks
         * visible so binding can decide whether to hide them.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtRemove, txtProductName, txtMinus, txtQty, txtPlus, txtHowGet, txtExtWaranty, txtPrice, txtOutStock, txtQtyAvail;
            public TextView txtExtFor, txtRemoveExt, txtExtName, txtExtQty, txtExtValue, txtExtPrice;
            public TextView txtSwapFor, txtRemoveSwap, txtSwapName, txtSwapQty, txtSwapValue, txtSwapPrice;
            public TextView txtStoreName, txtChange, txtFree, txtPlusDisabled, txtMinusDisabled;
            public ImageView imgProduct, imgExt, imgSwap;
            public RelativeLayout llExtendedWaranty, rlExt, rlSwap, main;

            public TextView txtChangeDelivery;
            public RadioButton chkHomeDelivery, chkCollectStore, chkExpress;
            public RadioGroup rdoCart;


            public ImageButton imgChange;

            public MyViewHolder(View view) {
                super(view);

                rdoCart = (RadioGroup) view.findViewById(R.id.rdoCart);
                imgProduct = (ImageView) view.findViewById(R.id.imgProduct);
                imgExt = (ImageView) view.findViewById(R.id.imgExt);
                imgSwap = (ImageView) view.findViewById(R.id.imgSwap);
                imgChange = (ImageButton) view.findViewById(R.id.imgChange);
                txtRemove = (TextView) view.findViewById(R.id.txtRemove);
                txtProductName = (TextView) view.findViewById(R.id.txtProductName);
                txtMinus = (TextView) view.findViewById(R.id.txtMinus);
                txtQty = (TextView) view.findViewById(R.id.txtQty);
                txtPlus = (TextView) view.findViewById(R.id.txtPlus);
                txtHowGet = (TextView) view.findViewById(R.id.txtHowGet);
                txtExtWaranty = (TextView) view.findViewById(R.id.txtExtWaranty);
                txtPrice = (TextView) view.findViewById(R.id.txtPrice);
                txtOutStock = (TextView) view.findViewById(R.id.txtOutStock);
                txtQtyAvail = (TextView) view.findViewById(R.id.txtQtyAvail);

                txtExtFor = (TextView) view.findViewById(R.id.txtExtFor);
                txtRemoveExt = (TextView) view.findViewById(R.id.txtRemoveExt);
                txtExtName = (TextView) view.findViewById(R.id.txtExtName);
                txtExtQty = (TextView) view.findViewById(R.id.txtExtQty);
                txtExtValue = (TextView) view.findViewById(R.id.txtExtValue);
                txtExtPrice = (TextView) view.findViewById(R.id.txtExtPrice);

                txtSwapFor = (TextView) view.findViewById(R.id.txtSwapFor);
                txtRemoveSwap = (TextView) view.findViewById(R.id.txtRemoveSwap);
                txtSwapName = (TextView) view.findViewById(R.id.txtSwapName);
                txtSwapQty = (TextView) view.findViewById(R.id.txtSwapQty);
                txtSwapValue = (TextView) view.findViewById(R.id.txtSwapValue);
                txtSwapPrice = (TextView) view.findViewById(R.id.txtSwapPrice);

                txtStoreName = (TextView) view.findViewById(R.id.txtStoreName);
                txtChange = (TextView) view.findViewById(R.id.txtChange);
                txtFree = (TextView) view.findViewById(R.id.txtFree);
                txtPlusDisabled = (TextView) view.findViewById(R.id.txtPlusDisabled);
                txtMinusDisabled = (TextView) view.findViewById(R.id.txtMinusDisabled);

                txtChangeDelivery = (TextView) view.findViewById(R.id.txtChangeDelivery);

                chkHomeDelivery = (RadioButton) view.findViewById(R.id.chkHomeDelivery);
                chkCollectStore = (RadioButton) view.findViewById(R.id.chkCollectStore);
                chkExpress = (RadioButton) view.findViewById(R.id.chkExpress);

                llExtendedWaranty = (RelativeLayout) view.findViewById(R.id.llExtendedWaranty);

                rlExt = (RelativeLayout) view.findViewById(R.id.rlExt);
                rlSwap = (RelativeLayout) view.findViewById(R.id.rlSwap);

                main = (RelativeLayout) view.findViewById(R.id.main);

                txtRemove.setTypeface(SplashActivity.fontRegular);
                txtProductName.setTypeface(SplashActivity.fontBold);
                txtMinus.setTypeface(SplashActivity.fontRegular);
                txtQty.setTypeface(SplashActivity.fontRegular);
                txtPlus.setTypeface(SplashActivity.fontRegular);
                txtHowGet.setTypeface(SplashActivity.fontRegular);
                txtExtWaranty.setTypeface(SplashActivity.fontRegular);
                txtPrice.setTypeface(SplashActivity.fontBold);

                txtChange.setTypeface(SplashActivity.fontRegular);
                txtChangeDelivery.setTypeface(SplashActivity.fontRegular);
                chkHomeDelivery.setTypeface(SplashActivity.fontRegular);
                chkCollectStore.setTypeface(SplashActivity.fontRegular);
                chkExpress.setTypeface(SplashActivity.fontRegular);

                txtOutStock.setTypeface(SplashActivity.fontRegular);
                txtQtyAvail.setTypeface(SplashActivity.fontRegular);

                txtExtFor.setTypeface(SplashActivity.fontRegular);
                txtRemoveExt.setTypeface(SplashActivity.fontRegular);
                txtExtName.setTypeface(SplashActivity.fontRegular);
                txtExtQty.setTypeface(SplashActivity.fontRegular);
                txtExtValue.setTypeface(SplashActivity.fontRegular);
                txtExtPrice.setTypeface(SplashActivity.fontBold);

                txtSwapFor.setTypeface(SplashActivity.fontRegular);
                txtRemoveSwap.setTypeface(SplashActivity.fontRegular);
                txtSwapName.setTypeface(SplashActivity.fontSemiBold);
                txtSwapQty.setTypeface(SplashActivity.fontRegular);
                txtSwapValue.setTypeface(SplashActivity.fontRegular);
                txtSwapPrice.setTypeface(SplashActivity.fontBold);

                txtStoreName.setTypeface(SplashActivity.fontBold);

                txtFree.setTypeface(SplashActivity.fontSemiBold);
                txtPlusDisabled.setTypeface(SplashActivity.fontRegular);
                txtMinusDisabled.setTypeface(SplashActivity.fontRegular);

                rlExt.setVisibility(View.VISIBLE);
                rlSwap.setVisibility(View.VISIBLE);

                // Store code 2 turns the change arrow half a turn, as onCreate does for the back
                // button.
                if (PreferencesServices.getInstance().getStoreCode() == 2) {
                    imgChange.setRotation(180);
                }

            }
        }

        /**
         * Keeps the list it is given rather than a copy. The activity builds a new adapter on each
         * reload instead of changing this one's list.
         */
        public MyCartAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.context = context;
            this.mItems = items;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_my_cart, parent, false);

            return new MyViewHolder(itemView);
        }

        /**
         * Fills one row from its map: image, name, price, quantity, delivery choice, stock
         * warnings, and the warranty and swap blocks. It then wires the row's handlers to that map
         * and to the lists built here.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final HashMap<String, String> item = mItems.get(position);

            // Simple products fall back to the phone drawable while loading or on error; other
            // types use the cb drawable.
            if (item.get("type").equalsIgnoreCase("simple"))
                Picasso.with(context).load(item.get("small_image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgProduct);
            else
                Picasso.with(context).load(item.get("small_image")).error(R.drawable.cb).placeholder(R.drawable.cb).into(holder.imgProduct);
            holder.txtProductName.setText(item.get("name"));

            countryCode = PreferencesServices.getInstance().getCountryStoreCode();
            if (countryCode.equals("s001") || countryCode.equals("s002")) {
                holder.txtPrice.setText("AED " + item.get("price"));
            } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                holder.txtPrice.setText("QAR " + item.get("price"));
            } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                holder.txtPrice.setText("OMR " + item.get("price"));
            }

            // The same quantity feeds the main, warranty and swap counters.
            holder.txtQty.setText(item.get("qty"));
            holder.txtExtQty.setText(item.get("qty"));
            holder.txtSwapQty.setText(item.get("qty"));

            // An empty Standard Delivery label hides home delivery for this row.
            if (!item.get("Standard Delivery").equals("")) {
                holder.chkHomeDelivery.setVisibility(View.VISIBLE);
                holder.chkHomeDelivery.setText(item.get("Standard Delivery"));
            } else
                holder.chkHomeDelivery.setVisibility(View.GONE);
            holder.chkExpress.setText(item.get("Express Delivery"));

            // A free item hides both the active and the disabled plus and minus controls, so its
            // quantity can't be changed. The disabled pair stays invisible in both branches.
            if ((item.get("is_free") != null && !item.get("is_free").isEmpty() && item.get("is_free").equals("true"))) {
                holder.txtFree.setVisibility(View.VISIBLE);

                holder.txtMinusDisabled.setVisibility(View.INVISIBLE);
                holder.txtPlusDisabled.setVisibility(View.INVISIBLE);

                holder.txtMinus.setVisibility(View.INVISIBLE);
                holder.txtPlus.setVisibility(View.INVISIBLE);
            } else {
                holder.txtFree.setVisibility(View.GONE);

                holder.txtMinusDisabled.setVisibility(View.INVISIBLE);
                holder.txtPlusDisabled.setVisibility(View.INVISIBLE);

                holder.txtMinus.setVisibility(View.VISIBLE);
                holder.txtPlus.setVisibility(View.VISIBLE);
            }


            // Created per bind and captured by the handlers below, so a handler works with the
            // options as they were when the row was last bound.
            final ArrayList<HashMap<String, String>> listWaranty = new ArrayList<HashMap<String, String>>();
            final ArrayList<HashMap<String, String>> listSwap = new ArrayList<HashMap<String, String>>();
            final ArrayList<HashMap<String, String>> listSelected = new ArrayList<HashMap<String, String>>();

            final ArrayList<HashMap<String, String>> listStores = new ArrayList<HashMap<String, String>>();

            try {
                // The extwar object holds the warranty option's id, an image and its choices. A
                // missing key aborts the rest of this try, swap and stores included.
                JSONObject jsonObject = new JSONObject(item.get("extwar"));
                extwarID = jsonObject.getString("id");
                Picasso.with(context).load(jsonObject.getString("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgExt);
                JSONArray jsonArray = new JSONArray(jsonObject.getString("values"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject warranty = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", warranty.getString("id"));
                    map.put("title", warranty.getString("title"));
                    map.put("price", warranty.getString("price"));
                    listWaranty.add(map);
                }

                JSONObject swap = new JSONObject(item.get("swap"));
                swapID = swap.getString("id");
                Picasso.with(context).load(swap.getString("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgSwap);
                JSONArray swapValues = new JSONArray(swap.getString("values"));
                for (int i = 0; i < swapValues.length(); i++) {
                    JSONObject swapOption = swapValues.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", swapOption.getString("id"));
                    map.put("title", swapOption.getString("title"));
                    map.put("price", swapOption.getString("price"));
                    listSwap.add(map);
                }
                // Each selected option is an opid and opvalue pair. The pair whose opid equals the
                // warranty or swap id names the chosen choice by its id.
                JSONArray selectedOptions = new JSONArray(item.get("selected"));
                for (int i = 0; i < selectedOptions.length(); i++) {
                    JSONObject selectedOption = selectedOptions.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("opid", selectedOption.getString("opid"));
                    map.put("opvalue", selectedOption.getString("opvalue"));
                    listSelected.add(map);

                    if (extwarID.equalsIgnoreCase(selectedOption.getString("opid"))) {
                        for (int j = 0; j < listWaranty.size(); j++) {
                            if (selectedOption.getString("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                holder.txtExtName.setText(listWaranty.get(j).get("title") + " " + getString(R.string.forr) + " " + item.get("name"));

                                // The warranty price is multiplied by the row quantity and
                                // concatenated unformatted, so price "49.5" with qty "2" shows
                                // "AED 99.0".
                                double price = Double.parseDouble(listWaranty.get(j).get("price"));
                                double qty = Double.parseDouble(item.get("qty"));

                                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                    holder.txtExtPrice.setText("AED " + (price * qty));
                                } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                    holder.txtExtPrice.setText("QAR " + (price * qty));
                                } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                    holder.txtExtPrice.setText("OMR " + (price * qty));
                                }
                                // Matched against the localized OEM warranty string. Choosing it
                                // hides the warranty block and shows the chooser that lists the
                                // paid choices.
                                if (listWaranty.get(j).get("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
                                    holder.rlExt.setVisibility(View.GONE);
                                    holder.llExtendedWaranty.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    // Swap choices follow the same opid and opvalue match as the warranty.
                    if (swapID.equalsIgnoreCase(selectedOption.getString("opid"))) {
                        for (int j = 0; j < listSwap.size(); j++) {
                            if (selectedOption.getString("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                holder.txtSwapName.setText(R.string.swap_applied);
                                double price = Double.parseDouble(listSwap.get(j).get("price"));
                                double qty = Double.parseDouble(item.get("qty"));

                                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                    holder.txtSwapPrice.setText("AED " + (price * qty));
                                } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                    holder.txtSwapPrice.setText("QAR " + (price * qty));
                                } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                    holder.txtSwapPrice.setText("OMR " + (price * qty));
                                }
                                // Choosing the "don't want swap" entry, compared with the
                                // localized string, hides the swap block.
                                if (listSwap.get(j).get("title").equalsIgnoreCase(getString(R.string.dont_want_swap))) {
                                    holder.rlSwap.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                JSONArray stores = new JSONArray(item.get("stores"));
                for (int i = 0; i < stores.length(); i++) {
                    JSONObject store = stores.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", store.getString("id"));
                    map.put("storelocatorid", store.getString("storelocatorid"));
                    map.put("title", store.getString("title"));
                    listStores.add(map);

                    // The store whose storelocatorid equals the row's selected store has its title
                    // shown.
                    if (item.get("selectedstore").equalsIgnoreCase(store.getString("storelocatorid"))) {
                        holder.txtStoreName.setVisibility(View.VISIBLE);
                        holder.txtStoreName.setText(store.getString("title"));
                    }
                }
                // No warranty choices hide both warranty views, no swap choices hide the swap
                // block, and no stores hide the collect-in-store option.
                if (listWaranty.isEmpty()) {
                    holder.rlExt.setVisibility(View.GONE);
                    holder.llExtendedWaranty.setVisibility(View.GONE);
                }
                if (listSwap.isEmpty())
                    holder.rlSwap.setVisibility(View.GONE);
                if (listStores.isEmpty())
                    holder.chkCollectStore.setVisibility(View.GONE);
            } catch (JSONException je) {
                // A parse error stops the remaining steps of the block above. Lists keep what was
                // filled so far, and the visibility rules after the failing step are not applied.
                je.printStackTrace();
            }
            // The ids of this row, for its quantity handlers.
            final String rowExtwarID = extwarID, rowSwapID = swapID;

            // The selected store decides the radio. A "Standard Delivery" prefix checks home
            // delivery if it is offered, and an "Express Delivery" prefix checks express. Anything
            // else is taken as a store locator id and checks collect in store, with the store name
            // shown.
            if (item.get("selectedstore").startsWith("Standard Delivery")) {
                if (!item.get("Standard Delivery").equals(""))
                    holder.chkHomeDelivery.setChecked(true);
                holder.txtStoreName.setVisibility(View.GONE);
            } else if (item.get("selectedstore").startsWith("Express Delivery")) {
                holder.chkExpress.setChecked(true);
                holder.txtStoreName.setVisibility(View.GONE);
            } else {
                holder.chkCollectStore.setChecked(true);
                holder.txtStoreName.setVisibility(View.VISIBLE);
            }

            // Unavailable express is greyed, struck through and made unclickable. setPaintFlags
            // replaces the view's paint flags with just the strike-through.
            if (item.get("Express_Delivery_Avaialabel").equalsIgnoreCase("no")) {
                holder.chkExpress.setTextColor(getResources().getColor(R.color.colorTab));
                holder.chkExpress.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.chkExpress.setClickable(false);
            } else {
                holder.chkExpress.setTextColor(getResources().getColor(R.color.black));
                holder.chkExpress.setClickable(true);
            }

            // Only simple products show the out-of-stock label, and only on a stock of exactly
            // "0".
            if (item.get("type").equalsIgnoreCase("simple")) {
                if (item.get("stock").equalsIgnoreCase("0"))
                    holder.txtOutStock.setVisibility(View.VISIBLE);
                else
                    holder.txtOutStock.setVisibility(View.GONE);
            } else {
                holder.txtOutStock.setVisibility(View.GONE);
            }

            // Stock and the shown quantity are parsed as integers. A shortfall shows the available
            // amount and sets isQtyMore to "0" for the checkout check; stock 2 with quantity 3
            // shows the line with 2.
            if (item.get("type").equalsIgnoreCase("simple")) {
                int stock = Integer.parseInt(item.get("stock")), qty = Integer.parseInt(holder.txtQty.getText().toString());
                if (stock < qty) {
                    holder.txtQtyAvail.setVisibility(View.VISIBLE);
                    holder.txtQtyAvail.setText(getString(R.string.avail_qty) + " " + item.get("stock"));
                    item.put("isQtyMore", "0");
                } else
                    holder.txtQtyAvail.setVisibility(View.GONE);
            } else {
                holder.txtQtyAvail.setVisibility(View.GONE);
            }

            // Home delivery sends "Standard Delivery-" plus the row's standard store as the store
            // id.
            holder.chkHomeDelivery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String storeText = "Standard Delivery-" + item.get("standardstore");
                    setQuickNCollet(item.get("itemid"), item.get("id"), storeText);
                }
            });

            // Unavailable express is unchecked and the list rebound, which restores the radio from
            // the row's data. Otherwise the store id is "Express Delivery-" plus the availability
            // value.
            holder.chkExpress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.get("Express_Delivery_Avaialabel").equalsIgnoreCase("no")) {
                        holder.chkExpress.setChecked(false);
                        notifyDataSetChanged();
                    } else {
                        setQuickNCollet(item.get("itemid"), item.get("id"), "Express Delivery-" + item.get("Express_Delivery_Avaialabel"));
                    }
                }
            });

            // Collect in store opens the store picker. The radio stays checked until a store is
            // chosen or the picker is cancelled.
            holder.chkCollectStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupQuickCollect(listStores, item);
                }
            });


            // Opens address selection; onResume reloads the cart when the user comes back.
            holder.txtChangeDelivery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, AddressSelectionActivity.class));
                }
            });

            // Opens the warranty chooser with the row's captured lists, SKU, quantity and
            // position.
            holder.llExtendedWaranty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupExtended(listWaranty, listSelected, listSwap, item.get("sku"), item.get("qty"), position);
                }
            });

            // Decrements unless the shown quantity is "1". The new value comes from the map, not
            // from the label, so with "3" in the map two quick taps both send 2.
            holder.txtMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!holder.txtQty.getText().toString().equalsIgnoreCase("1")) {
                        int newQty = Integer.parseInt(item.get("qty")) - 1;
                        // The label changes before the server answers. A failed update rebinds the
                        // row and restores the map's value.
                        holder.txtQty.setText(newQty + "");

                        // "0" in these four values means no option. The loop below fills in the
                        // row's current warranty and swap choices so the update keeps them.
                        String extId = "0", extVal = "0", swapId = "0", swapVal = "0";

                        for (int i = 0; i < listSelected.size(); i++) {
                            if (rowExtwarID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listWaranty.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                        extId = listSelected.get(i).get("opid");
                                        extVal = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }
                            if (rowSwapID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listSwap.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                        swapId = listSelected.get(i).get("opid");
                                        swapVal = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }
                        }
                        updateCartQty(item.get("sku"), newQty, extId, extVal, swapId, swapVal, item.get("itemid"));
                    }
                }
            });

            // Increments only while stock covers the shown quantity plus one. Stock 4 with
            // quantity 3 sends 4; stock 4 with quantity 4 shows the not-available toast.
            holder.txtPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int stock = Integer.parseInt(item.get("stock")), qty = Integer.parseInt(holder.txtQty.getText().toString());
                    if (stock >= qty + 1) {
                        int newQty = Integer.parseInt(item.get("qty")) + 1;
                        holder.txtQty.setText(newQty + "");

                        String extId = "0", extVal = "0", swapId = "0", swapVal = "0";
                        for (int i = 0; i < listSelected.size(); i++) {
                            if (rowExtwarID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listWaranty.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                        extId = listSelected.get(i).get("opid");
                                        extVal = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }
                            if (rowSwapID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listSwap.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                        swapId = listSelected.get(i).get("opid");
                                        swapVal = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }
                        }
                        updateCartQty(item.get("sku"), newQty, extId, extVal, swapId, swapVal, item.get("itemid"));
                    } else
                        Toast.makeText(context, R.string.qty_not_avail, Toast.LENGTH_SHORT).show();
                }
            });

            // Asks for confirmation before removing the row's item id.
            holder.txtRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setTitle(getResources().getString(R.string.remove) + "?")
                            .setMessage(R.string.remove_cart).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            removeCart(item.get("itemid"), position);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            });

            // Switches the warranty to the OEM choice while keeping the current swap. The ids are
            // reparsed from the row's map at this position rather than taken from the adapter
            // fields.
            holder.txtRemoveExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String extWar = "", swapWar = "";
                    try {
                        JSONObject jsonObject = new JSONObject(mItems.get(position).get("extwar"));
                        extWar = jsonObject.getString("id");

                        JSONObject swap = new JSONObject(mItems.get(position).get("swap"));
                        swapWar = swap.getString("id");

                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                    // The OEM lookup sits inside the loop over selected options, so a row with no
                    // selected options sends all four values as "0".
                    String extId = "0", extVal = "0", swapId = "0", swapVal = "0";
                    for (int i = 0; i < listSelected.size(); i++) {
                        for (int j = 0; j < listWaranty.size(); j++) {
                            if (listWaranty.get(j).get("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
                                extVal = listWaranty.get(j).get("id");
                                extId = extWar;
                            }
                        }
                        if (swapWar.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                            for (int j = 0; j < listSwap.size(); j++) {
                                if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                    swapId = listSelected.get(i).get("opid");
                                    swapVal = listSelected.get(i).get("opvalue");
                                }
                            }
                        }
                    }

                    updateCartQty(item.get("sku"), Integer.parseInt(item.get("qty")), extId, extVal, swapId, swapVal, item.get("itemid"));
                }
            });

            // Switches the swap to the "don't want swap" choice while keeping the current warranty
            // choice.
            holder.txtRemoveSwap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String extWar = "", swapWar = "";
                    try {
                        JSONObject jsonObject = new JSONObject(mItems.get(position).get("extwar"));
                        extWar = jsonObject.getString("id");

                        JSONObject swap = new JSONObject(mItems.get(position).get("swap"));
                        swapWar = swap.getString("id");

                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    String extId = "0", extVal = "0", swapId = "0", swapVal = "0";
                    for (int i = 0; i < listSelected.size(); i++) {
                        if (extWar.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                            for (int j = 0; j < listWaranty.size(); j++) {
                                if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                    extId = listSelected.get(i).get("opid");
                                    extVal = listSelected.get(i).get("opvalue");
                                }
                            }
                        }
                        // This lookup doesn't depend on the selected entry. As in the warranty
                        // removal, nothing is set when there are no selected options.
                        for (int j = 0; j < listSwap.size(); j++) {
                            if (listSwap.get(j).get("title").equalsIgnoreCase(getString(R.string.dont_want_swap))) {
                                swapVal = listSwap.get(j).get("id");
                                swapId = swapWar;
                            }
                        }

                    }
                    updateCartQty(item.get("sku"), Integer.parseInt(item.get("qty")), extId, extVal, swapId, swapVal, item.get("itemid"));
                }
            });

            // Tapping the row opens the product page for a simple item, or the bundle view with
            // the raw subproducts JSON for any other type.
            holder.main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.get("type").equalsIgnoreCase("simple")) {
                        // Only the part before the first hyphen is passed as the SKU. "ABC-12-X"
                        // gives "ABC", and a SKU without a hyphen is passed whole.
                        String[] skuParts = item.get("sku").split("-");
                        Intent intent = new Intent(getApplicationContext(), ProductViewActivity.class).putExtra("productid", item.get("id")).putExtra("sku", skuParts[0])
                                .putExtra("type", item.get("type"));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), CartBundleViewActivity.class).putExtra("subproducts", item.get("subproducts"));
                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * Changes the delivery choice of one cart item and reloads the customer cart on success.
         * On failure the rows are rebound, so the radio goes back to the stored choice.
         */
        private void setQuickNCollet(String itemId, String prodId, String storeId) {
            showpDialog();
            updateMessage = "";
            // Sent as a GET with a query string. Only the store id is URI-encoded, since it can
            // hold text such as "Standard Delivery-" with a space.
            String url = "https://www.shop.example/api1/clickncollect.php?itemid=" + itemId + "&productid=" + prodId + "&storeid=" + Uri.encode(storeId);
            Log.e("url", url);
            // A JsonObjectRequest, so a body that isn't JSON reaches the error listener as a
            // ParseError rather than the catch below.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url,
                    null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.e("Click Collect", response.toString());

                    try {
                        // This endpoint reports "status": "success" rather than the "success" flag
                        // the others use. getCartData only queues its request, so the message
                        // stored next is in place when the reload's response toasts it.
                        if ((response.getString("status")).equals("success")) {
                            getCartData();
                            updateMessage = response.getString("message");
                        } else {
                            // Rebinding drops the radio the user just checked.
                            hidepDialog();
                            notifyDataSetChanged();
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hidepDialog();
                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hidepDialog();
                    notifyDataSetChanged();
                    String message = null;
                    if (error instanceof NetworkError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ServerError) {
                        message = "The server could not be found. Please try again after some time!!";
                    } else if (error instanceof AuthFailureError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ParseError) {
                        message = "Parsing error! Please try again after some time!!";
                    } else if (error instanceof NoConnectionError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof TimeoutError) {
                        message = "Connection TimeOut! Please check your internet connection.";
                    }

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
            int socketTimeout = 30000; // 30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjReq.setRetryPolicy(policy);
            // Queued with a tag through the application helper, unlike the POST requests, which go
            // straight to the queue.
            EmaxApplication.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
        }


        /**
         * Lists the row's warranty choices except OEM, each with its price. The picked one is sent
         * together with the row's current swap choice at the row's quantity.
         */
        private void showPopupExtended(final ArrayList<HashMap<String, String>> listWaranty, final ArrayList<HashMap<String, String>> listSelected, final ArrayList<HashMap<String, String>> listSwap, final String sku, final String qty, final int pos) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_extended_waranty_data);
            LinearLayout llExtenData = (LinearLayout) dialog.findViewById(R.id.llExtenData);
            TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(SplashActivity.fontBold);

            for (int k = 0; k < listWaranty.size(); k++) {
                // OEM is left out here because the row's remove link switches back to it.
                if (!listWaranty.get(k).get("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
                    LayoutInflater inflater1 = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View view1 = inflater1.inflate(R.layout.row_category, null);
                    TextView txtCat = (TextView) view1.findViewById(R.id.txtCat);

                    countryCode = PreferencesServices.getInstance().getCountryStoreCode();
                    if (countryCode.equals("s001") || countryCode.equals("s002")) {
                        txtCat.setText(listWaranty.get(k).get("title") + " + AED " + listWaranty.get(k).get("price"));
                    } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                        txtCat.setText(listWaranty.get(k).get("title") + " + QAR " + listWaranty.get(k).get("price"));
                    } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                        txtCat.setText(listWaranty.get(k).get("title") + " + OMR " + listWaranty.get(k).get("price"));
                    }
                    txtCat.setTextColor(getResources().getColor(R.color.black));
                    txtCat.setTypeface(SplashActivity.fontRegular);

                    final int finalI = k;
                    view1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            String extWar = "", swapWar = "";
                            try {
                                JSONObject jsonObject = new JSONObject(mItems.get(pos).get("extwar"));
                                extWar = jsonObject.getString("id");

                                JSONObject swap = new JSONObject(mItems.get(pos).get("swap"));
                                swapWar = swap.getString("id");

                            } catch (JSONException je) {
                                je.printStackTrace();
                            }

                            String extId = "0", extVal = "0", swapId = "0", swapVal = "0";
                            for (int i = 0; i < listSelected.size(); i++) {
                                // The picked choice is set inside the loop over selected options.
                                // With no selected options the update sends "0" for both warranty
                                // values, and the pick has no effect.
                                extVal = listWaranty.get(finalI).get("id");

                                if (swapWar.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                    for (int j = 0; j < listSwap.size(); j++) {
                                        if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                            swapId = listSelected.get(i).get("opid");
                                            swapVal = listSelected.get(i).get("opvalue");
                                        }
                                    }
                                }
                                extId = extWar;
                            }
                            // The item id is read from the map at the captured position.
                            updateCartQty(sku, Integer.parseInt(qty), extId, extVal, swapId, swapVal, mItems.get(pos).get("itemid"));
                            dialog.dismiss();
                        }
                    });
                    llExtenData.addView(view1);
                }
            }
            dialog.show();
        }

        /**
         * Shows the item's pickup stores in a reused popup layout and ticks the current one.
         * Tapping a store sends it as the new delivery choice.
         */
        private void showPopupQuickCollect(final ArrayList<HashMap<String, String>> listStores, final HashMap<String, String> item) {

            final Dialog popupDialog1 = new Dialog(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView1 = inflater.inflate(R.layout.popup_talk_us, null);

            final TextView txtHeader = (TextView) popupView1.findViewById(R.id.txtHeader);
            final ImageView imgClose = (ImageView) popupView1.findViewById(R.id.close);
            ListView listNumber = (ListView) popupView1.findViewById(R.id.listNumber);
            LinearLayout llView = (LinearLayout) popupView1.findViewById(R.id.llView);
            // Store rows go into llView. The layout's close icon is hidden, so the user cancels by
            // touching outside or pressing back.
            llView.setVisibility(View.VISIBLE);

            txtHeader.setTypeface(SplashActivity.fontBold);
            imgClose.setVisibility(View.GONE);
            txtHeader.setText(R.string.select_store_pick);

            popupDialog1.setCanceledOnTouchOutside(true);
            popupDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout popupNumber = (RelativeLayout) popupView1.findViewById(R.id.popupNumber);

            popupNumber.setPadding(0, 0, 0, 0); //left, top, right, bottom
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0); // Left, Top, Right, Bottom
            popupNumber.setLayoutParams(layoutParams);
            popupDialog1.setContentView(popupView1);
            popupDialog1.getWindow().setGravity(Gravity.CENTER);
            WindowManager.LayoutParams layoutParams1 = popupDialog1.getWindow().getAttributes();

            popupDialog1.getWindow().setAttributes(layoutParams1);
            popupDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupDialog1.show();

            for (int i = 0; i < listStores.size(); i++) {
                LayoutInflater inflater1 = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view1 = inflater1.inflate(R.layout.spinner_item, null);
                ImageView imgTick = (ImageView) view1.findViewById(R.id.imgTick);
                TextView txtSpinner = (TextView) view1.findViewById(R.id.spinnertext);
                txtSpinner.setTypeface(SplashActivity.fontRegular);
                txtSpinner.setText(listStores.get(i).get("title"));

                // The tick marks the store whose locator id equals the row's selected store.
                if (item.get("selectedstore").equalsIgnoreCase(listStores.get(i).get("storelocatorid"))) {
                    imgTick.setImageResource(R.drawable.tick);
                    imgTick.setVisibility(View.VISIBLE);
                } else {
                    imgTick.setVisibility(View.GONE);
                }
                llView.addView(view1);

                final int finalI = i;
                view1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the store's locator id, which later binds match against
                        // selectedstore.
                        setQuickNCollet(item.get("itemid"), item.get("id"), listStores.get(finalI).get("storelocatorid"));
                        popupDialog1.dismiss();
                    }
                });
            }
            // Cancelling rebinds the rows so the collect radio goes back to the stored choice.
            // Dismissing after a pick doesn't fire this listener.
            popupDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Posts the row's SKU, item id and new quantity together with the warranty pair (opid1,
         * opvalue1) and the swap pair (opid2, opvalue2); "0" in a pair means none. Quantity
         * changes and option changes both go through here.
         */
        private void updateCartQty(final String sku, final int qty, final String extId, final String extVal, final String swapId, final String swapVal, final String itemId) {

            showpDialog();
            updateMessage = "";

            String url = "https://www.shop.example/api1/updateCartItem.php?";
            Log.e("URL", url);

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.e("update", response);

                    try {
                        JSONObject obj = new JSONObject(response);

                        // Success reloads the cart, which rebuilds the rows from server data.
                        if (obj.getString("success").equals("true")) {
                            getCartData();
                            updateMessage = obj.getString("message");
                        } else {
                            // Failure rebinds the rows from their maps, undoing the optimistic
                            // quantity label.
                            hidepDialog();
                            notifyDataSetChanged();
                            Toast.makeText(context, obj.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hidepDialog();
                        notifyDataSetChanged();
                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    hidepDialog();
                    notifyDataSetChanged();

                    String message = null;
                    if (error instanceof NetworkError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ServerError) {
                        message = "The server could not be found. Please try again after some time!!";
                    } else if (error instanceof AuthFailureError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ParseError) {
                        message = "Parsing error! Please try again after some time!!";
                    } else if (error instanceof NoConnectionError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof TimeoutError) {
                        message = "Connection TimeOut! Please check your internet connection.";
                    }

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("cartid", PreferencesServices.getInstance().getCartId());
                    params.put("sku", sku);
                    params.put("qty", String.valueOf(qty));
                    params.put("item_id", itemId);
                    params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                    params.put("opid1", extId);
                    params.put("opvalue1", extVal);
                    params.put("opid2", swapId);
                    params.put("opvalue2", swapVal);

                    Log.e("Params", params.toString());
                    return params;
                }
            };

            int socketTimeout = 30000; // 30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            strReq.setRetryPolicy(policy);
            RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
            requestQueue.add(strReq);
        }

        /**
         * Removes an item by its item id, sent with the customer id and store code, and reloads
         * the customer cart on success.
         */
        private void removeCart(final String itemId, final int i) {
            showpDialog();
            updateMessage = "";

            String url = "https://www.shop.example/api1/removeCartItem.php?";
            Log.e("URL", url);

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.e("Remove", response);

                    try {
                        JSONObject obj = new JSONObject(response);

                        // The server's message is toasted by the reload. A refusal is toasted
                        // here, and the rows stay as they are.
                        if (obj.getString("success").equals("true")) {
                            getCartData();
                            updateMessage = obj.getString("message");
                        } else {
                            hidepDialog();
                            Toast.makeText(context, obj.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hidepDialog();
                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    hidepDialog();

                    String message = null;
                    if (error instanceof NetworkError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ServerError) {
                        message = "The server could not be found. Please try again after some time!!";
                    } else if (error instanceof AuthFailureError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ParseError) {
                        message = "Parsing error! Please try again after some time!!";
                    } else if (error instanceof NoConnectionError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof TimeoutError) {
                        message = "Connection TimeOut! Please check your internet connection.";
                    }

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("item_id", itemId);
                    params.put("customerid", PreferencesServices.getInstance().getUserid());
                    params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());

                    Log.e("remove", params.toString());
                    return params;
                }
            };

            int socketTimeout = 30000; // 30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            strReq.setRetryPolicy(policy);
            RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
            requestQueue.add(strReq);
        }

        /**
         * Counts the list the adapter was built with.
         */
        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }


    /**
     * Binds guest cart rows. It follows MyCartAdapter but reloads through getGuestCartData, takes
     * quantity and SKU from the row's map, removes items without a customer id, and routes the
     * delivery link to login.
     */
    public class MyGuestCartAdapter extends RecyclerView.Adapter<MyGuestCartAdapter.MyViewHolder> {

        private ArrayList<HashMap<String, String>> mItems;
        private Context context;
        /**
         * Overwritten on each bind, as in the customer adapter.
         */
        String extwarID = "", swapID = "";

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtRemove, txtProductName, txtMinus, txtQty, txtPlus, txtHowGet, txtExtWaranty, txtPrice, txtOutStock, txtQtyAvail;
            public TextView txtExtFor, txtRemoveExt, txtExtName, txtExtQty, txtExtValue, txtExtPrice;
            public TextView txtSwapFor, txtRemoveSwap, txtSwapName, txtSwapQty, txtSwapValue, txtSwapPrice;
            public TextView txtStoreName, txtChange, txtFree, txtPlusDisabled, txtMinusDisabled;

            public TextView txtChangeDelivery;
            public RadioButton chkHomeDelivery, chkCollectStore, chkExpress;
            public RadioGroup rdoCart;
            public ImageView imgProduct, imgExt, imgSwap;
            public RelativeLayout llExtendedWaranty, rlExt, rlSwap, main;
            public ImageButton imgChange;

            public MyViewHolder(View view) {
                super(view);

                rdoCart = (RadioGroup) view.findViewById(R.id.rdoCart);

                imgProduct = (ImageView) view.findViewById(R.id.imgProduct);
                imgExt = (ImageView) view.findViewById(R.id.imgExt);
                imgSwap = (ImageView) view.findViewById(R.id.imgSwap);
                imgChange = (ImageButton) view.findViewById(R.id.imgChange);
                txtRemove = (TextView) view.findViewById(R.id.txtRemove);
                txtProductName = (TextView) view.findViewById(R.id.txtProductName);
                txtMinus = (TextView) view.findViewById(R.id.txtMinus);
                txtQty = (TextView) view.findViewById(R.id.txtQty);
                txtPlus = (TextView) view.findViewById(R.id.txtPlus);
                txtHowGet = (TextView) view.findViewById(R.id.txtHowGet);
                txtExtWaranty = (TextView) view.findViewById(R.id.txtExtWaranty);
                txtPrice = (TextView) view.findViewById(R.id.txtPrice);
                txtOutStock = (TextView) view.findViewById(R.id.txtOutStock);
                txtQtyAvail = (TextView) view.findViewById(R.id.txtQtyAvail);

                txtExtFor = (TextView) view.findViewById(R.id.txtExtFor);
                txtRemoveExt = (TextView) view.findViewById(R.id.txtRemoveExt);
                txtExtName = (TextView) view.findViewById(R.id.txtExtName);
                txtExtQty = (TextView) view.findViewById(R.id.txtExtQty);
                txtExtValue = (TextView) view.findViewById(R.id.txtExtValue);
                txtExtPrice = (TextView) view.findViewById(R.id.txtExtPrice);

                txtSwapFor = (TextView) view.findViewById(R.id.txtSwapFor);
                txtRemoveSwap = (TextView) view.findViewById(R.id.txtRemoveSwap);
                txtSwapName = (TextView) view.findViewById(R.id.txtSwapName);
                txtSwapQty = (TextView) view.findViewById(R.id.txtSwapQty);
                txtSwapValue = (TextView) view.findViewById(R.id.txtSwapValue);
                txtSwapPrice = (TextView) view.findViewById(R.id.txtSwapPrice);

                txtStoreName = (TextView) view.findViewById(R.id.txtStoreName);
                txtChange = (TextView) view.findViewById(R.id.txtChange);
                txtFree = (TextView) view.findViewById(R.id.txtFree);
                txtPlusDisabled = (TextView) view.findViewById(R.id.txtPlusDisabled);
                txtMinusDisabled = (TextView) view.findViewById(R.id.txtMinusDisabled);

                txtChangeDelivery = (TextView) view.findViewById(R.id.txtChangeDelivery);

                chkHomeDelivery = (RadioButton) view.findViewById(R.id.chkHomeDelivery);
                chkCollectStore = (RadioButton) view.findViewById(R.id.chkCollectStore);
                chkExpress = (RadioButton) view.findViewById(R.id.chkExpress);

                llExtendedWaranty = (RelativeLayout) view.findViewById(R.id.llExtendedWaranty);

                rlExt = (RelativeLayout) view.findViewById(R.id.rlExt);
                rlSwap = (RelativeLayout) view.findViewById(R.id.rlSwap);

                main = (RelativeLayout) view.findViewById(R.id.main);

                txtRemove.setTypeface(SplashActivity.fontRegular);
                txtProductName.setTypeface(SplashActivity.fontBold);
                txtMinus.setTypeface(SplashActivity.fontRegular);
                txtQty.setTypeface(SplashActivity.fontRegular);
                txtPlus.setTypeface(SplashActivity.fontRegular);
                txtHowGet.setTypeface(SplashActivity.fontRegular);
                txtExtWaranty.setTypeface(SplashActivity.fontRegular);
                txtPrice.setTypeface(SplashActivity.fontBold);

                txtChange.setTypeface(SplashActivity.fontRegular);
                txtChangeDelivery.setTypeface(SplashActivity.fontRegular);
                chkHomeDelivery.setTypeface(SplashActivity.fontRegular);
                chkCollectStore.setTypeface(SplashActivity.fontRegular);
                chkExpress.setTypeface(SplashActivity.fontRegular);

                txtOutStock.setTypeface(SplashActivity.fontRegular);
                txtQtyAvail.setTypeface(SplashActivity.fontRegular);

                txtExtFor.setTypeface(SplashActivity.fontRegular);
                txtRemoveExt.setTypeface(SplashActivity.fontRegular);
                txtExtName.setTypeface(SplashActivity.fontRegular);
                txtExtQty.setTypeface(SplashActivity.fontRegular);
                txtExtValue.setTypeface(SplashActivity.fontRegular);
                txtExtPrice.setTypeface(SplashActivity.fontBold);

                txtSwapFor.setTypeface(SplashActivity.fontRegular);
                txtRemoveSwap.setTypeface(SplashActivity.fontRegular);
                txtSwapName.setTypeface(SplashActivity.fontSemiBold);
                txtSwapQty.setTypeface(SplashActivity.fontRegular);
                txtSwapValue.setTypeface(SplashActivity.fontRegular);
                txtSwapPrice.setTypeface(SplashActivity.fontBold);

                txtStoreName.setTypeface(SplashActivity.fontBold);

                txtFree.setTypeface(SplashActivity.fontSemiBold);
                txtPlusDisabled.setTypeface(SplashActivity.fontRegular);
                txtMinusDisabled.setTypeface(SplashActivity.fontRegular);

                // Both blocks start visible; binding hides them from the row's data.
                rlExt.setVisibility(View.VISIBLE);
                rlSwap.setVisibility(View.VISIBLE);

                if (PreferencesServices.getInstance().getStoreCode() == 2) {
                    imgChange.setRotation(180);
                }
            }
        }

        /**
         * Keeps the list it is given, which getGuestCartData replaces on each load.
         */
        public MyGuestCartAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.context = context;
            this.mItems = items;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_my_cart, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final HashMap<String, String> item = mItems.get(position);

            // Guest rows use the phone drawable as placeholder and error image, whatever their
            // type.
            Picasso.with(context).load(item.get("small_image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgProduct);
            holder.txtProductName.setText(item.get("name"));

            countryCode = PreferencesServices.getInstance().getCountryStoreCode();
            if (countryCode.equals("s001") || countryCode.equals("s002")) {
                holder.txtPrice.setText("AED " + item.get("price"));
            } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                holder.txtPrice.setText("QAR " + item.get("price"));
            } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                holder.txtPrice.setText("OMR " + item.get("price"));
            }
            holder.txtQty.setText(item.get("qty"));
            holder.txtExtQty.setText(item.get("qty"));
            holder.txtSwapQty.setText(item.get("qty"));

            if (!item.get("Standard Delivery").equals("")) {
                holder.chkHomeDelivery.setVisibility(View.VISIBLE);
                holder.chkHomeDelivery.setText(item.get("Standard Delivery"));
            } else
                holder.chkHomeDelivery.setVisibility(View.GONE);

            holder.chkExpress.setText(item.get("Express Delivery"));
            // The delivery link asks guests to sign in and opens the login screen.
            holder.txtChangeDelivery.setText(R.string.sign_exp_del);

            // Guest maps have no is_free key, so this lookup returns null and the row takes the
            // not-free branch.
            if ((item.get("is_free") != null && !item.get("is_free").isEmpty() && item.get("is_free").equals("true"))) {
                holder.txtFree.setVisibility(View.VISIBLE);

                holder.txtMinusDisabled.setVisibility(View.INVISIBLE);
                holder.txtPlusDisabled.setVisibility(View.INVISIBLE);

                holder.txtMinus.setVisibility(View.INVISIBLE);
                holder.txtPlus.setVisibility(View.INVISIBLE);
            } else {
                holder.txtFree.setVisibility(View.GONE);

                holder.txtMinusDisabled.setVisibility(View.INVISIBLE);
                holder.txtPlusDisabled.setVisibility(View.INVISIBLE);

                holder.txtMinus.setVisibility(View.VISIBLE);
                holder.txtPlus.setVisibility(View.VISIBLE);
            }

            final ArrayList<HashMap<String, String>> listWaranty = new ArrayList<HashMap<String, String>>();
            final ArrayList<HashMap<String, String>> listSwap = new ArrayList<HashMap<String, String>>();
            final ArrayList<HashMap<String, String>> listSelected = new ArrayList<HashMap<String, String>>();

            final ArrayList<HashMap<String, String>> listStores = new ArrayList<HashMap<String, String>>();

            // Parses warranty, swap, selections and stores the same way as for customer rows, with
            // the same abort on the first parse error.
            try {
                JSONObject jsonObject = new JSONObject(item.get("extwar"));
                extwarID = jsonObject.getString("id");
                Picasso.with(context).load(jsonObject.getString("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgExt);
                JSONArray jsonArray = new JSONArray(jsonObject.getString("values"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject warranty = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", warranty.getString("id"));
                    map.put("title", warranty.getString("title"));
                    map.put("price", warranty.getString("price"));
                    listWaranty.add(map);
                }

                JSONObject swap = new JSONObject(item.get("swap"));
                swapID = swap.getString("id");
                Picasso.with(context).load(swap.getString("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgSwap);
                JSONArray swapValues = new JSONArray(swap.getString("values"));
                for (int i = 0; i < swapValues.length(); i++) {
                    JSONObject swapOption = swapValues.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", swapOption.getString("id"));
                    map.put("title", swapOption.getString("title"));
                    map.put("price", swapOption.getString("price"));
                    listSwap.add(map);
                }

                JSONArray selectedOptions = new JSONArray(item.get("selected"));
                for (int i = 0; i < selectedOptions.length(); i++) {
                    JSONObject selectedOption = selectedOptions.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("opid", selectedOption.getString("opid"));
                    map.put("opvalue", selectedOption.getString("opvalue"));
                    listSelected.add(map);

                    if (extwarID.equalsIgnoreCase(selectedOption.getString("opid"))) {
                        for (int j = 0; j < listWaranty.size(); j++) {
                            if (selectedOption.getString("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                holder.txtExtName.setText(listWaranty.get(j).get("title") + " " + getString(R.string.forr) + " " + item.get("name"));

                                // Price times quantity, unformatted: price "100" with qty "3"
                                // shows "300.0" after the prefix.
                                double price = Double.parseDouble(listWaranty.get(j).get("price"));
                                double qty = Double.parseDouble(item.get("qty"));

                                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                    holder.txtExtPrice.setText("AED " + (price * qty));
                                } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                    holder.txtExtPrice.setText("QAR " + (price * qty));
                                } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                    holder.txtExtPrice.setText("OMR " + (price * qty));
                                }

                                if (listWaranty.get(j).get("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
                                    holder.rlExt.setVisibility(View.GONE);
                                    holder.llExtendedWaranty.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    if (swapID.equalsIgnoreCase(selectedOption.getString("opid"))) {
                        for (int j = 0; j < listSwap.size(); j++) {
                            if (selectedOption.getString("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                holder.txtSwapName.setText(R.string.swap_applied);
                                double price = Double.parseDouble(listSwap.get(j).get("price"));
                                double qty = Double.parseDouble(item.get("qty"));

                                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                    holder.txtSwapPrice.setText("AED " + (price * qty));
                                } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                    holder.txtSwapPrice.setText("QAR " + (price * qty));
                                } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                    holder.txtSwapPrice.setText("OMR " + (price * qty));
                                }
                                if (listSwap.get(j).get("title").equalsIgnoreCase(getString(R.string.dont_want_swap))) {
                                    holder.rlSwap.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                JSONArray stores = new JSONArray(item.get("stores"));
                for (int i = 0; i < stores.length(); i++) {
                    JSONObject store = stores.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", store.getString("id"));
                    map.put("storelocatorid", store.getString("storelocatorid"));
                    map.put("title", store.getString("title"));
                    listStores.add(map);

                    if (item.get("selectedstore").equalsIgnoreCase(store.getString("storelocatorid"))) {
                        holder.txtStoreName.setVisibility(View.VISIBLE);
                        holder.txtStoreName.setText(store.getString("title"));
                    }
                }
                if (listWaranty.isEmpty()) {
                    holder.rlExt.setVisibility(View.GONE);
                    holder.llExtendedWaranty.setVisibility(View.GONE);
                }
                if (listSwap.isEmpty())
                    holder.rlSwap.setVisibility(View.GONE);
                if (listStores.isEmpty())
                    holder.chkCollectStore.setVisibility(View.GONE);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            // The ids of this row, for its quantity handlers.
            final String rowExtwarID = extwarID, rowSwapID = swapID;

            // Same radio rule as for customer rows, keyed on the prefix of selectedstore.
            if (item.get("selectedstore").startsWith("Standard Delivery")) {
                if (!item.get("Standard Delivery").equals(""))
                    holder.chkHomeDelivery.setChecked(true);
                holder.txtStoreName.setVisibility(View.GONE);
            } else if (item.get("selectedstore").startsWith("Express Delivery")) {
                holder.chkExpress.setChecked(true);
                holder.txtStoreName.setVisibility(View.GONE);
            } else {
                holder.chkCollectStore.setChecked(true);
                holder.txtStoreName.setVisibility(View.VISIBLE);
            }

            // getGuestCartData sets this key to "no", so on guest rows express is greyed and
            // unclickable.
            if (item.get("Express_Delivery_Avaialabel").equalsIgnoreCase("no")) {
                holder.chkExpress.setTextColor(getResources().getColor(R.color.colorTab));
                holder.chkExpress.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.chkExpress.setClickable(false);
            } else {
                holder.chkExpress.setTextColor(getResources().getColor(R.color.black));
                holder.chkExpress.setClickable(true);
            }

            if (item.get("type").equalsIgnoreCase("simple")) {
                if (item.get("stock").equalsIgnoreCase("0"))
                    holder.txtOutStock.setVisibility(View.VISIBLE);
                else
                    holder.txtOutStock.setVisibility(View.GONE);
            } else {
                holder.txtOutStock.setVisibility(View.GONE);
            }

            // A shortfall sets isQtyMore to "0"; the guest checkout button goes to login without
            // reading it.
            if (item.get("type").equalsIgnoreCase("simple")) {
                int stock = Integer.parseInt(item.get("stock")), qty = Integer.parseInt(holder.txtQty.getText().toString());
                if (stock < qty) {
                    holder.txtQtyAvail.setVisibility(View.VISIBLE);
                    holder.txtQtyAvail.setText(getString(R.string.avail_qty) + " " + item.get("stock"));
                    item.put("isQtyMore", "0");
                } else
                    holder.txtQtyAvail.setVisibility(View.GONE);
            } else {
                holder.txtQtyAvail.setVisibility(View.GONE);
            }

            // Same store id format as for customers; success reloads the guest cart.
            holder.chkHomeDelivery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String storeText = "Standard Delivery-" + item.get("standardstore");
                    setQuickNCollet(item.get("itemid"), item.get("id"), storeText);
                }
            });

            holder.chkExpress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rows from getGuestCartData take this branch, since their availability is
                    // "no".
                    if (item.get("Express_Delivery_Avaialabel").equalsIgnoreCase("no")) {
                        holder.chkExpress.setChecked(false);
                        notifyDataSetChanged();
                    } else {
                        setQuickNCollet(item.get("itemid"), item.get("id"), "Express Delivery-" + item.get("Express_Delivery_Avaialabel"));
                    }
                }
            });

            holder.chkCollectStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupQuickCollect(listStores, item);
                }
            });

            holder.txtChangeDelivery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same login extra as the guest checkout button.
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", "cartview"));
                }
            });

            holder.llExtendedWaranty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This version passes the whole map; the update takes the quantity from it.
                    showPopupExtended(listWaranty, listSelected, listSwap, item, position);
                }
            });

            holder.txtMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same rules as the customer minus: blocked at "1", with the new value taken
                    // from the map.
                    if (!holder.txtQty.getText().toString().equalsIgnoreCase("1")) {
                        int newQty = Integer.parseInt(item.get("qty")) - 1;
                        holder.txtQty.setText(newQty + "");

                        String extId = "0", extVal = "0", swapId = "0", swapVal = "0";
                        for (int i = 0; i < listSelected.size(); i++) {
                            if (rowExtwarID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listWaranty.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                        extId = listSelected.get(i).get("opid");
                                        extVal = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }
                            if (rowSwapID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listSwap.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                        swapId = listSelected.get(i).get("opid");
                                        swapVal = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }
                        }
                        // The quantity goes to updateCartQty as text.
                        updateCartQty(item, String.valueOf(newQty), extId, extVal, swapId, swapVal);
                    }
                }
            });

            holder.txtPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int stock = Integer.parseInt(item.get("stock")), qty = Integer.parseInt(holder.txtQty.getText().toString());
                    // Same stock rule as the customer plus button.
                    if (stock >= qty + 1) {
                        int newQty = Integer.parseInt(item.get("qty")) + 1;
                        holder.txtQty.setText(newQty + "");

                        String extId = "0", extVal = "0", swapId = "0", swapVal = "0";
                        for (int i = 0; i < listSelected.size(); i++) {
                            if (rowExtwarID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listWaranty.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                        extId = listSelected.get(i).get("opid");
                                        extVal = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }
                            if (rowSwapID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listSwap.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                        swapId = listSelected.get(i).get("opid");
                                        swapVal = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }
                        }
                        updateCartQty(item, String.valueOf(newQty), extId, extVal, swapId, swapVal);
                    } else
                        Toast.makeText(context, R.string.qty_not_avail, Toast.LENGTH_SHORT).show();
                }
            });

            holder.txtRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setTitle(getResources().getString(R.string.remove) + "?")
                            .setMessage(R.string.remove_cart).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Guest removal sends only the item id and the store code.
                            removeCart(item.get("itemid"));
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            });

            // Same switch to OEM as on customer rows, sending the map's quantity.
            holder.txtRemoveExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String extWar = "", swapWar = "";
                    try {
                        JSONObject jsonObject = new JSONObject(mItems.get(position).get("extwar"));
                        extWar = jsonObject.getString("id");

                        JSONObject swap = new JSONObject(mItems.get(position).get("swap"));
                        swapWar = swap.getString("id");

                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                    String extId = "0", extVal = "0", swapId = "0", swapVal = "0";
                    for (int i = 0; i < listSelected.size(); i++) {
                        for (int j = 0; j < listWaranty.size(); j++) {
                            if (listWaranty.get(j).get("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
                                extVal = listWaranty.get(j).get("id");
                                extId = extWar;
                            }
                        }
                        if (swapWar.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                            for (int j = 0; j < listSwap.size(); j++) {
                                if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                    swapId = listSelected.get(i).get("opid");
                                    swapVal = listSelected.get(i).get("opvalue");
                                }
                            }
                        }
                    }
                    updateCartQty(item, item.get("qty"), extId, extVal, swapId, swapVal);
                }
            });

            // Same switch to the no-swap choice as on customer rows.
            holder.txtRemoveSwap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String extWar = "", swapWar = "";
                    try {
                        JSONObject jsonObject = new JSONObject(mItems.get(position).get("extwar"));
                        extWar = jsonObject.getString("id");

                        JSONObject swap = new JSONObject(mItems.get(position).get("swap"));
                        swapWar = swap.getString("id");

                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                    String extId = "0", extVal = "0", swapId = "0", swapVal = "0";
                    for (int i = 0; i < listSelected.size(); i++) {
                        if (extWar.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                            for (int j = 0; j < listWaranty.size(); j++) {
                                if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                    extId = listSelected.get(i).get("opid");
                                    extVal = listSelected.get(i).get("opvalue");
                                }
                            }
                        }
                        for (int j = 0; j < listSwap.size(); j++) {
                            if (listSwap.get(j).get("title").equalsIgnoreCase(getString(R.string.dont_want_swap))) {
                                swapVal = listSwap.get(j).get("id");
                                swapId = swapWar;
                            }
                        }

                    }
                    updateCartQty(item, item.get("qty"), extId, extVal, swapId, swapVal);
                }
            });

            holder.main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.get("type").equalsIgnoreCase("simple")) {
                        // Only the SKU part before the first hyphen is passed.
                        String[] skuParts = item.get("sku").split("-");
                        Intent intent = new Intent(getApplicationContext(), ProductViewActivity.class).putExtra("productid", item.get("id")).putExtra("sku", skuParts[0])
                                .putExtra("type", item.get("type"));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), CartBundleViewActivity.class).putExtra("subproducts", item.get("subproducts"));
                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * Same delivery change as the customer version, reloading the guest cart on success.
         */
        private void setQuickNCollet(final String itemId, String prodId, String storeId) {
            showpDialog();
            updateMessage = "";
            String url = "https://www.shop.example/api1/clickncollect.php?itemid=" + itemId + "&productid=" + prodId + "&storeid=" + Uri.encode(storeId);
            Log.e("url", url);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url,
                    null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.e("Click Collect", response.toString());

                    try {
                        // getGuestCartData only queues its request, so the message stored next is
                        // ready when the reload toasts it.
                        if ((response.getString("status")).equals("success")) {
                            getGuestCartData();
                            updateMessage = response.getString("message");
                        } else {
                            // Failure rebinds to restore the radio to the stored choice.
                            hidepDialog();
                            notifyDataSetChanged();
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hidepDialog();
                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hidepDialog();
                    notifyDataSetChanged();
                    String message = null;
                    if (error instanceof NetworkError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ServerError) {
                        message = "The server could not be found. Please try again after some time!!";
                    } else if (error instanceof AuthFailureError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ParseError) {
                        message = "Parsing error! Please try again after some time!!";
                    } else if (error instanceof NoConnectionError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof TimeoutError) {
                        message = "Connection TimeOut! Please check your internet connection.";
                    }

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });

            int socketTimeout = 30000; // 30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjReq.setRetryPolicy(policy);
            EmaxApplication.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
        }


        /**
         * Warranty chooser for guest rows. The pick is sent with the map's quantity and the
         * current swap choice.
         */
        private void showPopupExtended(final ArrayList<HashMap<String, String>> listWaranty, final ArrayList<HashMap<String, String>> listSelected, final ArrayList<HashMap<String, String>> listSwap, final HashMap<String, String> item, final int pos) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_extended_waranty_data);
            LinearLayout llExtenData = (LinearLayout) dialog.findViewById(R.id.llExtenData);
            TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(SplashActivity.fontBold);

            for (int i = 0; i < listWaranty.size(); i++) {
                if (!listWaranty.get(i).get("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
                    LayoutInflater inflater1 = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View view1 = inflater1.inflate(R.layout.row_category, null);
                    TextView txtCat = (TextView) view1.findViewById(R.id.txtCat);

                    countryCode = PreferencesServices.getInstance().getCountryStoreCode();
                    if (countryCode.equals("s001") || countryCode.equals("s002")) {
                        txtCat.setText(listWaranty.get(i).get("title") + " + AED " + listWaranty.get(i).get("price"));
                    } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                        txtCat.setText(listWaranty.get(i).get("title") + " + QAR " + listWaranty.get(i).get("price"));
                    } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                        txtCat.setText(listWaranty.get(i).get("title") + " + OMR " + listWaranty.get(i).get("price"));
                    }
                    txtCat.setTextColor(getResources().getColor(R.color.black));
                    txtCat.setTypeface(SplashActivity.fontRegular);

                    final int finalI = i;
                    view1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            String extWar = "", swapWar = "";
                            try {
                                JSONObject jsonObject = new JSONObject(mItems.get(pos).get("extwar"));
                                extWar = jsonObject.getString("id");

                                JSONObject swap = new JSONObject(mItems.get(pos).get("swap"));
                                swapWar = swap.getString("id");

                            } catch (JSONException je) {
                                je.printStackTrace();
                            }

                            String extId = "0", extVal = "0", swapId = "0", swapVal = "0";
                            for (int i = 0; i < listSelected.size(); i++) {
                                // As in the customer chooser, the pick is set only when the row
                                // has at least one selected option.
                                extVal = listWaranty.get(finalI).get("id");

                                if (swapWar.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                    for (int j = 0; j < listSwap.size(); j++) {
                                        if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                            swapId = listSelected.get(i).get("opid");
                                            swapVal = listSelected.get(i).get("opvalue");
                                        }
                                    }
                                }
                                extId = extWar;
                            }
                            // Sends with the quantity from the captured map.
                            updateCartQty(item, item.get("qty"), extId, extVal, swapId, swapVal);
                            dialog.dismiss();
                        }
                    });
                    llExtenData.addView(view1);
                }
            }
            dialog.show();
        }

        /**
         * Store picker for guest rows. It behaves like the customer one and reloads the guest cart
         * through setQuickNCollet.
         */
        private void showPopupQuickCollect(final ArrayList<HashMap<String, String>> listStores, final HashMap<String, String> item) {

            final Dialog popupDialog1 = new Dialog(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView1 = inflater.inflate(R.layout.popup_talk_us, null);

            final TextView txtHeader = (TextView) popupView1.findViewById(R.id.txtHeader);
            final ImageView imgClose = (ImageView) popupView1.findViewById(R.id.close);
            ListView listNumber = (ListView) popupView1.findViewById(R.id.listNumber);
            LinearLayout llView = (LinearLayout) popupView1.findViewById(R.id.llView);
            llView.setVisibility(View.VISIBLE);

            txtHeader.setTypeface(SplashActivity.fontBold);
            imgClose.setVisibility(View.GONE);
            txtHeader.setText(R.string.select_store_pick);

            popupDialog1.setCanceledOnTouchOutside(true);
            popupDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout popupNumber = (RelativeLayout) popupView1.findViewById(R.id.popupNumber);

            popupNumber.setPadding(0, 0, 0, 0); //left, top, right, bottom
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0); // Left, Top, Right, Bottom
            popupNumber.setLayoutParams(layoutParams);
            popupDialog1.setContentView(popupView1);
            popupDialog1.getWindow().setGravity(Gravity.CENTER);
            WindowManager.LayoutParams layoutParams1 = popupDialog1.getWindow().getAttributes();

            popupDialog1.getWindow().setAttributes(layoutParams1);
            popupDialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupDialog1.show();

            for (int i = 0; i < listStores.size(); i++) {
                LayoutInflater inflater1 = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view1 = inflater1.inflate(R.layout.spinner_item, null);
                ImageView imgTick = (ImageView) view1.findViewById(R.id.imgTick);

                TextView txtSpinner = (TextView) view1.findViewById(R.id.spinnertext);
                txtSpinner.setTypeface(SplashActivity.fontRegular);
                txtSpinner.setText(listStores.get(i).get("title"));

                if (item.get("selectedstore").equalsIgnoreCase(listStores.get(i).get("storelocatorid"))) {
                    imgTick.setImageResource(R.drawable.tick);
                    imgTick.setVisibility(View.VISIBLE);
                } else
                    imgTick.setVisibility(View.GONE);
                llView.addView(view1);

                final int finalI = i;
                view1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setQuickNCollet(item.get("itemid"), item.get("id"), listStores.get(finalI).get("storelocatorid"));
                        popupDialog1.dismiss();
                    }
                });
            }
            // Cancelling rebinds so the collect radio returns to the stored choice.
            popupDialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Posts the guest cart id, store code, the map's item id and SKU, the new quantity and
         * both option pairs. Success reloads the guest cart; failure rebinds the rows.
         */
        private void updateCartQty(final HashMap<String, String> item, final String qty, final String extId, final String extVal, final String swapId, final String swapVal) {
            showpDialog();
            updateMessage = "";

            String url = "https://www.shop.example/api1/updateCartItem.php?";
            Log.e("URL", url);

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.e("guest update", response);

                    try {
                        JSONObject obj = new JSONObject(response);

                        // Success reloads the guest cart, and the message is stored for that
                        // reload to toast.
                        if (obj.getString("success").equals("true")) {
                            getGuestCartData();
                            updateMessage = obj.getString("message");
                        } else {
                            hidepDialog();
                            notifyDataSetChanged();
                            Toast.makeText(context, obj.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hidepDialog();
                        notifyDataSetChanged();
                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    hidepDialog();
                    notifyDataSetChanged();

                    String message = null;
                    if (error instanceof NetworkError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ServerError) {
                        message = "The server could not be found. Please try again after some time!!";
                    } else if (error instanceof AuthFailureError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ParseError) {
                        message = "Parsing error! Please try again after some time!!";
                    } else if (error instanceof NoConnectionError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof TimeoutError) {
                        message = "Connection TimeOut! Please check your internet connection.";
                    }

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("cartid", PreferencesServices.getInstance().getCartId());
                    params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                    params.put("item_id", item.get("itemid"));
                    params.put("sku", item.get("sku"));
                    params.put("qty", qty);
                    params.put("opid1", extId);
                    params.put("opvalue1", extVal);
                    params.put("opid2", swapId);
                    params.put("opvalue2", swapVal);

                    Log.e("Params", params.toString());
                    return params;
                }
            };

            int socketTimeout = 30000; // 30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            strReq.setRetryPolicy(policy);
            RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
            requestQueue.add(strReq);
        }

        /**
         * Removes a guest item by its item id and reloads the guest cart on success.
         */
        private void removeCart(final String itemId) {
            showpDialog();
            updateMessage = "";

            String url = "https://www.shop.example/api1/removeCartItem.php?";
            Log.e("URL", url);

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.e("guest Remove", response);

                    try {
                        JSONObject obj = new JSONObject(response);

                        if (obj.getString("success").equals("true")) {
                            getGuestCartData();
                            updateMessage = obj.getString("message");
                        } else {
                            hidepDialog();
                            Toast.makeText(context, obj.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hidepDialog();
                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    hidepDialog();

                    String message = null;
                    if (error instanceof NetworkError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ServerError) {
                        message = "The server could not be found. Please try again after some time!!";
                    } else if (error instanceof AuthFailureError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof ParseError) {
                        message = "Parsing error! Please try again after some time!!";
                    } else if (error instanceof NoConnectionError) {
                        message = "Cannot connect to Internet...Please check your connection!";
                    } else if (error instanceof TimeoutError) {
                        message = "Connection TimeOut! Please check your internet connection.";
                    }

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("item_id", itemId);
                    params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());

                    Log.e("Params", params.toString());
                    return params;
                }
            };

            int socketTimeout = 30000; // 30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            strReq.setRetryPolicy(policy);
            RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
            requestQueue.add(strReq);
        }

        /**
         * Counts the list given at construction.
         */
        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * Shows the shared spinner unless it is already up, so nested calls from a change request and
     * its reload don't restart it.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The custom layout is set after show(), once the dialog has built its default view,
            // so it replaces that view. The transparent background leaves only the layout visible.
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Does nothing when the spinner isn't showing, so callers can close it without checking first.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
