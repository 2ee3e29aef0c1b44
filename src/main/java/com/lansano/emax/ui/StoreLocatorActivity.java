/*
 * Shows the stores for the current country and language. onCreate sets up the header and back
 * arrow, then getStores posts the store code with Volley while a blocking progress dialog is up. A
 * successful reply becomes one map per store keyed by KEYS and is shown through a SimpleAdapter. A
 * reply without success toasts the server's message, and a Volley error toasts a message chosen by
 * error type.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The shop's stores in the selected country: name, address, phone and opening hours.
 */
public class StoreLocatorActivity extends Activity {

    /**
     * Used both as the JSON field names read from each store and as the SimpleAdapter's from-keys.
     * Their order must match the four view ids passed with them: title to txtTitle, address to
     * txtAddress, and so on.
     */
    private static final String[] KEYS = {"title", "address", "phone", "timing"};
    private ImageButton back;
    private TextView txtHeader;
    private ListView listStores;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        // Not cancelable, so the user waits for the reply or the error.
        pDialog.setCancelable(false);
        PreferencesServices.init(this);
        setContentView(R.layout.activity_store_locator);

        back = (ImageButton) findViewById(R.id.back);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        listStores = (ListView) findViewById(R.id.listStores);
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        // Store code 2 is Arabic, so the back arrow is turned for right-to-left.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Fetched on each creation; nothing is cached between visits.
        getStores();
    }

    /**
     * Loads the store list.
     */
    private void getStores() {
        showpDialog();
        String url = "https://www.shop.example/api1/storelist.php?";
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Stores", response);
                hidepDialog();
                // Created empty so the adapter below is set even when parsing fails or success is
                // not "true", leaving an empty list.
                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("success").equals("true")) {
                        // getString returns the stores value as text even when it is a JSON array,
                        // so it is parsed again here. This accepts either an array or a string
                        // holding one.
                        JSONArray stores = new JSONArray(jsonObject.getString("stores"));
                        for (int i = 0; i < stores.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            for (String key : KEYS) {
                                // A store missing any of the four keys throws and ends the loop.
                                // The stores read before it stay in the list and are still shown.
                                map.put(key, stores.getJSONObject(i).getString(key));
                            }
                            list.add(map);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                // Runs after the try on every reply path, so a failed parse still shows the stores
                // read so far.
                listStores.setAdapter(new SimpleAdapter(StoreLocatorActivity.this, list, R.layout.row_store, KEYS,
                        new int[]{R.id.txtTitle, R.id.txtAddress, R.id.txtPhone, R.id.txtTiming}));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String m = null;
                // NoConnectionError extends NetworkError in Volley, so the first test covers it.
                // The list adapter is not touched on this path.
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
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the combined country and language code is sent, for example s005 for Qatar
                // in English.
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                return params;
            }
        };
        // The first attempt has a 30 s timeout, and Volley's defaults allow one retry at 60 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * The layout is set after show(), because the dialog builds its own content on first show and
     * would replace anything set earlier.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
