/*
 * Shows a Pride member's credit in a tab strip over a ViewPager. onCreate sets an adapter without
 * data so the tabs appear at once, then getRewardPoints posts the customer id and country store
 * code. On success, the whole response becomes a RewardPointsModel, the special_offers array is
 * attached to it, and a new adapter built with that model replaces the first. Failures keep the
 * data-less tabs and show a toast.
 */
package com.lansano.emax.ui.pride;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.adapter.pride.PrideCreditPagerAdapter;
import com.lansano.emax.model.pride.RewardPointsModel;
import com.lansano.emax.model.pride.SpecialOfferModel;
import com.lansano.emax.ui.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A Pride member's credit: four tabs (my points with the special offers, share and save, my
 * referrals, history) filled from the member's reward points.
 */
public class PrideCreditActivity extends AppCompatActivity {

    /**
     * Kept so the response handler can swap in the adapter that carries the loaded model.
     */
    private ViewPager mViewPager;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesServices.init(this);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_pride_credit);

        ImageView back = (ImageView) findViewById(R.id.img_back);
        TextView header = (TextView) findViewById(R.id.txt_header);
        header.setTypeface(SplashActivity.fontSemiBold);
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // This adapter has no model and only fills the tabs until the points arrive.
        mViewPager.setAdapter(new PrideCreditPagerAdapter(getSupportFragmentManager(), this));
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(mViewPager);
        getRewardPoints();
    }

    /**
     * Loads the member's points, share link, history and special offers, then rebuilds the tabs
     * with them.
     */
    private void getRewardPoints() {
        showpDialog();
        String url = "https://www.shop.example/api1/rewardpoints.php?";
        // The URL, the response and the params are all logged at error level.
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Credits", response);
                        hidepDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A success other than "true" shows the server's message and keeps the
                            // data-less tabs.
                            if (jsonObject.getString("success").equals("true")) {
                                Gson gson = new Gson();
                                // Gson maps the whole response onto the model. The special offers
                                // are parsed separately from special_offers and set on it.
                                RewardPointsModel model = gson.fromJson(response, RewardPointsModel.class);
                                ArrayList<SpecialOfferModel> offers = gson.fromJson(jsonObject.getJSONArray("special_offers").toString(),
                                        new TypeToken<ArrayList<SpecialOfferModel>>() {
                                        }.getType());
                                model.setSpecialOfferModels(offers);
                                // The loaded model reaches the tabs only through this constructor,
                                // so a new adapter replaces the one set in onCreate.
                                mViewPager.setAdapter(new PrideCreditPagerAdapter(getSupportFragmentManager(), PrideCreditActivity.this, model));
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
                hidepDialog();
                String m = null;
                // Connection, auth and no-connection errors share one message. In Volley,
                // NoConnectionError is itself a NetworkError.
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
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // Points are looked up for the stored user id in the current country store.
                map.put("customerid", PreferencesServices.getInstance().getUserid());
                map.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", map.toString());
                return map;
            }
        };
        // This lookup keeps Volley's default retry count, with a 30 second timeout.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Shows the spinner; also used by the tabs while they load.
     */
    public void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Does nothing if the dialog is not showing, so it can be called from any response path.
     */
    public void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
