/*
 * Shows a pride membership screen with horizontal lists of subscription cards, benefits and
 * special offers, and a vertical terms list. onCreate builds a progress dialog, then initViews
 * wires each RecyclerView to an adapter over a field list. If the network is available, initViews
 * also posts one request; its JSON response swaps new subscribe, benefit and offer lists into the
 * adapters through their change methods. The parent layout stays invisible until that response is
 * handled. The request carries the activity as its tag so onDestroy can cancel it and close the
 * shared dialog.
 */
package com.lansano.emax.ui.pride;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.lansano.emax.R;
import com.lansano.emax.adapter.pride.BenefitAdapter;
import com.lansano.emax.adapter.pride.SpecialOfferAdapter;
import com.lansano.emax.adapter.pride.SubscribeAdapter;
import com.lansano.emax.adapter.pride.TandCAdapter;
import com.lansano.emax.customviews.EmaxTextView;
import com.lansano.emax.model.pride.BenefitModel;
import com.lansano.emax.model.pride.SpecialOfferModel;
import com.lansano.emax.model.pride.SubscribeModel;
import com.lansano.emax.model.pride.TnCModel;
import com.lansano.emax.utils.InternetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmaxPrideActivity extends AppCompatActivity {

    private RecyclerView mSubscribeListView, mBenefitsListView;
    private RecyclerView mSpecialOffersListView;
    private RecyclerView mTandCListView;
    private ImageView mBackImageView;
    private SubscribeAdapter mSubscribeAdapter;
    private EmaxTextView mAboutDescText;
    private RelativeLayout mAboutEmaxPrideLayout;
    private RelativeLayout mViewAllLayout;
    /**
     * These field lists are only the adapters' starting data; server data reaches the adapters
     * through the change methods, not by filling these lists.
     */
    private ArrayList<SubscribeModel> subscribeModels = new ArrayList<SubscribeModel>();
    private ArrayList<TnCModel> tAndCModels = new ArrayList<TnCModel>();
    private ArrayList<BenefitModel> benefitModels = new ArrayList<BenefitModel>();
    private ArrayList<SpecialOfferModel> specialOfferModels = new ArrayList<SpecialOfferModel>();
    private BenefitAdapter mBenefitAdapter;
    private SpecialOfferAdapter mSpecialOfferAdapter;
    private TandCAdapter mTandCAdapter;
    /**
     * Shared between the network callbacks and the special-offer adapter. showpDialog and
     * hidepDialog check isShowing, so calling either one twice in a row does nothing the second
     * time.
     */
    private ProgressDialog pDialog;
    private LinearLayout mParentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created before initViews because initViews may start the request, and the
        // request calls showpDialog straight away. With setCancelable(false), back presses cannot
        // close the dialog while a load is running.
        pDialog = new ProgressDialog(EmaxPrideActivity.this);
        pDialog.setCancelable(false);
        setContentView(R.layout.activity_emax_pride);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancelAll(this) matches the tag set in emaxPrideForGuest. Volley does not deliver
        // callbacks for cancelled requests, so no response handler touches views after
        // destruction. The dialog is dismissed so its window is not left attached to a dead
        // activity.
        EmaxApplication.getInstance().getRequestQueue().cancelAll(this);
        hidepDialog();

    }

    private void initViews() {
        mSubscribeListView = (RecyclerView) findViewById(R.id.rv_subscribe);
        mBenefitsListView = (RecyclerView) findViewById(R.id.rv_benefits);
        mSpecialOffersListView = (RecyclerView) findViewById(R.id.rv_special_offers);
        mTandCListView = (RecyclerView) findViewById(R.id.rv_terms_and_conditions);
        mBackImageView = (ImageView) findViewById(R.id.img_back);
        mAboutDescText = (EmaxTextView) findViewById(R.id.txt_about_desc);
        mAboutEmaxPrideLayout = (RelativeLayout) findViewById(R.id.lyt_emax_pride);
        mViewAllLayout = (RelativeLayout) findViewById(R.id.lyt_view_all);
        mParentLayout = (LinearLayout) findViewById(R.id.lyt_parent);
        // Both layouts start hidden. Only the success callback makes the parent visible. If there
        // is no network at startup, or the request fails, the parent layout stays invisible.
        mViewAllLayout.setVisibility(View.INVISIBLE);
        mParentLayout.setVisibility(View.INVISIBLE);
        mSubscribeAdapter = new SubscribeAdapter(subscribeModels, onSubscribeAdapter);
        mSubscribeListView.setHasFixedSize(true);
        // Horizontal, not reversed: cards scroll side by side from left to right.
        mSubscribeListView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        mSubscribeListView.setAdapter(mSubscribeAdapter);


        mBenefitAdapter = new BenefitAdapter(benefitModels, onBenefitAdapter);
        mBenefitsListView.setHasFixedSize(true);
        mBenefitsListView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        // RecyclerView refuses to change stable-id mode once an adapter has observers. So this
        // call must stay before setAdapter on the next line.
        mBenefitAdapter.setHasStableIds(true);
        mBenefitsListView.setAdapter(mBenefitAdapter);

        mSpecialOfferAdapter = new SpecialOfferAdapter(getApplicationContext(), specialOfferModels,
                onSpecialOfferAdapter);
        mSpecialOffersListView.setHasFixedSize(true);
        mSpecialOffersListView.setLayoutManager(new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.HORIZONTAL, false));
        mSpecialOffersListView.setAdapter(mSpecialOfferAdapter);

        // Filled before the adapter is built, so the terms list starts with its 16 local entries.
        // This list is never replaced by server data.
        populateTncList();
        mTandCAdapter = new TandCAdapter(tAndCModels);
        mTandCListView.setHasFixedSize(true);
        mTandCListView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mTandCListView.setAdapter(mTandCAdapter);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mViewAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The request is attempted only once, at creation. onResume does not retry it.
        if (InternetUtil.isNetworkAvailable(getApplicationContext()))
            emaxPrideForGuest();
    }

    /**
     * Every subscribe card opens SubscribeActivity whatever position was tapped.
     */
    SubscribeAdapter.OnAdapterClickListener onSubscribeAdapter = new SubscribeAdapter.OnAdapterClickListener() {
        @Override
        public void onListItemClicked(int position) {
            Intent intent = new Intent(getApplicationContext(), SubscribeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };
    BenefitAdapter.OnAdapterClickListener onBenefitAdapter = new BenefitAdapter.OnAdapterClickListener() {
        @Override
        public void onListItemClicked(int position) {

        }
    };
    /**
     * Lets the special-offer adapter show and hide the same progress dialog the page load uses.
     * The isShowing guard keeps its calls from stacking.
     */
    SpecialOfferAdapter.OnAdapterClickListener onSpecialOfferAdapter = new SpecialOfferAdapter.OnAdapterClickListener() {
        @Override
        public void showProgress() {
            showpDialog();
        }

        @Override
        public void hideProgress() {
            hidepDialog();
        }

        @Override
        public void onListItemClicked(int position) {

        }
    };


    /**
     * Appends seven entries built from string and drawable resources. Each call adds another
     * seven, so calling it twice doubles the list.
     */
    private void populateBenefitList() {
        benefitModels.add(new BenefitModel(getString(R.string.label_benefit_title1), getString(R.string.label_benefit_desc1), R.drawable.img_benefits_one));
        benefitModels.add(new BenefitModel(getString(R.string.label_benefit_title2), getString(R.string.label_benefit_desc2), R.drawable.img_benefits_two));
        benefitModels.add(new BenefitModel(getString(R.string.label_benefit_title3), getString(R.string.label_benefit_desc3), R.drawable.img_benefits_three));
        benefitModels.add(new BenefitModel(getString(R.string.label_benefit_title4), getString(R.string.label_benefit_desc4), R.drawable.img_benefits_four));
        benefitModels.add(new BenefitModel(getString(R.string.label_benefit_title5), getString(R.string.label_benefit_desc5), R.drawable.img_benefits_five));
        benefitModels.add(new BenefitModel(getString(R.string.label_benefit_title6), getString(R.string.label_benefit_desc6), R.drawable.img_benefit_six));
        benefitModels.add(new BenefitModel(getString(R.string.label_benefit_title7), getString(R.string.label_benefit_desc7), R.drawable.img_benefit_seven));
    }

    /**
     * Appends two local cards whose image URL is an empty string. The first card also has an empty
     * title.
     */
    private void populateSubscribeList() {
        subscribeModels.add(new SubscribeModel("", getString(R.string.text_emax_pride_desc), ""));
        subscribeModels.add(new SubscribeModel(getString(R.string.label_inaugural_offer),
                getString(R.string.label_subscribe_desc), ""));
    }


    /**
     * Adds 16 entries in resource order. Calling it again appends duplicates rather than replacing
     * them.
     */
    private void populateTncList() {
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_1)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_2)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_4)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_5)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_6)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_7)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_8)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_9)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_10)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_11)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_12)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_13)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_14)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_15)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_16)));
        tAndCModels.add(new TnCModel(getString(R.string.text_tnc_17)));
    }

    /**
     * Posts with an empty parameter map, the same for every guest. It shows the dialog first; both
     * the success and error callbacks hide it again.
     */
    private void emaxPrideForGuest() {


        showpDialog();
        Log.e("URL","https://api.store.example/api1/subscribePage.php?");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://api.store.example/api1/subscribePage.php?", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.e("Credits", response);

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // org.json getString turns a non-string value into text, so both a boolean
                    // true and the string "true" pass this check. Any other value skips all three
                    // updates, but the layout is still revealed below.
                    if (jsonObject.getString("success").equals("true")) {
                        // Reading "data" as a string and parsing it again works whether the server
                        // sends a nested object or a JSON-encoded string. The same holds for the
                        // three arrays.
                        JSONObject object = new JSONObject(jsonObject.getString("data"));
                        JSONArray subscribeArray = new JSONArray(object.getString("subscribe"));
                        ArrayList<SubscribeModel> subscribeModelsList = new ArrayList<>();
                        // Any missing key in a subscribe item throws and ends the whole parse.
                        // Because lists are pushed one after another, an error in benefits leaves
                        // the subscribe update applied while benefits and offers keep their old
                        // data.
                        for (int i = 0; i < subscribeArray.length(); i++) {
                            JSONObject subscribeObj = subscribeArray.getJSONObject(i);
                            SubscribeModel model = new SubscribeModel();
                            model.setTitle(subscribeObj.getString("title"));
                            model.setDesc(subscribeObj.getString("description"));
                            model.setImageUrl(subscribeObj.getString("image"));
                            subscribeModelsList.add(model);

                        }
                        // Each section is handed to its adapter as soon as it is parsed, in the
                        // order subscribe, benefits, offers.
                        mSubscribeAdapter.changeSubscribeDataSet(subscribeModelsList);
                        JSONArray benefitArray = new JSONArray(object.getString("benefits"));
                        ArrayList<BenefitModel> benefitModelArrayList = new ArrayList<>();
                        for (int i = 0; i < benefitArray.length(); i++) {
                            JSONObject benefitObj = benefitArray.getJSONObject(i);
                            BenefitModel benefitModel = new BenefitModel();
                            benefitModel.setBenefitTitle(benefitObj.getString("title"));
                            benefitModel.setBenefitDesc(benefitObj.getString("description"));
                            benefitModel.setBenefitImage(benefitObj.getString("image"));
                            benefitModelArrayList.add(benefitModel);

                        }
                        mBenefitAdapter.changeBenefitDataSet(benefitModelArrayList);

                        JSONArray offerArray = new JSONArray(object.getString("special_offers"));
                        // This local list shadows the field of the same name. The field keeps the
                        // list the adapter was built with.
                        ArrayList<SpecialOfferModel> specialOfferModels = new ArrayList<>();
                        for (int i = 0; i < offerArray.length(); i++) {
                            JSONObject offerobj = offerArray.getJSONObject(i);
                            SpecialOfferModel model = new SpecialOfferModel();
                            // Every field except stock is required; a missing one throws and drops
                            // the rest of the offers parse.
                            model.setProductId(offerobj.getString("product_id"));
                            model.setProductName(offerobj.getString("product_name"));
                            model.setProductImage(offerobj.getString("product_image"));
                            model.setProductPrice(offerobj.getString("product_price"));
                            model.setPridePrice(offerobj.getString("pride_price"));
                            model.setPriceSaved(offerobj.getString("price_saved"));
                            model.setProductSku(offerobj.getString("product_sku"));
                            model.setProductType(offerobj.getString("product_type"));
                            // stock is optional; a missing value leaves the model's default
                            try {
                                model.setStock(offerobj.getString("stock"));
                            } catch (JSONException jsonEx) {
                                // The trace is printed, the model is still added, and the loop
                                // goes on with the next offer.
                                jsonEx.printStackTrace();
                            }

                            specialOfferModels.add(model);

                        }
                        mSpecialOfferAdapter.changeSpecialOfferDataSet(specialOfferModels);
                        // Logs how many offers were parsed, which helps when the offer list shows
                        // up empty.
                        Log.d("EMAX", "" + specialOfferModels.size());
                    }

                } catch (
                        JSONException e)

                {
                    e.printStackTrace();
                    // Shows the raw exception text, which includes the failing key or position, as
                    // a short toast.
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                // Runs after both a full parse and a JSON failure, so the page is shown either way
                // once any response arrives.
                refreshAdapterData();
                mParentLayout.setVisibility(View.VISIBLE);
                hidepDialog();
            }

        }, new Response.ErrorListener()

        {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Each Volley error subclass maps to a fixed user message, tested in this order.
                // An error that matches no branch leaves message as null.
                String message = null;
                // The dialog is hidden before the message is chosen. On this path the parent
                // layout stays invisible.
                hidepDialog();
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
                Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_SHORT).show();

            }
        }

        ) {

            @Override
            protected Map<String, String> getParams() {
                // No form fields are sent; the POST body is empty.
                Map<String, String> params = new HashMap<String, String>();

                Log.e("Params", params.toString());
                return params;
            }

        };

        // Each attempt times out after 30000 ms. With Volley's default of one retry and a backoff
        // multiplier of 1, the retry's timeout grows to 30000 + 30000 × 1 = 60000 ms.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // This tag is what onDestroy's cancelAll(this) matches on.
        strReq.setTag(this);
        // Uses the application-wide queue, so the request outlives nothing but this activity's
        // tag.
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Only the special-offer adapter is notified here. The other two sections depend on their own
     * change methods.
     */
    private void refreshAdapterData() {
        mSpecialOfferAdapter.notifyDataSetChanged();
    }
    /**
     * The custom layout is set after show() because ProgressDialog builds its default content when
     * it is first shown. Setting the layout earlier would be replaced by that default. The
     * transparent background leaves only the layout's own drawing visible.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

    }

    /**
     * Safe to call when the dialog was never shown, as onDestroy and the error path may do.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
