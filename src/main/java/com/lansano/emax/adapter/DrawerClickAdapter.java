/*
 * Shows a list of products, each a map of strings, and handles the cart, wishlist and open-product
 * taps on each row. getView fills a recycled row through ViewHolder. When pageName matches the
 * flash-sale string, it also starts a per-row countdown measured against a server clock that a
 * background Timer moves forward each second. A cart tap takes one of two request chains: simple
 * products first fetch their option ids and then post to a customer or guest cart, and other types
 * fetch sub-products and post them as a bundle. Each tap-driven chain shows the shared progress
 * dialog at its start and hides it when its last response or error arrives. cancelAllTimers stops
 * the clock and every row countdown.
 */
package com.lansano.emax.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.ui.BrandStoreActivity;
import com.lansano.emax.ui.DrawerClickActivity;
import com.lansano.emax.ui.LoginActivity;
import com.lansano.emax.ui.ProductViewActivity;
import com.lansano.emax.ui.SplashActivity;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over mItems, where each row map is read through keys such as name, price, old-price,
 * small_image, wishlist, type, id and sku. A row's position also serves as its item id.
 */
public class DrawerClickAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, read strings, show toasts and start activities. Its runtime class also
     * decides which screen's static cart badge a cart response updates.
     */
    private Context context;
    /**
     * Shared with the caller rather than copied here. Wishlist responses write the new flag back
     * into these maps before re-binding.
     */
    private ArrayList<HashMap<String, String>> mItems;
    /**
     * One dialog serves every request chain. Because it is not cancelable, the back key cannot
     * close it and only hidepDialog dismisses it.
     */
    private ProgressDialog pDialog;
    /**
     * Receives the Wishlist and Product_View events that the row taps log.
     */
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * df, server_date and tmr are only assigned in flash-sale mode, and only flash-sale paths read
     * them. The clock is written on the timer's thread and read on the main thread.
     */
    private DateFormat df;
    private volatile Date server_date;
    /**
     * The same instant as server_date in epoch milliseconds. getView reads this long on the main
     * thread, while the timer thread writes both fields together.
     */
    private volatile long currentTimeMillis;
    /**
     * Stays null outside flash-sale mode, and cancelAllTimers checks for that before cancelling.
     */
    private Timer tmr;
    private boolean isFilter;
    private String pageName;

    /**
     * Maps each row's timer TextView to the countdown now bound to it. A recycled row reuses the
     * same TextView, so this map lets getView find and cancel the old countdown before it starts a
     * new one.
     */
    private HashMap<TextView, CountDownTimer> counters;



    /**
     * Stores the list and page name, builds the dialog and the analytics instance, and in
     * flash-sale mode sets up the clock from the first item.
     */
    public DrawerClickAdapter(Context context, ArrayList<HashMap<String, String>> mItems, boolean isFilter, String pageName) {

        this.context = context;
        this.mItems = mItems;
        this.isFilter=isFilter;
        this.pageName=pageName;

        // The dialog is created once for this context and reused by every request chain.
        pDialog = new ProgressDialog(context);
        pDialog.setCancelable(false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        counters = new HashMap<TextView, CountDownTimer>();
    // The page name is compared with the flash-sale string ignoring case. The same test in getView
    // decides whether rows show a countdown.
    if (pageName.equalsIgnoreCase(context.getString(R.string.flash_sale))) {

            // Uses the device's default time zone. Both current-time and deal_to_date are parsed
            // with this same formatter, so any zone offset cancels out when getView subtracts one
            // from the other.
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // In flash-sale mode the list must hold at least one item, and item 0 must carry
                // current-time in the yyyy-MM-dd HH:mm:ss form.
                server_date = df.parse(mItems.get(0).get("current-time"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Snapshot of the parsed server time, read by getView until the first timer tick
            // replaces it.
            currentTimeMillis = server_date.getTime();
            // Started only after server_date is set, because each tick adds to that date.
            startUpdateTimer();

        }

    }


    // Advances the server clock by one second every second.
    private void startUpdateTimer() {
        // java.util.Timer runs the task on its own background thread. server_date and
        // currentTimeMillis are written there and read by getView on the main thread. The first tick
        // comes one second after construction. schedule() is fixed-delay, so a late run moves
        // every later tick back by the same amount. cancelAllTimers stops it.
        tmr = new Timer();
        // Runs with a one-second delay and a one-second period.
        tmr.schedule(new TimerTask() {
            public void run() {

                // Adds one second through a Calendar instead of raw arithmetic. Each tick writes a
                // new Date object and the matching millisecond value.
                Calendar c = Calendar.getInstance();
                c.setTime(server_date);
                c.add(Calendar.SECOND, 1);
                server_date = c.getTime();
                currentTimeMillis = server_date.getTime();
            }
        }, 1000, 1000);

    }


    @Override
    public int getCount() {
        // One row per map in mItems. An empty list shows no rows.
        return mItems.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        // Returns the shared map itself, so changes the caller makes to it show up on the next
        // bind.
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // ViewHolder pattern: only a new row pays for inflation and findViewById. A recycled row
        // gets its holder back from the view tag.
        View cv = convertView;
        ViewHolder holder = null;

        if (cv == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false because the ListView attaches the row itself. The parent is
            // still passed so the layout params resolve against it.
            cv = inflater.inflate(R.layout.row_dwawer_click, parent, false);
            holder = new ViewHolder();

            holder.imgProduct = cv.findViewById(R.id.imgProduct);
            holder.imgCart = cv.findViewById(R.id.imgCart);
            holder.imgWishlist = cv.findViewById(R.id.imgWishlist);
            holder.txtProductName = cv.findViewById(R.id.txtProductName);
            holder.txtPrice = cv.findViewById(R.id.txtPrice);
            holder.txtSavePrice = cv.findViewById(R.id.txtSavePrice);
            holder.txtTimer = cv.findViewById(R.id.txtTimer);
            holder.txtQty = cv.findViewById(R.id.txtQty);
            holder.layoutPride = cv.findViewById(R.id.layoutPride);
            holder.txtPrideDiscount = cv.findViewById(R.id.txtPrideDiscount);
            holder.main = cv.findViewById(R.id.main);

            // Typefaces come from static fields on SplashActivity. They are set once when a row is
            // inflated, and recycled rows keep them.
            holder.txtPrideDiscount.setTypeface(SplashActivity.fontBold);
            holder.txtProductName.setTypeface(SplashActivity.fontRegular);
            holder.txtPrice.setTypeface(SplashActivity.fontBold);
            holder.txtSavePrice.setTypeface(SplashActivity.fontRegular);
            holder.txtTimer.setTypeface(SplashActivity.fontRegular);
            holder.txtQty.setTypeface(SplashActivity.fontRegular);

            // The holder is stored on the row so the else branch can get it back when the ListView
            // hands this view in as convertView.
            cv.setTag(holder);

        } else {

            holder = (ViewHolder) cv.getTag();
        }


        final TextView time = holder.txtTimer;
        ImageView img = holder.imgProduct;
        ImageView imgWishlist = holder.imgWishlist;
        ImageView imgCart = holder.imgCart;
        TextView txtProductName = holder.txtProductName;
        TextView txtPrice = holder.txtPrice;
        RelativeLayout layoutPride = holder.layoutPride;
        TextView txtPrideDiscount = holder.txtPrideDiscount;
        TextView txtSavePrice = holder.txtSavePrice;
        TextView txtQty = holder.txtQty;
        RelativeLayout main = holder.main;


        // Final so that the listeners set below capture this position's map. Every bind replaces
        // all three listeners, so a recycled row acts on the item it now shows.
        final HashMap<String, String> home = mItems.get(position);

        // Checked on every bind. Outside flash-sale mode the timer and quantity views are hidden
        // and no countdown is created.
        if(pageName.equalsIgnoreCase(context.getResources().getString(R.string.flash_sale))){
            {

                time.setVisibility(View.VISIBLE);
                txtQty.setVisibility(View.VISIBLE);

                // Shows the qty value followed by the localized product_left text, separated by a
                // space.
                txtQty.setText(home.get("qty") + " "+context.getString(R.string.product_left));
                Date deal_to_date = null;
                try {
                    // Uses the constructor's formatter, so deal_to_date needs the same yyyy-MM-dd
                    // HH:mm:ss form as current-time.
                    deal_to_date = df.parse(home.get("deal_to_date") );
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Time left in milliseconds, measured against the clock as it stands now. If
                // deal_to_date is 90 minutes past the clock, this is 5,400,000. If it did not
                // parse, 0 is used, the result is negative, and the countdown ends at once with
                // the expired text.
                long difference = ( null!=deal_to_date ? deal_to_date.getTime() : 0 ) - currentTimeMillis;
                Calendar.getInstance().setTimeInMillis(difference);


                // Cancels the countdown left on this TextView by its previous item. Without this,
                // two timers would write into the same row.
                CountDownTimer previousTimer = counters.get(time);
                if (previousTimer != null) {
                    previousTimer.cancel();
                }

                // Ticks every 1000 ms. It is created on the main thread, so onTick and onFinish
                // run there and may touch the TextView directly.
                CountDownTimer newTimer = new CountDownTimer(difference, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Splits the remaining time into days and the leftovers of hours, minutes
                        // and seconds, with no zero padding. For 93,784,000 ms: 1 day, 26 total
                        // hours minus 24 gives 2, 1563 minutes minus 1560 gives 3, and 93784
                        // seconds minus 93780 gives 4, so the text is 1D 2:3:4.
                        String dateFormat = TimeUnit.MILLISECONDS.toDays(millisUntilFinished) + "D " + (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS .toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished))) + ":" + (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS .toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))) + ":" + (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES .toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                        time.setText(context.getString(R.string.ends_in) +" "+dateFormat);

                    }


                    public void onFinish() {
                        // Shown when the countdown reaches zero, and straight away when it starts
                        // at zero or less.
                        time.setText(context.getString(R.string.offer_expire));
                    }
                };
                // Replaces the entry for this TextView, so the map holds at most one countdown per
                // row view.
                counters.put(time, newTimer);

                // Started after it is recorded, so cancelAllTimers can reach it.
                newTimer.start();


            }

        }else{
            // INVISIBLE keeps the space these views take, so row heights match between flash-sale
            // and other pages.
            time.setVisibility(View.INVISIBLE);
            txtQty.setVisibility(View.INVISIBLE);
        }




        // The phone drawable shows while the image loads and stays if small_image fails to load.
        Picasso.with(context).load(home.get("small_image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(img);
        txtProductName.setText(home.get("name"));

        // Read again on each bind from preferences. It selects one of three currency branches, and
        // any other code sets no price, pride or save label in this call.
        countryCode=PreferencesServices.getInstance().getCountryStoreCode();
        // Store codes s001 and s002 are priced in AED.
        if(countryCode.equals("s001")|| countryCode.equals("s002")){

            // The pride badge appears only when pride_price is present and not empty. Otherwise it
            // is removed from the layout with GONE.
            if(home.get("pride_price")!=null && !home.get("pride_price").isEmpty()){
                layoutPride.setVisibility(View.VISIBLE);
                txtPrideDiscount.setText("AED "+home.get("pride_price"));
            } else {
                layoutPride.setVisibility(View.GONE);
            }

            txtPrice.setText("AED "+ home.get("price"));

            // old-price and price must both be numeric strings. The difference is cut toward zero:
            // 1299.00 minus 1099.50 gives 199.5, shown as the save text plus AED 199.
            int discount_price= (int) (Double.parseDouble(home.get("old-price")) - Double.parseDouble(home.get("price")));
            txtSavePrice.setText(context.getString(R.string.save)+" AED " + String.format(Locale.US,"%d", discount_price));

            // A zero saving hides the label but keeps its space. Savings under 1 also cut to 0 and
            // are hidden.
            if(discount_price==0){
                txtSavePrice.setVisibility(View.INVISIBLE);
            }else{
                txtSavePrice.setVisibility(View.VISIBLE);
            }

        }else if(countryCode.equals("s005") || countryCode.equals("s006")){

            // Store codes s005 and s006 take the same steps as the AED branch, with QAR as the
            // currency text.
            if(home.get("pride_price")!=null && !home.get("pride_price").isEmpty()){
                layoutPride.setVisibility(View.VISIBLE);
                txtPrideDiscount.setText("QAR "+home.get("pride_price"));
            } else {
                layoutPride.setVisibility(View.GONE);
            }

            txtPrice.setText("QAR "+ home.get("price"));

            int discount_price= (int) (Double.parseDouble(home.get("old-price")) - Double.parseDouble(home.get("price")));
            txtSavePrice.setText(context.getString(R.string.save)+" QAR " + String.format(Locale.US,"%d", discount_price));

            if(discount_price==0){
                txtSavePrice.setVisibility(View.INVISIBLE);
            }else{
                txtSavePrice.setVisibility(View.VISIBLE);
            }

        }

        else if(countryCode.equals("s003")|| countryCode.equals("s004")){

            // Store codes s003 and s004 take the same steps as the AED branch, with OMR as the
            // currency text.
            if(home.get("pride_price")!=null && !home.get("pride_price").isEmpty()){
                layoutPride.setVisibility(View.VISIBLE);
                txtPrideDiscount.setText("OMR "+home.get("pride_price"));
            } else {
                layoutPride.setVisibility(View.GONE);
            }

            txtPrice.setText("OMR "+ home.get("price"));

            int discount_price= (int) (Double.parseDouble(home.get("old-price")) - Double.parseDouble(home.get("price")));
            txtSavePrice.setText(context.getString(R.string.save)+" OMR " + String.format(Locale.US,"%d", discount_price));

            if(discount_price==0){
                txtSavePrice.setVisibility(View.INVISIBLE);
            }else{
                txtSavePrice.setVisibility(View.VISIBLE);
            }

        }

        // The wishlist key must be present. Only the text false, ignoring case, shows the plain
        // icon, and any other value shows the red one.
        if (home.get("wishlist").equalsIgnoreCase("false")) {
            imgWishlist.setImageResource(R.drawable.wishlist);

        } else {
            imgWishlist.setImageResource(R.drawable.wishlistred);

        }

        // One tap starts one request chain. The dialog it shows stays up until that chain ends.
        imgCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the type simple goes through the option lookup. Every other type is treated
                // as a bundle and goes through the sub-product lookup.
                if (home.get("type").equalsIgnoreCase("simple")) {
                    getProductOptions(home);
                } else {
                    getSubProductOptions(home);
                }

            }
        });

        imgWishlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged and the request made only for a logged-in user. A guest is
                // sent to LoginActivity instead.
                if (PreferencesServices.getInstance().getLoginstatus()) {

                    // The event is logged before the request, so it is recorded whether or not the
                    // wishlist change succeeds.
                    Bundle wishbundle = new Bundle();
                    wishbundle.putString(FirebaseAnalytics.Param.ITEM_ID, home.get("id"));
                    wishbundle.putString(FirebaseAnalytics.Param.ITEM_NAME, home.get("name"));
                    wishbundle.putString("item_sku", home.get("sku"));

                    mFirebaseAnalytics.logEvent("Wishlist", wishbundle);

                    // The current flag chooses the call. The flag itself changes only after the
                    // server reports success.
                    if (home.get("wishlist").equalsIgnoreCase("false")) {
                        addWishlist(home.get("id"), position);
                    } else {
                        removeWishlist(home.get("id"), position);
                    }
                } else {
                    // For a guest, no request is made here. The product's wishlist URL and the
                    // addwishlist marker are handed to LoginActivity as extras.
                    String url = "https://shop.example/api1/addtowishlist.php?pid=" + home.get("id");
                    Log.e("URL", url);
                    context.startActivity(new Intent(context, LoginActivity.class).putExtra("isFrom", "addwishlist").putExtra("url", url));
                }

            }
        });

        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap on the whole row logs the view event, then opens ProductViewActivity.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, home.get("id"));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, home.get("name"));
                bundle.putString("item_sku", home.get("sku"));

                mFirebaseAnalytics.logEvent("Product_View", bundle);

                // Passes id, sku, stock and type as extras. Any key missing from the row map is
                // sent as a null extra.
                context.startActivity(new Intent(context, ProductViewActivity.class).putExtra("productid", home.get("id")).putExtra("sku", home.get("sku")).putExtra("stock", home.get("stock")).putExtra("type", home.get("type")));

            }
        });


        return cv;
    }


    /**
     * Written on each bind. Only the price branches in getView read it.
     */
    private String countryCode="";
    /**
     * Shared between both bundle calls. They reset and fill these fields, and their getParams
     * reads them when Volley builds the request body, so the values sent are the ones from the
     * most recent bundle call.
     */
    private String opid1 = "", opid2 = "", opid3 = "", opid4 = "", opvalue1 = "", opvalue2 = "", opvalue3 = "", opvalue4 = "";

    /**
     * First step for simple products. It posts the sku, reads the extwar and swap options, and
     * passes the chosen ids to the customer or guest cart call. That call hides the dialog this
     * method shows.
     */
    private void getProductOptions(final HashMap<String, String> home) {
        showpDialog();
        String getOpUrl = "https://shop.example/api1/productoption.php?";
        Log.e("URL", getOpUrl);
        // POST with form params from getParams. The URL ends in a bare question mark and carries
        // no query.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, getOpUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("productoption", response);
                String msg = "";
                try {
                    JSONObject jobj = new JSONObject(response);
                    HashMap<String, String> map = new HashMap<>();

                    // getString returns an object's JSON text, and the text is parsed again, so
                    // this works whether extwar arrives as an object or as a JSON string.
                    JSONObject extwar = new JSONObject(jobj.getString("extwar"));
                    map.put("opId1", extwar.getString("id"));
                    JSONArray extwarValues = new JSONArray(extwar.getString("values"));
                    // An empty value list sends 0 as the option value.
                    if (extwarValues.length() == 0) {
                        map.put("opvalue1", "0");
                    } else {
                        for (int i = 0; i < extwarValues.length(); i++) {
                            // Keeps the id of a value whose title equals the oem_waranty string,
                            // ignoring case, and the last match wins. If nothing matches, opvalue1
                            // stays unset and the cart call falls back to 0.
                            if (extwarValues.getJSONObject(i).getString("title").equalsIgnoreCase(context.getString(R.string.oem_waranty))) {
                                map.put("opvalue1", extwarValues.getJSONObject(i).getString("id"));
                            }
                        }
                    }

                    // Read the same way as extwar, from its own id and values.
                    JSONObject swap = new JSONObject(jobj.getString("swap"));
                    map.put("opId2", swap.getString("id"));
                    JSONArray swapValues = new JSONArray(swap.getString("values"));
                    if (swapValues.length() == 0) {
                        map.put("opvalue2", "0");
                    } else {
                        for (int i = 0; i < swapValues.length(); i++) {
                            // Keeps the id of any value whose title is not the dont_want_swap
                            // string, and the last such value wins. If every title matches,
                            // opvalue2 stays unset.
                            if (!swapValues.getJSONObject(i).getString("title").equalsIgnoreCase(context.getString(R.string.dont_want_swap))) {
                                map.put("opvalue2", swapValues.getJSONObject(i).getString("id"));
                            }
                        }
                    }
                    // The login flag decides the endpoint. The guest path also sends the stored
                    // cart id and key.
                    if (PreferencesServices.getInstance().getLoginstatus()) {
                        addToCart(map, home.get("sku"), home.get("id"));
                    } else {
                        addToGuestCart(map, home.get("sku"), home.get("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                    hidepDialog();

                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network-level failure ends the chain, so the dialog is hidden first.
                        hidepDialog();
                        String msg = "";
                        // Maps Volley's error classes to fixed English messages. An error type
                        // that matches none of them leaves msg at its initial value.
                        if (volleyError instanceof NetworkError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ServerError) {
                            msg = "The server could not be found. Please try again after some time!!";
                        } else if (volleyError instanceof AuthFailureError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ParseError) {
                            msg = "Parsing error! Please try again after some time!!";
                        } else if (volleyError instanceof NoConnectionError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof TimeoutError) {
                            msg = "Connection TimeOut! Please check your internet connection.";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Called by Volley when it builds the request body. lang carries the country store
            // code, not a language tag.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sku", home.get("sku"));

                params.put("lang",  PreferencesServices.getInstance().getCountryStoreCode());

                Log.e("Params", params.toString());
                return params;
            }
        };
        // 30-second socket timeout, one retry and a backoff multiplier of 1.0. That allows up to
        // two attempts of 30 seconds each.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
        // Uses the app-wide request queue. Responses are delivered on the main thread, which the
        // toasts and view updates below depend on.
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * First step for non-simple products. It posts the sku, collects each sub-product's option id
     * and value in server order, and passes them to the customer or guest bundle call.
     */
    private void getSubProductOptions(final HashMap<String, String> home) {
        showpDialog();
        // Built fresh for each tap and filled only inside the response.
        final ArrayList<HashMap<String, String>> listProducts = new ArrayList<>();
        String getSubConUrl = "https://shop.example/api1/subproduct.php?";
        Log.e("URL", getSubConUrl);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, getSubConUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("subproduct", response);

                String msg = "";
                try {
                    JSONObject jobj = new JSONObject(response);
                    // success must be the exact text true. Any other value shows the server's
                    // message and ends the chain.
                    if (jobj.getString("success").equals("true")) {
                        JSONArray jArr = new JSONArray(jobj.getString("subproducts"));
                        for (int i = 0; i < jArr.length(); i++) {

                            JSONObject subproduct = jArr.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // A sub-product missing option_id or option_value throws, and the
                            // chain ends in the catch below.
                            map.put("option_id", subproduct.getString("option_id"));
                            map.put("option_value", subproduct.getString("option_value"));
                            listProducts.add(map);

                        }

                        // The login flag picks the endpoint. The guest variant also sends the
                        // stored cart id and key.
                        if (PreferencesServices.getInstance().getLoginstatus()) {
                            addToCartBundleProduct(home.get("id"), home.get("sku"), listProducts);
                        } else {
                            addToGuestBundle(home.get("id"), home.get("sku"), listProducts);
                        }
                    } else {
                        // The server's message is shown as it is, after the dialog closes.
                        msg = jobj.getString("message");
                        hidepDialog();
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                    hidepDialog();

                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hidepDialog();
                        String msg = "";
                        if (volleyError instanceof NetworkError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ServerError) {
                            msg = "The server could not be found. Please try again after some time!!";
                        } else if (volleyError instanceof AuthFailureError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ParseError) {
                            msg = "Parsing error! Please try again after some time!!";
                        } else if (volleyError instanceof NoConnectionError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof TimeoutError) {
                            msg = "Connection TimeOut! Please check your internet connection.";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sku", home.get("sku"));

                params.put("lang",  PreferencesServices.getInstance().getCountryStoreCode());

                Log.e("Params", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Posts a bundle for a logged-in customer. Up to four sub-products travel as opid1..4 and
     * opvalue1..4 along with the customer id.
     */
    private void addToCartBundleProduct(final String id, final String sku, final ArrayList<HashMap<String, String>> listProducts) {
        // Cleared first so slots beyond the sub-products now given go out empty, rather than
        // keeping values from an earlier bundle.
        opid1 = "";
        opid2 = "";
        opid3 = "";
        opid4 = "";
        opvalue1 = "";
        opvalue2 = "";
        opvalue3 = "";
        opvalue4 = "";
        // Position i fills slot i+1. With two sub-products, slots 1 and 2 are set and 3 and 4 stay
        // empty. Sub-products after the fourth are not sent.
        for (int i = 0; i < listProducts.size(); i++) {
            if (i == 0) {
                opid1 = listProducts.get(i).get("option_id");
                opvalue1 = listProducts.get(i).get("option_value");
            }
            if (i == 1) {
                opid2 = listProducts.get(i).get("option_id");
                opvalue2 = listProducts.get(i).get("option_value");
            }
            if (i == 2) {
                opid3 = listProducts.get(i).get("option_id");
                opvalue3 = listProducts.get(i).get("option_value");
            }
            if (i == 3) {
                opid4 = listProducts.get(i).get("option_id");
                opvalue4 = listProducts.get(i).get("option_value");
            }
        }

        // The request is built here and sent through the shared queue at the end of this method.
        String addCartUrl = "https://shop.example/api1/valuebundle1.php?";
        Log.e("URL", addCartUrl);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, addCartUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Add Cart", response);

                String msg = "";
                try {
                    JSONObject jobj = new JSONObject(response);
                    // The cart count changes only when success is the exact text true.
                    if (jobj.getString("success").equals("true")) {

                        // The stored cart count must be an integer string. Otherwise parseInt
                        // throws, which the JSON catch does not handle.
                        int cartItemCount = Integer.parseInt(PreferencesServices.getInstance().getCartcount());
                        // The badge goes up by one only when the server reports qty as 1. For any
                        // other qty the stored count is left as it was.
                        if (jobj.getString("qty").equalsIgnoreCase("1")) {
                            cartItemCount += 1;

                            // Uses BrandStoreActivity's static badge when this adapter runs there,
                            // and DrawerClickActivity's badge otherwise. Both are static fields
                            // and must be set when this runs.
                            if (context instanceof BrandStoreActivity) {
                                BrandStoreActivity.count.setText(cartItemCount + "");
                            } else {
                                DrawerClickActivity.count.setText(cartItemCount + "");
                            }

                            // Persists the same number that was shown, so later screens start from
                            // the new count.
                            PreferencesServices.getInstance().setCartcount("" + cartItemCount);
                        }
                    }

                    // Read whether the call succeeded or not. A missing message throws, and the
                    // exception text is shown instead.
                    msg = jobj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                }
                // Closes the dialog that getSubProductOptions opened.
                hidepDialog();

                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hidepDialog();
                        String msg = "";
                        if (volleyError instanceof NetworkError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ServerError) {
                            msg = "The server could not be found. Please try again after some time!!";
                        } else if (volleyError instanceof AuthFailureError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ParseError) {
                            msg = "Parsing error! Please try again after some time!!";
                        } else if (volleyError instanceof NoConnectionError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof TimeoutError) {
                            msg = "Connection TimeOut! Please check your internet connection.";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Reads the shared op fields at send time instead of copying them when the request is
            // built.
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("qty", "1");
                params.put("productid", id);
                params.put("sku", sku);

                // Customer requests send the stored user id. The guest variant sends cartid and
                // key instead.
                params.put("customerid", PreferencesServices.getInstance().getUserid());

                params.put("opid1", opid1);
                params.put("opvalue1", opvalue1);
                params.put("opid2", opid2);
                params.put("opvalue2", opvalue2);
                params.put("opid3", opid3);
                params.put("opvalue3", opvalue3);
                params.put("opid4", opid4);
                params.put("opvalue4", opvalue4);

                params.put("lang",  PreferencesServices.getInstance().getCountryStoreCode());

                Log.e("Params", params.toString());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Guest version of the bundle post. It fills the same op slots the same way, and it identifies
     * the cart by the stored cart id and key instead of a customer id.
     */
    private void addToGuestBundle(final String id, final String sku, final ArrayList<HashMap<String, String>> listProducts) {
        opid1 = "";
        opid2 = "";
        opid3 = "";
        opid4 = "";
        opvalue1 = "";
        opvalue2 = "";
        opvalue3 = "";
        opvalue4 = "";
        for (int i = 0; i < listProducts.size(); i++) {
            if (i == 0) {
                opid1 = listProducts.get(i).get("option_id");
                opvalue1 = listProducts.get(i).get("option_value");
            }
            if (i == 1) {
                opid2 = listProducts.get(i).get("option_id");
                opvalue2 = listProducts.get(i).get("option_value");
            }
            if (i == 2) {
                opid3 = listProducts.get(i).get("option_id");
                opvalue3 = listProducts.get(i).get("option_value");
            }
            if (i == 3) {
                opid4 = listProducts.get(i).get("option_id");
                opvalue4 = listProducts.get(i).get("option_value");
            }
        }

        String addCartUrl = "https://shop.example/api1/guestaddbundle.php?";
        Log.e("URL", addCartUrl);

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, addCartUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Add Cart", response);


                String msg = "";
                try {
                    JSONObject jobj = new JSONObject(response);
                    if (jobj.getString("success").equals("true")) {
                        // On any success the cart id and key are stored before the qty check, so
                        // later guest requests reuse this cart.
                        PreferencesServices.getInstance().setCartid(jobj.getString("cartid"));
                        PreferencesServices.getInstance().setCartKey(jobj.getString("key"));

                        int cartItemCount = Integer.parseInt(PreferencesServices.getInstance().getCartcount());
                        if (jobj.getString("qty").equalsIgnoreCase("1")) {
                            cartItemCount += 1;

                            if (context instanceof BrandStoreActivity) {
                                BrandStoreActivity.count.setText(cartItemCount + "");
                            } else {
                                DrawerClickActivity.count.setText(cartItemCount + "");
                            }

                            PreferencesServices.getInstance().setCartcount("" + cartItemCount);
                        }
                    }
                    msg = jobj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                }
                hidepDialog();

                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hidepDialog();
                        String msg = "";
                        if (volleyError instanceof NetworkError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ServerError) {
                            msg = "The server could not be found. Please try again after some time!!";
                        } else if (volleyError instanceof AuthFailureError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ParseError) {
                            msg = "Parsing error! Please try again after some time!!";
                        } else if (volleyError instanceof NoConnectionError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof TimeoutError) {
                            msg = "Connection TimeOut! Please check your internet connection.";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("qty", "1");
                params.put("productid", id);
                params.put("sku", sku);

                params.put("opid1", opid1);
                params.put("opvalue1", opvalue1);
                params.put("opid2", opid2);
                params.put("opvalue2", opvalue2);
                params.put("opid3", opid3);
                params.put("opvalue3", opvalue3);
                params.put("opid4", opid4);
                params.put("opvalue4", opvalue4);

                // Values saved by earlier guest responses. The first guest request sends whatever
                // preferences hold before any cart exists.
                params.put("cartid", PreferencesServices.getInstance().getCartId());
                params.put("key", PreferencesServices.getInstance().getCartKey());

                params.put("lang",  PreferencesServices.getInstance().getCountryStoreCode());

                Log.e("Params", params.toString());
                return params;
            }

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Posts a simple product to a logged-in customer's cart, with the two option ids and values
     * that getProductOptions chose. Its response closes the dialog that getProductOptions opened.
     */
    private void addToCart(final HashMap<String, String> home, final String sku, final String pid) {
        String addCartUrl = "https://shop.example/api1/addtocart1.php?";
        Log.e("URL", addCartUrl);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, addCartUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Add Cart", response);

                String msg = "";
                try {
                    JSONObject jobj = new JSONObject(response);
                    if (jobj.getString("success").equals("true")) {

                        int cartItemCount = Integer.parseInt(PreferencesServices.getInstance().getCartcount());
                        if (jobj.getString("qty").equalsIgnoreCase("1")) {
                            cartItemCount += 1;

                            if (context instanceof BrandStoreActivity) {
                                BrandStoreActivity.count.setText(cartItemCount + "");
                            } else {
                                DrawerClickActivity.count.setText(cartItemCount + "");
                            }

                            PreferencesServices.getInstance().setCartcount("" + cartItemCount);
                        }
                    }

                    msg = jobj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                }
                hidepDialog();

                // Success and failure messages use the long toast length here, while error toasts
                // use the short one.
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hidepDialog();
                        String msg = null;
                        if (volleyError instanceof NetworkError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ServerError) {
                            msg = "The server could not be found. Please try again after some time!!";
                        } else if (volleyError instanceof AuthFailureError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ParseError) {
                            msg = "Parsing error! Please try again after some time!!";
                        } else if (volleyError instanceof NoConnectionError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof TimeoutError) {
                            msg = "Connection TimeOut! Please check your internet connection.";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("qty", "1");
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("productid", pid);
                params.put("sku", sku);

                params.put("lang",  PreferencesServices.getInstance().getCountryStoreCode());

                // These keys come from the map built by getProductOptions, not from a row map.
                params.put("opid1", home.get("opId1"));
                params.put("opid2", home.get("opId2"));

                // opvalue1 falls back to 0 when no value matched the warranty title. opvalue2 has
                // no fallback.
                params.put("opvalue1", home.get("opvalue1")!=null?home.get("opvalue1"):"0");
                params.put("opvalue2", home.get("opvalue2"));

                Log.e("Params", params.toString());
                return params;
            }

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Posts a simple product to a guest cart, identified by the stored cart id and key. It sends
     * the same option params as addToCart.
     */
    private void addToGuestCart(final HashMap<String, String> home, final String sku, final String pid) {
        String addCartUrl = "https://shop.example/api1/guestaddtocart.php?";
        Log.e("URL", addCartUrl);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, addCartUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Add Guest Cart", response);

                String msg = "";
                try {
                    JSONObject jobj = new JSONObject(response);
                    if (jobj.getString("success").equals("true")) {

                        int cartItemCount = Integer.parseInt(PreferencesServices.getInstance().getCartcount());
                        if (jobj.getString("qty").equalsIgnoreCase("1")) {
                            cartItemCount += 1;

                            if (context instanceof BrandStoreActivity) {
                                BrandStoreActivity.count.setText(cartItemCount + "");
                            } else {
                                DrawerClickActivity.count.setText(cartItemCount + "");
                            }

                            PreferencesServices.getInstance().setCartcount("" + cartItemCount);

                            // Unlike the guest bundle call, the cart id and key are stored only
                            // when qty is 1.
                            PreferencesServices.getInstance().setCartid(jobj.getString("cartid"));
                            PreferencesServices.getInstance().setCartKey(jobj.getString("key"));
                        }
                    }
                    msg = jobj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                }
                hidepDialog();

                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hidepDialog();
                        String msg = null;
                        if (volleyError instanceof NetworkError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ServerError) {
                            msg = "The server could not be found. Please try again after some time!!";
                        } else if (volleyError instanceof AuthFailureError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ParseError) {
                            msg = "Parsing error! Please try again after some time!!";
                        } else if (volleyError instanceof NoConnectionError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof TimeoutError) {
                            msg = "Connection TimeOut! Please check your internet connection.";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("qty", "1");
                params.put("productid", pid);
                params.put("sku", sku);

                params.put("lang",  PreferencesServices.getInstance().getCountryStoreCode());

                // Empty or unset preferences are sent as they are, and the response then supplies
                // the values stored above.
                params.put("cartid", PreferencesServices.getInstance().getCartId());
                params.put("key", PreferencesServices.getInstance().getCartKey());

                params.put("opid1", home.get("opId1"));
                params.put("opid2", home.get("opId2"));
                params.put("opvalue1", home.get("opvalue1")!=null?home.get("opvalue1"):"0");
                params.put("opvalue2", home.get("opvalue2"));

                Log.e("Params", params.toString());
                return params;
            }

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Adds the row's product to the logged-in user's wishlist. On success it flips that row's flag
     * and re-binds the list.
     */
    private void addWishlist(final String id, final int pos) {
        showpDialog();
        String wishUrl = "https://shop.example/api1/addtowishlist.php?";
        Log.e("URL", wishUrl);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, wishUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Add Wishlist", response);

                String msg = "";
                try {
                    JSONObject jobj = new JSONObject(response);
                    // This endpoint reports success under status, not success.
                    if (jobj.getString("status").equals("true")) {
                        // pos is the position captured at bind time. The flag is written into the
                        // shared map, so the heart icon and the next tap's choice both follow it.
                        mItems.get(pos).put("wishlist", "true");

                        // Re-binding runs getView again for visible rows. In flash-sale mode this
                        // also restarts their countdowns from the current clock.
                        DrawerClickAdapter.this.notifyDataSetChanged();
                    }

                    msg = jobj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                }
                hidepDialog();

                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hidepDialog();
                        String msg = null;
                        if (volleyError instanceof NetworkError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ServerError) {
                            msg = "The server could not be found. Please try again after some time!!";
                        } else if (volleyError instanceof AuthFailureError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ParseError) {
                            msg = "Parsing error! Please try again after some time!!";
                        } else if (volleyError instanceof NoConnectionError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof TimeoutError) {
                            msg = "Connection TimeOut! Please check your internet connection.";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // Sends the product as pid and the user id as cid, plus the store code as lang.
                params.put("pid", id);
                params.put("cid", PreferencesServices.getInstance().getUserid());

                params.put("lang",  PreferencesServices.getInstance().getCountryStoreCode());

                Log.e("Params", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Mirror of addWishlist. It posts the same pid, cid and lang to the remove endpoint and writes
     * false back on success.
     */
    private void removeWishlist(final String id, final int pos) {

        showpDialog();

        String wishUrl = "https://shop.example/api1/removewishlist.php?";
        Log.e("URL", wishUrl);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, wishUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("wishlist", response);

                String msg = "";
                try {
                    JSONObject jobj = new JSONObject(response);
                    // As with adding, success is read from status being the exact text true.
                    if (jobj.getString("status").equals("true")) {
                        // Sets the flag to false so the next bind shows the plain icon and the
                        // next tap adds again.
                        mItems.get(pos).put("wishlist", "false");

                        DrawerClickAdapter.this.notifyDataSetChanged();
                    }

                    msg = jobj.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = e.toString();
                }
                hidepDialog();

                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hidepDialog();
                        String msg = null;
                        if (volleyError instanceof NetworkError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ServerError) {
                            msg = "The server could not be found. Please try again after some time!!";
                        } else if (volleyError instanceof AuthFailureError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof ParseError) {
                            msg = "Parsing error! Please try again after some time!!";
                        } else if (volleyError instanceof NoConnectionError) {
                            msg = "Cannot connect to Internet...Please check your connection!";
                        } else if (volleyError instanceof TimeoutError) {
                            msg = "Connection TimeOut! Please check your internet connection.";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("pid", id);
                params.put("cid", PreferencesServices.getInstance().getUserid());

                params.put("lang",  PreferencesServices.getInstance().getCountryStoreCode());

                Log.e("Params", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Cancels every row countdown and the clock, and empties counters. Rows bound afterwards
     * start fresh countdowns.
     */
    public void cancelAllTimers() {
        // tmr is null outside flash-sale mode.
        if (tmr != null) {
            // A cancelled java.util.Timer cannot take new tasks, so the clock stays stopped for
            // the life of this adapter.
            tmr.cancel();
        }
        Iterator iterator = counters.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TextView, CountDownTimer> entry = (Map.Entry) iterator.next();
            CountDownTimer v = entry.getValue();
            // Any exception from a single cancel is ignored, so the rest of the countdowns are
            // still cancelled.
            try{
                v.cancel();
            }catch(Exception e){

            }
        }
        // Emptied so getView's lookup finds no stale timers.
        counters.clear();
    }

    /**
     * Holds the row's views once they are found, so a rebind skips findViewById.
     */
    private class ViewHolder {
        ImageView imgProduct, imgCart, imgWishlist;
        TextView txtProductName, txtPrice, txtSavePrice, txtTimer, txtQty, txtPrideDiscount;

        RelativeLayout layoutPride, main;

    }

    /**
     * The isShowing guard keeps a second call from showing the dialog again while a chain is
     * already running.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // Set after show(), so this layout replaces the one ProgressDialog builds when it is
            // first shown.
            pDialog.setContentView(R.layout.progress_bar);
            // A transparent window background leaves only the progress_bar layout visible.
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Safe to call when nothing is showing, so every response and error path can call it without
     * checking first.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
