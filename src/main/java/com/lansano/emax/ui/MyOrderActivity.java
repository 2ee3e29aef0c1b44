/*
 * Shows the stored user's orders as a paged list fetched by POST through the application's shared
 * Volley queue, and lets each order be opened, cancelled, or have an item's action link open
 * RMAScreen. getMyOrder either rebuilds the list from page 1 (a refresh, called from onCreate,
 * onResume or after a cancel) or appends the next page when the scroll listener finds the user
 * near the end. The fields pageCount, lastPageSize, requestCalled and list tie these paths
 * together: pageCount is raised before each request and lowered again by loadFailed, and list is
 * the same object the adapter shows after each successful refresh. MyOrderAdapter turns each order
 * map into a row, expanding its items JSON into one nested view per product, with a currency
 * prefix picked from the store code. cancelMyOrder posts an order id and, on success, empties the
 * list and refreshes from the first page.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends Activity {

    private ListView listOrders;
    /**
     * One map per order, keyed by the JSON field names. After a successful refresh this is the
     * very list the adapter holds as mItems, so page loads append here and then only notify.
     */
    private ArrayList<HashMap<String, String>> list;
    private ImageButton search, back;
    private TextView txtHeader;
    private ProgressDialog pDialog;
    /**
     * Number of the last page requested. getMyOrder raises it before sending and loadFailed lowers
     * it again, so after a failure it points at the last page that loaded.
     */
    private int pageCount;
    /**
     * Order count of the last successful reply. It starts at 0, so no scroll load can happen
     * before a first reply has arrived.
     */
    private int lastPageSize;
    /**
     * Only the scroll listener sets this; a refresh neither checks it nor sets it.
     */
    private boolean requestCalled;
    private MyOrderAdapter myOrderAdapter;
    /**
     * Rewritten with the current store code on every getView call and read only while that row is
     * built.
     */
    private String countryCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        // Back presses do not close the loading dialog; only hidepDialog does.
        pDialog.setCancelable(false);
        // Must run before any PreferencesServices.getInstance() call, including the store code
        // check just below and the ones inside getParams.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_my_order);

        back = (ImageButton) findViewById(R.id.back);
        search = (ImageButton) findViewById(R.id.search);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        listOrders = (ListView) findViewById(R.id.listOrders);
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        // With store code 2 the back arrow is turned 180 degrees.
        if (PreferencesServices.getInstance().getStoreCode() == 2)
            back.setRotation(180);


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared so it acts only once, and HomeActivity is started before
                // this screen finishes.
                if (Constant.isNotification) {
                    Constant.isNotification = false;
                    startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                }
                finish();
            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SearchProductActivity.class));
            }
        });

        // This first load already meets a pending reload request; onResume would otherwise load
        // at once again, both loads appending to one list.
        Constant.isProfileUpdate = false;
        getMyOrder(true);

        // Drives paging. Refreshes come only from onCreate, onResume and a successful cancel.
        listOrders.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // The check fires only at the exact position where three rows remain below the visible
            // ones. For example, with 10 rows, first visible 3 and 4 visible, 3 + 4 = 7 = 10 - 3,
            // so it fires. With 8 visible, the sum is 11 and nothing happens.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when nearing the end and the last page was full
                if ((firstVisibleItem + visibleItemCount) == (totalItemCount - 3)) {
                    // Only a page of exactly 10 orders triggers another load; a shorter page is
                    // taken as the last one.
                    if (lastPageSize == 10) {
                        // requestCalled blocks a second page load while one is pending. Each
                        // reply or error of getMyOrder clears it.
                        if (!requestCalled) {
                            requestCalled = true;
                            getMyOrder(false);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A raised Constant.isProfileUpdate rebuilds the listing from the first page when the
        // screen comes back. Clearing it first makes each raise count only once.
        if (Constant.isProfileUpdate) {
            Constant.isProfileUpdate = false;
            pageCount = 0;
            getMyOrder(true);
        }
    }

    private void getMyOrder(final boolean isRefresh) {
        // The trailing ? adds no query. The parameters travel as a form body built from getParams.
        String url = "https://www.store.example/api1/getOrders.php?";
        Log.e("URL", url);

        if (isRefresh) {
            // A refresh starts a new list object. The adapter keeps the old one, so the rows on
            // screen stay until a successful reply replaces the adapter.
            list = new ArrayList<>();
            showpDialog();
        }
        // Counted here, once per load: Volley builds the body again when it retries.
        final int page = ++pageCount;
        // Volley delivers both listeners on the main thread, so they change the activity's fields
        // without any locking.
        StringRequest request = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Order", response);
                String data = "";
                boolean isSuccess = false;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a status that reads exactly "true" counts. A boolean true also passes,
                    // because getString renders it as that text. A missing status throws into the
                    // catch below.
                    if (jsonObject.getString("status").equals("true")) {
                        // The result may come as a JSON string or as an embedded array: getString
                        // returns an array's JSON text, which is then parsed again here.
                        JSONArray orderArray = new JSONArray(jsonObject.getString("result"));
                        // A full page of 10 lets the scroll listener ask for more. A short page,
                        // such as 4, or an empty array that sets 0, stops further page loads.
                        lastPageSize = orderArray.length();
                        Log.e("size", "" + lastPageSize);
                        for (int i = 0; i < orderArray.length(); i++) {
                            JSONObject orderObject = orderArray.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            // Every field read with getString here is required. One missing key
                            // throws, and the whole reply goes to the outer catch as a failure.
                            hashMap.put("order_id", orderObject.getString("order_id"));
                            hashMap.put("increment_id", orderObject.getString("increment_id"));
                            hashMap.put("customer_name", orderObject.getString("customer_name"));
                            hashMap.put("orderdate", orderObject.getString("orderdate"));
                            hashMap.put("items", orderObject.getString("items"));
                            hashMap.put("total", orderObject.getString("total"));
                            // cancelable is optional. Without it the map has no such entry, and
                            // the adapter then disables the cancel button for that order.
                            try {
                                hashMap.put("cancelable", orderObject.getString("cancelable"));
                            } catch (JSONException e) {
                                System.out.print("Cancellable not found exception");
                            }
                            list.add(hashMap);
                        }
                        isSuccess = true;
                    } else {
                        isSuccess = false;
                        // This message reaches the user only on a refresh.
                        data = getString(R.string.data_not_found);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isSuccess = false;
                    // The exception text is what a refresh shows in its toast.
                    data = e.toString();
                }

                if (isSuccess) {
                    if (isRefresh) {
                        // A new adapter around the new list makes list and mItems one object
                        // again, which is what later page loads rely on.
                        myOrderAdapter = new MyOrderAdapter(getApplicationContext(), list);
                        listOrders.setAdapter(myOrderAdapter);
                    } else {
                        // The appended rows already sit in the adapter's own mItems, so notifying
                        // is all that is needed.
                        myOrderAdapter.notifyDataSetChanged();
                    }
                    requestCalled = false;
                } else {
                    // A failed page load adds no rows and shows no message; only a refresh reports
                    // it. The page is asked for again by the next scroll.
                    if (isRefresh)
                        Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT).show();
                    loadFailed(isRefresh);
                }
                // Only a refresh showed the dialog, so only a refresh hides it.
                if (isRefresh)
                    hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = null;
                if (isRefresh)
                    hidepDialog();
                // Runs before the message is built, so the page count and the load guard are
                // already restored when the toast appears.
                loadFailed(isRefresh);
                // Maps the Volley error class to a fixed message. Any other VolleyError subclass
                // leaves errorMessage null.
                if (error instanceof NetworkError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    errorMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    errorMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    errorMessage = "Connection TimeOut! Please check your internet connection.";
                }
                // Unlike a failed status in the reply, a transport error is shown for page loads
                // too, not only for refreshes.
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> hashMap = new HashMap<>();
                // Both values are read when Volley builds the body, so they reflect the
                // preferences at send time, not at call time.
                hashMap.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                hashMap.put("cid", PreferencesServices.getInstance().getUserid());
                // pageCount 0 sends page=1 and each later call asks for the following page. Any
                // reset to 0 must happen before getMyOrder(true).
                hashMap.put("page", "" + page);
                Log.e("Params", hashMap.toString());
                return hashMap;
            }
        };
        // The request waits 30 s, then retries once. With a backoff multiplier of 1.0, Volley adds
        // 30000 × 1.0 to the timeout, so the retry waits 60 s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // The queue is shared through EmaxApplication rather than created per request.
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(request);
    }

    /**
     * After a failed load the next scroll asks for the same page again. A failed refresh keeps the
     * rows on screen: later pages go on from the list the adapter holds (10 orders a page).
     */
    private void loadFailed(boolean isRefresh) {
        // Undoes the increment of the failed call. For example, a first page load goes from 1 to 2
        // and back to 1, so the next scroll asks for page 2 again.
        pageCount--;
        requestCalled = false;
        // With no adapter yet, as when the first load fails, only the decrement applies. It goes
        // from 1 back to 0, and list stays the new empty list.
        if (isRefresh && myOrderAdapter != null) {
            list = myOrderAdapter.mItems;
            // Integer division counts whole pages. For example, 20 rows held gives 2, so the next
            // scroll requests page 3. After a cancel has emptied the list, 0 rows give 0.
            pageCount = list.size() / 10;
        }
    }

    /**
     * Binds order maps to rows. It holds the activity's list object itself, not a copy, which is
     * how page loads reach the screen.
     */
    private class MyOrderAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> mItems;
        /**
         * Both formats use the device's default locale, so weekday and month names follow its
         * language.
         */
        private SimpleDateFormat input, output;

        public MyOrderAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
            this.context = context;
            this.mItems = mItems;
            // Turns a server stamp with date and time into a weekday, month name, day and
            // two-digit year for display.
            input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            output = new SimpleDateFormat("EEE, MMM dd, yy");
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
            // Row position doubles as the id. No stable ids are declared.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            // A new row is inflated on every call and convertView is ignored, so the product views
            // appended to llProductView never carry over from another order. Reusing rows would
            // need that container emptied first.
            View rowView = mInflater.inflate(R.layout.row_order_cat, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.order = (TextView) rowView.findViewById(R.id.order);
            holder.txtorderdate = (TextView) rowView.findViewById(R.id.txtorderdate);
            holder.txtTotal = (TextView) rowView.findViewById(R.id.txtTotal);
            holder.btnCancelOrder = (Button) rowView.findViewById(R.id.btnCancelOrder);
            holder.txtViewDetail = (TextView) rowView.findViewById(R.id.txtViewDetail);
            holder.llProductView = (LinearLayout) rowView.findViewById(R.id.llProductView);

            holder.order.setTypeface(SplashActivity.fontRegular);
            holder.txtorderdate.setTypeface(SplashActivity.fontRegular);
            holder.txtTotal.setTypeface(SplashActivity.fontSemiBold);
            holder.txtViewDetail.setTypeface(SplashActivity.fontRegular);

            // The holder is tagged on the row but never read back, since rows are not reused.
            rowView.setTag(holder);
            final HashMap<String, String> orderMap = mItems.get(position);
            countryCode = PreferencesServices.getInstance().getCountryStoreCode();
            // Store codes s001/s002 give AED, s005/s006 give QAR and s003/s004 give OMR. Any other
            // code leaves txtTotal with its layout text.
            if (countryCode.equals("s001") || countryCode.equals("s002")) {
                holder.txtTotal.setText("AED " + orderMap.get("total"));
            } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                holder.txtTotal.setText("QAR " + orderMap.get("total"));
            } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                holder.txtTotal.setText("OMR " + orderMap.get("total"));
            }

            Date date = null;
            try {
                // A ParseException leaves date null. The result is then passed to the output
                // format as is.
                date = input.parse(orderMap.get("orderdate"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            holder.txtorderdate.setText(output.format(date));
            // Only the exact string "1" enables cancelling. A missing key or any other value
            // disables the button.
            if ("1".equals(orderMap.get("cancelable"))) {
                holder.btnCancelOrder.setClickable(true);
                holder.btnCancelOrder.setEnabled(true);
            } else {
                holder.btnCancelOrder.setClickable(false);
                holder.btnCancelOrder.setEnabled(false);
            }
            try {
                // The items field holds a JSON array as text. For an order with 3 items, the title
                // reads the increment id followed by "(3 " plus the items string and ")".
                JSONArray productArray = new JSONArray(orderMap.get("items"));
                holder.order.setText(orderMap.get("increment_id") + " (" + productArray.length() + " " + context.getString(R.string.items) + ")");
                for (int i = 0; i < productArray.length(); i++) {
                    JSONObject productObj = productArray.getJSONObject(i);
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent, so the root's layout attributes from the XML are
                    // dropped and addView applies the container's defaults.
                    View view = inflater.inflate(R.layout.row_order_sub_cat, null);
                    ImageView imgProduct = (ImageView) view.findViewById(R.id.imgProduct);
                    TextView txtProductName = (TextView) view.findViewById(R.id.txtProductName);
                    TextView txtPrice = (TextView) view.findViewById(R.id.txtPrice);
                    TextView txtQty = (TextView) view.findViewById(R.id.txtQty);
                    TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);
                    TextView txtAction = (TextView) view.findViewById(R.id.txtAction);
                    TextView txtExt = (TextView) view.findViewById(R.id.txtExt);
                    TextView txtSwap = (TextView) view.findViewById(R.id.txtSwap);

                    txtProductName.setTypeface(SplashActivity.fontSemiBold);
                    txtPrice.setTypeface(SplashActivity.fontRegular);
                    txtQty.setTypeface(SplashActivity.fontRegular);
                    txtStatus.setTypeface(SplashActivity.fontRegular);
                    txtAction.setTypeface(SplashActivity.fontRegular);
                    txtExt.setTypeface(SplashActivity.fontRegular);
                    txtSwap.setTypeface(SplashActivity.fontRegular);

                    // The phone drawable shows while the image loads and stays if loading fails.
                    Picasso.with(getApplicationContext())
                            .load(productObj.getString("image"))
                            .error(R.drawable.phone)
                            .placeholder(R.drawable.phone)
                            .into(imgProduct);
                    txtProductName.setText(productObj.getString("name"));
                    if (countryCode.equals("s001") || countryCode.equals("s002")) {
                        txtPrice.setText("AED " + productObj.getString("price"));
                    } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                        txtPrice.setText("QAR " + productObj.getString("price"));
                    } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                        txtPrice.setText("OMR " + productObj.getString("price"));
                    }
                    // The qty string and the quantity are joined with no separator, so any spacing
                    // must come from the string resource.
                    txtQty.setText(getString(R.string.qty) + productObj.getString("qty_order"));


                    Date date1 = null;
                    try {
                        date1 = input.parse(productObj.getString("date"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // An empty rma_status shows the order status and its date. Otherwise the
                    // return status and its date are shown, and the action link is hidden.
                    if (productObj.getString("rma_status").equalsIgnoreCase("")) {
                        txtStatus.setText(productObj.getString("status") + " " + getString(R.string.from) + " " + output.format(date1));
                        // Statuses are compared, ignoring case, with localized string resources,
                        // so the server text must match the app's current language. A status other
                        // than pending or delivered gets no dot and keeps the action link's layout
                        // visibility.
                        if (productObj.getString("status").equalsIgnoreCase(getString(R.string.pending))) {
                            txtAction.setVisibility(View.INVISIBLE);
                            txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yellow, 0, 0, 0);
                        } else if (productObj.getString("status").equalsIgnoreCase(getString(R.string.delivered))) {
                            txtAction.setVisibility(View.VISIBLE);
                            txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green, 0, 0, 0);
                        }
                        // Padding between the dot and the text is 5 px, not dp.
                        txtStatus.setCompoundDrawablePadding(5);
                    } else {
                        txtAction.setVisibility(View.INVISIBLE);
                        txtStatus.setText(productObj.getString("rma_status") + " " + getString(R.string.on) + " " + output.format(date1));
                        // Return states map to green (approved), orange (requested), red
                        // (cancelled) and blue (initiated). An unmatched state gets no dot.
                        if (productObj.getString("rma_status").equalsIgnoreCase(getString(R.string.return_approve))) {
                            txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.green, 0, 0, 0);
                        } else if (productObj.getString("rma_status").equalsIgnoreCase(getString(R.string.ret_request))) {
                            txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.orange, 0, 0, 0);
                        } else if (productObj.getString("rma_status").equalsIgnoreCase(getString(R.string.ret_cancel))) {
                            txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.red, 0, 0, 0);
                        } else if (productObj.getString("rma_status").equalsIgnoreCase(getString(R.string.ret_initia))) {
                            txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue, 0, 0, 0);
                        }
                        txtStatus.setCompoundDrawablePadding(5);
                    }

