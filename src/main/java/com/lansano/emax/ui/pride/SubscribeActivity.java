/*
 * Shows the Pride membership offers and buys the yearly plan. onCreate wires the back and
 * subscribe buttons, puts an empty SubscribeAdapter on the list and calls getOffer; on success,
 * getOffer swaps the parsed offers into that same adapter. Tapping subscribe posts the customer id
 * with plan "yearly". The server's message is toasted first, and only an answer with both success
 * and paid equal to "true" stores the Pride flag and closes the screen. Both requests share one
 * error listener and one progress dialog.
 */
package com.lansano.emax.ui.pride;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.lansano.emax.adapter.pride.SubscribeAdapter;
import com.lansano.emax.model.pride.SubscribeModel;
import com.lansano.emax.ui.SplashActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Pride membership offer and its purchase. The yearly plan is paid through the shop's payment
 * service; only a completed payment makes the customer a member.
 */
public class SubscribeActivity extends AppCompatActivity {

    /**
     * One adapter for the life of the screen. getOffer fills it through changeSubscribeDataSet
     * rather than replacing it.
     */
    private SubscribeAdapter mSubscribeAdapter;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesServices.init(this);
        pDialog = new ProgressDialog(this);
        // Not cancelable, so the spinner stays until a response or error hides it.
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_subscribe);

        ImageView back = (ImageView) findViewById(R.id.img_back);
        TextView header = (TextView) findViewById(R.id.txt_header);
        TextView subscribe = (TextView) findViewById(R.id.txt_subscribe);
        RecyclerView offerList = (RecyclerView) findViewById(R.id.rv_subscribe);
        header.setTypeface(SplashActivity.fontSemiBold);
        subscribe.setTypeface(SplashActivity.fontBold);
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribe();
            }
        });

        // Tapping an item does nothing on this screen.
        mSubscribeAdapter = new SubscribeAdapter(new ArrayList<SubscribeModel>(), new SubscribeAdapter.OnAdapterClickListener() {
            @Override
            public void onListItemClicked(int position) {
            }
        });
        offerList.setLayoutManager(new LinearLayoutManager(this));
        offerList.setAdapter(mSubscribeAdapter);
        getOffer();
    }

    /**
     * Loads the membership offers of the Pride page.
     */
    private void getOffer() {
        showpDialog();
        String url = "https://api.store.example/api1/subscribePage.php?";
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Subscribe", response);
                        hidepDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A success other than "true" leaves the list empty and shows no
                            // message.
                            if (jsonObject.getString("success").equals("true")) {
                                JSONArray array = jsonObject.getJSONObject("data").getJSONArray("subscribe");
                                ArrayList<SubscribeModel> list = new ArrayList<>();
                                // Each element needs title, description and image. One missing key
                                // throws, which skips the whole update and toasts the exception.
                                for (int i = 0; i < array.length(); i++) {
                                    SubscribeModel model = new SubscribeModel();
                                    model.setTitle(array.getJSONObject(i).getString("title"));
                                    model.setDesc(array.getJSONObject(i).getString("description"));
                                    model.setImageUrl(array.getJSONObject(i).getString("image"));
                                    list.add(model);
                                }
                                mSubscribeAdapter.changeSubscribeDataSet(list);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The offer list is requested with no customer, plan or lang fields.
                return new HashMap<>();
            }
        };
        // Default retry count for the offers lookup, with a 30 second timeout per try.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Buys the yearly membership. A paid answer makes the customer a Pride member; otherwise the
     * server's message (e.g. the payment was not completed) is shown and nothing changes.
     */
    private void subscribe() {
        showpDialog();
        String url = "https://www.shop.example/api1/subscribe.php?";
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Subscribe", response);
                        hidepDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The message is toasted before the check, so it appears on a paid
                            // answer and on a refusal alike.
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            // Both flags are compared as strings. A success without paid "true"
                            // leaves the membership flag unchanged and the screen open.
                            if (jsonObject.getString("success").equals("true") && jsonObject.getString("paid").equals("true")) {
                                // Marks the customer as a Pride member locally with "1", then the
                                // screen closes.
                                PreferencesServices.getInstance().setIsPride("1");
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, errorListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("customerid", PreferencesServices.getInstance().getUserid());
                // This screen only ever requests the yearly plan.
                map.put("plan", "yearly");
                map.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", map.toString());
                return map;
            }
        };
        // Same timeout and retry settings as getOffer.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * One listener instance serves both requests. It only hides the spinner and toasts, so after a
     * failed subscribe the screen stays open and the button can be tapped again.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            hidepDialog();
            String m = null;
            // Connection, auth and no-connection errors share one message.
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
     * Skips when already showing. The custom layout and transparent window are applied after
     * show(), so only the progress_bar layout is visible.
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
