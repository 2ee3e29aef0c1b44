/*
 * Collects a star rating, nickname, title and detail text for the product whose id arrives in the
 * launching intent, and posts them as form fields in one request. onCreate reads the extras, fills
 * the header from the name and image extras, prefills the nickname from the stored user name and
 * wires the submit button to addReview. addReview shows a blocking progress dialog and queues the
 * request on the application-wide queue. Both listeners dismiss the dialog and toast a message.
 * The form fields are read only when the queue builds the request body, so their values at send
 * time are what get posted.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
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
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Review form for one product (extras productid, name, image): a star rating, nickname, title and
 * text, sent to addreview.php; the screen closes once the review is accepted.
 */
public class AddReviewActivity extends Activity {

    /**
     * Kept as fields because getParams reads them later, when the request body is built, not when
     * onCreate runs.
     */
    private RatingBar ratingBar;
    private EditText edtNickname, edtTitle, edtDetail;
    /**
     * Read once from the "productid" extra and posted as product_id.
     */
    private String pId;
    /**
     * Shared by showpDialog and hidepDialog; it is made non-cancelable so the back key cannot
     * dismiss it while a request is in flight.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Must run before any PreferencesServices.getInstance() call below.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_add_review);
        pId = getIntent().getStringExtra("productid");

        ImageButton back = (ImageButton) findViewById(R.id.back);
        ImageView imgProduct = (ImageView) findViewById(R.id.imgProduct);
        TextView txtProductName = (TextView) findViewById(R.id.txtProductName);
        TextView txtSubmit = (TextView) findViewById(R.id.txtSubmit);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        edtNickname = (EditText) findViewById(R.id.edtNickname);
        edtTitle = (EditText) findViewById(R.id.edtTitle);
        edtDetail = (EditText) findViewById(R.id.edtDetail);

        txtProductName.setTypeface(SplashActivity.fontBold);
        edtNickname.setTypeface(SplashActivity.fontRegular);
        edtTitle.setTypeface(SplashActivity.fontRegular);
        edtDetail.setTypeface(SplashActivity.fontRegular);
        txtSubmit.setTypeface(SplashActivity.fontSemiBold);

        // For store code 2 the back arrow is turned 180 degrees; every other code keeps the
        // layout's orientation.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        // The phone drawable is shown while the image loads and again if the "image" URL fails to
        // load.
        Picasso.with(this).load(getIntent().getStringExtra("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(imgProduct);
        txtProductName.setText(getIntent().getStringExtra("name"));
        // Prefilled but editable; the stored user name is also sent on its own as "name", so the
        // two can differ.
        edtNickname.setText(PreferencesServices.getInstance().getUserName());

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addReview();
            }
        });
    }

    /**
     * Sends the review; the server's message is shown either way.
     */
    private void addReview() {
        // Shown first; every path through both listeners below calls hidepDialog.
        showpDialog();
        String URL = "https://www.shop.example/api1/addreview.php?";
        Log.e("URL", URL);
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("addreview", response);
                String msg;
                try {
                    JSONObject obj = new JSONObject(response);
                    // On "success" the activity finishes, but the message is still read and
                    // toasted through the application context, so it appears after the screen has
                    // closed. Any other status leaves the form open for another try.
                    if (obj.getString("status").equals("success")) {
                        finish();
                    }
                    msg = obj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON or a missing "status" or "message" key makes the exception
                    // text the toast.
                    msg = e.toString();
                }
                hidepDialog();
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String message = null;
                // The branches are tested in order and the first matching error class picks the
                // message.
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", PreferencesServices.getInstance().getUserid());
                params.put("product_id", pId);
                params.put("name", PreferencesServices.getInstance().getUserName());
                params.put("nickname", edtNickname.getText().toString());
                params.put("title", edtTitle.getText().toString());
                params.put("detail", edtDetail.getText().toString());
                params.put("rating", String.valueOf(ratingBar.getRating()));
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // 30 s timeout with one retry; with multiplier 1.0 Volley grows the timeout by 30 × 1.0,
        // so the retry waits up to 60 s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * The content view is replaced after show(), once the dialog has built its own layout, so the
     * progress_bar layout on a transparent window is what appears; the isShowing check keeps a
     * second call from doing this twice.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Dismisses only when showing, so calling it from more than one path is harmless.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
