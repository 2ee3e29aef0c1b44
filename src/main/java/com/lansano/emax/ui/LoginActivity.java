/*
 * Checks the form locally, then posts the credentials through the app's shared Volley queue, along
 * with the current guest cart id and key. A successful reply is stored in PreferencesServices
 * before afterLogin runs, because the wishlist request reads the user id from there. One progress
 * dialog goes up before each request. The response listener and the shared error listener each
 * take it down again. isFrom, read once in onCreate, decides the route after a successful login.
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
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a customer in, merging the guest cart, then goes where the caller's "isFrom" asks:
 * addwishlist adds the product of the "url" extra, myorder and mywishlist open those lists, and
 * cartview or no extra return to the caller.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    private EditText edtEmail, edtPassword;
    private TextView txtHeader, txtLogin, txtRegister;
    /**
     * Read once in onCreate. It is null when the caller gave no extra, which the literal-first
     * equals checks in afterLogin allow.
     */
    private String isFrom;

    /**
     * One dialog shared by both requests. It is not cancelable, so the user cannot act while a
     * request runs.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // Must run before any getInstance call in this screen or its listeners.
        PreferencesServices.init(this);

        setContentView(R.layout.activity_login);
        isFrom = getIntent().getStringExtra("isFrom");

        back = findViewById(R.id.back);
        txtHeader = findViewById(R.id.txtHeader);
        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        txtLogin = findViewById(R.id.txtLogin);
        txtRegister = findViewById(R.id.txtRegister);

        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        edtEmail.setTypeface(SplashActivity.fontRegular);
        edtPassword.setTypeface(SplashActivity.fontRegular);
        txtLogin.setTypeface(SplashActivity.fontBold);
        txtRegister.setTypeface(SplashActivity.fontRegular);

        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        back.setOnClickListener(this);
        txtLogin.setOnClickListener(this);
        txtRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.txtRegister:
                // Registering reuses RegisterActivity with isRegister true; this screen stays
                // beneath it.
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class).putExtra("isRegister", true));
                break;

            case R.id.txtLogin:
                // The e-mail is checked before the password, so only the first failing rule is
                // toasted. No request is sent until both rules pass.
                Constant.hide_keyboard(this);
                if (!Constant.isValidEmail(edtEmail.getText().toString()))
                    Toast.makeText(this, R.string.valid_email, Toast.LENGTH_SHORT).show();
                else if (edtPassword.getText().toString().isEmpty())
                    Toast.makeText(this, R.string.password_not_blank, Toast.LENGTH_SHORT).show();
                else
                    login();
                break;
        }
    }

    /**
     * Checks the e-mail and password with the server and keeps the customer it answers with.
     */
    private void login() {
        // The dialog goes up before the request is queued. onResponse and errorListener each take
        // it down, whatever the outcome.
        showpDialog();
        String url = "https://www.shop.example/api1/login.php?";
        Log.e("URL", url);
        // The POST body comes from getParams below, not from the URL.
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Login", response);
                        hidepDialog();
                        String msg;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // message is read before success is checked. A reply without it goes
                            // to the catch, and the exception text is toasted instead. A success
                            // other than "true" still toasts the server's message and leaves the
                            // user on this screen.
                            msg = jsonObject.getString("message");
                            if (jsonObject.getString("success").equals("true")) {
                                JSONObject customer = jsonObject.getJSONObject("customer");
                                PreferencesServices prefs = PreferencesServices.getInstance();
                                // Every customer field is stored before afterLogin, because the
                                // wishlist request reads the user id. The name is joined as fname,
                                // a space, then lname.
                                prefs.setUserid(customer.getString("id"));
                                prefs.setUserName(customer.getString("fname") + " " + customer.getString("lname"));
                                prefs.setEmailId(customer.getString("email"));
                                prefs.setMobile(customer.getString("mobile"));
                                prefs.setIsPride(customer.getString("is_pride"));
                                prefs.setLoginstatus(true);
                                // The guest cart is now the customer's cart.
                                prefs.setCartid(jsonObject.getString("cartid"));
                                // From here on the cart is known by the server's id alone. The key
                                // that getParams sends is blanked.
                                prefs.setCartKey("");
                                prefs.setCartcount(jsonObject.getString("cartcount"));
                                Constant.isProfileUpdate = true;
                                afterLogin();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg = e.toString();
                        }
                        // Runs on every reply that reaches here, even after afterLogin has called
                        // finish. The application context keeps the toast independent of this
                        // activity.
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("email", edtEmail.getText().toString().trim());
                map.put("password", edtPassword.getText().toString());
                // The current guest cart id and key go with the credentials, and the reply carries
                // the cart id and count to keep afterwards.
                map.put("cartid", PreferencesServices.getInstance().getCartId());
                map.put("key", PreferencesServices.getInstance().getCartKey());
                map.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                // Only the key names are logged, not the values.
                Log.e("Params", map.keySet().toString());
                return map;
            }
        };
        // The first timeout is 30000 ms, with Volley's default retry count and backoff multiplier.
        // The wishlist request uses the same policy.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(strReq);
    }

    /**
     * Goes where the screen that sent the user here asked for.
     */
    private void afterLogin() {
        // Returns early because addWishlist closes the screen itself once its reply arrives.
        if ("addwishlist".equals(isFrom)) {
            addWishlist(getIntent().getStringExtra("url"));
            return;
        }
        // myorder and mywishlist open their list above the caller, then this screen closes.
        if ("myorder".equals(isFrom)) {
            startActivity(new Intent(getApplicationContext(), MyOrderActivity.class));
        } else if ("mywishlist".equals(isFrom)) {
            startActivity(new Intent(getApplicationContext(), MyWishlistActivity.class));
        }
        // For cartview, a missing extra or any other value, the screen just closes and the caller
        // shows again.
        finish();
    }

    /**
     * Adds the product named in the url (its "pid") to the customer's wishlist, then closes.
     */
    private void addWishlist(String url) {
        // The URL comes from the caller and is used as given. The product must already be named in
        // it, since the body carries only cid and lang.
        showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Wishlist", response);
                        hidepDialog();
                        try {
                            Toast.makeText(getApplicationContext(), new JSONObject(response).getString("message"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Closes whether or not the message parsed. On a network error,
                        // errorListener runs instead and the screen stays open.
                        finish();
                    }
                }, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("cid", PreferencesServices.getInstance().getUserid());
                map.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                return map;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Shared by both requests. In Volley, NoConnectionError extends NetworkError, so the first
     * branch also catches it. AuthFailureError is reported as a connection problem too.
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
     * The content is set after show, because ProgressDialog builds its own layout when first
     * shown, which would replace content set earlier. The transparent background leaves only the
     * progress layout visible. The isShowing guard stops a second show.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Does nothing when the dialog is not showing, so every listener can call it unconditionally.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
