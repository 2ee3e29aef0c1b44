/*
 * Lets the user ask to return one ordered item. onCreate fills the order line, product name, price
 * and image from the intent's extras and preselects the ordered quantity, and Submit posts the
 * form with Volley. A blocking progress dialog covers the request, and either the success listener
 * or the shared error listener dismisses it. On a reported success the screen sets
 * Constant.isProfileUpdate and closes. In every parsed case the server's message is toasted.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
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
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Return request for one delivered order line handed over by MyOrderActivity: quantity, reason and
 * comment go to the server; on success the order list reloads and shows the return.
 */
public class RMAScreen extends Activity implements View.OnClickListener {

    private ImageButton back;
    private TextView txtHeader, txtOrder, txtProductName, txtPrice, txtSubmit;
    private ImageView imgProduct;
    private EditText edtQty, edtComment;
    private Spinner spnReason;
    /**
     * Shared by showpDialog and hidepDialog; it is set not cancelable, so the user cannot dismiss
     * it while a request runs.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Initialised before the store and country codes are read below.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_rma);

        back = (ImageButton) findViewById(R.id.back);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtOrder = (TextView) findViewById(R.id.txtOrder);
        txtProductName = (TextView) findViewById(R.id.txtProductName);
        txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtSubmit = (TextView) findViewById(R.id.txtSubmit);
        imgProduct = (ImageView) findViewById(R.id.imgProduct);
        edtQty = (EditText) findViewById(R.id.edtQty);
        edtComment = (EditText) findViewById(R.id.edtComment);
        spnReason = (Spinner) findViewById(R.id.spnReason);

        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtOrder.setTypeface(SplashActivity.fontRegular);
        txtProductName.setTypeface(SplashActivity.fontSemiBold);
        txtPrice.setTypeface(SplashActivity.fontRegular);
        txtSubmit.setTypeface(SplashActivity.fontRegular);
        edtQty.setTypeface(SplashActivity.fontRegular);
        edtComment.setTypeface(SplashActivity.fontRegular);
        // Store code 2 is Arabic (see SplashActivity.updateCountryStoreCode), so the back arrow is
        // turned to point the other way for a right-to-left layout.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        txtOrder.setText(getString(R.string.order_id) + " " + getIntent().getStringExtra("increment_id") + "\n"
                + getIntent().getStringExtra("name") + ", " + getIntent().getStringExtra("orderdate"));
        txtProductName.setText(getIntent().getStringExtra("pname"));
        String countryCode = PreferencesServices.getInstance().getCountryStoreCode();
        // The currency follows the country half of the store code, whatever the language:
        // s001/s002 give AED, s005/s006 QAR, s003/s004 OMR. Any other code leaves the price text
        // as the layout sets it.
        if (countryCode.equals("s001") || countryCode.equals("s002")) {
            txtPrice.setText("AED " + getIntent().getStringExtra("price"));
        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
            txtPrice.setText("QAR " + getIntent().getStringExtra("price"));
        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
            txtPrice.setText("OMR " + getIntent().getStringExtra("price"));
        }
        // Picasso loads the image asynchronously, and the phone drawable shows both while it loads
        // and if the load fails.
        Picasso.with(getApplicationContext()).load(getIntent().getStringExtra("pimage")).placeholder(R.drawable.phone).error(R.drawable.phone).into(imgProduct);
        // Starts at the ordered quantity; whatever the user then types is posted as it stands.
        edtQty.setText(getIntent().getStringExtra("qty"));
        // The reasons come from a string-array resource, and the selected display string itself,
        // not its position, is posted as reason.
        spnReason.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinnertext, getResources().getStringArray(R.array.return_reasons)));

        back.setOnClickListener(this);
        txtSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.txtSubmit:
                sendReturnRequest();
                break;
        }
    }

    /**
     * Sends the return request; the server's message is shown either way.
     */
    private void sendReturnRequest() {
        showpDialog();
        // The parameters travel in the POST body through getParams, not in this URL.
        String url = "https://www.shop.example/api1/returnrequest.php?";
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Return request", response);
                // Dismissed first, so the dialog closes on every reply, including one that fails
                // to parse.
                hidepDialog();
                String msg;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws if success is absent, which lands in the catch and toasts
                    // the exception text. finish() does not end this method, so the message is
                    // still read and toasted after a success.
                    if (jsonObject.getString("success").equals("true")) {
                        // Set only on success, before the screen closes.
                        Constant.isProfileUpdate = true;
                        finish();
                    }
                    msg = jsonObject.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                }
                // Uses the application context, so the toast still appears after finish().
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the fields are read after
                // Submit, not when the request object is created.
                Map<String, String> params = new HashMap<>();
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("order_id", getIntent().getStringExtra("order_id"));
                params.put("increment_id", getIntent().getStringExtra("increment_id"));
                params.put("item_id", getIntent().getStringExtra("item_id"));
                params.put("qty", edtQty.getText().toString());
                params.put("reason", spnReason.getSelectedItem().toString());
                params.put("comment", edtComment.getText().toString());
                // The combined country and language code, for example s004 for Oman in Arabic.
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // The first attempt has a 30 s timeout. With Volley's defaults (one retry, multiplier 1) a
        // timed-out POST is sent once more with 30000 + 30000 × 1 = 60000 ms.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Maps Volley error types to toast texts. NoConnectionError extends NetworkError in Volley, so
     * the first test already covers it.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            hidepDialog();
            String m = null;
            if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                m = "Cannot connect to Internet...Please check your connection!";
            } else if (error instanceof ServerError) {
                m = "The server could not be found. Please try again after some time!!";
            } else if (error instanceof ParseError) {
                m = "Parsing error! Please try again after some time!!";
            } else if (error instanceof TimeoutError) {
                m = "Connection TimeOut! Please check your internet connection.";
            }
            Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The guard stops a second show on a double tap. The layout and the transparent background are
     * set after show(), because the dialog builds its own content when it is first shown and would
     * replace an earlier setContentView.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Dismisses only a dialog that is showing, so both listeners can call it whatever the dialog's
     * state.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
