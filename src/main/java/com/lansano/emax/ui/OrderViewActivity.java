/*
 * Shows one order's details. On create it binds views and fonts, then posts the order id to the
 * order-details endpoint. On a success reply it fills in the shipping address, payment method,
 * date and totals, each amount prefixed with a currency label picked from the stored country store
 * code. Product rows are not built from that reply but from a JSON array the launching intent
 * passes under "listProduct"; each row shows price, quantity, status or return status, extension
 * and swap lines, and a rating bar while the item is unrated. Moving a row's rating bar posts a
 * review through addReview, which hides that row's rating area on success. One non-cancelable
 * progress dialog is shown while a request runs and is dismissed in both the success and error
 * callbacks.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order's own fields come from the server, but product rows are rendered straight from intent
 * data. So the rows reflect whatever the caller passed, even if the server holds newer values.
 */
public class OrderViewActivity extends Activity {
    private ImageButton back, search;
    private TextView txtOId, txtOIdValue, txtVat, txtVatValue, txtVat1, txtVatValue1, txtGT, txtGTValue;
    private TextView txtOId1, txtOIdValue1, txtGT1, txtGTValue1;
    private TextView txtODate, txtODateValue, txtTotal, txtTotalValue, txtTotalShip, txtTotalShipValue, txtTotalDis, txtTotalDisValue;
    private TextView txtPayMode, txtPayModeValue;
    private TextView txtUName, txtAddress, txtAddressType, txtShow, txtHide;
    private RelativeLayout main;
    /**
     * One dialog is shared by both requests; showpDialog and hidepDialog check isShowing, so
     * overlapping calls neither stack dialogs nor dismiss one that is already gone.
     */
    private ProgressDialog pDialog;
    private LinearLayout llProduct,llCenter,llTop;
    /**
     * input parses server timestamps shaped like "yyyy-MM-dd HH:mm:ss"; output renders them as
     * abbreviated weekday, abbreviated month, two-digit day and two-digit year. Both use the
     * device's default locale.
     */
    private SimpleDateFormat input, output;
    private TextView txtHeader;
    /**
     * Raw JSON array text from the launching intent; it is parsed only after the order-details
     * reply succeeds, and a parse failure leaves the product list empty without affecting the
     * header fields.
     */
    private String intentData;
    /**
     * Starts empty and is set only inside a success reply. While it matches none of the six known
     * codes, no currency branch runs and prices, totals, date and pay mode stay unset.
     */
    private String countryCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here but only shown later, so every request path can call showpDialog without a
        // null check; non-cancelable so the user cannot dismiss it before the callback hides it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // PreferencesServices must be initialised before getInstance() is used below for the store
        // code and, later, in the request callbacks and parameters.
        PreferencesServices.init(this);

        input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        output = new SimpleDateFormat("EEE, MMM dd, yy");

        setContentView(R.layout.activity_order_view);
        back = findViewById(R.id.back);
        search = findViewById(R.id.search);
        main = findViewById(R.id.main);
        llProduct = findViewById(R.id.llProduct);
        llTop = findViewById(R.id.llTop);
        llCenter = findViewById(R.id.llCenter);
        txtHeader = findViewById(R.id.txtHeader);

        txtOId = findViewById(R.id.txtOId);
        txtOIdValue = findViewById(R.id.txtOIdValue);
        txtVat = findViewById(R.id.txtVat);
        txtVatValue = findViewById(R.id.txtVatValue);
        txtVat1 = findViewById(R.id.txtVat1);
        txtVatValue1 = findViewById(R.id.txtVatValue1);
        txtGT = findViewById(R.id.txtGT);
        txtGTValue = findViewById(R.id.txtGTValue);

        txtOId1 = findViewById(R.id.txtOId1);
        txtOIdValue1 = findViewById(R.id.txtOIdValue1);
        txtGT1 = findViewById(R.id.txtGT1);
        txtGTValue1 = findViewById(R.id.txtGTValue1);

