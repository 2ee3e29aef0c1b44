/*
 * Collects a name, email, phone, subject and message and posts them, with the store's language
 * code, as form fields through the app's shared Volley queue. A tap on submit shows a blocking
 * spinner and calls sendMessage to build the request. Either the response listener or the shared
 * errorListener then hides the spinner and toasts the outcome. Only a reply whose "success" reads
 * "true" closes the screen; any other outcome leaves the form filled for another try.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a message to the shop's customer care; the server checks the fields and answers.
 */
public class EmailUsActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    private TextView txtHeader, txtSubmit;
    private EditText edtName, edtEmail, edtPhone, edtSubject, edtMessage;
    /**
     * Spinner shown while the request is in flight; it is not cancelable, so it stays until one of
     * the two listeners dismisses it.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Runs before this activity's first getInstance() call, which reads the store code below.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_email_us);

        back = (ImageButton) findViewById(R.id.back);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtSubmit = (TextView) findViewById(R.id.txtSubmit);
        edtName = (EditText) findViewById(R.id.edtName);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPhone = (EditText) findViewById(R.id.edtPhone);
        edtSubject = (EditText) findViewById(R.id.edtSubject);
        edtMessage = (EditText) findViewById(R.id.edtMessage);

        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtSubmit.setTypeface(SplashActivity.fontRegular);
        for (EditText edt : new EditText[]{edtName, edtEmail, edtPhone, edtSubject, edtMessage}) {
            edt.setTypeface(SplashActivity.fontRegular);
        }
        // Store code 2 turns the back arrow to point the other way; the home screen's menu uses
        // the same test to pick its side.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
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
                sendMessage();
                break;
        }
    }

    /**
     * Posts the message; on success the screen closes. The server's message is shown either way.
     */
    private void sendMessage() {
        // Shown before queueing, so the non-cancelable spinner blocks further taps on submit until
        // a listener hides it.
        showpDialog();
        String url = "https://www.shop.example/api1/emailus.php?";
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Email us", response);
                hidepDialog();
                String msg;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString turns a JSON boolean true into "true", so either form passes; a
                    // reply without "success" throws, and the exception text is toasted instead.
                    if (jsonObject.getString("success").equals("true")) {
                        finish();
                    }
                    // A successful reply without "message" throws here after finish() has already
                    // run, so the screen closes and the exception text is shown.
                    msg = jsonObject.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                }
                // The toast uses the application context, so it still shows after finish() has
                // closed the screen.
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this to build the form-encoded POST body; the fields go out exactly
                // as typed, empty ones included.
                Map<String, String> params = new HashMap<>();
                params.put("name", edtName.getText().toString());
                params.put("email", edtEmail.getText().toString());
                params.put("phone", edtPhone.getText().toString());
                params.put("subject", edtSubject.getText().toString());
                params.put("message", edtMessage.getText().toString());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                return params;
            }
        };
        // 30 s for the first try; with Volley's default of one retry and backoff multiplier 1 the
        // retry gets 60 s, so a dead link can hold the spinner about 90 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley delivers the reply or the error to the listeners on the main thread.
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Failure path for sendMessage: hides the spinner and maps Volley's error class to a short
     * toast. Connection problems and auth failures share one message.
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
     * ProgressDialog builds its own layout when first shown, so the custom progress layout is set
     * after show(), on a transparent window so that only the layout appears. The isShowing guard
     * keeps a second call from showing it again.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Dismisses only a showing dialog, so both listeners can call it whatever state the spinner is
     * in.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
