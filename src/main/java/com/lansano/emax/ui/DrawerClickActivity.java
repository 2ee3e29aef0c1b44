/*
 * Shows a paged product list for one category, for a search term (an empty id) or for the flash
 * sale, with optional category tabs, a sort dialog, a filter screen and an overflow menu. onCreate
 * reads the extras and either loads products at once or first loads category tabs, and the first
 * tab then starts the product load. getProductListData and getFilterProductListData share
 * listProduct, pageCount, lastPageSize, requestCalled and drawerClickAdapter: a first load builds
 * a new list and adapter, and a later page appends rows and refreshes that adapter. A successful
 * plain first load also fetches filter definitions into filterCat, which the filter button hands
 * to FilterActivity. onActivityResult turns the returned check marks into query text and switches
 * isFilter on, and the sort dialog sets sortFlag and reloads in whichever mode isFilter names.
 */
package com.lansano.emax.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.adapter.DrawerClickAdapter;
import com.lansano.emax.marshmallowpermissions.ActivityManagePermission;
import com.lansano.emax.marshmallowpermissions.PermissionResult;
import com.lansano.emax.model.FilterCategory;
import com.lansano.emax.model.FilterSubCategory;
import com.lansano.emax.ui.pride.PrideCreditActivity;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ActivityManagePermission for askCompactPermissions, which the menu uses before opening
 * the login screen, and handles clicks for the header buttons and the sort and filter bars itself.
 */
public class DrawerClickActivity extends ActivityManagePermission implements View.OnClickListener {
    /**
     * Cart badge, static so the sign-out handler can reach it through the class name; onResume
     * rewrites it from the stored cart count each time the screen comes back.
     */
    public static TextView count;
    private TextView txtHeader, txtError, txtSort, txtSortValue, txtFilter, txtFilterValue;
    private ImageButton back, menu, cart, search;
    private LinearLayout llCategory, llSort, llFilter, llFilterData;
    private HorizontalScrollView hsv;
    /**
     * sortFlag is the code sent as "sort": the dialog sets 0 for popularity, 2 for price high to
     * low, 1 for low to high and 3 for discount. lastSelectedIndex is the tab that currently
     * carries the underline, so a tab click knows which one to clear.
     */
    private int sortFlag = 0, lastSelectedIndex = 0;
    /**
     * id is the category sent to the server, and an empty string switches every loader to its
     * search endpoint with name as the term. name is also the header text and is compared to the
     * flash_sale string to choose the flash-sale endpoint and fields. sortValue holds the shown
     * sort label so the dialog can preselect by text.
     */
    private String id, name, sortValue, isPage;
    /**
     * listCategory holds one map per tab with "name" and "id" keys. listProduct holds one string
     * map per product row; a first load replaces it, and later pages add to it and only call
     * notifyDataSetChanged on the adapter.
     */
    private ArrayList<HashMap<String, String>> listCategory, listProduct;
    /**
     * Replaced on every first load with listProduct rows; the old adapter's timers are cancelled
     * before the new one is made.
     */
    private DrawerClickAdapter drawerClickAdapter;
    /**
     * Shown for first loads and the category load only; showpDialog and hidepDialog guard on
     * isShowing so overlapping loads share one dialog.
     */
    private ProgressDialog pDialog;
    private ListView recycleList;
    /**
     * isFilter decides which loader paging, sorting and onResume call. requestCalled blocks
     * another page request until the page request ends.
     */
    private boolean isFilter, requestCalled;
    /**
     * filterCat first holds the definitions parsed by getFilterAttribute, then the list
     * FilterActivity returns with the user's check marks. filterSubCat is rebuilt for each filter
     * category while parsing.
     */
    private ArrayList<FilterCategory> filterCat;
    private ArrayList<FilterSubCategory> filterSubCat;
    /**
     * filterKeyCat is a comma-joined list of codes of the filter categories with a checked value,
     * and filterKeyValue is a run of "&code=v1,v2" pairs; both are pasted into the filter query.
     * isPush equal to "true" makes back go to the home screen.
     */
    private String filterKeyCat, filterKeyValue, isPush ="";
    /**
     * pageCount is the last page number requested. Reset it to 0 before a fresh load so the next
     * request asks for page 1. lastPageSize holds the item count of the most recent response.
     */
    private int FILTER_RESULT = 100, pageCount, lastPageSize;

