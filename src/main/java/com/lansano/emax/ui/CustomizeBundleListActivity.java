/*
 * Shows one step of a bundle builder: the products of category catId that go with the product sku,
 * fetched from the server with their bundle discounts. A header line shows the previously added
 * product and its price when a "name" extra is given. Tapping a row returns that row's map under
 * "returnKey" and the next category id under "catID" with RESULT_OK, so the caller can open the
 * next step; back finishes without a result. The currency prefix comes from the store code and is
 * used both in the header and in every row.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One step of a custom bundle (extras catId, and sku, name, price of the product added last):
 * lists the products of that bundle category with their bundle discount; the picked one goes back
 * as "returnKey", with the next step's category as "catID".
 */
public class CustomizeBundleListActivity extends Activity {

    private ListView listProduct;
    /**
     * Rebuilt on each load; the adapter and the click listener both index into it, so row
     * positions match its entries.
     */
    private ArrayList<HashMap<String, String>> listBundle;
    /**
     * nextCatId starts empty and is set only from a successful response's next_catid.
     */
    private String catId, sku, nextCatId = "";
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        // Non-cancelable, so the back key cannot close it during the load.
        pDialog.setCancelable(false);
        PreferencesServices.init(this);
        setContentView(R.layout.activity_customize_bundle_list);
        catId = getIntent().getStringExtra("catId");
        sku = getIntent().getStringExtra("sku");

        ImageButton back = (ImageButton) findViewById(R.id.back);
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        TextView txtSelected = (TextView) findViewById(R.id.txtSelected);
        listProduct = (ListView) findViewById(R.id.listProduct);
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtSelected.setTypeface(SplashActivity.fontRegular);

        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        // The product added last, which the choices here go with.
        String name = getIntent().getStringExtra("name");
        // A null or empty name hides the header line entirely.
        if (name == null || name.isEmpty()) {
            txtSelected.setVisibility(View.GONE);
        } else {
            // Two spaces separate name and price; for name "X", price "10" and store s005 the line
            // reads "X  QAR 10".
            txtSelected.setText(name + "  " + currency() + getIntent().getStringExtra("price"));
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("returnKey", listBundle.get(position)).putExtra("catID", nextCatId));
                finish();
            }
        });
        getBundleProducts();
    }

    /** The currency prefix of the store. */
    private String currency() {
        // s005 and s006 give QAR, s003 and s004 give OMR, and every other code, unknown ones
        // included, falls back to AED. The trailing space separates the amount, as in "OMR 12.5".
        String countryCode = PreferencesServices.getInstance().getCountryStoreCode();
        if (countryCode.equals("s005") || countryCode.equals("s006")) {
            return "QAR ";
        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
            return "OMR ";
        }
        return "AED ";
    }

    /**
     * Loads the products of this bundle step and the step that follows it.
     */
    private void getBundleProducts() {
        showpDialog();
        String URL = "https://www.shop.example/api1/bundleproducts.php?";
        Log.e("URL", URL);
        // A fresh list is made before queuing, so the response fills it and the old rows are not
        // kept.
        listBundle = new ArrayList<HashMap<String, String>>();
        StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("bundleproducts", response);
                String msg = "";
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getString("status").equals("success")) {
                        // next_catid is read before the products, so it is kept even if a product
                        // entry later fails to parse.
                        nextCatId = obj.getString("next_catid");
                        JSONArray array = new JSONArray(obj.getString("products"));
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject product = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            // Each product must carry all ten keys; a missing one throws, stops
                            // the loop, and the rows parsed so far are still shown with the
                            // exception text toasted. CategoryId is stored under catId.
                            map.put("catId", product.getString("CategoryId"));
                            map.put("id", product.getString("id"));
                            map.put("sku", product.getString("sku"));
                            map.put("price", product.getString("price"));
                            map.put("name", product.getString("name"));
                            map.put("small_image", product.getString("small_image"));
                            map.put("catlog_rule_price", product.getString("catlog_rule_price"));
                            map.put("old-price", product.getString("old-price"));
                            map.put("description", product.getString("description"));
                            map.put("parent_id", product.getString("parent_id"));
                            listBundle.add(map);
                        }
                    } else {
                        // A non-success status leaves the list empty and toasts the server's
                        // message.
                        msg = obj.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                }
                hidepDialog();
                // The adapter is set on every response outcome, so an empty list clears the rows.
                listProduct.setAdapter(new BundleProductAdapter(CustomizeBundleListActivity.this, listBundle));
                // msg stays empty only on a clean success, so nothing is toasted then.
                if (!msg.isEmpty()) {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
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
                // The step's category, the previously added product's sku and the store's language
                // code.
                params.put("catId", catId);
                params.put("sku", sku);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // 30 s timeout and one retry; with multiplier 1.0 the retry's timeout grows to 60 s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(request);
    }

    /** The rows of one bundle step: image, name, price, old price and bundle discount. */
    private class BundleProductAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> mItems;

        /**
         * Reads the list it is given without copying it.
         */
        BundleProductAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
            this.context = context;
            this.mItems = mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled row; the strike-through flag is set once
            // here because a recycled row keeps its paint flags.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_bundle_product, parent, false);
                TextView txtOldPrice = (TextView) convertView.findViewById(R.id.txtOldPrice);
                txtOldPrice.setPaintFlags(txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            HashMap<String, String> item = mItems.get(position);
            ImageView imgProduct = (ImageView) convertView.findViewById(R.id.imgProduct);
            TextView txtProductName = (TextView) convertView.findViewById(R.id.txtProductName);
            TextView txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
            TextView txtOldPrice = (TextView) convertView.findViewById(R.id.txtOldPrice);
            TextView txtDiscount = (TextView) convertView.findViewById(R.id.txtDiscount);
            txtProductName.setTypeface(SplashActivity.fontRegular);
            txtPrice.setTypeface(SplashActivity.fontBold);
            txtOldPrice.setTypeface(SplashActivity.fontRegular);
            txtDiscount.setTypeface(SplashActivity.fontSemiBold);

            Picasso.with(context).load(item.get("small_image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(imgProduct);
            txtProductName.setText(item.get("name"));
            // Both prices get the store's currency prefix from currency().
            txtPrice.setText(currency() + item.get("price"));
            txtOldPrice.setText(currency() + item.get("old-price"));
            // Hidden only when the two price strings match exactly, so "100" and "100.00" would
            // still show the old price.
            txtOldPrice.setVisibility(item.get("price").equals(item.get("old-price")) ? View.GONE : View.VISIBLE);
            // The bundle_discount string resource is formatted with the raw catlog_rule_price
            // text.
            txtDiscount.setText(getString(R.string.bundle_discount, item.get("catlog_rule_price")));
            // Shown only when the value parses above zero, so "0" or "0.00" hides it.
            txtDiscount.setVisibility(Double.parseDouble(item.get("catlog_rule_price")) > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    /**
     * The content view is swapped after show() so the progress_bar layout replaces the dialog's
     * own; the isShowing check keeps repeat calls from redoing it.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Dismisses only when showing, so both listeners can call it.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