        txtODate = findViewById(R.id.txtODate);
        txtODateValue = findViewById(R.id.txtODateValue);
        txtTotal = findViewById(R.id.txtTotal);
        txtTotalValue = findViewById(R.id.txtTotalValue);
        txtTotalShip = findViewById(R.id.txtTotalShip);
        txtTotalShipValue = findViewById(R.id.txtTotalShipValue);
        txtTotalDis = findViewById(R.id.txtTotalDis);
        txtTotalDisValue = findViewById(R.id.txtTotalDisValue);
        txtPayMode = findViewById(R.id.txtPayMode);
        txtPayModeValue = findViewById(R.id.txtPayModeValue);
        txtUName = findViewById(R.id.txtUName);
        txtAddress = findViewById(R.id.txtAddress);
        txtAddressType = findViewById(R.id.txtAddressType);
        txtShow = findViewById(R.id.txtShow);
        txtHide = findViewById(R.id.txtHide);

        // The fonts are static fields on SplashActivity, so they are only set if that activity ran
        // earlier in this process.
        txtHeader.setTypeface(SplashActivity.fontSemiBold);

        txtOId.setTypeface(SplashActivity.fontRegular);
        txtOIdValue.setTypeface(SplashActivity.fontBold);
        txtVat.setTypeface(SplashActivity.fontRegular);
        txtVatValue.setTypeface(SplashActivity.fontBold);
        txtVat1.setTypeface(SplashActivity.fontRegular);
        txtVatValue1.setTypeface(SplashActivity.fontBold);
        txtGT.setTypeface(SplashActivity.fontRegular);
        txtGTValue.setTypeface(SplashActivity.fontBold);

        txtOId1.setTypeface(SplashActivity.fontRegular);
        txtOIdValue1.setTypeface(SplashActivity.fontBold);
        txtGT1.setTypeface(SplashActivity.fontRegular);
        txtGTValue1.setTypeface(SplashActivity.fontBold);
        txtAddressType.setTypeface(SplashActivity.fontBold);

        txtODate.setTypeface(SplashActivity.fontRegular);
        txtODateValue.setTypeface(SplashActivity.fontBold);
        txtTotal.setTypeface(SplashActivity.fontRegular);
        txtTotalValue.setTypeface(SplashActivity.fontBold);
        txtTotalShip.setTypeface(SplashActivity.fontRegular);
        txtTotalShipValue.setTypeface(SplashActivity.fontBold);
        txtTotalDis.setTypeface(SplashActivity.fontRegular);
        txtTotalDisValue.setTypeface(SplashActivity.fontBold);
        txtPayMode.setTypeface(SplashActivity.fontRegular);
        txtPayModeValue.setTypeface(SplashActivity.fontBold);
        txtUName.setTypeface(SplashActivity.fontBold);
        txtAddress.setTypeface(SplashActivity.fontRegular);

        txtShow.setTypeface(SplashActivity.fontRegular);
        txtHide.setTypeface(SplashActivity.fontRegular);

        // Read once here and kept for the response callback, which runs later on the request
        // queue's delivery.
        intentData = getIntent().getStringExtra("listProduct");

