/*
 * Lets the signed-in user change their password. onClick checks the three fields in turn, and only
 * when every check passes does changePassword POST the user id, the old and new passwords and the
 * country store code. A "true" status closes the screen, and the server's message is toasted in
 * either case. A non-cancelable progress dialog covers the request and is hidden in both the
 * response and error listeners. The search button opens SearchProductActivity, and back closes the
 * screen.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {

    private ImageButton back, search;
    private EditText edtOld, edtNew, edtConfirm;
    private TextView txtSubmit;

    /**
     * Non-cancelable, so the user cannot dismiss it while the change request is in flight.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // Runs before the store-code check below, which uses getInstance().
        PreferencesServices.init(this);

        setContentView(R.layout.activity_change_password);

        back = findViewById(R.id.back);
        search = findViewById(R.id.search);
        edtOld = findViewById(R.id.edtOld);
        edtNew = findViewById(R.id.edtNew);
        edtConfirm = findViewById(R.id.edtConfirm);
        txtSubmit = findViewById(R.id.txtSubmit);

        edtOld.setTypeface(SplashActivity.fontRegular);
        edtNew.setTypeface(SplashActivity.fontRegular);
        edtConfirm.setTypeface(SplashActivity.fontRegular);

        txtSubmit.setTypeface(SplashActivity.fontRegular);

        // Store code 2 turns the back arrow around; any other value leaves it as laid out.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        back.setOnClickListener(this);
        search.setOnClickListener(this);

        txtSubmit.setOnClickListener(this);
    }

    /**
     * To handle click events
     *
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.search:
                startActivity(new Intent(getApplicationContext(), SearchProductActivity.class));
                break;

            case R.id.txtSubmit:

                // Checks stop at the first failure, each with its own toast. The old password must
                // be non-empty, and the new one at least 7 characters, so 6 is rejected and 7
                // accepted. Confirm must equal the new password exactly, case included.
                if (edtOld.getText().toString().isEmpty())
                    Toast.makeText(this, R.string.password_not_blank, Toast.LENGTH_SHORT).show();
                else if (edtNew.getText().toString().length() < 7)
                    Toast.makeText(this, R.string.valid_password, Toast.LENGTH_SHORT).show();
                else if (!edtNew.getText().toString().equals(edtConfirm.getText().toString()))
                    Toast.makeText(this, R.string.not_match, Toast.LENGTH_SHORT).show();
                else
                    changePassword();
                break;
        }
    }

    /**
     * For change current password to new password
     */
    private void changePassword() {
        showpDialog();

        Log.e("URL", "https://www.shop.example/api1/changePassword.php?");

        StringRequest strReq = new StringRequest(Request.Method.POST, "https://www.shop.example/api1/changePassword.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Change password", response);
                        String msg = "";
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            // finish() only queues the close, so the message is still read and
                            // toasted. Using the application context lets the toast show after the
                            // activity goes. If "message" is missing, the exception text is shown
                            // instead.
                            if (status.equals("true")) {
                                finish();
                            }
                            msg = jsonObject.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg = e.toString();
                        }
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        // Runs after the toast on both the normal and the JSON-failure paths.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                // Each listed Volley error type maps to a fixed text, and the checks run in order,
                // so the first match wins.
                String m = null;
                if (error instanceof NetworkError) {
                    m = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    m = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    m = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    m = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    m = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    m = "Connection TimeOut! Please check your internet connection.";
                }

                Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // Field values are read when Volley builds the request body, not when Submit was
                // tapped.
                map.put("cid", PreferencesServices.getInstance().getUserid());
                map.put("cpass", edtOld.getText().toString());
                map.put("npass", edtNew.getText().toString());
                map.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                // Only the keys are logged, the values hold passwords
                Log.e("Params", map.keySet().toString());
                return map;
            }
        };

        // 30 second timeout, with Volley's default retry count and backoff.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(strReq);
    }

    /**
     * To show progress dialog
     */
    private void showpDialog() {
        // The guard skips show() when the dialog is already open. The custom layout and
        // transparent background are applied after show().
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
        // Dismisses only an open dialog, so it is harmless when called after a finish() on
        // success.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
