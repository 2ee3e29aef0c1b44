/*
 * Shows a product's extra details in three switchable panels: an HTML description, a specification
 * list and customer reviews with an average rating. onCreate reads the product id, name, image
 * URL, description and review flag from the launching Intent, binds the views, fills the header
 * and description, then calls getSpecificationData. Specification and review data come from two
 * POST requests on the application-wide Volley queue. The review request is sent only once the
 * specification request has finished, whether it succeeded or failed. onClick switches the visible
 * panel and allows the add-review action only for a logged-in user whose review flag is "1".
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.lansano.emax.adapter.ProductSpecificationAdapter;
import com.lansano.emax.adapter.ReviewAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Handles clicks for the back button, the three tab labels and the add-review label itself; the
 * search button gets its own listener in onCreate.
 */
public class ProductViewMoreActivity extends Activity implements View.OnClickListener {

    private RelativeLayout rlSpecification, rlReview;
    private ImageButton back, search;
    private RatingBar ratingBar;
    private ImageView imgProduct;
    private TextView txtProductName, txtHeader, txtDescription, txtSpecification, txtReview, txtReviewError,
            txtSpecificationError, txtAddReview, txtValue;
    private ListView listReview, listSpecification;
    private HtmlTextView txtDescriptionValue;
    private WebView webDescriptionValue;
    /**
     * Copied from the launching Intent in onCreate; pId is sent as the product key in both
     * requests, and pName and pImage are forwarded to AddReviewActivity.
     */
    private String pImage, pDescription, pName, pId, review;
    private ProgressDialog pDialog;

    private ReviewAdapter reviewAdapter;
    /**
     * Each list is replaced by a new empty one when its request is built, so each response fills a
     * fresh list that is then handed to its adapter; each map holds string fields of one JSON
     * object.
     */
    private ArrayList<HashMap<String, String>> listReviewData,listSpec;
    private ProductSpecificationAdapter specificationAdapter;

    private ScrollView scrollDescription;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Done before the request methods run, since they and the store-code check below call
        // PreferencesServices.getInstance().
        PreferencesServices.init(this);

        setContentView(R.layout.activity_product_view_more);
        pId = getIntent().getStringExtra("productid");
        pName = getIntent().getStringExtra("name");
        pImage = getIntent().getStringExtra("image");
        pDescription = getIntent().getStringExtra("description");
        review = getIntent().getStringExtra("review");

        scrollDescription = (ScrollView) findViewById(R.id.scrollDescription);
        ratingBar=(RatingBar)findViewById(R.id.ratingBar);
        // Layer 2 of a RatingBar's layered progress drawable is the filled-star layer, so only
        // filled stars are tinted yellow; SRC_ATOP keeps each star's shape and replaces its
        // colour.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);
        back = (ImageButton) findViewById(R.id.back);
        search = (ImageButton) findViewById(R.id.search);
        imgProduct = (ImageView) findViewById(R.id.imgProduct);
        listSpecification = (ListView) findViewById(R.id.listSpecification);
        listReview = (ListView) findViewById(R.id.listReview);
        rlSpecification = (RelativeLayout) findViewById(R.id.rlSpecification);
        rlReview = (RelativeLayout) findViewById(R.id.rlReview);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtSpecification = (TextView) findViewById(R.id.txtSpecification);
        txtReview = (TextView) findViewById(R.id.txtReview);
        txtDescriptionValue = (HtmlTextView) findViewById(R.id.txtDescriptionValue);
        webDescriptionValue = (WebView) findViewById(R.id.webDescriptionValue);
        txtSpecificationError = (TextView) findViewById(R.id.txtSpecificationError);
        txtProductName = (TextView) findViewById(R.id.txtProductName);
        txtReviewError = (TextView) findViewById(R.id.txtReviewError);
        txtAddReview = (TextView) findViewById(R.id.txtAddReview);
        txtValue = (TextView) findViewById(R.id.txtValue);

        // Lets scripts embedded in the product's HTML description run inside the WebView.
        webDescriptionValue.getSettings().setJavaScriptEnabled(true);

        txtHeader.setTypeface(SplashActivity.fontRegular);
        txtDescription.setTypeface(SplashActivity.fontRegular);
        txtSpecification.setTypeface(SplashActivity.fontRegular);
        txtReview.setTypeface(SplashActivity.fontRegular);
        txtDescriptionValue.setTypeface(SplashActivity.fontRegular);
        txtSpecificationError.setTypeface(SplashActivity.fontRegular);
        txtReviewError.setTypeface(SplashActivity.fontRegular);
        txtProductName.setTypeface(SplashActivity.fontBold);
        txtAddReview.setTypeface(SplashActivity.fontRegular);
        txtValue.setTypeface(SplashActivity.fontSemiBold);

