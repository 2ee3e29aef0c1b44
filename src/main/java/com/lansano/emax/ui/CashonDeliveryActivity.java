/*
 * Shows a cash-on-delivery summary and, on Continue, runs a chain of three POST requests to place
 * the order. onCreate reads the total and COD charge from the launching intent, adds them, and
 * shows all three with a currency prefix picked by the country store code. orderCOD applies the
 * intent's payment method to the cart, and only a "true" status calls placeOrder. placeOrder's
 * response calls sendOrderStatus with "yes" and the order id, or "no". Its response or error opens
 * ThankYouActivity and closes this screen. One non-cancelable progress dialog spans the chain:
 * orderCOD shows it, its response hides it, and placeOrder shows it again.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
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
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CashonDeliveryActivity extends Activity implements View.OnClickListener {

    /**
     * Shared by orderCOD and placeOrder; made non-cancelable in onCreate so the user cannot
     * dismiss it while a request is in flight.
     */
    private ProgressDialog pDialog;

    private ImageButton back;
    private TextView txtHeader, txtTotalAmt, txtTotalAmtValue, txtCOD, txtCODValue, txtPayable, txtPayableValue,
            txtContinue;

    /**
     * Cart rows from the launching intent's "listCart" extra; only used to pass on to
     * ThankYouActivity after sendOrderStatus gets a response.
     */
    private ArrayList<HashMap<String, String>> listCart;

    /**
     * Set in onCreate to choose the currency prefix, and read again in orderCOD to build the
     * request path.
     */
    private String countryCode = "";

    /**
     * Initialise the content view
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // Runs before any PreferencesServices.getInstance() call in this class, including the
        // store-code checks just below.
        PreferencesServices.init(this);

        setContentView(R.layout.activity_cod);

        back = findViewById(R.id.back);
        txtHeader = findViewById(R.id.txtHeader);

        txtTotalAmt = findViewById(R.id.txtTotalAmt);
        txtTotalAmtValue = findViewById(R.id.txtTotalAmtValue);
        txtCOD = findViewById(R.id.txtCOD);
        txtCODValue = findViewById(R.id.txtCODValue);
        txtPayable = findViewById(R.id.txtPayable);
        txtPayableValue = findViewById(R.id.txtPayableValue);

        txtContinue = findViewById(R.id.txtContinue);

        txtHeader.setTypeface(SplashActivity.fontSemiBold);

        txtTotalAmt.setTypeface(SplashActivity.fontRegular);
        txtTotalAmtValue.setTypeface(SplashActivity.fontRegular);
        txtCOD.setTypeface(SplashActivity.fontRegular);
        txtCODValue.setTypeface(SplashActivity.fontRegular);
        txtPayable.setTypeface(SplashActivity.fontBold);
        txtPayableValue.setTypeface(SplashActivity.fontBold);

        txtContinue.setTypeface(SplashActivity.fontBold);

        // Store code 2 turns the back arrow around; any other value leaves it as laid out.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        // Set country wise value for total and payable
        countryCode = PreferencesServices.getInstance().getCountryStoreCode();
        // s001/s002 map to AED, s005/s006 to QAR and s003/s004 to OMR; any other code leaves the
        // three value views with their layout text. Each branch differs only in the prefix.
        if (countryCode.equals("s001") || countryCode.equals("s002")) {
            txtTotalAmtValue.setText("AED " + getIntent().getStringExtra("totalPrice"));
            if (getIntent().getStringExtra("shipCharge").equalsIgnoreCase("0")) {
                txtCODValue.setText("AED " + getIntent().getStringExtra("pay"));
            } else {
                txtCODValue.setText("AED " + getIntent().getStringExtra("pay"));
            }
            // Payable is pay plus totalPrice as doubles, printed with two decimals. Locale.US
            // keeps the decimal point a dot whatever the device locale. For example, totalPrice
            // "120.5" and pay "10" give "AED 130.50". Both extras must parse as numbers, or
            // parseDouble throws NumberFormatException.
            double payable = Double.parseDouble(getIntent().getStringExtra("pay")) +
                    Double.parseDouble(getIntent().getStringExtra("totalPrice"));
            txtPayableValue.setText("AED " + String.format(Locale.US, "%.2f", payable));

        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
            txtTotalAmtValue.setText("QAR " + getIntent().getStringExtra("totalPrice"));
            if (getIntent().getStringExtra("shipCharge").equalsIgnoreCase("0")) {
                txtCODValue.setText("QAR " + getIntent().getStringExtra("pay"));
            } else {
                txtCODValue.setText("QAR " + getIntent().getStringExtra("pay"));
            }
            double payable = Double.parseDouble(getIntent().getStringExtra("pay")) +
                    Double.parseDouble(getIntent().getStringExtra("totalPrice"));
            txtPayableValue.setText("QAR " + String.format(Locale.US, "%.2f", payable));

        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
            txtTotalAmtValue.setText("OMR " + getIntent().getStringExtra("totalPrice"));
            if (getIntent().getStringExtra("shipCharge").equalsIgnoreCase("0")) {
                txtCODValue.setText("OMR " + getIntent().getStringExtra("pay"));
            } else {
                txtCODValue.setText("OMR " + getIntent().getStringExtra("pay"));
            }
            double payable = Double.parseDouble(getIntent().getStringExtra("pay")) +
                    Double.parseDouble(getIntent().getStringExtra("totalPrice"));
            txtPayableValue.setText("OMR " + String.format(Locale.US, "%.2f", payable));
        }

        // Kept as a field so the later sendOrderStatus callback can forward the same list.
        listCart = (ArrayList) getIntent().getSerializableExtra("listCart");

        back.setOnClickListener(this);
        txtContinue.setOnClickListener(this);
    }

    /**
     * To handle click events
     *
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        // Continue starts at orderCOD, so the order is placed only after the payment method is
        // applied.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.txtContinue:
                orderCOD();
                break;
        }
    }

    /**
     * For place order with COD
     */
    private void placeOrder() {
        // Shown again because orderCOD's response hid the dialog just before calling this.
        showpDialog();

        Log.e("URL", "https://www.shop.example/api1/placeOrder.php?");

        StringRequest strReq = new StringRequest(Request.Method.POST, "https://www.shop.example/api1/placeOrder.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // JSONObject.getString turns a JSON boolean true into "true", so
                            // either form of the flag matches. The status call is queued before
                            // the toast and the dialog hide below.
                            if (jsonObject.getString("success").equals("true")) {
                                sendOrderStatus("yes", jsonObject.getString("id"));
                                // The order empties the cart; a failed one leaves it.
                                PreferencesServices.getInstance().setCartcount("0");
                            } else {
                                sendOrderStatus("no", "Failed");
                            }

                            // Read after the branch. If "message" is missing, the JSONException
                            // path shows the exception text, but sendOrderStatus has already been
                            // queued.
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }

                        // Reached after both the normal and the JSON-failure paths.
                        // sendOrderStatus does not show the dialog, so nothing covers the screen
                        // while that call runs.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                // Each listed Volley error type maps to a fixed text, and the checks run in order,
                // so the first match wins.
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
            protected Map<String, String> getParams() throws AuthFailureError {
                // Form fields for the order: customer and cart ids from preferences; address,
                // shipping and payment methods from the launching intent; lang from the country
                // store code.
                Map<String, String> map = new HashMap<>();
                map.put("customerid", PreferencesServices.getInstance().getUserid());
                map.put("cartid", PreferencesServices.getInstance().getCartId());
                map.put("addressid", getIntent().getStringExtra("addressid"));
                map.put("shipmethod", getIntent().getStringExtra("shipmethod"));
                map.put("paymethod", getIntent().getStringExtra("paymethod"));
                map.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", map.toString());
                return map;
            }
        };

        // 30 second timeout and no retry: the server may have placed the order already, and a
        // second POST would place another.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(strReq);
    }

    /**
     * Apply the COD payment method to the cart, then place the order
     */
    private void orderCOD() {
        // Kept up until the applyPaymentMethod response arrives.
        showpDialog();

        countryCode = PreferencesServices.getInstance().getCountryStoreCode();

        // The country store code is part of the path, so "s003" gives
        // ".../s003/cartrulewithtime/checkout/applyPaymentMethod?".
        String url = "https://www.shop.example/" + countryCode + "/cartrulewithtime/checkout/applyPaymentMethod?";

        Log.e("URL", url);

        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden first, so placeOrder's own showpDialog call finds it closed and
                        // shows it again.
                        hidepDialog();
                        Log.e("Pay Status: ", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            // Any other status, or an unparsable body, leaves the user on this
                            // screen with the server's message or the parse error.
                            if (status.equals("true")) {
                                placeOrder();
                            } else {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs; no toast is shown, and the user stays on the summary with Continue
                // available again.
                hidepDialog();
                Log.e("Shop", "Error response installment");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // The same "paymethod" extra that placeOrder later sends; quote_id is the cart id
                // from preferences, the same value placeOrder sends as cartid.
                map.put("payment_method", getIntent().getStringExtra("paymethod"));
                map.put("area", "webapi");
                map.put("quote_id", PreferencesServices.getInstance().getCartId());
                Log.e(" params", map.toString());
                return map;
            }
        };

        // 30 second timeout, with Volley's default retry count and backoff.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(strReq);
    }

    /**
     * For send order status to API
     *
     * @param status completion status
     * @param id     order id
     */
    private void sendOrderStatus(final String status, final String id) {

        // Called from placeOrder's response with "yes" plus the order id, or with "no" and
        // "Failed".
        Log.e("URL", "https://www.shop.example/api1/OrderSuccess.php?");

        StringRequest strReq = new StringRequest(Request.Method.POST, "https://www.shop.example/api1/OrderSuccess.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("Pay Status: ", response);
                        // The response body is not checked. Any successful reply leads to
                        // ThankYouActivity with the real id for "yes" and "Failed" otherwise.
                        if (status.equalsIgnoreCase("yes")) {
                            startActivity(new Intent(getApplicationContext(), ThankYouActivity.class)
                                    .putExtra("listCart", listCart)
                                    .putExtra("orderId", id));
                        } else {
                            startActivity(new Intent(getApplicationContext(), ThankYouActivity.class)
                                    .putExtra("listCart", listCart)
                                    .putExtra("orderId", "Failed"));
                        }
                        // Closes this screen so Back from the thank-you screen does not return to
                        // the COD summary.
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the thank-you screen gets "Failed" as the order id and no
                // listCart extra.
                startActivity(new Intent(getApplicationContext(), ThankYouActivity.class)
                        .putExtra("orderId", "Failed"));
                finish();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                map.put("orderid", id);
                map.put("paystatus", status);
                Log.e("Params", map.toString());
                return map;
            }
        };

        // Same retry settings as orderCOD: a 30 second timeout with Volley's defaults for retries
        // and backoff.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(strReq);
    }

    /**
     * To show progress dialog
     */
    private void showpDialog() {
        // The isShowing guard keeps repeated calls in the chain from re-showing the dialog. The
        // custom layout and transparent background are applied after show().
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
    }

    /**
     * To hide progress dialog
     */
    private void hidepDialog() {
        // Dismisses only an open dialog, so the call is harmless on paths that run it twice or
        // before any show.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
