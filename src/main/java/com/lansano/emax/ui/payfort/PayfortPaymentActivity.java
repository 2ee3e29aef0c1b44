/*
 * Runs a card checkout through Payfort. onCreate reads the total, order id and cart from the
 * intent, picks the currency from the stored country code and loads the installment plans; the
 * list always starts with a full-payment entry. Tapping Pay places the order first when no order
 * id came in, otherwise it goes straight to Payfort; orderId, selectedPlan and currency are fields
 * shared by these steps. Payfort's answer arrives in onPaymentRequestResponse, which reports yes
 * or no to the server, then opens ThankYouActivity and finishes. All three server calls go through
 * send and share the one progress dialog.
 */
package com.lansano.emax.ui.payfort;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.adapter.payfort.InstallmentAdapter;
import com.lansano.emax.model.payfort.InstallmentTermModel;
import com.lansano.emax.payfort.IPaymentRequestCallBack;
import com.lansano.emax.payfort.PayFortData;
import com.lansano.emax.payfort.PayFortPayment;
import com.lansano.emax.ui.SplashActivity;
import com.lansano.emax.ui.ThankYouActivity;
import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pays by card, in full or by an installment plan (installments.php), through Payfort. Started
 * either before the order exists (extras total, listCart, customerid, cartid, addressid, shipmethod,
 * paymethod, lang: the order is placed first) or for a placed order (extras orderID, total, realId,
 * listCart). The outcome is sent with OrderSuccess.php and ThankYouActivity shows the order or
 * "Failed".
 */