//                            Extended Warranty
                    JSONArray extraArray = new JSONArray(productObj.getString("extend"));
                    // Each pass overwrites txtExt and extraValue, so with several extend entries
                    // the last one wins. An empty array leaves txtExt as laid out and extraValue
                    // as "".
                    String extraValue = "";
                    for (int k = 0; k < extraArray.length(); k++) {
                        JSONObject itemObj = extraArray.getJSONObject(k);
                        if (countryCode.equals("s001") || countryCode.equals("s002")) {
                            txtExt.setText(itemObj.getString("title") + " + AED " + itemObj.getString("price"));
                        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                            txtExt.setText(itemObj.getString("title") + " + QAR " + itemObj.getString("price"));
                        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                            txtExt.setText(itemObj.getString("title") + " + OMR " + itemObj.getString("price"));
                        }
                        extraValue = itemObj.getString("title");
                        // An OEM warranty entry is hidden. Any other title stays visible with its
                        // price.
                        if (itemObj.getString("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
                            txtExt.setVisibility(View.GONE);
                        } else {
                            txtExt.setVisibility(View.VISIBLE);
                        }
                    }
//                            Swap Applied
                    String swapValue = "";
                    // Same pattern as extend: the last entry wins, and an empty array keeps
                    // swapValue "".
                    JSONArray swapArray = new JSONArray(productObj.getString("swap"));
                    for (int l = 0; l < swapArray.length(); l++) {
                        JSONObject itemObj = swapArray.getJSONObject(l);
                        if (countryCode.equals("s001") || countryCode.equals("s002")) {
                            txtSwap.setText(getString(R.string.swap_applied) + " + AED " + itemObj.getString("price"));
                        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                            txtSwap.setText(getString(R.string.swap_applied) + " + QAR " + itemObj.getString("price"));
                        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                            txtSwap.setText(getString(R.string.swap_applied) + " + OMR " + itemObj.getString("price"));
                        }
                        // The shown text is the swap_applied string plus the price, while
                        // visibility depends on the entry's title.
                        swapValue = itemObj.getString("title");
                        if (itemObj.getString("title").equalsIgnoreCase(getString(R.string.dont_want_swap))) {
                            txtSwap.setVisibility(View.GONE);
                        } else {
                            txtSwap.setVisibility(View.VISIBLE);
                        }
                    }

                    // These params replace txtStatus's XML params entirely. Only the BELOW rule
                    // under imgProduct and a 10 px top margin then apply.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.imgProduct);
                    layoutParams.setMargins(0, 10, 0, 0);
                    // Status moves up only when both extras are of the hidden kind: OEM warranty
                    // and no swap.
                    if (extraValue.equalsIgnoreCase(getString(R.string.oem_waranty))) {
                        if (swapValue.equalsIgnoreCase(getString(R.string.dont_want_swap))) {
                            txtStatus.setLayoutParams(layoutParams);
                        }
                    }
                    // It also moves up when both arrays were empty. A mixed case, such as no
                    // extend entry but a "don't want swap" title, matches neither check and keeps
                    // the XML position.
                    if (extraValue.equalsIgnoreCase("") && swapValue.equalsIgnoreCase("")) {
                        txtStatus.setLayoutParams(layoutParams);
                    }

                    holder.llProductView.addView(view);
                    // A final copy so the click listener can read this product after the loop has
                    // moved on.
                    final JSONObject item = productObj;
                    // The listener reads itemid, qty_order, name, price and image when clicked. If
                    // any is missing, the JSONException is only printed and no screen opens.
                    txtAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                startActivity(new Intent(context, RMAScreen.class)
                                        .putExtra("order_id", orderMap.get("order_id"))
                                        .putExtra("increment_id", orderMap.get("increment_id"))
                                        .putExtra("name", orderMap.get("customer_name"))
                                        .putExtra("orderdate", orderMap.get("orderdate"))
                                        .putExtra("item_id", item.getString("itemid"))
                                        .putExtra("qty", item.getString("qty_order"))
                                        .putExtra("pname", item.getString("name"))
                                        .putExtra("price", item.getString("price"))
                                        .putExtra("pimage", item.getString("image")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Installed once per product, and each pass sets the same action for this
                    // order, so the last one stands.
                    holder.btnCancelOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(MyOrderActivity.this)
                                    .setTitle(getResources().getString(R.string.order_delete))
                                    .setMessage(R.string.order_delete_msg)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Log.e("Order ID : ", orderMap.get("order_id"));
                                            // Cancels the whole order by its order_id, not the
                                            // single item.
                                            cancelMyOrder(orderMap.get("order_id"));
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    });
                }
            } catch (JSONException e) {
                // A malformed items array or a missing product key stops adding products. The row
                // is still returned with the products built so far.
                e.printStackTrace();
            }

            // Passes the items JSON text unparsed, together with the order and increment ids.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), OrderViewActivity.class)
                            .putExtra("orderID", orderMap.get("order_id"))
                            .putExtra("listProduct", orderMap.get("items"))
                            .putExtra("increnentID", orderMap.get("increment_id")));
                }
            });

            return rowView;
        }

        /**
         * Only ever filled and tagged; it is never read back.
         */
        private class ViewHolder {
            TextView order, txtorderdate, txtTotal, txtViewDetail;
            Button btnCancelOrder;
            LinearLayout llProductView;
        }
    }

    /**
     * Posts one order id for cancellation. The dialog stays up until a reply or error arrives, and
     * a success triggers a full refresh.
     */
    private void cancelMyOrder(final String orderId) {
        showpDialog();
        String url = "https://www.store.example/api1/orderCancel.php?";
        Log.e("URL", url);

        StringRequest request = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hidepDialog();
                Log.e("Cancel Reponse", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // This endpoint signals success with "success", unlike the listing's "true".
                    // optString returns "" for a missing key, so only a non-object reply can
                    // throw.
                    if (jsonObject.optString("status").equals("success")) {
                        // The adapter holds this same list, so clearing it and notifying empties
                        // the screen before the refresh. If that refresh then fails, loadFailed
                        // finds 0 rows and sets pageCount to 0.
                        list.clear();
                        myOrderAdapter.notifyDataSetChanged();
                        // Reset before getMyOrder(true), so the refresh asks for page 1. It shows
                        // the dialog again just after onResponse has hidden it.
                        pageCount = 0;
                        getMyOrder(true);
                        Toast.makeText(MyOrderActivity.this, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        // The server's message is shown as it is. A missing message gives an empty
                        // toast.
                        Toast.makeText(MyOrderActivity.this, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object is only printed. The dialog is already
                    // hidden and the list is left as it was.
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = null;
                hidepDialog();
                if (error instanceof NetworkError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    errorMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    errorMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    errorMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> hashMap = new HashMap<>();
                // Only the order id is sent; the user id and language are not sent to this
                // endpoint.
                hashMap.put("orderid", orderId);
                Log.e("Params", hashMap.toString());
                return hashMap;
            }
        };
        // Same timing as the listing: 30 s, then one retry at 60 s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(request);
    }

    /**
     * The isShowing guard keeps overlapping calls from setting the content again.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The content is set after show(), because ProgressDialog builds its own layout when
            // first shown, which would replace a view set earlier. The transparent background
            // leaves only the progress_bar layout visible.
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Safe to call whether or not the dialog is up, as every error path does.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
