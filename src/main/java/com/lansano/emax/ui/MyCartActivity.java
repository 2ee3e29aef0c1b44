/*
 * Shows the signed-in customer's shopping cart and lets them change it. onCreate binds the layout
 * and calls getCartData, which posts the customer id and store code, turns each returned product
 * into a string map in listCart and gives that list to a new MyCartAdapter. Each row's controls
 * call updateCartQty, removeCart or setQuickNCollet. After a success from any of them getCartData
 * runs again, so the screen is rebuilt from the server's answer rather than patched locally, while
 * refused quantity and delivery changes rebind the current rows. The continue view checks stock on
 * listCart before opening checkout, and one progress dialog, guarded by showpDialog and
 * hidepDialog, covers every request.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back and continue views; each cart row wires its own controls inside
 * MyCartAdapter.
 */
public class MyCartActivity extends Activity implements View.OnClickListener {

    /**
     * Heading, continue view and price summary labels; txtCount, txtPrice, txtPayableValue and
     * txtDeliveryValue are filled on each successful cart load.
     */
    private TextView txtContinue, txtCart, txtPriceDetail, txtCount, txtPrice, txtPayable, txtPayableValue;
    private TextView txtDelivery, txtDeliveryValue;
    private ImageButton back;
    /**
     * Empty-cart and error image, hidden only when a load succeeds with at least one product.
     */
    private ImageView txtError;
    /**
     * Single progress dialog shared by every request on this screen; it is made non-cancelable in
     * onCreate, so the back key cannot dismiss it while a request runs.
     */
    private ProgressDialog pDialog;
    private RecyclerView recyclerView;
    private MyCartAdapter cartAdapter;
    private LinearLayout llPrice;
    /**
     * The loaded cart, one map per product with string values keyed by the JSON field names plus
     * the local isQtyMore flag. The adapter receives this same list object and onClick reads it
     * for the stock check, so a flag the adapter writes into a map is seen at checkout.
     */
    private ArrayList<HashMap<String, String>> listCart = new ArrayList<>();
    /**
     * Store code read on each cart load and again on each row bind; it selects the currency prefix
     * shown before prices.
     */
    private String countryCode = "";