public class PayfortPaymentActivity extends AppCompatActivity implements View.OnClickListener, IPaymentRequestCallBack,
        InstallmentAdapter.OnSelected {

    private ImageButton back;
    private TextView txtTotal, txtPlans, txtPay;
    private EditText edtCardNumber, edtCardName, edtExpiry, edtCvv;
    private RecyclerView recyclerView;
    private ProgressDialog pDialog;
    /**
     * orderId stays null until an order exists. It is set from the orderID extra or from the
     * placeOrder response, and onClick uses that null to decide whether to place the order first.
     * currency is derived once in onCreate.
     */
    private String total, orderId, currency;
    private ArrayList<HashMap<String, String>> listCart;
    /**
     * The full-payment entry is added first when the installments answer arrives, followed by any
     * bank plans the server returns.
     */
    private ArrayList<InstallmentTermModel> listPlans = new ArrayList<>();
    /**
     * The plan whose codes go to Payfort. It is null until the installments answer arrives, and
     * requestForPayment treats null as no plan, sending empty codes.
     */
    private InstallmentTermModel selectedPlan;
    /**
     * Created once in onCreate and handed to every PayFortPayment this screen starts.
     */
    private FortCallBackManager fortCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so the spinner cannot be dismissed while a request is in flight.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Runs before the getInstance calls below and in the request callbacks.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_payfort_payment);

        // total is a decimal string, for example "149.50". It is shown as it stands, sent as
        // amount to installments.php and converted to minor units for Payfort.
        total = getIntent().getStringExtra("total");
        orderId = getIntent().getStringExtra("orderID");
        // Unchecked cast of the serializable extra. listCart is only passed on to
        // ThankYouActivity.
        listCart = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("listCart");

        back = (ImageButton) findViewById(R.id.back);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        txtPlans = (TextView) findViewById(R.id.txtPlans);
        txtPay = (TextView) findViewById(R.id.txtPay);
        edtCardNumber = (EditText) findViewById(R.id.edtCardNumber);
        edtCardName = (EditText) findViewById(R.id.edtCardName);
        edtExpiry = (EditText) findViewById(R.id.edtExpiry);
        edtCvv = (EditText) findViewById(R.id.edtCvv);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);

        txtTotal.setTypeface(SplashActivity.fontBold);
        txtPlans.setTypeface(SplashActivity.fontBold);
        txtPay.setTypeface(SplashActivity.fontSemiBold);
        edtCardNumber.setTypeface(SplashActivity.fontRegular);
        edtCardName.setTypeface(SplashActivity.fontRegular);
        edtExpiry.setTypeface(SplashActivity.fontRegular);
        edtCvv.setTypeface(SplashActivity.fontRegular);

        String countryCode = PreferencesServices.getInstance().getCountryStoreCode();
        // The country store code sets the currency: s005 or s006 give QAR, s003 or s004 give OMR,
        // and any other code gives AED. For example, s004 yields OMR.
        currency = countryCode.equals("s005") || countryCode.equals("s006") ? "QAR"
                : countryCode.equals("s003") || countryCode.equals("s004") ? "OMR" : "AED";
        txtTotal.setText(getString(R.string.total_amount) + ": " + currency + " " + total);

        // Store code 2 gets a mirrored back arrow. The same test picks "ar" as the Payfort
        // language in requestForPayment.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(this);
        txtPay.setOnClickListener(this);

        // Created before the plans load, so it exists whenever Pay is tapped.
        fortCallback = FortCallBackManager.Factory.create();
        getInstallments();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.txtPay:
                // If there is no order id from the intent and none from an earlier placeOrder, the
                // order is created first. On success, placeOrder calls requestForPayment itself.
                if (orderId == null) {
                    placeOrder();
                } else {
                    requestForPayment();
                }
                break;
        }
    }

    /** Lists the full payment and the banks' installment plans for the total; the server refuses small totals. */
    private void getInstallments() {
        showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST, "https://www.shop.example/api1/installments.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hidepDialog();
                        // A full-payment plan with 0 installments and the whole total is listed
                        // first and preselected. This way a plan is chosen even if the server
                        // offers none, refuses, or sends an unreadable answer.
                        InstallmentTermModel full = new InstallmentTermModel();
                        full.setNumberOfInstallment(0);
                        full.setInstallmentAmount(total);
                        full.setIsSelected(1);
                        selectedPlan = full;
                        listPlans.add(full);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // Only a success of "true" adds the bank plans from
                            // installment_detail.issuer_detail. Otherwise the server's message
                            // replaces the plans title and only the full payment remains.
                            if (jObj.getString("success").equals("true")) {
                                String plans = jObj.getJSONObject("installment_detail").getJSONArray("issuer_detail").toString();
                                ArrayList<InstallmentTermModel> list = new Gson().fromJson(plans, new TypeToken<ArrayList<InstallmentTermModel>>() {
                                }.getType());
                                listPlans.addAll(list);
                            } else {
                                txtPlans.setText(jObj.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        recyclerView.setAdapter(new InstallmentAdapter(listPlans, PayfortPaymentActivity.this));
                    }
                }, errorListener()) {
            @Override
            protected Map<String, String> getParams() {
                // The plan lookup is sent the total, the derived currency and the country store
                // code as lang.
                Map<String, String> params = new HashMap<>();
                params.put("amount", total);
                params.put("currency", currency);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                return params;
            }
        };
        send(strReq);
    }

    @Override
    public void onAdapterItemSelected(InstallmentTermModel model, int position) {
        // Sets the flag on the tapped plan only (compared by identity) and clears it on every
        // other plan, then redraws the whole list. The position argument is not used.
        for (InstallmentTermModel plan : listPlans) {
            plan.setIsSelected(plan == model ? 1 : 0);
        }
        selectedPlan = model;
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /** Places the order for the card payment (placeOrder.php), then pays it. */
    private void placeOrder() {
        showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST, "https://www.shop.example/api1/placeOrder.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hidepDialog();
                        try {
                            JSONObject jObj = new JSONObject(response);
                            if (jObj.getString("success").equals("true")) {
                                // The new order's id comes from the first element of the payfort
                                // array. Keeping it in orderId means a later Pay tap pays this
                                // order instead of placing another.
                                orderId = jObj.getJSONArray("payfort").getJSONObject(0).getString("id");
                                // Payment starts right after the order is placed, and the card
                                // fields are read at that moment.
                                requestForPayment();
                            } else {
                                Toast.makeText(getApplicationContext(), jObj.getString("message"), Toast.LENGTH_SHORT).show();
                                // A refused order ends the checkout on ThankYouActivity with
                                // orderId "Failed".
                                startActivity(new Intent(getApplicationContext(), ThankYouActivity.class).putExtra("listCart", listCart).putExtra("orderId", "Failed"));
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, errorListener()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Each of these six intent extras is forwarded under the same key it was stored
                // with.
                for (String key : new String[]{"customerid", "cartid", "addressid", "shipmethod", "paymethod", "lang"}) {
                    params.put(key, getIntent().getStringExtra(key));
                }
                return params;
            }
        };
        send(strReq);
    }

    /** Sends the card and the chosen plan to Payfort for the order. */
    private void requestForPayment() {
        // These are static fields, so the values set here are shared by every PayFortPayment in
        // the process, not only this request.
        PayFortPayment.SERVICE_COMMAND = "PURCHASE";
        PayFortPayment.CURRENCY_TYPE = currency;
        PayFortPayment.LANGUAGE_TYPE = PreferencesServices.getInstance().getStoreCode() == 2 ? "ar" : "en";
        PayFortData data = new PayFortData();
        // Payfort gets the amount in minor units: the total times 100, rounded. For example,
        // "149.50" gives 14950.0, sent as "14950".
        data.amount = String.valueOf(Math.round(Double.parseDouble(total) * 100));
        data.command = PayFortPayment.SERVICE_COMMAND;
        data.currency = currency;
        data.language = PayFortPayment.LANGUAGE_TYPE;
        data.customerEmail = PreferencesServices.getInstance().getEmailId();
        // The order id is the merchant reference, and sendOrderStatus later reports the same id as
        // orderid.
        data.merchantReference = orderId;
        data.cardNumber = edtCardNumber.getText().toString();
        data.cardHolderName = edtCardName.getText().toString();
        data.expiryDate = edtExpiry.getText().toString();
        data.cardSecurityCode = edtCvv.getText().toString();
        // With no plan, or with the full-payment entry (which sets no codes), the plan and issuer
        // codes are sent empty.
        data.planCode = selectedPlan == null || selectedPlan.getPlanCode() == null ? "" : selectedPlan.getPlanCode();
        data.issuerCode = selectedPlan == null || selectedPlan.getIssuerCode() == null ? "" : selectedPlan.getIssuerCode();
        // This activity is passed as the IPaymentRequestCallBack, so the result comes back in
        // onPaymentRequestResponse.
        new PayFortPayment(this, fortCallback, this).requestForPayment(data);
    }

    @Override
    public void onPaymentRequestResponse(int responseType, PayFortData responseData) {
        // Cancel, token and failure types report "no". Any other response type counts as success
        // and reports "yes". Every outcome, cancel included, is sent to the server.
        String status = "no";
        if (responseType == PayFortPayment.RESPONSE_PURCHASE_CANCEL) {
            Toast.makeText(this, "Payment cancelled", Toast.LENGTH_SHORT).show();
        } else if (responseType == PayFortPayment.RESPONSE_GET_TOKEN) {
            Toast.makeText(this, "Token not generated", Toast.LENGTH_SHORT).show();
        } else if (responseType == PayFortPayment.RESPONSE_PURCHASE_FAILURE) {
            Toast.makeText(this, "Payment failed", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Payment successful", Toast.LENGTH_SHORT).show();
            status = "yes";
        }
        sendOrderStatus(status);
    }

    /** Reports the payment outcome, then shows the order, or "Failed". */
    private void sendOrderStatus(final String status) {
        showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST, "https://www.shop.example/api1/OrderSuccess.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hidepDialog();
                        // Any server answer, whose content is not read, opens the thank-you
                        // screen. It shows the order id when status is "yes", otherwise "Failed".
                        startActivity(new Intent(getApplicationContext(), ThankYouActivity.class).putExtra("listCart", listCart)
                                .putExtra("orderId", status.equals("yes") ? orderId : "Failed"));
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If the report itself fails, the thank-you screen shows "Failed" whatever the
                // payment status was.
                hidepDialog();
                startActivity(new Intent(getApplicationContext(), ThankYouActivity.class).putExtra("orderId", "Failed"));
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                // orderId is set by now, either from the intent or from placeOrder, since a
                // payment only starts once an order exists.
                params.put("orderid", orderId);
                params.put("paystatus", status);
                params.put("platform", "Android");
                return params;
            }
        };
        send(strReq);
    }

    /** No retry: the server may have placed the order or taken its status already, and a second POST would repeat it. */
    private void send(StringRequest request) {
        // Each request gets a 30 second timeout and zero retries. With no retries, the backoff
        // multiplier has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * A new listener for each request, mapping Volley's error classes to a toast. Errors do not
     * end the checkout, so Pay can be tapped again.
     */
    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String message = null;
                // In Volley, NoConnectionError extends NetworkError, so this first branch catches
                // it; both give the same text.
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
        };
    }

    /**
     * The check keeps overlapping requests from showing the dialog twice. The custom layout is set
     * after show(), with a transparent window, so only the progress_bar layout is visible.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Does nothing when the dialog is already hidden, so every response path can call it.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