        // Picasso loads the image asynchronously; the phone drawable is shown while it loads and
        // stays if the load fails.
        Picasso.with(this).load(pImage).error(R.drawable.phone).placeholder(R.drawable.phone).into(imgProduct);
        txtProductName.setText(pName);
        // The description is rendered as HTML in the WebView; txtDescriptionValue only receives a
        // typeface and never gets text. Passed as text, not as a data URL, so "%" and "#" stay.
        webDescriptionValue.loadDataWithBaseURL(null, pDescription, "text/html", "UTF-8", null);
        // With store code 2 the back arrow is turned 180 degrees; any other code keeps its layout
        // orientation.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(this);
        txtDescription.setOnClickListener(this);
        txtSpecification.setOnClickListener(this);
        txtReview.setOnClickListener(this);
        txtAddReview.setOnClickListener(this);
        // Starts the chained loading: getSpecificationData calls getReviewData once its own
        // request ends.
        getSpecificationData();

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SearchProductActivity.class));
            }
        });
    }

    /**
     * Posts productid and lang to the specification endpoint and turns each object of the "specs"
     * array into a map with "code" and "value". A success status with at least one entry sets the
     * list adapter and hides the error text; an empty array, a non-success status or a JSON
     * parsing error shows the error text instead. Both the response and the error path then call
     * getReviewData, so reviews are fetched strictly after this request ends.
     */
    private void getSpecificationData() {
        String API="https://www.shop.example/api1/specification.php?";
        Log.e("URL", API);
        listSpec = new ArrayList<>();
        StringRequest request = new StringRequest(Request.Method.POST, API, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("specification", response);
                // Stays false if a JSONException interrupts parsing, so a partly filled listSpec
                // is never shown.
                boolean noError = false;
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    if (jsonObj.getString("status").equals("success")) {
                        // The "specs" value is read as a string and parsed again, so it works
                        // whether the server sends a JSON array or a string holding one.
                        JSONArray array = new JSONArray(jsonObj.getString("specs"));
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("code", jsonObject.getString("code"));
                            map.put("value", jsonObject.getString("value"));
                            listSpec.add(map);
                        }
                        noError = true;
                    } else {
                        noError = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (noError) {
                    // checking if data available or not
                    if (listSpec.isEmpty()) {
                        txtSpecificationError.setVisibility(View.VISIBLE);
                    } else {
                        txtSpecificationError.setVisibility(View.GONE);
                        specificationAdapter = new ProductSpecificationAdapter(ProductViewMoreActivity.this, listSpec);
                        listSpecification.setAdapter(specificationAdapter);
                    }
                } else {
                    txtSpecificationError.setVisibility(View.VISIBLE);
                }

                // Runs after the specification panel is updated, so the two requests never run at
                // the same time.
                getReviewData();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Reviews are still requested when the specification request fails, before the
                // user sees the error toast.
                getReviewData();
                String message = null;
                // The first matching error type picks the message, and several connection-related
                // types share the same text.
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
                params.put("productid", pId);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // 30000 ms timeout with one retry; Volley grows the timeout by timeout times the 1.0
        // multiplier, so the retry runs with 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // Volley delivers the listener callbacks on the main thread, which is why they can update
        // views directly.
        EmaxApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Posts product_id (not productid, the key the specification call uses) and lang to the review
     * endpoint. A success response supplies the average "rating" and a "reviews" array whose
     * objects become maps with id, date, nickname, title and detail for ReviewAdapter. Depending
     * on the outcome, the rating bar, the numeric value and the list are shown, or the error text
     * is.
     */
    private void getReviewData() {
        String API="https://www.shop.example/api1/getreview.php?";
        Log.e("URL", API);
        listReviewData = new ArrayList<>();
        StringRequest request = new StringRequest(Request.Method.POST, API, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Response", response);
                boolean noError = false;
                // Read only when the status is success; otherwise it stays 0, but noError is then
                // false and the value is never shown.
                double rating=0;
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    if (jsonObj.getString("status").equals("success")) {

                        rating=jsonObj.getDouble("rating");

                        JSONArray array = new JSONArray(jsonObj.getString("reviews"));
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", jsonObject.getString("id"));
                            map.put("date", jsonObject.getString("date"));
                            map.put("nickname", jsonObject.getString("nickname"));
                            map.put("title", jsonObject.getString("title"));
                            map.put("detail", jsonObject.getString("detail"));
                            listReviewData.add(map);
                        }
                        noError = true;
                    } else {

                        // A non-success status hides the bar, the list and the numeric value here,
                        // and the shared else branch below then shows txtReviewError. A
                        // JSONException skips this block, so in that case only the bar is hidden
                        // and the error text shown.
                        ratingBar.setVisibility(View.GONE);
                        listReview.setVisibility(View.GONE);

                        txtValue.setVisibility(View.GONE);

                        noError = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (noError) {

                    ratingBar.setVisibility(View.VISIBLE);
                    txtReviewError.setVisibility(View.GONE);

                    // Rounds the average down to the nearest half star, with a floor of one star:
                    // 4.7 gives 4.5, 3.49 gives 3 and 0.8 gives 1. Five stars need a value above
                    // 4.9, so exactly 4.9 shows 4.5.
                    if(rating>4.9)
                    {
                        ratingBar.setRating(5f);
                    }
                    else if(rating>=4.5)
                    {
                        ratingBar.setRating(4.5f);
                    }

                    else if(rating>=4)
                    {
                        ratingBar.setRating(4f);
                    }
                    else if(rating>=3.5)
                    {
                        ratingBar.setRating(3.5f);
                    }
                    else if(rating>=3)
                    {
                        ratingBar.setRating(3f);
                    }
                    else if(rating>=2.5)
                    {
                        ratingBar.setRating(2.5f);
                    }

                    else if(rating>=2)
                    {
                        ratingBar.setRating(2f);
                    }
                    else if(rating>=1.5)
                    {
                        ratingBar.setRating(1.5f);
                    }
                    else
                    {
                        ratingBar.setRating(1f);
                    }

                    // Shows the raw average to two decimals in parentheses, e.g. 4.666 becomes
                    // (4.67); String.format without a Locale uses the device default, so the
                    // decimal separator follows it.
                    txtValue.setText("("+String.format("%.2f", rating)+")");
                    // The adapter is set even when the reviews array is empty; the error text
                    // appears only for a non-success or unparsable response.
                    reviewAdapter = new ReviewAdapter(ProductViewMoreActivity.this, listReviewData);
                    listReview.setAdapter(reviewAdapter);
                } else {
                    ratingBar.setVisibility(View.GONE);
                    txtReviewError.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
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
                params.put("product_id", pId);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.txtDescription:
                txtDescription.setTextColor(getResources().getColor(R.color.white));
                txtSpecification.setTextColor(getResources().getColor(R.color.colorDark));
                txtReview.setTextColor(getResources().getColor(R.color.colorDark));
                scrollDescription.setVisibility(View.VISIBLE);
                rlReview.setVisibility(View.GONE);
                rlSpecification.setVisibility(View.GONE);
                break;

            case R.id.txtSpecification:
                txtDescription.setTextColor(getResources().getColor(R.color.colorDark));
                txtSpecification.setTextColor(getResources().getColor(R.color.white));
                txtReview.setTextColor(getResources().getColor(R.color.colorDark));
                scrollDescription.setVisibility(View.GONE);
                rlReview.setVisibility(View.GONE);
                rlSpecification.setVisibility(View.VISIBLE);
                break;

            case R.id.txtReview:
                txtDescription.setTextColor(getResources().getColor(R.color.colorDark));
                txtSpecification.setTextColor(getResources().getColor(R.color.colorDark));
                txtReview.setTextColor(getResources().getColor(R.color.white));
                scrollDescription.setVisibility(View.GONE);
                rlReview.setVisibility(View.VISIBLE);
                rlSpecification.setVisibility(View.GONE);
                break;
            case R.id.txtAddReview:

                // Adding a review needs a logged-in user and a "review" extra equal to "1",
                // ignoring case; otherwise a toast names the condition that was not met.
                if (PreferencesServices.getInstance().getLoginstatus()) {
                    if(review.equalsIgnoreCase("1")) {
                        // Forwards the same product id, name and image this screen received.
                        startActivity(new Intent(getApplicationContext(), AddReviewActivity.class)
                                .putExtra("productid", pId)
                                .putExtra("name", pName)
                                .putExtra("image", pImage));
                    }

                    else
                    {
                        Toast.makeText(this,R.string.buy_for_review,
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(this, R.string.login_first_for_review,
                            Toast.LENGTH_SHORT).show();
                }


                break;
        }
    }
}