    /**
     * Builds the progress dialog and preferences before anything can use them, binds and styles
     * the views, then starts the first cart load. The screen fills in later, when the response
     * arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog must exist before getCartData, because showpDialog calls isShowing on it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // PreferencesServices is initialised here, before getCartData, getParams and the row
        // bindings read it through getInstance.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_my_cart);
        back = (ImageButton) findViewById(R.id.back);
        llPrice = (LinearLayout) findViewById(R.id.llPrice);
        txtCart = (TextView) findViewById(R.id.txtCart);
        txtContinue = (TextView) findViewById(R.id.txtContinue);
        txtError = (ImageView) findViewById(R.id.txtError);
        txtPriceDetail = (TextView) findViewById(R.id.txtPriceDetail);
        txtCount = (TextView) findViewById(R.id.txtCount);
        txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtDelivery = (TextView) findViewById(R.id.txtDelivery);
        txtDeliveryValue = (TextView) findViewById(R.id.txtDeliveryValue);
        txtPayable = (TextView) findViewById(R.id.txtPayable);
        txtPayableValue = (TextView) findViewById(R.id.txtPayableValue);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // A vertical linear list of rows; nested scrolling is switched off so the RecyclerView
        // takes no part in nested scroll events of its parents.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // Typefaces come from static fields of SplashActivity, so this screen uses whatever those
        // fields hold when it opens.
        txtCart.setTypeface(SplashActivity.fontRegular);
        txtContinue.setTypeface(SplashActivity.fontRegular);
        txtPriceDetail.setTypeface(SplashActivity.fontBold);
        txtCount.setTypeface(SplashActivity.fontRegular);
        txtPrice.setTypeface(SplashActivity.fontRegular);
        txtDelivery.setTypeface(SplashActivity.fontRegular);
        txtDeliveryValue.setTypeface(SplashActivity.fontRegular);
        txtPayable.setTypeface(SplashActivity.fontBold);
        txtPayableValue.setTypeface(SplashActivity.fontBold);

        // The price summary stays hidden until a load returns at least one product.
        llPrice.setVisibility(View.GONE);
        getCartData();

        // Store code 2 turns the back arrow by 180 degrees, mirroring its direction.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        back.setOnClickListener(this);
        txtContinue.setOnClickListener(this);
    }

    /**
     * Posts customerid and lang to the cart endpoint and rebuilds listCart, the labels, the totals
     * and the adapter from the reply. It runs from onCreate and after every accepted change made
     * through the adapter. The progress dialog is shown here and hidden once the response has been
     * handled; on a transport error it is hidden and only a toast appears, leaving the previous
     * list and views as they were.
     */
    private void getCartData() {
        showpDialog();
        Log.e("URL", "https://shop-api.example/api1/gcshoppingcart.php?");
        // Volley sends the map from getParams as a form body and delivers both listeners on the
        // main thread, which is why they can touch views directly.
        StringRequest postReq = new StringRequest(com.android.volley.Request.Method.POST, "https://shop-api.example/api1/gcshoppingcart.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", response);
                        // The list is replaced when the response arrives, so results never pile
                        // onto the previous load, and until then (or after a failed request)
                        // listCart stays the list the adapter shows.
                        listCart = new ArrayList<>();
                        // isSuccess turns true only after every product, total and shipping value
                        // has been read; a JSONException on the way leaves it false, so one
                        // product missing a key such as "swap" turns the whole load into the error
                        // state.
                        boolean isSuccess = false;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString gives "true" for a JSON true as well as for the text
                            // "true", so either form counts as success; any other value skips to
                            // the error state with listCart left empty.
                            if (jsonObject.getString("success").equals("true")) {
                                // The cart id is stored before the products are read;
                                // updateCartQty sends it back later as cartid.
                                PreferencesServices.getInstance().setCartid(jsonObject.getString("cartId"));
                                // products may arrive as an array or as text holding one;
                                // getString yields its JSON text in both cases and it is parsed
                                // again here.
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("products"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject product = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("id", product.getString("id"));
                                    map.put("itemid", product.getString("itemid"));
                                    map.put("type", product.getString("type"));
                                    map.put("sku", product.getString("sku"));
                                    map.put("name", product.getString("name"));
                                    map.put("old-price", product.getString("old-price"));
                                    map.put("price", product.getString("price"));
                                    map.put("qty", product.getString("qty"));
                                    map.put("stock", product.getString("stock"));
                                    map.put("small_image", product.getString("small_image"));
                                    // isQtyMore starts as "1" on every load; only onBindViewHolder
                                    // sets it to "0", when a simple product's stock is below its
                                    // quantity, and onClick then refuses checkout.
                                    map.put("isQtyMore", "1");
                                    // extwar, selected, swap and stores stay as raw JSON text in
                                    // the map; onBindViewHolder parses them again each time a row
                                    // is bound.
                                    map.put("extwar", product.getString("extwar"));
                                    map.put("selected", product.getString("selected"));
                                    map.put("is_free", product.getString("is_free"));
                                    map.put("swap", product.getString("swap"));
                                    map.put("stores", product.getString("stores"));
                                    map.put("selectedstore", product.getString("selectedstore"));
                                    listCart.add(map);
                                }

                                // Counts products, not summed quantities. Example: three products,
                                // one of them with qty 4, put the cart label followed by "3)" into
                                // txtCart, and txtCount gets the price label, "3" and the items
                                // word.
                                txtCart.setText(getString(R.string.cart) + listCart.size() + ")");
                                txtCount.setText(getString(R.string.price) + listCart.size() + " " + getString(R.string.items));

                                // Pairs of store codes map to prefixes: s001 and s002 to AED, s005
                                // and s006 to QAR, s003 and s004 to OMR. Any other code leaves
                                // txtPrice and txtPayableValue with their previous text. Both
                                // totals are shown exactly as the server sends them.
                                countryCode = PreferencesServices.getInstance().getCountryStoreCode();
                                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                    txtPrice.setText("AED " + jsonObject.getString("subtotal"));
                                    txtPayableValue.setText("AED " + jsonObject.getString("grandtotal"));
                                } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                    txtPrice.setText("QAR " + jsonObject.getString("subtotal"));
                                    txtPayableValue.setText("QAR " + jsonObject.getString("grandtotal"));
                                } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                    txtPrice.setText("OMR " + jsonObject.getString("subtotal"));
                                    txtPayableValue.setText("OMR " + jsonObject.getString("grandtotal"));
                                }

                                // Only a shipping value of exactly "0" (any case) shows the free
                                // label; any other value, even "0.00", is shown as sent and
                                // without a currency prefix.
                                if (jsonObject.getString("shipping").equalsIgnoreCase("0")) {
                                    txtDeliveryValue.setText(R.string.free);
                                } else {
                                    txtDeliveryValue.setText(jsonObject.getString("shipping"));
                                }

                                //set cart count
                                PreferencesServices.getInstance().setCartcount("" + listCart.size());
                                isSuccess = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isSuccess = false;
                        }
                        // On success an empty cart drops the adapter and hides the summary, and a
                        // non-empty cart gets a fresh adapter over the new list; the continue view
                        // is visible in both, with the continue-shopping or continue text.
                        if (isSuccess) {
                            if (listCart.isEmpty()) {
                                // Removing the adapter clears rows left over from an earlier load.
                                recyclerView.setAdapter(null);
                                llPrice.setVisibility(View.GONE);
                                txtContinue.setVisibility(View.VISIBLE);
                                txtContinue.setText(R.string.continue_shopping);
                                txtError.setVisibility(View.VISIBLE);
                            } else {
                                llPrice.setVisibility(View.VISIBLE);
                                txtContinue.setVisibility(View.VISIBLE);
                                txtContinue.setText(R.string.contin);
                                txtError.setVisibility(View.GONE);
                                // A new adapter on each load means its fields start empty and
                                // every row binds from the newly built maps.
                                cartAdapter = new MyCartAdapter(MyCartActivity.this, listCart);
                                recyclerView.setAdapter(cartAdapter);
                            }
                        } else {
                            // A refused or unreadable reply shows the error image and the
                            // continue-shopping text; the recycler keeps whatever adapter it
                            // already had.
                            txtContinue.setVisibility(View.VISIBLE);
                            llPrice.setVisibility(View.GONE);
                            txtContinue.setText(R.string.continue_shopping);
                            txtError.setVisibility(View.VISIBLE);
                        }
                        // Every path through this listener hides the dialog, and only after the
                        // views have been set.
                        hidepDialog();
                    }
                }, new com.android.volley.Response.ErrorListener() {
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
                Toast.makeText(MyCartActivity.this.getApplicationContext(),
                        message, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the user id and store
                // code sent are those held at that moment.
                Map<String, String> params = new HashMap<>();
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // 30000 ms initial timeout with Volley's default retry count and backoff multiplier, so a
        // request that times out may be sent again before the error listener runs.
        postReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(postReq);
    }

    /**
     * back closes the screen; the continue view either opens checkout after a stock check or, with
     * an empty cart, goes to the home screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.txtContinue:
                //simple products must be in stock in the wanted quantity before checkout
                if (!listCart.isEmpty()) {
                    // Checkout opens only if each simple product has stock other than "0" and
                    // isQtyMore "1". Example: a simple product with stock "5" whose bound row
                    // found qty 6 has isQtyMore "0", so the out-of-stock toast appears instead.
                    // Products of other types are not checked, and stock is compared as text, so
                    // only exactly "0" counts as none.
                    boolean isInStock = true;
                    for (int i = 0; i < listCart.size(); i++) {
                        if (listCart.get(i).get("type").equalsIgnoreCase("simple")) {
                            if (listCart.get(i).get("stock").equalsIgnoreCase("0") || listCart.get(i).get("isQtyMore").equalsIgnoreCase("0")) {
                                isInStock = false;
                                break;
                            }
                        }
                    }

                    if (isInStock) {
                        startActivity(new Intent(MyCartActivity.this, Checkout1Activity.class));
                    } else {
                        Toast.makeText(MyCartActivity.this, R.string.remove_out_stock_prod, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // With no products the home screen opens as the root of a new task, clearing
                    // the whole back stack including this screen.
                    startActivity(new Intent(MyCartActivity.this, HomeActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                break;
        }
    }

    /**
     * Binds one row per product map: it parses the row's warranty, swap, selection and store JSON
     * during binding and wires the row's controls to the request methods below. As an inner class
     * it uses the activity's progress dialog, getCartData and countryCode.
     */
    public class MyCartAdapter extends RecyclerView.Adapter<MyCartAdapter.MyViewHolder> {
        /**
         * The listCart object handed over by getCartData; the adapter keeps that reference, so
         * values it writes into the maps are visible to the activity.
         */
        private ArrayList<HashMap<String, String>> mItems;
        private Context context;
        private String swapID = "", extwarID = "";

        public MyCartAdapter(Context context, ArrayList<HashMap<String, String>> data) {
            this.context = context;
            this.mItems = data;
        }

        @Override
        public MyCartAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with the parent for layout params but not attached; RecyclerView
            // attaches them itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_my_cart, parent, false);
            return new MyCartAdapter.MyViewHolder(itemView);
        }

        /**
         * Fills a recycled or new row from its map and attaches fresh click listeners that capture
         * this row's map, holder, position and option lists.
         */
        @Override
        public void onBindViewHolder(final MyCartAdapter.MyViewHolder holder, final int position) {
            final HashMap<String, String> data = mItems.get(position);
            // Picasso loads the product image in the background, showing the phone drawable while
            // it loads and if loading fails.
            Picasso.with(context).load(data.get("small_image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgProduct);
            holder.txtProductName.setText(data.get("name"));
            // The product name and, below, the quantity are repeated in the product, warranty and
            // swap sections of the row.
            holder.txtExtName.setText(data.get("name"));
            holder.txtSwapName.setText(data.get("name"));

            // This also overwrites the activity's countryCode. The currency mapping is the one
            // getCartData uses; with any other code txtPrice keeps the text of the row this holder
            // showed before.
            countryCode = PreferencesServices.getInstance().getCountryStoreCode();
            if (countryCode.equals("s001") || countryCode.equals("s002")) {
                holder.txtPrice.setText("AED " + data.get("price"));
            } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                holder.txtPrice.setText("QAR " + data.get("price"));
            } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                holder.txtPrice.setText("OMR " + data.get("price"));
            }

            holder.txtQty.setText(data.get("qty"));
            holder.txtExtQty.setText(data.get("qty"));
            holder.txtSwapQty.setText(data.get("qty"));

            // A free item shows disabled minus and plus views in place of the active ones, so its
            // quantity cannot be changed from this row; INVISIBLE rather than GONE keeps both
            // pairs taking the same space.
            if (data.get("is_free") != null && !data.get("is_free").isEmpty() && data.get("is_free").equals("true")) {
                holder.txtFree.setVisibility(View.VISIBLE);
                holder.txtMinusDisabled.setVisibility(View.VISIBLE);
                holder.txtPlusDisabled.setVisibility(View.VISIBLE);
                holder.txtMinus.setVisibility(View.INVISIBLE);
                holder.txtPlus.setVisibility(View.INVISIBLE);
            } else {
                holder.txtFree.setVisibility(View.GONE);
                holder.txtMinusDisabled.setVisibility(View.INVISIBLE);
                holder.txtPlusDisabled.setVisibility(View.INVISIBLE);
                holder.txtMinus.setVisibility(View.VISIBLE);
                holder.txtPlus.setVisibility(View.VISIBLE);
            }

            // Built anew on every bind and captured by this row's click handlers, so the handlers
            // see the options of the product currently bound to the holder.
            final ArrayList<HashMap<String, String>> listWaranty = new ArrayList<>();
            final ArrayList<HashMap<String, String>> listSwap = new ArrayList<>();
            final ArrayList<HashMap<String, String>> listSelected = new ArrayList<>();
            final ArrayList<HashMap<String, String>> listStores = new ArrayList<>();
            // Order matters: warranty, swap, selection, then stores. A JSONException in any part
            // stops the rest, so an unreadable swap value leaves listSwap empty, the stores
            // unparsed and the visibility checks at the end of this block skipped.
            try {
                JSONObject jsonObject = new JSONObject(data.get("extwar"));
                // extwarID and swapID are adapter fields assigned on each bind; the click handlers
                // read this row's copies (rowExtwarID, rowSwapID).
                extwarID = jsonObject.getString("id");
                Picasso.with(context).load(jsonObject.getString("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgExt);
                // Each option keeps id, title and price in the server's order; index 0 is special,
                // being the option txtRemoveExt restores and the one showPopupExtended leaves out.
                JSONArray jsonArray = new JSONArray(jsonObject.getString("values"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectInner = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", jsonObjectInner.getString("id"));
                    map.put("title", jsonObjectInner.getString("title"));
                    map.put("price", jsonObjectInner.getString("price"));
                    listWaranty.add(map);
                }

                jsonObject = new JSONObject(data.get("swap"));
                swapID = jsonObject.getString("id");
                Picasso.with(context).load(jsonObject.getString("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.imgSwap);
                jsonArray = new JSONArray(jsonObject.getString("values"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectInner = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", jsonObjectInner.getString("id"));
                    map.put("title", jsonObjectInner.getString("title"));
                    map.put("price", jsonObjectInner.getString("price"));
                    listSwap.add(map);
                }

                // selected holds the row's chosen options as opid and opvalue pairs; a pair
                // belongs to the warranty when opid equals extwarID and to the swap when it equals
                // swapID.
                JSONArray jsonArrayExtSelected = new JSONArray(data.get("selected"));
                for (int i = 0; i < jsonArrayExtSelected.length(); i++) {
                    JSONObject jsonObjectInner = jsonArrayExtSelected.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("opid", jsonObjectInner.getString("opid"));
                    map.put("opvalue", jsonObjectInner.getString("opvalue"));
                    listSelected.add(map);

                    if (extwarID.equalsIgnoreCase(jsonObjectInner.getString("opid"))) {
                        for (int j = 0; j < listWaranty.size(); j++) {
                            if (jsonObjectInner.getString("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                holder.txtExtValue.setText(listWaranty.get(j).get("title"));
                                // The shown price is option price times quantity in double
                                // arithmetic. Example: price "49" with qty "2" shows "AED 98.0".
                                // Both values must be numeric text.
                                double priceWaranty = Double.parseDouble(listWaranty.get(j).get("price"));
                                double qty = Double.parseDouble(data.get("qty"));
                                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                    holder.txtExtPrice.setText("AED " + (priceWaranty * qty));
                                } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                    holder.txtExtPrice.setText("QAR " + (priceWaranty * qty));
                                } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                    holder.txtExtPrice.setText("OMR " + (priceWaranty * qty));
                                }
                                // When the chosen warranty's title equals the oem_waranty string,
                                // the warranty detail block is hidden and txtExtWaranty, which
                                // opens showPopupExtended, is shown instead.
                                if (listWaranty.get(j).get("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
                                    holder.rlExt.setVisibility(View.GONE);
                                    holder.txtExtWaranty.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    if (swapID.equalsIgnoreCase(jsonObjectInner.getString("opid"))) {
                        for (int j = 0; j < listSwap.size(); j++) {
                            if (jsonObjectInner.getString("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                holder.txtSwapValue.setText(listSwap.get(j).get("title"));
                                double priceSwap = Double.parseDouble(listSwap.get(j).get("price"));
                                double qty = Double.parseDouble(data.get("qty"));
                                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                    holder.txtSwapPrice.setText("AED " + (priceSwap * qty));
                                } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                    holder.txtSwapPrice.setText("QAR " + (priceSwap * qty));
                                } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                    holder.txtSwapPrice.setText("OMR " + (priceSwap * qty));
                                }
                                // When the chosen swap option's title equals the dont_want_swap
                                // string, the swap block is hidden.
                                if (listSwap.get(j).get("title").equalsIgnoreCase(getString(R.string.dont_want_swap))) {
                                    holder.rlSwap.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                JSONArray jsonArrayStore = new JSONArray(data.get("stores"));
                for (int i = 0; i < jsonArrayStore.length(); i++) {
                    JSONObject jsonObjectInner = jsonArrayStore.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", jsonObjectInner.getString("id"));
                    map.put("storelocatorid", jsonObjectInner.getString("storelocatorid"));
                    map.put("title", jsonObjectInner.getString("title"));

                    // The store whose storelocatorid equals selectedstore has its title shown;
                    // every store still goes into listStores for the picker popup.
                    if (data.get("selectedstore").equalsIgnoreCase(jsonObjectInner.getString("storelocatorid"))) {
                        holder.txtStoreName.setVisibility(View.VISIBLE);
                        holder.txtStoreName.setText(jsonObjectInner.getString("title"));
                    }
                    listStores.add(map);
                }

                // No warranty options hides both the warranty block and its link; no swap options
                // hides the swap block; no stores hides the collect option, leaving home delivery
                // only.
                if (listWaranty.isEmpty()) {
                    holder.rlExt.setVisibility(View.GONE);
                    holder.txtExtWaranty.setVisibility(View.GONE);
                }

                if (listSwap.isEmpty()) {
                    holder.rlSwap.setVisibility(View.GONE);
                }

                if (listStores.isEmpty()) {
                    holder.chkCollectStore.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The ids of this row, for its click handlers.
            final String rowExtwarID = extwarID, rowSwapID = swapID;

            // selectedstore "0" means home delivery, the same value chkHomeDelivery sends through
            // setQuickNCollet; the server answers a delivery line as "Standard Delivery-…" or
            // "Express Delivery-…". This read is outside the try, so every row must carry
            // selectedstore.
            if (data.get("selectedstore").matches("0|(Standard|Express) Delivery.*")) {
                // setChecked does not run the click listeners attached below, so binding a row
                // never sends a delivery request.
                holder.chkHomeDelivery.setChecked(true);
                holder.txtStoreName.setVisibility(View.GONE);
            } else {
                holder.chkCollectStore.setChecked(true);
                holder.txtStoreName.setVisibility(View.VISIBLE);
            }

            // The out-of-stock label is shown only for simple products whose stock text is exactly
            // "0".
            if (data.get("type").equalsIgnoreCase("simple")) {
                if (data.get("stock").equalsIgnoreCase("0")) {
                    holder.txtOutStock.setVisibility(View.VISIBLE);
                } else {
                    holder.txtOutStock.setVisibility(View.GONE);
                }
            } else {
                holder.txtOutStock.setVisibility(View.GONE);
            }

            if (data.get("type").equalsIgnoreCase("simple")) {
                // Compares stock with the quantity just shown. Example: stock "2" and qty "3" show
                // the available-quantity text with 2 and set isQtyMore to "0" in the shared map,
                // which onClick then treats as a reason to refuse checkout. For simple products
                // both must be integer text.
                if (Integer.parseInt(data.get("stock")) < Integer.parseInt(holder.txtQty.getText().toString())) {
                    holder.txtQtyAvail.setVisibility(View.VISIBLE);
                    holder.txtQtyAvail.setText(getString(R.string.avail_qty) + " " + data.get("stock"));
                    data.put("isQtyMore", "0");
                } else {
                    holder.txtQtyAvail.setVisibility(View.GONE);
                }
            } else {
                holder.txtQtyAvail.setVisibility(View.GONE);
            }

            holder.chkHomeDelivery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Home delivery sends store id "0" at once, with the row's itemid and id.
                    setQuickNCollet(data.get("itemid"), data.get("id"), "0");
                }
            });

            holder.chkCollectStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collect in store only opens the picker; a request is sent when a store is
                    // chosen, and cancelling the popup rebinds the rows so the radio buttons show
                    // the saved choice again.
                    showPopupQuickCollect(listStores, data);
                }
            });

            holder.txtExtWaranty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup receives this row's lists and ids and resends the same sku and
                    // quantity with the newly chosen warranty.
                    showPopupExtended(listWaranty, listSelected, listSwap, data.get("sku"), data.get("qty"), rowExtwarID, rowSwapID);
                }
            });

            holder.txtMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A shown quantity of 1 is the lower bound, so minus then does nothing.
                    if (!holder.txtQty.getText().toString().equalsIgnoreCase("1")) {
                        // The new quantity comes from the saved qty, not the shown one. Example:
                        // with qty 3, two quick taps before the reload both send 2.
                        int qty = Integer.parseInt(data.get("qty")) - 1;
                        // The new quantity is shown before the server answers. A rejected or failed
                        // update calls notifyDataSetChanged, which rebinds from data; its qty is
                        // unchanged, so the old number comes back. An accepted update reloads the
                        // whole cart.
                        holder.txtQty.setText("" + qty);
                        String extID = "0";
                        String extValue = "0";
                        String swapID = "0";
                        String swapValue = "0";

                        // The current warranty and swap choices are looked up and resent
                        // unchanged, so a quantity change keeps them. A pair is resent only if its
                        // opvalue matches a known option; otherwise both values of that pair stay
                        // "0".
                        for (int i = 0; i < listSelected.size(); i++) {
                            if (rowExtwarID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listWaranty.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                        extID = listSelected.get(i).get("opid");
                                        extValue = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }

                            if (rowSwapID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listSwap.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                        swapID = listSelected.get(i).get("opid");
                                        swapValue = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }
                        }
                        updateCartQty(data.get("sku"), qty, extID, extValue, swapID, swapValue);
                    }
                }
            });

            holder.txtPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Plus is refused when the stock text equals the shown quantity. Example:
                    // stock "4" with "4" shown gives the not-available toast; the check is plain
                    // text equality.
                    if (data.get("stock").equalsIgnoreCase(holder.txtQty.getText().toString())) {
                        Toast.makeText(context, R.string.qty_not_avail, Toast.LENGTH_SHORT).show();
                    } else {
                        // As with minus, the new quantity is the saved qty plus one: qty 2 sends 3
                        // however often plus is tapped before the reload.
                        int qty = Integer.parseInt(data.get("qty")) + 1;
                        holder.txtQty.setText("" + qty);
                        String extID = "0";
                        String extValue = "0";
                        String swapID = "0";
                        String swapValue = "0";

                        // The same lookup as for minus keeps the current warranty and swap choices
                        // in the update.
                        for (int i = 0; i < listSelected.size(); i++) {
                            if (rowExtwarID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listWaranty.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                        extID = listSelected.get(i).get("opid");
                                        extValue = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }

                            if (rowSwapID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                                for (int j = 0; j < listSwap.size(); j++) {
                                    if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                        swapID = listSelected.get(i).get("opid");
                                        swapValue = listSelected.get(i).get("opvalue");
                                    }
                                }
                            }
                        }
                        updateCartQty(data.get("sku"), qty, extID, extValue, swapID, swapValue);
                    }
                }
            });

            holder.txtRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for confirmation first, using the Material alert theme on API 21 and
                    // later and the default theme below it.
                    AlertDialog.Builder alertDialog;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {   // 21
                        alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        alertDialog = new AlertDialog.Builder(context);
                    }
                    alertDialog.setTitle(MyCartActivity.this.getResources().getString(R.string.remove) + "?")
                            .setMessage(R.string.remove_cart)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // OK removes the line by its itemid; the cart is reloaded only
                                    // if the server accepts.
                                    removeCart(data.get("itemid"), position);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            });

            holder.txtRemoveExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Puts the warranty back to the option at index 0 of listWaranty and keeps the
                    // current swap, with the quantity unchanged. The warranty pair is set only
                    // inside the loop over listSelected, so with no selected pairs, or no warranty
                    // options, all four values stay "0".
                    String extID = "0";
                    String extValue = "0";
                    String swapID = "0";
                    String swapValue = "0";

                    for (int i = 0; i < listSelected.size(); i++) {
                        for (int j = 0; j < listWaranty.size(); j++) {
                            if (j == 0) {
                                extID = rowExtwarID;
                                extValue = listWaranty.get(j).get("id");
                            }
                        }
                        if (rowSwapID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                            for (int j = 0; j < listSwap.size(); j++) {
                                if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                    swapID = listSelected.get(i).get("opid");
                                    swapValue = listSelected.get(i).get("opvalue");
                                }
                            }
                        }
                    }
                    // The saved qty must be integer text.
                    updateCartQty(data.get("sku"), Integer.parseInt(data.get("qty")), extID, extValue, swapID, swapValue);
                }
            });

            holder.txtRemoveSwap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirrors txtRemoveExt: keeps the matched warranty pair and puts the swap back
                    // to the option at index 0 of listSwap, again only when listSelected has at
                    // least one pair.
                    String extID = "0";
                    String extValue = "0";
                    String swapID = "0";
                    String swapValue = "0";

                    for (int i = 0; i < listSelected.size(); i++) {
                        if (rowExtwarID.equalsIgnoreCase(listSelected.get(i).get("opid"))) {
                            for (int j = 0; j < listWaranty.size(); j++) {
                                if (listSelected.get(i).get("opvalue").equalsIgnoreCase(listWaranty.get(j).get("id"))) {
                                    extID = listSelected.get(i).get("opid");
                                    extValue = listSelected.get(i).get("opvalue");
                                }
                            }
                        }
                        for (int j = 0; j < listSwap.size(); j++) {
                            if (j == 0) {
                                swapID = rowSwapID;
                                swapValue = listSwap.get(j).get("id");
                            }
                        }
                    }
                    updateCartQty(data.get("sku"), Integer.parseInt(data.get("qty")), extID, extValue, swapID, swapValue);
                }
            });
        }

        /**
         * Sets how one cart line is fulfilled with a GET whose itemid, productid and storeid are
         * appended to the query as given. Store id "0" comes from home delivery and a
         * storelocatorid from the picker. A "status" of "success" reloads the cart; any other
         * value rebinds the rows so the radio buttons go back to the saved choice.
         */
        private void setQuickNCollet(final String itemid, final String productid, String storeID) {
            showpDialog();
            String url = "https://shop-api.example/api1/clickncollect.php?itemid=" + itemid + "&productid=" + productid + "&storeid=" + storeID;
            Log.e("url", url);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.GET,
                    url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("Click Collect", response.toString());
                    String msg;
                    try {
                        // The reload is queued before message is read, so a success reply without
                        // a message still reloads the cart, and the toast then shows the exception
                        // text.
                        if (response.getString("status").equals("success")) {
                            getCartData();
                        } else {
                            notifyDataSetChanged();
                        }
                        msg = response.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg = e.toString();
                    }

                    // The dialog is hidden even after a reload was queued: getCartData's
                    // showpDialog found it already showing and did nothing, so the reload runs
                    // without the dialog.
                    hidepDialog();
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }, new com.android.volley.Response.ErrorListener() {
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
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Like the other calls, this request goes through the application-wide queue, here under
            // Constant.tag_json_obj.
            EmaxApplication.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
        }


        /**
         * Opens a dialog listing the warranty options; tapping one posts it for the same sku and
         * quantity together with the current swap choice, then closes the dialog.
         */
        private void showPopupExtended(final ArrayList<HashMap<String, String>> listWaranty, final ArrayList<HashMap<String, String>> listSelected,
                                       final ArrayList<HashMap<String, String>> listSwap, final String sku, final String qty, final String extwarID, final String swapID) {
            final Dialog dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_extended_waranty_data);
            final LinearLayout llExtenData = (LinearLayout) dialog.findViewById(R.id.llExtenData);
            TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(SplashActivity.fontBold);

            // Index 0 is skipped, as it is the option txtRemoveExt restores, so the popup offers
            // only the others; with one option or none it shows only its title.
            for (int i = 0; i < listWaranty.size(); i++) {
                if (i != 0) {
                    // Rows are inflated with a null parent, so layout params declared on the row's
                    // root view are not applied.
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View addView = inflater.inflate(R.layout.row_category, null);
                    TextView txtCat = (TextView) addView.findViewById(R.id.txtCat);
                    txtCat.setText(listWaranty.get(i).get("title"));
                    txtCat.setPadding(5, 5, 5, 5);
                    txtCat.setTextColor(getResources().getColor(R.color.black));
                    txtCat.setTypeface(SplashActivity.fontRegular);

                    final int finalI = i;
                    addView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The chosen option goes into extID and extValue only inside the loop
                            // over listSelected, so with no selected pairs all four values stay
                            // "0"; a matched swap pair is resent unchanged.
                            String extID = "0";
                            String extValue = "0";
                            String swapOpID = "0";
                            String swapValue = "0";

                            for (int k = 0; k < listSelected.size(); k++) {
                                extID = extwarID;
                                extValue = listWaranty.get(finalI).get("id");
                                if (swapID.equalsIgnoreCase(listSelected.get(k).get("opid"))) {
                                    for (int j = 0; j < listSwap.size(); j++) {
                                        if (listSelected.get(k).get("opvalue").equalsIgnoreCase(listSwap.get(j).get("id"))) {
                                            swapOpID = listSelected.get(k).get("opid");
                                            swapValue = listSelected.get(k).get("opvalue");
                                        }
                                    }
                                }
                            }
                            // The quantity arrives as text from the row and must be integer text;
                            // the dialog closes as soon as the request is queued, without waiting
                            // for the reply.
                            updateCartQty(sku, Integer.parseInt(qty), extID, extValue, swapOpID, swapValue);
                            dialog.dismiss();
                        }
                    });
                    llExtenData.addView(addView);
                }
            }
            dialog.show();
        }

        /**
         * Opens a store picker built on the popup_talk_us layout, adding one row per store to its
         * llView container with a tick on the store currently chosen.
         */
        private void showPopupQuickCollect(final ArrayList<HashMap<String, String>> listStores, final HashMap<String, String> data) {
            final Dialog popupDialog = new Dialog(context);
            //open popup
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent; the dialog then takes the whole view as its content.
            View popupView = inflater.inflate(R.layout.popup_talk_us, null);

            TextView txtHeader = (TextView) popupView.findViewById(R.id.txtHeader);
            ImageView close = (ImageView) popupView.findViewById(R.id.close);
            ListView listNumberView = (ListView) popupView.findViewById(R.id.listNumber);
            LinearLayout llDelivery = (LinearLayout) popupView.findViewById(R.id.llView);
            llDelivery.setVisibility(View.VISIBLE);

            txtHeader.setTypeface(SplashActivity.fontBold);
            // The close view is hidden, so the popup ends either by picking a store or by being
            // cancelled with an outside tap or the back key.
            close.setVisibility(View.GONE);
            txtHeader.setText(R.string.avail_store);

            popupDialog.setCanceledOnTouchOutside(true);
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final RelativeLayout popupNumber = (RelativeLayout) popupView.findViewById(R.id.popupNumber);
            popupNumber.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            popupNumber.setLayoutParams(params);
            popupDialog.setContentView(popupView);
            popupDialog.getWindow().setGravity(Gravity.CENTER);

            WindowManager.LayoutParams lp = popupDialog.getWindow().getAttributes();
            popupDialog.getWindow().setAttributes(lp);
            // A ColorDrawable with colour 0 is fully transparent, so only the layout's own drawing
            // is visible.
            popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            popupDialog.show();

            // Rows are added after the dialog is shown; they still appear because the container
            // belongs to the shown view.
            for (int i = 0; i < listStores.size(); i++) {
                LayoutInflater rowInflater = (LayoutInflater) MyCartActivity.this.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View storeRow = rowInflater.inflate(R.layout.spinner_item,
                        null);
                ImageView imgTick = (ImageView) storeRow.findViewById(R.id.imgTick);
                final TextView txtStore = (TextView) storeRow.findViewById(R.id.spinnertext);
                txtStore.setTypeface(SplashActivity.fontRegular);
                txtStore.setText(listStores.get(i).get("title"));
                // A tick marks the row whose storelocatorid equals selectedstore; when
                // selectedstore is "0" or a delivery line, no row is ticked.
                if (data.get("selectedstore").equalsIgnoreCase(listStores.get(i).get("storelocatorid"))) {
                    imgTick.setImageResource(R.drawable.tick);
                    imgTick.setVisibility(View.VISIBLE);
                } else {
                    imgTick.setVisibility(View.GONE);
                }
                llDelivery.addView(storeRow);

                final int finalI = i;
                storeRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the chosen store and then dismisses; dismiss does not run the
                        // cancel listener, so the reload or rebind comes from setQuickNCollet's
                        // response.
                        setQuickNCollet(data.get("itemid"), data.get("id"), listStores.get(finalI).get("storelocatorid"));
                        popupDialog.dismiss();
                    }
                });
            }

            // Only a cancel, by outside tap or back key, reaches this listener.
            popupDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //rebind rows so the delivery radio buttons show the saved choice again
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Posts a new quantity, with the warranty and swap choice, for one sku. Success reloads the
         * cart. A refusal, an unreadable reply or a failed request rebinds the rows, so quantities
         * changed on screen fall back to the saved data.
         */
        private void updateCartQty(final String sku, final int qty, final String extID, final String extValue, final String swapID, final String swapValue) {
            // The progress dialog shows while the update is pending.
            showpDialog();
            Log.e("URL", "https://shop-api.example/api1/updateCartItem.php?");
            StringRequest postReq = new StringRequest(com.android.volley.Request.Method.POST, "https://shop-api.example/api1/updateCartItem.php?",
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("update", response);
                            String message = null;
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Success is read as in getCartData, so a JSON true or the text
                                // "true" reloads the cart.
                                if (jsonObject.getString("success").equals("true")) {
                                    getCartData();
                                } else {
                                    notifyDataSetChanged();
                                }
                                message = jsonObject.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                notifyDataSetChanged();
                                message = e.toString();
                            }
                            // As in setQuickNCollet, a reload queued just above runs without the
                            // dialog, because it is dismissed here right after being found already
                            // showing.
                            hidepDialog();
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hidepDialog();
                    // Transport failures also rebind the rows, so a quantity changed on screen
                    // returns to the saved value.
                    notifyDataSetChanged();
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
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // cartid is the id saved by the last cart load; opid1 and opvalue1 carry the
                    // warranty pair, opid2 and opvalue2 the swap pair, "0" meaning none. Example:
                    // qty 2 with no options sends qty "2" and four "0" values.
                    Map<String, String> params = new HashMap<>();
                    params.put("cartid", PreferencesServices.getInstance().getCartId());
                    params.put("sku", sku);
                    params.put("qty", String.valueOf(qty));
                    params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                    params.put("opid1", extID);
                    params.put("opvalue1", extValue);
                    params.put("opid2", swapID);
                    params.put("opvalue2", swapValue);
                    Log.e("Params", params.toString());
                    return params;
                }
            };
            postReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
            requestQueue.add(postReq);
        }

        /**
         * Posts item_id with the customer id and store code. Success reloads the cart; a refusal
         * or unreadable reply only shows a toast, since nothing on screen was changed before the
         * request.
         */
        private void removeCart(final String item_id, int pos) {
            showpDialog();
            Log.e("URL", "https://shop-api.example/api1/removeCartItem.php?");
            StringRequest postReq = new StringRequest(com.android.volley.Request.Method.POST, "https://shop-api.example/api1/removeCartItem.php?",
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("Remove", response);
                            String message = null;
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Only success reloads; the toast shows the server's message, or
                                // the exception text when the reply cannot be read.
                                if (jsonObject.getString("success").equals("true")) {
                                    getCartData();
                                }
                                message = jsonObject.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                message = e.toString();
                            }
                            hidepDialog();
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    }, new com.android.volley.Response.ErrorListener() {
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
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("item_id", item_id);
                    params.put("customerid", PreferencesServices.getInstance().getUserid());
                    params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                    Log.e("Params", params.toString());
                    return params;
                }
            };
            postReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
            requestQueue.add(postReq);
        }

        /**
         * The size of the list this adapter was created with; a later cart load builds a new
         * adapter instead of changing this one.
         */
        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Looks up every view of a row once, when the row is inflated, and applies the typefaces;
         * onBindViewHolder only fills and shows or hides them.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgProduct, imgExt, imgSwap;
            public TextView txtRemove, txtFree, txtProductName, txtMinus, txtQty, txtPlus, txtPlusDisabled, txtMinusDisabled, txtHowGet, txtExtWaranty, txtPrice, txtOutStock, txtQtyAvail;
            public TextView txtExtFor, txtRemoveExt, txtExtName, txtExtQty, txtExtValue, txtExtPrice, txtSwapFor, txtRemoveSwap, txtSwapName, txtSwapQty, txtSwapValue, txtSwapPrice;
            public TextView txtStoreName;
            public RadioButton chkHomeDelivery, chkCollectStore;
            public RadioGroup rdoCart;
            public RelativeLayout rlExt, rlSwap;

            public MyViewHolder(View itemView) {
                super(itemView);
                rdoCart = (RadioGroup) itemView.findViewById(R.id.rdoCart);
                imgProduct = (ImageView) itemView.findViewById(R.id.imgProduct);
                imgExt = (ImageView) itemView.findViewById(R.id.imgExt);
                imgSwap = (ImageView) itemView.findViewById(R.id.imgSwap);
                txtRemove = (TextView) itemView.findViewById(R.id.txtRemove);
                txtFree = (TextView) itemView.findViewById(R.id.txtFree);
                txtProductName = (TextView) itemView.findViewById(R.id.txtProductName);
                txtMinus = (TextView) itemView.findViewById(R.id.txtMinus);
                txtMinusDisabled = (TextView) itemView.findViewById(R.id.txtMinusDisabled);
                txtQty = (TextView) itemView.findViewById(R.id.txtQty);
                txtPlus = (TextView) itemView.findViewById(R.id.txtPlus);
                txtPlusDisabled = (TextView) itemView.findViewById(R.id.txtPlusDisabled);
                txtHowGet = (TextView) itemView.findViewById(R.id.txtHowGet);
                txtExtWaranty = (TextView) itemView.findViewById(R.id.txtExtWaranty);
                txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
                txtOutStock = (TextView) itemView.findViewById(R.id.txtOutStock);
                txtQtyAvail = (TextView) itemView.findViewById(R.id.txtQtyAvail);
                txtExtFor = (TextView) itemView.findViewById(R.id.txtExtFor);
                txtRemoveExt = (TextView) itemView.findViewById(R.id.txtRemoveExt);
                txtExtName = (TextView) itemView.findViewById(R.id.txtExtName);
                txtExtQty = (TextView) itemView.findViewById(R.id.txtExtQty);
                txtExtValue = (TextView) itemView.findViewById(R.id.txtExtValue);
                txtExtPrice = (TextView) itemView.findViewById(R.id.txtExtPrice);
                txtSwapFor = (TextView) itemView.findViewById(R.id.txtSwapFor);
                txtRemoveSwap = (TextView) itemView.findViewById(R.id.txtRemoveSwap);
                txtSwapName = (TextView) itemView.findViewById(R.id.txtSwapName);
                txtSwapQty = (TextView) itemView.findViewById(R.id.txtSwapQty);
                txtSwapValue = (TextView) itemView.findViewById(R.id.txtSwapValue);
                txtSwapPrice = (TextView) itemView.findViewById(R.id.txtSwapPrice);
                txtStoreName = (TextView) itemView.findViewById(R.id.txtStoreName);
                chkHomeDelivery = (RadioButton) itemView.findViewById(R.id.chkHomeDelivery);
                chkCollectStore = (RadioButton) itemView.findViewById(R.id.chkCollectStore);
                rlExt = (RelativeLayout) itemView.findViewById(R.id.rlExt);
                rlSwap = (RelativeLayout) itemView.findViewById(R.id.rlSwap);

                txtRemove.setTypeface(SplashActivity.fontRegular);
                txtProductName.setTypeface(SplashActivity.fontRegular);
                txtMinus.setTypeface(SplashActivity.fontRegular);
                txtQty.setTypeface(SplashActivity.fontRegular);
                txtPlus.setTypeface(SplashActivity.fontRegular);
                txtPlusDisabled.setTypeface(SplashActivity.fontRegular);
                txtMinusDisabled.setTypeface(SplashActivity.fontRegular);
                txtFree.setTypeface(SplashActivity.fontRegular);
                txtHowGet.setTypeface(SplashActivity.fontRegular);
                txtExtWaranty.setTypeface(SplashActivity.fontRegular);
                txtPrice.setTypeface(SplashActivity.fontRegular);
                chkHomeDelivery.setTypeface(SplashActivity.fontRegular);
                chkCollectStore.setTypeface(SplashActivity.fontRegular);
                txtOutStock.setTypeface(SplashActivity.fontRegular);
                txtQtyAvail.setTypeface(SplashActivity.fontRegular);
                txtExtFor.setTypeface(SplashActivity.fontRegular);
                txtRemoveExt.setTypeface(SplashActivity.fontRegular);
                txtExtName.setTypeface(SplashActivity.fontRegular);
                txtExtQty.setTypeface(SplashActivity.fontRegular);
                txtExtValue.setTypeface(SplashActivity.fontRegular);
                txtExtPrice.setTypeface(SplashActivity.fontRegular);
                txtSwapFor.setTypeface(SplashActivity.fontRegular);
                txtRemoveSwap.setTypeface(SplashActivity.fontRegular);
                txtSwapName.setTypeface(SplashActivity.fontRegular);
                txtSwapQty.setTypeface(SplashActivity.fontRegular);
                txtSwapValue.setTypeface(SplashActivity.fontRegular);
                txtSwapPrice.setTypeface(SplashActivity.fontRegular);
                txtStoreName.setTypeface(SplashActivity.fontRegular);

                // The warranty and swap blocks start visible when the holder is created;
                // onBindViewHolder may hide them.
                rlExt.setVisibility(View.VISIBLE);
                rlSwap.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the dialog only when it is not already showing, so overlapping requests share one
     * dialog.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The content view is replaced only after show, since the progress dialog builds its
            // own layout when first shown; the transparent background leaves only the progress_bar
            // layout visible.
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
    }

    /**
     * Dismisses only when showing, so the first request to finish hides the dialog even while
     * others are still running, and later calls do nothing.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
