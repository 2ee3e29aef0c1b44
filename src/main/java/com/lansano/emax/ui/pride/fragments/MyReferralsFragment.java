/*
 * Builds the referrals tab from one server call. `onCreateView` inflates the layout, keeps the
 * list and empty-text views in fields, and sends a single POST with the member's id and store
 * code. The Volley reply comes back on the main thread. A success flag of "true" turns each
 * referral object into a row map shown through a `SimpleAdapter`. Any other flag shows the
 * server's message as a toast. The host activity's progress dialog is shown before the request is
 * queued and hidden on the reply and on the error path, so while attached the host must be a
 * `PrideCreditActivity` or the cast throws.
 */
package com.lansano.emax.ui.pride.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lansano.emax.ui.pride.PrideCreditActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * My referrals: the friends who used the member's link, with their status, from the server.
 */
public class MyReferralsFragment extends Fragment {
    /**
     * Bundle keys under which `newInstance` stores its two strings.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ListView mReferralList;
    private TextView mEmptyText;
    /**
     * Row maps keyed name, email, status and created_at. The list is cleared before each
     * successful reply is copied in, so a second load replaces the rows instead of appending to
     * them. The adapter is handed this same list object.
     */
    private ArrayList<HashMap<String, String>> listReferral = new ArrayList<>();

    public MyReferralsFragment() {
        // Required empty public constructor
    }

    /**
     * The pager passes "" for both; neither is used.
     */
    public static MyReferralsFragment newInstance(String param1, String param2) {
        // The arguments travel in a Bundle so they survive the framework re-creating the fragment
        // through the empty constructor.
        MyReferralsFragment fragment = new MyReferralsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `attachToRoot` is false because the container adds the returned view itself. Both fields
        // are set before `getReferrals` runs, since its callbacks take their Context from
        // `mReferralList`.
        View rootView = inflater.inflate(R.layout.fragment_my_referrals, container, false);
        mReferralList = (ListView) rootView.findViewById(R.id.list_referrals);
        mEmptyText = (TextView) rootView.findViewById(R.id.txt_no_referrals);
        // Runs on every view creation, so each time the view is rebuilt a fresh request is sent.
        getReferrals();
        return rootView;
    }

    /**
     * Loads the member's referrals into the list; an empty list shows no_referrals.
     */
    private void getReferrals() {
        // Shown before the request is queued; the reply and error callbacks both hide it again.
        showProgress(true);
        String url = "https://www.shop.example/api1/referrals.php?";
        Log.e("URL", url);
        // POST, so Volley builds the form body from `getParams` below.
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Referrals", response);
                        showProgress(false);
                        try {
                            // A body that is not JSON, or one missing a key read below, throws
                            // `JSONException`, caught at the end. The list is then left as it was,
                            // and the dialog is already hidden because `showProgress(false)` ran
                            // first.
                            JSONObject jsonObject = new JSONObject(response);
                            // The flag is compared as text; `getString` turns a JSON boolean true
                            // into "true" as well, so either form passes.
                            if (jsonObject.getString("success").equals("true")) {
                                JSONArray array = jsonObject.getJSONArray("referrals");
                                listReferral.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    // Each referral is copied as four strings. The key names must
                                    // match the from-array given to the adapter below, or those
                                    // columns stay blank.
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("name", object.getString("name"));
                                    map.put("email", object.getString("email"));
                                    map.put("status", object.getString("status"));
                                    map.put("created_at", object.getString("created_at"));
                                    listReferral.add(map);
                                }
                                // A new adapter is set on each reply. The four keys map in order
                                // onto the four TextViews of the row layout, so "status" fills
                                // `txt_status` and "created_at" fills `txt_date`.
                                mReferralList.setAdapter(new SimpleAdapter(mReferralList.getContext(), listReferral, R.layout.list_item_referral,
                                        new String[]{"name", "email", "status", "created_at"},
                                        new int[]{R.id.txt_name, R.id.txt_email, R.id.txt_status, R.id.txt_date}));
                                // The empty text is shown only when a success reply held zero
                                // referrals; a failure reply leaves its visibility as it was.
                                mEmptyText.setVisibility(listReferral.isEmpty() ? View.VISIBLE : View.GONE);
                            } else {
                                // Failure replies carry their own text under "message", shown as
                                // is.
                                Toast.makeText(mReferralList.getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is hidden before the message is chosen, so it goes away whatever the
                // error.
                showProgress(false);
                String m = null;
                // `NoConnectionError` is a subclass of `NetworkError` in Volley, so it and
                // `AuthFailureError` share the connection message. An error of any other class
                // leaves `m` null.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                    m = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    m = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof ParseError) {
                    m = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    m = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(mReferralList.getContext(), m, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Read when Volley builds the body, so the ids are whatever the preferences hold
                // at send time. "customerid" is the logged-in user id and "lang" the country store
                // code.
                Map<String, String> map = new HashMap<>();
                map.put("customerid", PreferencesServices.getInstance().getUserid());
                map.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                return map;
            }
        };
        // Initial timeout of 30000 ms with Volley's default retry count and backoff multiplier; a
        // reply slower than the timeout makes Volley send the request again.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * The host's spinner; skipped once the fragment is detached.
     */
    private void showProgress(boolean show) {
        if (getActivity() != null) {
            if (show) {
                ((PrideCreditActivity) getActivity()).showpDialog();
            } else {
                ((PrideCreditActivity) getActivity()).hidepDialog();
            }
        }
    }
}