    /**
     * Order matters: the preferences singleton is initialised before any getInstance call, and all
     * views are bound before a load starts, because the load callbacks write txtError, recycleList
     * and the dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        PreferencesServices.init(this);
        setContentView(R.layout.activity_drawer_click);
        // id comes from the extras unchecked; an empty string means a search, and the loaders call
        // equalsIgnoreCase on it, so it must be present.
        id = getIntent().getStringExtra("id");
        // name must be present as well: every product load and onDestroy call equalsIgnoreCase on
        // it, and search requests send it as the term.
        name = getIntent().getStringExtra("name");
        // isPage must be present, because it is dereferenced without a null check below.
        isPage = getIntent().getStringExtra("isPage");
        // May be null when the extra is absent; both back paths check for null before comparing.
        isPush = getIntent().getStringExtra("is_push");
        back = (ImageButton) findViewById(R.id.back);
        menu = (ImageButton) findViewById(R.id.menu);
        cart = (ImageButton) findViewById(R.id.cart);
        search = (ImageButton) findViewById(R.id.search);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        count = (TextView) findViewById(R.id.count);
        txtError = (TextView) findViewById(R.id.txtError);
        llCategory = (LinearLayout) findViewById(R.id.llCategory);
        llSort = (LinearLayout) findViewById(R.id.llSort);
        txtSort = (TextView) findViewById(R.id.txtSort);
        txtSortValue = (TextView) findViewById(R.id.txtSortValue);
        txtFilter = (TextView) findViewById(R.id.txtFilter);
        txtFilterValue = (TextView) findViewById(R.id.txtFilterValue);
        llFilter = (LinearLayout) findViewById(R.id.llFilter);
        llFilterData = (LinearLayout) findViewById(R.id.llFilterData);
        recycleList = (ListView) findViewById(R.id.recycleList);
        hsv = (HorizontalScrollView) findViewById(R.id.hsv);
        txtHeader.setText(name);
        txtFilterValue.setText(name);
        // Starts from the layout's default label text, so showPopupSort can match it against the
        // sort strings; any text that matches none of them preselects discount.
        sortValue = txtSortValue.getText().toString();
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtError.setTypeface(SplashActivity.fontRegular);
        txtSort.setTypeface(SplashActivity.fontRegular);
        txtSortValue.setTypeface(SplashActivity.fontRegular);
        txtFilter.setTypeface(SplashActivity.fontRegular);
        txtFilterValue.setTypeface(SplashActivity.fontRegular);
        // Store code 2 rotates the back arrow half a turn; the same code also scrolls the tab
        // strip to its right end and anchors the menu popup at the start edge.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(this);
        menu.setOnClickListener(this);
        cart.setOnClickListener(this);
        search.setOnClickListener(this);
        llSort.setOnClickListener(this);
        llFilter.setOnClickListener(this);
        // The comparison ignores case. "Normal" and "Filter" both load products for the incoming
        // id at once with pageCount still 0, so page 1 is asked for; any other value fetches
        // category tabs first. All three branches show llFilterData.
        if (isPage.equalsIgnoreCase("Normal")) {
            llFilterData.setVisibility(View.VISIBLE);
            getProductListData(id, true);
        } else if (isPage.equalsIgnoreCase("Filter")) {
            llFilterData.setVisibility(View.VISIBLE);
            getProductListData(id, true);
        } else {
            llFilterData.setVisibility(View.VISIBLE);
            getCategoryData();
        }

        // Endless scrolling: near the bottom of the list the next page is requested with isFirst
        // false, so rows are appended to listProduct instead of replacing it.
        recycleList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This fires only when exactly three rows remain below the visible window. For
                // example, 5 rows visible from position 12 with 20 rows loaded gives
                // 12 + 5 == 20 - 3.
                if (firstVisibleItem + visibleItemCount == totalItemCount - 3) {
                    // A page with fewer than 10 items counts as the last one, so a response of 7
                    // rows stops paging. requestCalled is set before the call, so further scroll
                    // events during the wait do not send the same page twice.
                    if (lastPageSize >= 10 && !requestCalled) {
                        requestCalled = true;
                        // The loader must match the mode of the current list; both increment
                        // pageCount to form the next page number.
                        if (isFilter) {
                            getFilterProductListData(filterKeyCat, filterKeyValue, false);
                        } else {
                            getProductListData(id, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches the sub-categories of id and builds a horizontal strip of tabs in llCategory, each
     * of which reloads the list for its own id. The progress dialog shown here stays up through
     * the first product load, whose callback hides it; only the failure paths here hide it
     * themselves.
     */
    private void getCategoryData() {
        showpDialog();
        Log.e("URL", "https://api.store.example/api1/homeviewall1.php?");
        // Rebuilt on each call, so the tab indexes used by the click listeners match this
        // response.
        listCategory = new ArrayList<>();
        StringRequest strReq = new StringRequest(Request.Method.POST, "https://api.store.example/api1/homeviewall1.php?", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Response", response);
                boolean success = false;
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing success, homepageviewall or category key throws JSONException,
                    // which is caught below and leaves success false, giving the not-found
                    // message.
                    if (json.getString("success").equals("true")) {
                        // Both values are read with getString and parsed again, which accepts them
                        // whether they come as nested JSON or as JSON text.
                        JSONObject homeValue = new JSONObject(json.getString("homepageviewall"));
                        JSONArray categoryData = new JSONArray(homeValue.getString("category"));
                        for (int i = 0; i < categoryData.length(); i++) {
                            JSONObject category_view = categoryData.getJSONObject(i);
                            // The "All" tab carries the incoming id and is inserted only before
                            // the first server category. An empty category array therefore gives
                            // no tabs, and the products of the incoming id are loaded below.
                            if (i == 0) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("name", getString(R.string.all));
                                map.put("id", id);
                                listCategory.add(map);
                            }
                            HashMap<String, String> map = new HashMap<>();
                            map.put("name", category_view.getString("name"));
                            map.put("id", category_view.getString("id"));
                            listCategory.add(map);
                        }
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Tabs are built only for a parsed, non-empty list; with 3 server categories
                // listCategory holds 4 entries, "All" plus the 3, and 4 tabs are inflated.
                if (success && !listCategory.isEmpty()) {
                    // One shared array is captured by every tab's listener, so a click can reach
                    // the previously underlined tab through lastSelectedIndex.
                    final TextView[] txtCat = new TextView[listCategory.size()];
                    for (int i = 0; i < listCategory.size(); i++) {
                        // Each row_header_cat view is inflated with no parent and then added to
                        // llCategory in list order, so tab i matches listCategory entry i.
                        final LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View view = vi.inflate(R.layout.row_header_cat, null);
                        txtCat[i] = (TextView) view.findViewById(R.id.txtCat);
                        txtCat[i].setTypeface(SplashActivity.fontRegular);
                        // The first tab is "All", whose id is the incoming id; it is underlined
                        // and its products are loaded with pageCount reset, so page 1 is
                        // requested.
                        if (i == 0) {
                            id = listCategory.get(i).get("id");
                            pageCount = 0;
                            txtCat[i].setPaintFlags(txtCat[i].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            getProductListData(id, true);
                        }
                        txtCat[i].setText(listCategory.get(i).get("name"));
                        llCategory.addView(view);
                        final int finalI = i;
                        txtCat[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // setPaintFlags(0) clears every paint flag of the old tab, not
                                // only the underline. Clicking the tab that is already selected
                                // clears and then sets its underline again and reloads.
                                txtCat[lastSelectedIndex].setPaintFlags(0);
                                txtCat[finalI].setPaintFlags(txtCat[finalI].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                // A tab click is a fresh load: page numbering restarts, the old
                                // adapter is detached and filter mode is dropped, so any filter
                                // applied earlier no longer takes part in paging or sorting.
                                pageCount = 0;
                                id = listCategory.get(finalI).get("id");
                                recycleList.setAdapter(null);
                                isFilter = false;
                                getProductListData(id, true);
                                lastSelectedIndex = finalI;
                            }
                        });
                    }

                    // Posted so the scroll runs after the new tabs have been measured; for store
                    // code 2 it shows the right end of the strip first.
                    hsv.post(new Runnable() {
                        public void run() {
                            if (PreferencesServices.getInstance().getStoreCode() == 2) {
                                hsv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                            }
                        }
                    });

                } else if (success) {
                    // No sub-categories: the category's own products, as a page without tabs.
                    getProductListData(id, true);
                } else {
                    // A parse failure or a success value other than "true" ends here; the dialog
                    // shown at the start is hidden because no product load will hide it.
                    hidepDialog();
                    txtError.setText(R.string.product_not_found);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the dialog and maps the Volley error class to a toast text; the checks run
                // in order and the first matching instanceof wins.
                hidepDialog();
                String textMessage = null;
                if (error instanceof NetworkError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    textMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    textMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    textMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), textMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("categoryid", id);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // Thirty-second socket timeout with Volley's default retry count and backoff multiplier.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Loads one page of products for id. isFirst true means a fresh list: new listProduct,
     * progress dialog, new adapter and a filter-attribute fetch. false means the next page: rows
     * are appended and the existing adapter refreshed. Callers reset pageCount to 0 before a first
     * load; the parameter id shadows the field, and the request uses the parameter.
     */
    private void getProductListData(final String id, final boolean isFirst) {
        String URL;
        // The endpoint is chosen in order: an empty id is a search, then a name equal to the
        // flash_sale label is the flash-sale list, and anything else is the normal category list.
        if (id.equalsIgnoreCase("")) {
            URL = "https://api.store.example/api1/searchResult1.php?";
            Log.e("URL", "https://api.store.example/api1/searchResult1.php?");
        } else if (name.equalsIgnoreCase(getString(R.string.flash_sale))) {
            URL = "https://api.store.example/api1/flashdeal.php?";
            Log.e("URL", "https://api.store.example/api1/flashdeal.php?");
        } else {
            URL = "https://api.store.example/api1/productlist1.php?";
            Log.e("URL", "https://api.store.example/api1/productlist1.php?");
        }
        // The list is replaced before the request goes out, so until the response arrives
        // listProduct is empty and the sort and filter bars ignore clicks.
        if (isFirst) {
            listProduct = new ArrayList<>();
            showpDialog();
        }
        // pageCount moves forward when the request is built and moves back on a failed next page;
        // with pageCount 2 this asks for page 3, and if that fails the count returns to 2, so the
        // next scroll asks for 3 again.
        final String page = "" + (++pageCount);
        StringRequest strReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("getProductListData", response);
                boolean success = false;
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("success").equals("true")) {
                        JSONArray dataArray = new JSONArray(json.getString("products"));
                        // Set on every parsed response, the first page included; the scroll
                        // listener reads it to decide whether another page can exist.
                        lastPageSize = dataArray.length();
                        Log.e("size", "" + lastPageSize);
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject product = dataArray.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<>();
                            // The index within this page only, so the rows of page 2 start again
                            // at "0".
                            map.put("position", "" + i);
                            map.put("id", product.getString("id"));
                            map.put("type", product.getString("type"));
                            map.put("name", product.getString("name"));
                            map.put("price", product.getString("price"));
                            map.put("sku", product.getString("sku"));
                            map.put("old-price", product.getString("old-price"));
                            map.put("pride_price", product.getString("pride_price"));
                            // stock alone is optional here: a missing key is logged and the row is
                            // kept without it. Any other missing key throws, ends the loop and
                            // leaves success false, but rows added before the failure stay in
                            // listProduct; a failure at item 4 keeps items 0 to 3.
                            try {
                                map.put("stock", product.getString("stock"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            map.put("savings", product.getString("savings"));
                            map.put("discount", product.getString("discount"));
                            map.put("small_image", product.getString("small_image"));
                            map.put("wishlist", product.getString("wishlist"));

                            // The deal fields are read only for the flash-sale list; a row missing
                            // any of them stops the page the same way.
                            if (name.equalsIgnoreCase(getString(R.string.flash_sale))) {
                                map.put("qty", product.getString("qty"));
                                map.put("current-time", product.getString("current-time"));
                                map.put("deal_to_date", product.getString("deal_to_date"));
                                map.put("deal_from_date", product.getString("deal_from_date"));
                                map.put("deal-value", product.getString("deal-value"));
                                map.put("deal-status", product.getString("deal-status"));
                            }
                            listProduct.add(map);
                        }
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The exception text itself is shown as the toast.
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
                if (success) {
                    if (isFirst) {
                        // Filter definitions are refetched after each successful first load, even
                        // when it returned no products, for the same id, so they describe the list
                        // on screen.
                        getFilterAttribute(id);
                        txtError.setText("");
                        if (!listProduct.isEmpty()) {
                            // The outgoing adapter's timers are stopped before the reference is
                            // replaced, since afterwards it can no longer be reached.
                            if (drawerClickAdapter != null) {
                                drawerClickAdapter.cancelAllTimers();
                            }
                            // The adapter is told whether the rows are filtered and which name is
                            // on screen, so it can tell the flash-sale list apart.
                            drawerClickAdapter = new DrawerClickAdapter(DrawerClickActivity.this, listProduct, isFilter, name);
                            recycleList.setAdapter(drawerClickAdapter);
                        } else {
                            txtError.setText(R.string.product_not_found);
                        }

                    } else {
                        // A next page reaches this branch only after a first load has set an
                        // adapter, because the scroll listener needs a populated list to fire.
                        drawerClickAdapter.notifyDataSetChanged();
                    }
                    // The flag is cleared when the page request ends (here, or below when it
                    // fails), and only then can the next page be requested.
                    requestCalled = false;
                } else {
                    // On a failed parse a first load shows not-found, while a failed next page
                    // rolls pageCount back and clears requestCalled so scrolling can try that page
                    // again.
                    if (isFirst) {
                        txtError.setText(R.string.product_not_found);
                    } else {
                        pageCount--;
                        requestCalled = false;
                    }
                }
                // Next pages never show the dialog, so only first loads hide it.
                if (isFirst)
                    hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The same rollback as a failed parse: a first load hides the dialog, and a next
                // page restores pageCount and unblocks paging before the toast.
                if (isFirst) {
                    hidepDialog();
                } else {
                    pageCount--;
                    requestCalled = false;
                }
                String textMessage = null;
                // Same mapping as the category load: each recognised Volley error class gets its
                // own toast text.
                if (error instanceof NetworkError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    textMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    textMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    textMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), textMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // A search sends name as "value" and carries no sort parameter, so sortFlag only
                // reaches the server for category lists.
                if (id.equalsIgnoreCase("")) {
                    params.put("value", name);
                } else {
                    params.put("categoryid", id);
                    params.put("sort", "" + sortFlag);
                }
                // Whatever user id is stored is sent; after sign-out that is the empty string.
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                // pageCount is pre-incremented when the request is made, so after a reset to 0
                // the first request sends page=1 and the next sends 2, and a retry sends the same
                // page again.
                params.put("page", page);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("List Params", params.toString());
                return params;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Fetches the filter definitions for the list on screen into a new filterCat. Each definition
     * becomes a FilterCategory with id, label and code, holding FilterSubCategory values marked
     * "no", and only the first is selected. This request never shows the dialog; its error path
     * hides it anyway.
     */
    private void getFilterAttribute(String id) {
        // Replaced before the request is sent, so a tap on the filter bar during the wait finds an
        // empty list and shows filter_not_available.
        filterCat = new ArrayList<>();
        String URL;
        if (id.equalsIgnoreCase("")) {
            URL = "https://api.store.example/api1/searchFilterList.php";
            Log.e("URL", "https://api.store.example/api1/searchFilterList.php");
        } else {
            URL = "https://api.store.example/api1/filterList.php?";
            Log.e("URL", "https://api.store.example/api1/filterList.php?");
        }
        StringRequest strReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Response", response);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("success").equals("true")) {
                        JSONArray dataArray = new JSONArray(json.getString("filter"));

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject category_view = dataArray.getJSONObject(i);
                            FilterCategory filterCategory = new FilterCategory();
                            filterCategory.setId(category_view.getString("id"));
                            filterCategory.setLabel(category_view.getString("label"));
                            filterCategory.setCode(category_view.getString("code"));
                            // The first category starts selected; onClick repeats this reset
                            // before each launch of FilterActivity.
                            if (i == 0)
                                filterCategory.setSelection(true);
                            else
                                filterCategory.setSelection(false);

                            // getJSONArray throws when "values" is missing or not an array, which
                            // ends parsing; the categories added before it remain in filterCat.
                            JSONArray sub_array = category_view.getJSONArray("values");
                            // A new list for each category, so categories never share value lists.
                            filterSubCat = new ArrayList<>();
                            // A category with no values gets one placeholder whose label is the
                            // text "null", which onActivityResult skips when reading check marks.
                            if (sub_array.length() == 0) {
                                FilterSubCategory filterSubCategory = new FilterSubCategory();
                                filterSubCategory.setLabel("null");
                                filterSubCat.add(filterSubCategory);
                                filterCategory.setItems(filterSubCat);
                            } else {
                                for (int j = 0; j < sub_array.length(); j++) {
                                    JSONObject sub_category_view = sub_array.getJSONObject(j);
                                    // Values with blank labels are dropped; setItems runs only
                                    // when a value is kept, so a category whose values are all
                                    // blank never has setItems called.
                                    if (!sub_category_view.getString("label").trim().equals("")) {
                                        FilterSubCategory filterSubCategory = new FilterSubCategory();
                                        filterSubCategory.setLabel(sub_category_view.getString("label"));
                                        filterSubCategory.setValue(sub_category_view.getString("value"));
                                        filterSubCategory.setCheck("no");
                                        filterSubCat.add(filterSubCategory);
                                        filterCategory.setItems(filterSubCat);
                                    }
                                }
                            }
                            filterCat.add(filterCategory);
                        }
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
                String textMessage = null;
                if (error instanceof NetworkError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    textMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    textMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    textMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), textMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // A search asks for filters by search term, and a category by its id.
                if (id.equalsIgnoreCase("")) {
                    params.put("search_term", name);
                } else {
                    params.put("categoryid", id);
                }
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Handles the list returned from FilterActivity for request FILTER_RESULT with RESULT_OK only.
     * The first pass collects the code of each category that has a checked value, stopping at its
     * first checked value; the second builds the value pairs. With colour red and blue checked and
     * size unchecked, filterKeyCat is "color" and filterKeyValue is "&color=red,blue", using each
     * value's value and not its label.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == FILTER_RESULT) {
            // The returned list replaces filterCat, so the next visit to the filter screen opens
            // with these check marks.
            filterCat = (ArrayList<FilterCategory>) data.getExtras().getSerializable("returnKey");
            filterKeyCat = "";
            for (int i = 0; i < filterCat.size(); i++) {
                if (filterCat.get(i).getItems() != null) {
                    for (int j = 0; j < filterCat.get(i).getItems().size(); j++) {
                        // "null" placeholders are skipped, and a value counts as checked when
                        // getCheck equals "yes", ignoring case.
                        if (!filterCat.get(i).getItems().get(j).getLabel().equalsIgnoreCase("null")) {
                            if (filterCat.get(i).getItems().get(j).getCheck().equalsIgnoreCase("yes")) {
                                if (filterKeyCat.equalsIgnoreCase("")) {
                                    filterKeyCat = filterCat.get(i).getCode();
                                } else {
                                    filterKeyCat = filterKeyCat + "," + (filterCat.get(i).getCode());
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // Nothing checked means the plain list for id comes back from page 1. isFilter is
            // cleared right after the call, before the response is delivered on the main thread,
            // so the new adapter is still built in plain mode.
            if (filterKeyCat.isEmpty()) {
                pageCount = 0;
                getProductListData(id, true);
                isFilter = false;
            } else {
                // Applying a filter resets sorting to popularity, both the label and sortFlag 0,
                // and clears the pairs before rebuilding them.
                txtSortValue.setText(getString(R.string.popularity));
                sortValue = getString(R.string.popularity);
                filterKeyValue = "";
                sortFlag = 0;
                isFilter = true;
                // Second pass: for each category, code is set from its first checked value and
                // values grows as a comma list of all checked values.
                for (int i = 0; i < filterCat.size(); i++) {
                    if (filterCat.get(i).getItems() != null) {
                        String code = "";
                        String values = "";
                        for (int j = 0; j < filterCat.get(i).getItems().size(); j++) {
                            if (!filterCat.get(i).getItems().get(j).getLabel().equalsIgnoreCase("null")) {
                                if (filterCat.get(i).getItems().get(j).getCheck().equalsIgnoreCase("yes")) {
                                    code = filterCat.get(i).getCode();
                                    if (values.equalsIgnoreCase("")) {
                                        values = filterCat.get(i).getItems().get(j).getValue();
                                    } else {
                                        values = values + "," + filterCat.get(i).getItems().get(j).getValue();
                                    }
                                }
                            }
                        }
                        if (!code.equalsIgnoreCase("")) {
                            if (filterKeyValue.equalsIgnoreCase("")) {
                                // Even the first pair starts with "&" because the pairs follow
                                // filterKey directly in the query:
                                // "code=color&color=red,blue&customerid=...".
                                filterKeyValue = "&" + code + "=" + values;
                            } else {
                                filterKeyValue = filterKeyValue + "&" + code + "=" + values;
                            }
                        }
                    }
                }
                // A fresh filtered load: page numbering restarts and the old rows are detached
                // before the request.
                pageCount = 0;
                recycleList.setAdapter(null);
                getFilterProductListData(filterKeyCat, filterKeyValue, true);
            }
        }
    }

    /**
     * Loads one page of filtered products; every query value is built into the URL and the POST
     * body carries only lang. It reads the field id, uses search_term for an empty id and catid
     * otherwise, and only the search term passes through Uri.encode. Like getProductListData,
     * isFirst chooses between a new list and adapter and appending to the current ones.
     */
    private void getFilterProductListData(String filterKey, String filterValue, final boolean isFirst) {
        String URL;
        if (id.equalsIgnoreCase("")) {
            // pageCount is pre-incremented inside the URL. With filterKey "color", filterValue
            // "&color=red", sort 0 and pageCount reset to 0, the query reads
            // code=color&color=red&customerid=...&page=1&sort=0 followed by the search term or
            // catid.
            URL = "https://api.store.example/api1/searchFilter.php?code=" + filterKey + filterValue + "&customerid="
                    + PreferencesServices.getInstance().getUserid() + "&page=" + (++pageCount) + "&sort=" + sortFlag + "&search_term=" + Uri.encode(name);
            Log.e("URL", URL);
        } else {
            URL = "https://api.store.example/api1/filter1.php?code=" + filterKey + filterValue + "&customerid="
                    + PreferencesServices.getInstance().getUserid() + "&page=" + (++pageCount) + "&sort=" + sortFlag + "&catid=" + id;
        }
        // As in getProductListData, a first load starts an empty list and shows the dialog before
        // the request is queued.
        if (isFirst) {
            listProduct = new ArrayList<>();
            showpDialog();
        }
        Log.e("url", URL);
        StringRequest strReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean success = false;
                try {
                    JSONObject json = new JSONObject(response);
                    Log.e("Filter result", json.toString());
                    if (json.getString("success").equals("true")) {
                        JSONArray dataArray = new JSONArray(json.getString("products"));
                        // Drives the 10-row check in the scroll listener in filter mode as well.
                        lastPageSize = dataArray.length();
                        Log.e("size", "" + lastPageSize);
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject product = dataArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("position", "" + i);
                            map.put("id", product.getString("id"));
                            map.put("name", product.getString("name"));
                            map.put("price", product.getString("price"));
                            map.put("type", product.getString("type"));
                            map.put("sku", product.getString("sku"));
                            map.put("old-price", product.getString("old-price"));
                            map.put("discount", product.getString("discount"));
                            map.put("small_image", product.getString("small_image"));
                            map.put("wishlist", product.getString("wishlist"));
                            map.put("savings", product.getString("savings"));
                            // stock is required in this path, so a missing key aborts the page
                            // like any other field. pride_price is not read here; the flash-sale
                            // fields are, as the flash-sale rows need them.
                            map.put("stock", product.getString("stock"));
                            // The flash-sale subset read here is qty, current-time and
                            // deal_to_date only.
                            if (name.equalsIgnoreCase(getString(R.string.flash_sale))) {
                                map.put("qty", product.getString("qty"));
                                map.put("current-time", product.getString("current-time"));
                                map.put("deal_to_date", product.getString("deal_to_date"));
                            }

                            listProduct.add(map);
                        }
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The same outcome handling as getProductListData, except that no filter
                // attributes are refetched after a first load.
                if (success) {
                    if (isFirst) {
                        txtError.setText("");
                        // As in getProductListData, an empty page gets no adapter (a flash-sale
                        // adapter takes its clock from the first row).
                        if (!listProduct.isEmpty()) {
                            if (drawerClickAdapter != null) {
                                drawerClickAdapter.cancelAllTimers();
                            }
                            drawerClickAdapter = new DrawerClickAdapter(DrawerClickActivity.this, listProduct, isFilter, name);
                            recycleList.setAdapter(drawerClickAdapter);
                        } else {
                            txtError.setText(R.string.product_not_found);
                        }
                    } else {
                        // Appended rows are shown by refreshing the adapter already on the list.
                        drawerClickAdapter.notifyDataSetChanged();
                    }
                    requestCalled = false;
                } else {
                    if (isFirst) {
                        txtError.setText(R.string.product_not_found);
                    } else {
                        // A failed next page rolls back the page number and unblocks paging so the
                        // same page is asked for again.
                        pageCount--;
                        requestCalled = false;
                    }
                }
                if (isFirst)
                    hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors follow the same rollback rules as a failed parse.
                if (isFirst) {
                    hidepDialog();
                } else {
                    pageCount--;
                    requestCalled = false;
                }
                String textMessage = null;
                // Same error-to-text mapping as the other loaders.
                if (error instanceof NetworkError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    textMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    textMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    textMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), textMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the language goes in the body; everything else is already in the URL.
                Map<String, String> params = new HashMap<>();
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1));
        // Queued through the application's addToRequestQueue helper with a tag, unlike the other
        // loaders. The policy above allows one retry with backoff multiplier 1, so with Volley's
        // DefaultRetryPolicy a timed-out first try of 30 s is followed by a second try of 60 s.
        EmaxApplication.getInstance().addToRequestQueue(strReq, Constant.tag_json_obj);
    }

    /**
     * Back has three outcomes: an isPush of "true" opens home and closes this screen, a set
     * isThankYouTopSeller flag is cleared and home is started on a cleared task, and otherwise the
     * screen just finishes. Sort and filter do nothing until the current list has at least one
     * row.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                if(isPush != null && isPush.equals("true")){
                    startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                    finish();
                }else {
                    if (Constant.isThankYouTopSeller) {
                        Constant.isThankYouTopSeller = false;
                        startActivity(new Intent(getApplicationContext(), HomeActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    } else {
                        finish();
                    }
                }
                break;
            case R.id.menu:
                initiatePopupMenu();
                break;
            case R.id.cart:
                startActivity(new Intent(getApplicationContext(), Checkout1Activity.class));
                break;
            case R.id.search:
                startActivity(new Intent(getApplicationContext(), SearchProductActivity.class));
                break;
            case R.id.llSort:
                if (listProduct != null && listProduct.size() > 0) {
                    showPopupSort();
                }
                break;
            case R.id.llFilter:
                if (listProduct != null && listProduct.size() > 0) {
                    // filterCat is empty while getFilterAttribute is in flight or after it parsed
                    // nothing, and then only a toast appears.
                    if (filterCat != null && !filterCat.isEmpty()) {
                        for (int i = 0; i < filterCat.size(); i++) {
                            if (i == 0)
                                filterCat.get(i).setSelection(true);
                            else
                                filterCat.get(i).setSelection(false);
                        }
                        Intent filterIntent = new Intent(DrawerClickActivity.this, FilterActivity.class);
                        // The ArrayList goes as a Serializable extra; FilterActivity sends it back
                        // under "returnKey", which onActivityResult reads.
                        filterIntent.putExtra("list", filterCat);
                        startActivityForResult(filterIntent, FILTER_RESULT);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.filter_not_available, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Opens the sort dialog with the current choice checked. Preselection happens before the
     * listeners are attached, so opening it does not reload; tapping the button already checked
     * fires no change and leaves the dialog open.
     */
    private void showPopupSort() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_sort);
        final RadioButton rdoPopularity = (RadioButton) dialog.findViewById(R.id.rdoPopularity);
        final RadioButton rdoHighToLow = (RadioButton) dialog.findViewById(R.id.rdoHighToLow);
        final RadioButton rdoLowToHigh = (RadioButton) dialog.findViewById(R.id.rdoLowToHigh);
        final RadioButton rdoDiscount = (RadioButton) dialog.findViewById(R.id.rdoDiscount);
        rdoPopularity.setTypeface(SplashActivity.fontRegular);
        rdoHighToLow.setTypeface(SplashActivity.fontRegular);
        rdoLowToHigh.setTypeface(SplashActivity.fontRegular);
        rdoDiscount.setTypeface(SplashActivity.fontRegular);
        if (sortValue.equalsIgnoreCase(getString(R.string.popularity))) {
            rdoPopularity.setChecked(true);
        } else if (sortValue.equalsIgnoreCase(getString(R.string.price_htl))) {
            rdoHighToLow.setChecked(true);
        } else if (sortValue.equalsIgnoreCase(getString(R.string.price_lth))) {
            rdoLowToHigh.setChecked(true);
        } else {
            rdoDiscount.setChecked(true);
        }
        // Each listener runs only when its button becomes checked: it detaches the list, stores
        // and shows the label, closes the dialog, sets sortFlag, restarts at page 1 and reloads in
        // the current mode.
        rdoPopularity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    recycleList.setAdapter(null);
                    sortValue = rdoPopularity.getText().toString();
                    txtSortValue.setText(rdoPopularity.getText().toString());
                    dialog.dismiss();
                    sortFlag = 0;
                    pageCount = 0;
                    if (isFilter) {
                        getFilterProductListData(filterKeyCat, filterKeyValue, true);
                    } else {
                        getProductListData(id, true);
                    }
                }
            }
        });
        rdoHighToLow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    recycleList.setAdapter(null);
                    sortValue = rdoHighToLow.getText().toString();
                    txtSortValue.setText(rdoHighToLow.getText().toString());
                    dialog.dismiss();
                    // High to low sends 2, while low to high below sends 1.
                    sortFlag = 2;
                    pageCount = 0;
                    if (isFilter) {
                        getFilterProductListData(filterKeyCat, filterKeyValue, true);
                    } else {
                        getProductListData(id, true);
                    }
                }
            }
        });
        rdoLowToHigh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    recycleList.setAdapter(null);
                    sortValue = rdoLowToHigh.getText().toString();
                    txtSortValue.setText(rdoLowToHigh.getText().toString());
                    dialog.dismiss();
                    sortFlag = 1;
                    pageCount = 0;
                    if (isFilter) {
                        getFilterProductListData(filterKeyCat, filterKeyValue, true);
                    } else {
                        getProductListData(id, true);
                    }
                }
            }
        });
        rdoDiscount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    recycleList.setAdapter(null);
                    sortValue = rdoDiscount.getText().toString();
                    txtSortValue.setText(rdoDiscount.getText().toString());
                    dialog.dismiss();
                    sortFlag = 3;
                    pageCount = 0;
                    if (isFilter) {
                        getFilterProductListData(filterKeyCat, filterKeyValue, true);
                    } else {
                        getProductListData(id, true);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds the overflow menu as a borderless dialog near the top corner, 10 px in and 100 px
     * down, at the end edge or, for store code 2, the start edge. Item visibility and labels
     * depend on login state, and any exception while building is only logged.
     */
    private void initiatePopupMenu() {
        try {
            final Dialog popupWindow = new Dialog(this);
            View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_menu, null);
            popupWindow.setCanceledOnTouchOutside(true);
            popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The gravity and offsets are set on the window attributes before the content is set
            // and the dialog shown.
            WindowManager.LayoutParams layoutParams = popupWindow.getWindow().getAttributes();
            layoutParams.x = 10;
            layoutParams.y = 100;
            if (PreferencesServices.getInstance().getStoreCode() == 2) {
                layoutParams.gravity = Gravity.START | Gravity.TOP;
            } else {
                layoutParams.gravity = Gravity.END | Gravity.TOP;
            }
            popupWindow.setContentView(layout);
            popupWindow.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.show();
            LinearLayout popup_element = (LinearLayout) layout.findViewById(R.id.popup_element);
            if (PreferencesServices.getInstance().getStoreCode() == 2) {
                popup_element.setBackgroundResource(R.drawable.menubgar);
            } else {
                popup_element.setBackgroundResource(R.drawable.menubg);
            }
            LinearLayout llLogin = (LinearLayout) layout.findViewById(R.id.llLogin);
            LinearLayout llMyOrder = (LinearLayout) layout.findViewById(R.id.llMyOrder);
            LinearLayout llMyWishlist = (LinearLayout) layout.findViewById(R.id.llMyWishlist);
            LinearLayout llCreditAmount = (LinearLayout) layout.findViewById(R.id.llCreditAmount);
            LinearLayout llChat = (LinearLayout) layout.findViewById(R.id.llChat);
            LinearLayout llCallUs = (LinearLayout) layout.findViewById(R.id.llCallUs);
            LinearLayout llLanguage = (LinearLayout) layout.findViewById(R.id.llLanguage);
            LinearLayout llCountry = (LinearLayout) layout.findViewById(R.id.llCountry);
            LinearLayout llConditionUse = (LinearLayout) layout.findViewById(R.id.llConditionUse);
            LinearLayout llSignOut = (LinearLayout) layout.findViewById(R.id.llSignOut);
            final TextView txtSignIn = (TextView) layout.findViewById(R.id.txtSignIn);
            TextView txtMyOrder = (TextView) layout.findViewById(R.id.txtMyOrder);
            TextView txtMyWishlist = (TextView) layout.findViewById(R.id.txtMyWishlist);
            TextView txtChat = (TextView) layout.findViewById(R.id.txtChat);
            TextView txtCallUs = (TextView) layout.findViewById(R.id.txtCallUs);
            TextView txtLanguage = (TextView) layout.findViewById(R.id.txtLanguage);
            ImageView imgCountry = (ImageView) layout.findViewById(R.id.imgCountry);
            TextView txtCountry = (TextView) layout.findViewById(R.id.txtCountry);
            TextView txtConditionUse = (TextView) layout.findViewById(R.id.txtConditionUse);
            final TextView txtSignOut = (TextView) layout.findViewById(R.id.txtSignOut);
            txtSignIn.setTypeface(SplashActivity.fontRegular);
            txtMyOrder.setTypeface(SplashActivity.fontRegular);
            txtMyWishlist.setTypeface(SplashActivity.fontRegular);
            txtChat.setTypeface(SplashActivity.fontRegular);
            txtCallUs.setTypeface(SplashActivity.fontRegular);
            txtLanguage.setTypeface(SplashActivity.fontRegular);
            txtCountry.setTypeface(SplashActivity.fontRegular);
            txtConditionUse.setTypeface(SplashActivity.fontRegular);
            txtSignOut.setTypeface(SplashActivity.fontRegular);

            // Logged out hides sign-out; logged in relabels the first item my_account, and its
            // click handler tells the two cases apart by that text.
            if (!PreferencesServices.getInstance().getLoginstatus()) {
                llSignOut.setVisibility(View.GONE);
            } else {
                txtSignIn.setText(getString(R.string.my_account));
            }
            // Selected country 0 and 1 each have a flag, and any other value shows the third.
            if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
                imgCountry.setImageResource(R.drawable.uaeflag);
            } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
                imgCountry.setImageResource(R.drawable.quatar);
            } else {
                imgCountry.setImageResource(R.drawable.oman);
            }
            // The credit item shows only for a logged-in user id together with a stored isPride of
            // "1".
            if (PreferencesServices.getInstance().getUserid() != null && !PreferencesServices.getInstance().getUserid().isEmpty() && PreferencesServices.getInstance().getIsPride() != null && !PreferencesServices.getInstance().getIsPride().isEmpty() && PreferencesServices.getInstance().getIsPride().equals("1")) {
                llCreditAmount.setVisibility(View.VISIBLE);
            } else {
                llCreditAmount.setVisibility(View.GONE);
            }
            llCreditAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(getApplicationContext(), PrideCreditActivity.class);
                    // NEW_TASK accompanies a start from the application context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            llLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Signed out: READ_PHONE_STATE is requested and the login screen opens whether
                    // it is granted or denied.
                    if (txtSignIn.getText().equals(getString(R.string.sign_in))) {
                        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                        askCompactPermissions(permissions, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            }

                            @Override
                            public void permissionDenied() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                            }
                        });
                    } else {
                        popupWindow.dismiss();
                        startActivity(new Intent(getApplicationContext(), MyAccountActivity.class));
                    }
                }
            });
            llMyOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Signed out: the same permission step, then login with isFrom "myorder";
                    // signed in opens the orders screen directly.
                    popupWindow.dismiss();
                    if (!PreferencesServices.getInstance().getLoginstatus()) {
                        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                        askCompactPermissions(permissions, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class)
                                        .putExtra("isFrom", "myorder"));
                            }

                            @Override
                            public void permissionDenied() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class)
                                        .putExtra("isFrom", "myorder"));
                            }
                        });
                    } else {
                        startActivity(new Intent(getApplicationContext(), MyOrderActivity.class));
                    }
                }
            });
            llMyWishlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same pattern as orders, with isFrom "mywishlist".
                    popupWindow.dismiss();
                    if (!PreferencesServices.getInstance().getLoginstatus()) {
                        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                        askCompactPermissions(permissions, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class)
                                        .putExtra("isFrom", "mywishlist"));
                            }

                            @Override
                            public void permissionDenied() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class)
                                        .putExtra("isFrom", "mywishlist"));
                            }
                        });
                    } else {
                        startActivity(new Intent(getApplicationContext(), MyWishlistActivity.class));
                    }
                }
            });
            llChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    // A logged-in user goes to chat with the stored name and phone as visitor
                    // info; others get a pre-chat form where name, phone, department and message
                    // are all required, and a chat event is tracked.
                    if (PreferencesServices.getInstance().getLoginstatus()) {
                        ZopimChat.setVisitorInfo(new VisitorInfo.Builder()
                                .name(PreferencesServices.getInstance().getUserName())
                                .phoneNumber(PreferencesServices.getInstance().getMobile())
                                .build());
                        startActivity(new Intent(DrawerClickActivity.this, ZopimChatActivity.class));
                    } else {
                        PreChatForm preChatForm = new PreChatForm.Builder()
                                .name(PreChatForm.Field.REQUIRED_EDITABLE)
                                .phoneNumber(PreChatForm.Field.REQUIRED_EDITABLE)
                                .department(PreChatForm.Field.REQUIRED_EDITABLE)
                                .message(PreChatForm.Field.REQUIRED_EDITABLE)
                                .build();

                        ZopimChat.SessionConfig config = new ZopimChat.SessionConfig()
                                .preChatForm(preChatForm);

                        ZopimChatActivity.startActivity(DrawerClickActivity.this, config);
                        ZopimChat.trackEvent(getString(R.string.chat_track_event));
                    }
                }
            });
            llCallUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    startActivity(new Intent(getApplicationContext(), CallUsActivity.class));
                }
            });
            llLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    startActivity(new Intent(getApplicationContext(), LanguageSelectionActivity.class));
                }
            });
            llCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    // The country dialog opens after the menu is dismissed.
                    showPopupCountry();
                }
            });
            llConditionUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    startActivity(new Intent(getApplicationContext(), ConditionOfUseActivity.class)
                            .putExtra("pageId", "103"));
                }
            });
            llSignOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    // Sign-out asks for confirmation first; only OK clears the session.
                    new AlertDialog.Builder(DrawerClickActivity.this)
                            .setTitle(getResources().getString(R.string.sign_out) + "?")
                            .setMessage(R.string.sign_out_click)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears the stored user id, login flag, user name, cart id
                                    // and cart key, sets the cart count to "0" in storage and on
                                    // the badge, then starts home on a cleared task.
                                    PreferencesServices.getInstance().setUserid("");
                                    PreferencesServices.getInstance().setLoginstatus(false);
                                    PreferencesServices.getInstance().setCartcount("0");
                                    PreferencesServices.getInstance().setUserName("");
                                    PreferencesServices.getInstance().setCartid("");
                                    PreferencesServices.getInstance().setCartKey("");
                                    DrawerClickActivity.count.setText("0");
                                    dialog.dismiss();
                                    startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                    Toast.makeText(getApplicationContext(), R.string.signout_sucess, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Country picker with a tick on the stored choice. Choosing any row stores index 0, 1 or 2,
     * empties the cached home content and the cart id and key, and restarts home on a cleared task
     * so it reloads for the new country.
     */
    private void showPopupCountry() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_country);
        final RelativeLayout rlUAE = (RelativeLayout) dialog.findViewById(R.id.rlUAE);
        final RelativeLayout rlQuatar = (RelativeLayout) dialog.findViewById(R.id.rlQuatar);
        final RelativeLayout rlOman = (RelativeLayout) dialog.findViewById(R.id.rlOman);
        TextView header = (TextView) dialog.findViewById(R.id.header);
        TextView text1 = (TextView) dialog.findViewById(R.id.text1);
        TextView text2 = (TextView) dialog.findViewById(R.id.text2);
        TextView text3 = (TextView) dialog.findViewById(R.id.text3);
        final ImageView tick1 = (ImageView) dialog.findViewById(R.id.tick1);
        final ImageView tick2 = (ImageView) dialog.findViewById(R.id.tick2);
        final ImageView tick3 = (ImageView) dialog.findViewById(R.id.tick3);
        header.setTypeface(SplashActivity.fontRegular);
        text1.setTypeface(SplashActivity.fontRegular);
        text2.setTypeface(SplashActivity.fontRegular);
        text3.setTypeface(SplashActivity.fontRegular);
        if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
            tick1.setImageResource(R.drawable.tick);
        } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
            tick2.setImageResource(R.drawable.tick);
        } else {
            tick3.setImageResource(R.drawable.tick);
        }
        rlUAE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tick1.setImageResource(R.drawable.tick);
                tick2.setImageResource(android.R.color.transparent);
                tick3.setImageResource(android.R.color.transparent);
                // Store the new index before clearing caches and restarting home, so home starts
                // with the new choice.
                PreferencesServices.getInstance().setSelectedCountry(0);
                dialog.dismiss();
                PreferencesServices.getInstance().setHomeSlider("");
                PreferencesServices.getInstance().setHomeCategory("");
                PreferencesServices.getInstance().setHomeBrands("");
                PreferencesServices.getInstance().setDrawerMenu("");
                PreferencesServices.getInstance().setTopSeller("");
                PreferencesServices.getInstance().setNewTrendy("");
                PreferencesServices.getInstance().setHomeValueBundle("");
                PreferencesServices.getInstance().setCartid("");
                PreferencesServices.getInstance().setCartKey("");
                startActivity(new Intent(getApplicationContext(), HomeActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
        rlQuatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tick1.setImageResource(android.R.color.transparent);
                tick2.setImageResource(R.drawable.tick);
                tick3.setImageResource(android.R.color.transparent);
                PreferencesServices.getInstance().setSelectedCountry(1);
                dialog.dismiss();
                PreferencesServices.getInstance().setHomeSlider("");
                PreferencesServices.getInstance().setHomeCategory("");
                PreferencesServices.getInstance().setHomeBrands("");
                PreferencesServices.getInstance().setDrawerMenu("");
                PreferencesServices.getInstance().setTopSeller("");
                PreferencesServices.getInstance().setNewTrendy("");
                PreferencesServices.getInstance().setHomeValueBundle("");
                PreferencesServices.getInstance().setCartid("");
                PreferencesServices.getInstance().setCartKey("");
                startActivity(new Intent(getApplicationContext(), HomeActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
        rlOman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tick1.setImageResource(android.R.color.transparent);
                tick2.setImageResource(android.R.color.transparent);
                tick3.setImageResource(R.drawable.tick);
                PreferencesServices.getInstance().setSelectedCountry(2);
                dialog.dismiss();
                PreferencesServices.getInstance().setHomeSlider("");
                PreferencesServices.getInstance().setHomeCategory("");
                PreferencesServices.getInstance().setHomeBrands("");
                PreferencesServices.getInstance().setDrawerMenu("");
                PreferencesServices.getInstance().setTopSeller("");
                PreferencesServices.getInstance().setNewTrendy("");
                PreferencesServices.getInstance().setHomeValueBundle("");
                PreferencesServices.getInstance().setCartid("");
                PreferencesServices.getInstance().setCartKey("");
                startActivity(new Intent(getApplicationContext(), HomeActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
        dialog.show();
    }

    /**
     * The badge is refreshed on every resume. When the shared isProfileUpdate flag is set, it is
     * cleared first so the reload runs once, and the list is reloaded from page 1 in the current
     * mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        count.setText(PreferencesServices.getInstance().getCartcount());
        if (Constant.isProfileUpdate) {
            Constant.isProfileUpdate = false;
            pageCount = 0;
            if (isFilter) {
                getFilterProductListData(filterKeyCat, filterKeyValue, true);
            } else {
                getProductListData(id, true);
            }
        }
    }

    /**
     * Shows the dialog only when hidden, so the category load and the product load it starts do
     * not stack dialogs. The custom progress_bar layout and a transparent window background are
     * applied after show().
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Repeated calls do nothing once the dialog is gone, so any callback can call this.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Same routing as the back button in onClick, except that the last case falls back to the
     * normal back behaviour.
     */
    @Override
    public void onBackPressed() {
        if(isPush != null && isPush.equals("true")){
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
        }else {
            if (Constant.isThankYouTopSeller) {
                Constant.isThankYouTopSeller = false;
                startActivity(new Intent(getApplicationContext(), HomeActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Runs after super.onDestroy and needs name to be non-null, like the loaders.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter only exists once a product list has been shown
        if (name.equalsIgnoreCase(getResources().getString(R.string.flash_sale)) && drawerClickAdapter != null) {
            // Timers run only in the flash-sale list, which its name (the localized flash_sale
            // label) selects.
            drawerClickAdapter.cancelAllTimers();
        }
    }
}