        // Only store code 2 flips the back button by half a turn; every other code leaves it as
        // laid out.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        // The request is queued before the click listeners are attached, but its reply is
        // delivered later, so the listeners are in place before any result arrives.
        getOrderDetails();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SearchProductActivity.class));
            }
        });


        // Show and Hide swap which of the two summary blocks is on screen; exactly one of llTop
        // and llCenter is visible after either tap.
        txtShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llCenter.setVisibility(View.VISIBLE);
                llTop.setVisibility(View.GONE);
            }
        });

        txtHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llTop.setVisibility(View.VISIBLE);
                llCenter.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts orderid and lang as form fields, allows 30 seconds per attempt, and fills the screen
     * from the JSON reply. The callbacks cover three outcomes: a success status fills the views,
     * any other status only hides the dialog, and a malformed reply shows the exception text in a
     * toast.
     */
    private void getOrderDetails() {
        showpDialog();
        Log.e("URL", "https://www.store.example/api1/orderDetails.php?");
        StringRequest strreq = new StringRequest(Request.Method.POST, "https://www.store.example/api1/orderDetails.php?", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Response", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Nothing is shown or filled unless status is exactly "success"; otherwise the
                    // dialog is simply dismissed below.
                    if (jsonObject.getString("status").equals("success")) {
                        // The address arrives as a JSON string inside the reply, so it is parsed a
                        // second time rather than read with getJSONObject.
                        JSONObject addressObj = new JSONObject(jsonObject.getString("address"));
                        main.setVisibility(View.VISIBLE);
                        // The displayed order number comes from the intent extra "increnentID",
                        // not from the server reply, and is written to both summary blocks.
                        txtOIdValue.setText(getIntent().getStringExtra("increnentID"));
                        txtOIdValue1.setText(getIntent().getStringExtra("increnentID"));
                        txtUName.setText(addressObj.getString("firstname") + " " + addressObj.getString("lastname"));
                        // Non-empty parts are joined with ", ": for street1 "A", street2 "", city
                        // "B", region "", country "C" the result is "A, B, C". When street1 is
                        // empty but later parts are not, the text starts with ", ". A missing key
                        // throws JSONException and ends the whole success branch.
                        String address = "";
                        if (!addressObj.getString("street1").equalsIgnoreCase("")) {
                            address = address + addressObj.getString("street1");
                        }
                        if (!addressObj.getString("street2").equalsIgnoreCase("")) {
                            address = address + ", " + addressObj.getString("street2");
                        }
                        if (!addressObj.getString("city").equalsIgnoreCase("")) {
                            address = address + ", " + addressObj.getString("city");
                        }
                        if (!addressObj.getString("region").equalsIgnoreCase("")) {
                            address = address + ", " + addressObj.getString("region");
                        }
                        if (!addressObj.getString("country").equalsIgnoreCase("")) {
                            address = address + ", " + addressObj.getString("country");
                        }
                        if (!addressObj.getString("mobile").equalsIgnoreCase("")) {
                            // Drops the first five characters of the mobile value, so a
                            // 13-character value shows its last 8. A value shorter than five
                            // characters is shown whole.
                            address = address + ", " + (addressObj.getString("mobile").length() >= 5 ? addressObj.getString("mobile").substring(5) : addressObj.getString("mobile"));
                        }
                        txtAddress.setText(address);
                        // The company field of the address is shown as the address type label.
                        txtAddressType.setText(addressObj.getString("company"));


                        // Saved in the field so the product loop below can choose the same
                        // currency prefix for each row.
                        countryCode = PreferencesServices.getInstance().getCountryStoreCode();
                        // Codes s001 and s002 use AED, s005 and s006 use QAR, and s003 and s004
                        // use OMR. The three branches differ only in that prefix.
                        if (countryCode.equals("s001") || countryCode.equals("s002")) {
                            // The fee is appended only when it is not the literal string "0":
                            // method "Card" with payfee "0" shows "Card", while payfee "5" shows
                            // "Card(AED 5)". A value such as "0.00" counts as a fee.
                            if (jsonObject.getString("payfee").equalsIgnoreCase("0")) {
                                txtPayModeValue.setText(jsonObject.getString("method"));
                            } else {
                                txtPayModeValue.setText(jsonObject.getString("method") + "(AED " + jsonObject.getString("payfee") + ")");
                            }
                            // A ParseException is printed and leaves inputdate null before it is
                            // formatted on the next lines.
                            Date inputdate = null;
                            try {
                                inputdate = input.parse(jsonObject.getString("date"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The same formatted order date is written to both the date value and
                            // txtVatValue, while the tax key and amount go to the second VAT pair.
                            txtODateValue.setText(output.format(inputdate));
                            txtVat1.setText(jsonObject.getString("tax_key"));
                            txtVatValue.setText(output.format(inputdate));
                            txtVatValue1.setText("AED " + jsonObject.getString("tax"));
                            // The grand total is written to both summary blocks so it is present
                            // whichever block the Show/Hide toggle displays.
                            txtGTValue.setText("AED " + jsonObject.getString("total"));
                            txtGTValue1.setText("AED " + jsonObject.getString("total"));
                            txtTotalValue.setText("AED " + jsonObject.getString("base_total"));
                            txtTotalShipValue.setText("AED " + jsonObject.getString("shipping_amount"));
                            txtTotalDisValue.setText("AED " + jsonObject.getString("discount"));

                        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                            if (jsonObject.getString("payfee").equalsIgnoreCase("0")) {
                                txtPayModeValue.setText(jsonObject.getString("method"));
                            } else {
                                txtPayModeValue.setText(jsonObject.getString("method") + "(QAR " + jsonObject.getString("payfee") + ")");
                            }
                            Date inputdate = null;
                            try {
                                inputdate = input.parse(jsonObject.getString("date"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            txtODateValue.setText(output.format(inputdate));
                            txtVat1.setText(jsonObject.getString("tax_key"));
                            txtVatValue.setText(output.format(inputdate));
                            txtVatValue1.setText("QAR " + jsonObject.getString("tax"));
                            txtGTValue.setText("QAR " + jsonObject.getString("total"));
                            txtGTValue1.setText("QAR " + jsonObject.getString("total"));
                            txtTotalValue.setText("QAR " + jsonObject.getString("base_total"));
                            txtTotalShipValue.setText("QAR " + jsonObject.getString("shipping_amount"));
                            txtTotalDisValue.setText("QAR " + jsonObject.getString("discount"));
                        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                            if (jsonObject.getString("payfee").equalsIgnoreCase("0")) {
                                txtPayModeValue.setText(jsonObject.getString("method"));
                            } else {
                                txtPayModeValue.setText(jsonObject.getString("method") + "(OMR " + jsonObject.getString("payfee") + ")");
                            }
                            Date inputdate = null;
                            try {
                                inputdate = input.parse(jsonObject.getString("date"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            txtODateValue.setText(output.format(inputdate));
                            txtVat1.setText(jsonObject.getString("tax_key"));
                            txtVatValue.setText(output.format(inputdate));
                            txtVatValue1.setText("OMR " + jsonObject.getString("tax"));
                            txtGTValue.setText("OMR " + jsonObject.getString("total"));
                            txtGTValue1.setText("OMR " + jsonObject.getString("total"));
                            txtTotalValue.setText("OMR " + jsonObject.getString("base_total"));
                            txtTotalShipValue.setText("OMR " + jsonObject.getString("shipping_amount"));
                            txtTotalDisValue.setText("OMR " + jsonObject.getString("discount"));

                        }

                        // These locals are reused for each product; only llRate and jObjects are
                        // declared final inside the loop, because the rating listener captures
                        // them.
                        JSONArray jArray;
                        int i;
                        View rowView;
                        RatingBar ratingBar;
                        ImageView imgProduct;
                        TextView txtProductName, txtRate, txtRates, txtPrice, txtQty, txtStatus, txtExt, txtSwap;
                        try {
                            // Rows are appended to llProduct and never cleared first, so they are
                            // added again if this reply is handled more than once.
                            jArray = new JSONArray(intentData);
                            for (i = 0; i < jArray.length(); i++) {
                                final JSONObject jObjects = jArray.getJSONObject(i);
                                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Inflated with a null parent, so the row root's own layout
                                // parameters are not applied when it is added to llProduct.
                                rowView = inflater.inflate(R.layout.row_order_details, null);

                                ratingBar = rowView.findViewById(R.id.ratingBar);
                                final LinearLayout llRate = rowView.findViewById(R.id.llRate);
                                imgProduct = rowView.findViewById(R.id.imgProduct);
                                txtProductName = rowView.findViewById(R.id.txtProductName);
                                txtRate = rowView.findViewById(R.id.txtRate);
                                txtRates = rowView.findViewById(R.id.txtRates);
                                txtPrice = rowView.findViewById(R.id.txtPrice);
                                txtQty = rowView.findViewById(R.id.txtQty);
                                txtStatus = rowView.findViewById(R.id.txtStatus);
                                txtExt = rowView.findViewById(R.id.txtExt);
                                txtSwap = rowView.findViewById(R.id.txtSwap);

                                txtProductName.setTypeface(SplashActivity.fontRegular);
                                txtRate.setTypeface(SplashActivity.fontBold);
                                txtRates.setTypeface(SplashActivity.fontRegular);
                                txtPrice.setTypeface(SplashActivity.fontSemiBold);
                                txtQty.setTypeface(SplashActivity.fontRegular);
                                txtStatus.setTypeface(SplashActivity.fontRegular);
                                txtExt.setTypeface(SplashActivity.fontRegular);
                                txtSwap.setTypeface(SplashActivity.fontRegular);

                                // The same drawable serves as placeholder while loading and as
                                // fallback when the image URL fails.
                                Picasso.with(getApplicationContext())
                                        .load(jObjects.getString("image"))
                                        .error(R.drawable.phone)
                                        .placeholder(R.drawable.phone)
                                        .into(imgProduct);

                                txtProductName.setText(jObjects.getString("name"));
                                // Uses the countryCode saved from the reply; with an unmatched
                                // code the price text keeps the layout's default.
                                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                    txtPrice.setText("AED " + jObjects.getString("price"));
                                } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                    txtPrice.setText("QAR " + jObjects.getString("price"));
                                } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                    txtPrice.setText("OMR " + jObjects.getString("price"));
                                }
                                // The quantity is appended directly after the localized label with
                                // no separator added here.
                                txtQty.setText(getString(R.string.qty) + jObjects.getString("qty_order"));
                                txtStatus.setText(jObjects.getString("status"));

                                // Parsed per item from the item's own date, so each row can show a
                                // different status date.
                                Date inputdate = null;
                                try {
                                    inputdate = input.parse(jObjects.getString("date"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // Hidden by default; only the delivered case and the return case
                                // below can show the rating area.
                                llRate.setVisibility(View.GONE);
                                // An empty rma_status means no return is in progress, so the
                                // ordinary order status is shown with its date.
                                if (jObjects.getString("rma_status").equalsIgnoreCase("")) {
                                    txtStatus.setText(jObjects.getString("status") + " " + getString(R.string.from) + " " + output.format(inputdate));
                                    // The server status is compared case-insensitively with
                                    // localized strings, so it only gets a colored dot when it
                                    // matches the current language's text. Pending gets yellow,
                                    // delivered gets green, and any other status gets no dot.
                                    if (jObjects.getString("status").equalsIgnoreCase(getString(R.string.pending))) {
                                        txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yellow, 0, 0, 0);
                                    } else if (jObjects.getString("status").equalsIgnoreCase(getString(R.string.delivered))) {
                                        // A delivered item shows the rating area only while its
                                        // rate is the string "0".
                                        if (jObjects.getString("rate").equalsIgnoreCase("0")) {
                                            llRate.setVisibility(View.VISIBLE);
                                        } else {
                                            llRate.setVisibility(View.GONE);
                                        }
                                        txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green, 0, 0, 0);
                                    }
                                    txtStatus.setCompoundDrawablePadding(5);
                                } else {
                                    // Any item with a return status shows the rating area while
                                    // unrated, whatever that return status is.
                                    if (jObjects.getString("rate").equalsIgnoreCase("0")) {
                                        llRate.setVisibility(View.VISIBLE);
                                    } else {
                                        llRate.setVisibility(View.GONE);
                                    }
                                    // Four return states map to dots: approved green, requested
                                    // orange, cancelled red, initiated blue; any other text gets
                                    // no dot but is still shown with its date.
                                    txtStatus.setText(jObjects.getString("rma_status") + " " + getString(R.string.on) + " " + output.format(inputdate));
                                    if (jObjects.getString("rma_status").equalsIgnoreCase(getString(R.string.return_approve))) {
                                        txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green, 0, 0, 0);
                                    } else if (jObjects.getString("rma_status").equalsIgnoreCase(getString(R.string.ret_request))) {
                                        txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.orange, 0, 0, 0);
                                    } else if (jObjects.getString("rma_status").equalsIgnoreCase(getString(R.string.ret_cancel))) {
                                        txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red, 0, 0, 0);
                                    } else if (jObjects.getString("rma_status").equalsIgnoreCase(getString(R.string.ret_initia))) {
                                        txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue, 0, 0, 0);
                                    }
                                    txtStatus.setCompoundDrawablePadding(5);
                                }

                                // extend is stored as JSON text, so it is parsed again. Each pass
                                // overwrites the same txtExt, so only the last entry's text and
                                // visibility remain: if it is titled like the OEM warranty string
                                // the line is hidden.
                                JSONArray jArrayExt = new JSONArray(jObjects.getString("extend"));

                                // An empty extend array leaves txtExt with its layout defaults.
                                for (int j = 0; j < jArrayExt.length(); j++) {
                                    JSONObject jsonObj = jArrayExt.getJSONObject(j);
                                    if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                        txtExt.setText(jsonObj.getString("title") + " + AED " + jsonObj.getString("price"));
                                    } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                        txtExt.setText(jsonObj.getString("title") + " + QAR " + jsonObj.getString("price"));
                                    } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                        txtExt.setText(jsonObj.getString("title") + " + OMR " + jsonObj.getString("price"));
                                    }
                                    if (jsonObj.getString("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
                                        txtExt.setVisibility(View.GONE);
                                    } else {
                                        txtExt.setVisibility(View.VISIBLE);
                                    }
                                }

                                // swap follows the same pattern: each entry overwrites txtSwap,
                                // and the last entry decides. A title matching the "don't want
                                // swap" string hides the line; anything else shows the applied
                                // swap price.
                                JSONArray jArraySwap = new JSONArray(jObjects.getString("swap"));
                                for (int j = 0; j < jArraySwap.length(); j++) {
                                    JSONObject jsonObjSwap = jArraySwap.getJSONObject(j);
                                    if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                        txtSwap.setText(getString(R.string.swap_applied) + " + AED " + jsonObjSwap.getString("price"));
                                    } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                        txtSwap.setText(getString(R.string.swap_applied) + " + QAR " + jsonObjSwap.getString("price"));
                                    } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                        txtSwap.setText(getString(R.string.swap_applied) + " + OMR " + jsonObjSwap.getString("price"));
                                    }
                                    if (jsonObjSwap.getString("title").equalsIgnoreCase(getString(R.string.dont_want_swap))) {
                                        txtSwap.setVisibility(View.GONE);
                                    } else {
                                        txtSwap.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Each row gets its own listener, bound to that row's llRate and
                                // product JSON, so a rating is posted for the product whose row
                                // was touched.
                                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                                        // A rating below half a star is reset to one star instead of being submitted;
                                        // the listener is off meanwhile, so the reset itself submits nothing
                                        if (rating < .5) {
                                            ratingBar.setOnRatingBarChangeListener(null);
                                            ratingBar.setRating(1);
                                            ratingBar.setOnRatingBarChangeListener(this);
                                        } else {
                                            String pid = "";
                                            try {
                                                pid = jObjects.getString("id");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            addReview(llRate, String.valueOf(rating), pid);
                                        }
                                    }
                                });

                                // The row is added only after every field read succeeded; a
                                // JSONException part-way through stops the loop and later products
                                // are not shown.
                                llProduct.addView(rowView);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } catch (JSONException e) {
                    // Reached when the reply is not JSON or lacks status, address or another
                    // required field; the exception text is shown to the user.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                // Runs after both the success and failure paths inside onResponse, so the dialog
                // never stays up after a reply.
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hidden first so the dialog closes even if building the message below fails.
                hidepDialog();
                // The message is picked by the VolleyError subclass in the order written; a type
                // that matches none of the checks leaves msg null.
                String msg = null;
                if (error instanceof NetworkError) {
                    msg = "Cannot connect to Internet...Please check your connection!";

                } else if (error instanceof ServerError) {
                    msg = "The server could not be found. Please try again after some time!!";

                } else if (error instanceof AuthFailureError) {
                    msg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    msg = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    msg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    msg = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("orderid", getIntent().getStringExtra("orderID"));
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // 30000 ms per attempt, with Volley's default retry count and backoff multiplier.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strreq.setRetryPolicy(policy);
        // Queued on the application's shared request queue; the callbacks above run when the reply
        // or error is delivered.
        EmaxApplication.getInstance().getRequestQueue().add(strreq);
    }

    /**
     * Posts a star rating for one product. llRate is the row's rating container, which is hidden
     * after a successful post.
     */
    private void addReview(final LinearLayout llRate, final String rating, final String pId) {
        // The same shared dialog covers the review post, so a rating cannot be changed again while
        // the request is running.
        showpDialog();
        Log.e("URL", "https://www.store.example/api1/addreview.php?");
        StringRequest strreq = new StringRequest(Request.Method.POST, "https://www.store.example/api1/addreview.php?", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Response", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only an exact "success" status hides the rating area and sets the shared
                    // profile-update flag; a different status leaves the row ratable.
                    if (jsonObject.getString("status").equals("success")) {
                        // A static flag on Constant that other screens can read to learn a review
                        // was added.
                        Constant.isProfileUpdate = true;
                        llRate.setVisibility(View.GONE);
                    }
                    // The server's message is shown on success and failure alike; a reply without
                    // "message" is caught below and shows the exception text instead.
                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error handling matches the order-details request; the rating area stays
                // visible, so the user can rate again.
                hidepDialog();
                String msg = null;
                if (error instanceof NetworkError) {
                    msg = "Cannot connect to Internet...Please check your connection!";

                } else if (error instanceof ServerError) {
                    msg = "The server could not be found. Please try again after some time!!";

                } else if (error instanceof AuthFailureError) {
                    msg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    msg = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    msg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    msg = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Customer id and name are read from stored preferences when the request body is
                // built, not when addReview was called.
                params.put("customer_id", PreferencesServices.getInstance().getUserid());
                params.put("product_id", pId);
                params.put("name", PreferencesServices.getInstance().getUserName());
                // Title and detail are sent as a single period each, so only the rating carries
                // content; rating is the float's string form, such as "4.0" or "3.5".
                params.put("title", ".");
                params.put("detail", ".");
                params.put("rating", rating);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // Same timeout and retry settings as the order-details request.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strreq.setRetryPolicy(policy);
        EmaxApplication.getInstance().getRequestQueue().add(strreq);
    }

    /**
     * Shows the shared dialog only if it is not already on screen.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The custom layout is set after show() because ProgressDialog builds its own content
            // when first shown, which would replace a view set earlier.
            pDialog.setContentView(R.layout.progress_bar);
            // A transparent window background leaves only the custom progress layout visible.
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        }
    }

    /**
     * Dismisses only when showing, so the success and error callbacks can call this without a
     * prior check.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
