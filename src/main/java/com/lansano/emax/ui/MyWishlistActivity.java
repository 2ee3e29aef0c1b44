/*
 * On every resume, posts the customer id and language for the wishlist. It copies seven fields of
 * each returned product into a list of maps and sets a fresh WishlistAdapter over it. A row opens
 * ProductViewActivity with the product's id, sku, type and stock. The heart posts a removal and
 * then reloads through getWishlist. Both requests share one progress dialog and one errorListener,
 * and the list field is shared by the response handler and the adapter.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * The signed-in customer's wishlist from the server: a row opens its product, the heart removes it.
 */
public class MyWishlistActivity extends Activity {

    private ImageButton back;
    private TextView txtHeader, txtError;
    private ListView listWishlist;
    /**
     * The adapter's rows. Each map holds id, sku, type, name, price, small_image and stock as
     * strings. It is cleared and refilled on each load.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<>();
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so the list cannot be touched while a request runs.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Must run before getInstance is read here, in the requests and in the adapter.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_my_wishlist);

        back = (ImageButton) findViewById(R.id.back);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtError = (TextView) findViewById(R.id.txtError);
        listWishlist = (ListView) findViewById(R.id.listWishlist);
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtError.setTypeface(SplashActivity.fontRegular);
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reloads on every return, so a product taken off the list on its own page is gone here too.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate on first start, so the first load happens here and
        // onCreate loads nothing itself.
        getWishlist();
    }

    /**
     * Loads the wishlist's products.
     */
    private void getWishlist() {
        showpDialog();
        String url = "https://www.shop.example/api1/wishlist.php?";
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Wishlist", response);
                hidepDialog();
                // Cleared before parsing. A failed reply, or a status other than "true", leaves
                // the list empty and shows the empty message.
                list.clear();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equals("true")) {
                        // products is read as a string and parsed again. org.json's getString
                        // turns an embedded array into its text, so either form parses.
                        JSONArray products = new JSONArray(jsonObject.getString("products"));
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject obj = products.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // A product missing any of these keys throws, and the catch keeps the
                            // products added before it. For example, if the third product lacks
                            // stock, only the first two are listed.
                            for (String key : new String[]{"id", "sku", "type", "name", "price", "small_image", "stock"}) {
                                map.put(key, obj.getString(key));
                            }
                            list.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                // A blank text hides the message whenever the list has rows.
                txtError.setText(list.isEmpty() ? getString(R.string.wishlist_empty) : "");
                // Each load sets a new adapter rather than notifying the old one.
                listWishlist.setAdapter(new WishlistAdapter());
            }
        }, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Read when Volley builds the body, so it uses the currently stored user id and
                // language.
                Map<String, String> params = new HashMap<>();
                params.put("cid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Takes a product off the wishlist, shows the server's message and reloads the list.
     */
    private void removeWishlist(final String pid) {
        showpDialog();
        String url = "https://www.shop.example/api1/removewishlist.php?";
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Remove wishlist", response);
                hidepDialog();
                try {
                    Toast.makeText(getApplicationContext(), new JSONObject(response).getString("message"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reloads after the message, even when the message did not parse. On a network
                // error, errorListener runs instead, nothing is reloaded and the row stays.
                getWishlist();
            }
        }, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("pid", pid);
                params.put("cid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * One row per product: image, name and price in the store's currency.
     */
    private class WishlistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows come straight from the shared list, so a new load is shown only once setAdapter
            // runs again.
            return list.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored. The item is final so
            // both click listeners capture this row's map.
            View row = LayoutInflater.from(MyWishlistActivity.this).inflate(R.layout.row_wishlist, parent, false);
            final HashMap<String, String> item = list.get(position);
            ImageView imgProduct = (ImageView) row.findViewById(R.id.imgProduct);
            TextView txtProductName = (TextView) row.findViewById(R.id.txtProductName);
            TextView txtPrice = (TextView) row.findViewById(R.id.txtPrice);
            ImageView imgRemove = (ImageView) row.findViewById(R.id.imgRemove);
            txtProductName.setTypeface(SplashActivity.fontRegular);
            txtPrice.setTypeface(SplashActivity.fontSemiBold);

            Picasso.with(getApplicationContext()).load(item.get("small_image")).placeholder(R.drawable.phone).error(R.drawable.phone).into(imgProduct);
            txtProductName.setText(item.get("name"));
            // The currency follows the country store code. s001 and s002 show AED, s005 and s006
            // show QAR, and s003 and s004 show OMR. Any other code leaves the layout's own price
            // text.
            String countryCode = PreferencesServices.getInstance().getCountryStoreCode();
            if (countryCode.equals("s001") || countryCode.equals("s002")) {
                txtPrice.setText("AED " + item.get("price"));
            } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                txtPrice.setText("QAR " + item.get("price"));
            } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                txtPrice.setText("OMR " + item.get("price"));
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every extra is passed as the string stored in the map.
                    startActivity(new Intent(getApplicationContext(), ProductViewActivity.class).putExtra("productid", item.get("id"))
                            .putExtra("sku", item.get("sku")).putExtra("type", item.get("type")).putExtra("stock", item.get("stock")));
                }
            });
            imgRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal uses the same id that opens the product.
                    removeWishlist(item.get("id"));
                }
            });
            return row;
        }
    }

    /**
     * Shared by both requests, with the same mapping as the sign-in screen. NoConnectionError
     * extends NetworkError, so the first branch catches it.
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
     * shown. The guard matters when removeWishlist's reply starts getWishlist right after hiding
     * the dialog.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Does nothing when the dialog is not showing, so each listener can call it unconditionally.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
