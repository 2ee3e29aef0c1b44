/*
 * Shows a paged product list for the category id passed in the intent, with a strip of category
 * tabs, an optional image slider, sort and filter controls, and a menu popup. getCategoryData runs
 * from onCreate and builds the tabs, then getProductListData loads page 1. That load's success
 * starts getFilterAttribute, whose filterCat list is handed to FilterActivity; the result returns
 * through onActivityResult into getFilterProductListData. Tab clicks, sort choices, filter results
 * and onResume (when a profile-update flag is set) reset pageCount to 0 and reload page 1, while
 * the scroll listener appends later pages through whichever endpoint isFilter names. A first-page
 * load must finish before any later page, because it creates listProduct and the adapter that
 * later pages append to and notify.
 */
package com.lansano.emax.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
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

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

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
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.adapter.DrawerClickAdapter;
import com.lansano.emax.adapter.SliderAdapter;
import com.lansano.emax.marshmallowpermissions.ActivityManagePermission;
import com.lansano.emax.marshmallowpermissions.PermissionResult;
import com.lansano.emax.model.FilterCategory;
import com.lansano.emax.model.FilterSubCategory;
import com.lansano.emax.model.Slider;
import com.lansano.emax.ui.pride.PrideCreditActivity;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runtime permission prompts come from the ActivityManagePermission base through
 * askCompactPermissions, used by the menu's login entries. The activity is its own click listener
 * for the header buttons and the sort and filter bars, and onClick dispatches on the view id.
 */
public class BrandStoreActivity extends ActivityManagePermission implements View.OnClickListener {
    /**
     * Each entry is a map with "name" and "id". Its index equals the index of the tab TextView
     * built from it, which is how a tab click finds the id to load.
     */
    private ArrayList<HashMap<String, String>> listCategory;
    /**
     * One map per product, keyed by the JSON field names. The list is recreated only on a
     * first-page load; later pages append to the same instance that drawerClickAdapter holds.
     */
    private ArrayList<HashMap<String, String>> listProduct;
    private ArrayList<Slider> listSlider;
    private ArrayList<FilterCategory> filterCat;
    private ArrayList<FilterSubCategory> filterSubCat;
    /**
     * id starts as the intent extra and is overwritten with the selected tab's id. name labels the
     * header and the filter bar and is passed to the list adapter. isPush is read only by
     * onBackPressed.
     */
    private String id, name, isPush;
    private ImageButton back, search, menu, cart;
    private TextView txtHeader, txtError, txtSort, txtSortValue, txtFilter, txtFilterValue;
    /**
     * Shows the cart count. onResume reloads it from preferences and sign-out sets it to "0".
     */
    public static TextView count;
    private LinearLayout llCategory, llSort, llFilter, llFilterData;
    private HorizontalScrollView hsv;
    /**
     * sortFlag is sent as the sort parameter: 0 for popularity, 1 for the low-to-high radio, 2 for
     * high-to-low and 3 for discount. pageCount is the last page number requested, lastPageSize
     * the item count of the last page received, and FILTER_RESULT the request code used to start
     * FilterActivity. lastSelectedIndex is the tab whose underline the next tab click clears.
     */
    private int sortFlag = 0, lastSelectedIndex = 0, pageCount, lastPageSize, FILTER_RESULT = 100;
    private ListView recycleList;
    private RelativeLayout rlPager;
    private AutoScrollViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private CircleIndicator indicator;
    /**
     * requestCalled blocks duplicate page requests from repeated scroll callbacks. isFilter
     * chooses whether paging and reloads use the filter endpoint or the plain listing.
     */
    private boolean requestCalled, isFilter;
    private DrawerClickAdapter drawerClickAdapter;
    private ProgressDialog pDialog;
    /**
     * sortValue holds the label of the chosen sort radio and is compared with string resources to
     * preselect a radio. filterKeyCat is a comma-joined list of filter codes, and filterKeyValue
     * is a query fragment of "&code=values" pairs. Both are built in onActivityResult.
     */
    private String sortValue, filterKeyCat, filterKeyValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so the progress overlay stays until a hidepDialog call from one of the
        // request callbacks removes it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // The preferences singleton is initialised before any getInstance call below, including
        // the store-code check and the request parameters.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_brand_store);

        // Any of these extras may be absent. id then stays null until the category tabs replace
        // it, and a null isPush is handled in onBackPressed.
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        isPush = getIntent().getStringExtra("is_push");

        back = (ImageButton) findViewById(R.id.back);
        search = (ImageButton) findViewById(R.id.search);
        menu = (ImageButton) findViewById(R.id.menu);
        cart = (ImageButton) findViewById(R.id.cart);

        txtHeader = (TextView) findViewById(R.id.txtHeader);
        count = (TextView) findViewById(R.id.count);
        txtError = (TextView) findViewById(R.id.txtError);
        txtSort = (TextView) findViewById(R.id.txtSort);
        txtSortValue = (TextView) findViewById(R.id.txtSortValue);
        txtFilter = (TextView) findViewById(R.id.txtFilter);
        txtFilterValue = (TextView) findViewById(R.id.txtFilterValue);

        llCategory = (LinearLayout) findViewById(R.id.llCategory);
        llSort = (LinearLayout) findViewById(R.id.llSort);
        llFilter = (LinearLayout) findViewById(R.id.llFilter);
        llFilterData = (LinearLayout) findViewById(R.id.llFilterData);
        recycleList = (ListView) findViewById(R.id.recycleList);
        rlPager = (RelativeLayout) findViewById(R.id.rlPager);
        viewPager = (AutoScrollViewPager) findViewById(R.id.pager);
        indicator = (CircleIndicator) findViewById(R.id.indicator);

        hsv = (HorizontalScrollView) findViewById(R.id.hsv);
        txtHeader.setText(name);
        txtFilterValue.setText(name);

        // The initial sort label comes from the layout text, so showPopupSort preselects whichever
        // radio matches it. If it matches none of the three compared strings, the discount radio
        // is checked.
        sortValue = txtSortValue.getText().toString();

        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtError.setTypeface(SplashActivity.fontRegular);
        txtSort.setTypeface(SplashActivity.fontRegular);
        txtSortValue.setTypeface(SplashActivity.fontRegular);
        txtFilter.setTypeface(SplashActivity.fontRegular);
        txtFilterValue.setTypeface(SplashActivity.fontRegular);

        // A store code of 2 turns the back arrow 180 degrees. The same value also scrolls the tab
        // strip to its right end and anchors the menu popup at the top start.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        back.setOnClickListener(this);
        search.setOnClickListener(this);
        menu.setOnClickListener(this);
        cart.setOnClickListener(this);
        llSort.setOnClickListener(this);
        llFilter.setOnClickListener(this);

        // Starts the load chain: categories first, then page 1 of products from the category
        // callback. The progress dialog shown there also covers the product request.
        getCategoryData();

        recycleList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The match is exact. Example: with 20 items loaded and 7 visible, the check
                // passes only when firstVisibleItem is 10, because 10 + 7 = 17 = 20 - 3.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount - 3) {
                    // The list is three items from its end: load the next page
                    if (lastPageSize >= 10) {
                        // The flag is set before the request goes out so that later scroll
                        // callbacks don't ask for the same page again. It is cleared when the
                        // page request ends.
                        if (!requestCalled) {
                            requestCalled = true;
                            // Later pages use the same query that loaded page 1: the filter
                            // endpoint with the codes and values last built in onActivityResult,
                            // or the plain listing for the current id.
                            if (isFilter) {
                                getFilterProductListData(filterKeyCat, filterKeyValue, false);
                            } else {
                                getProductListData(id, false);
                            }
                        }
                    }
                }
            }
        });
    }




    /**
     * Loads the category tabs for id. On success the first product load starts from the
     * tab-building loop; on failure, or with no tabs, products are loaded directly.
     */
    private void getCategoryData() {
        // On success this dialog is hidden by the first product response, since showpDialog there
        // finds it already showing and does nothing. On error it is hidden in this request's own
        // error listener.
        showpDialog();
        final String url = "https://www.store.example/api1/homeviewall1.php?";
        Log.e("URL", url);
        // Reset so the tab list reflects only this response. onCreate is the only caller.
        listCategory = new ArrayList<>();
        // POST request with form fields from getParams. Volley delivers both listeners on the main
        // thread, so they can touch views directly.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", response);

                        boolean isSuccess = true;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // "success" is compared as the string "true". Any other value marks
                            // the request as failed, and a missing key throws JSONException, which
                            // does the same.
                            if (jObj.getString("success").equals("true")) {
                                // "homepageviewall" and then "category" are JSON strings parsed a
                                // second time, not nested objects read directly.
                                JSONObject homeValue = new JSONObject(jObj.getString("homepageviewall"));
                                JSONArray array = new JSONArray(homeValue.getString("category"));
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    // The "All" entry is added once, ahead of the first server
                                    // category, and carries this screen's own id. An empty
                                    // category array adds no tabs, not even "All"; products are
                                    // then loaded for that id below.
                                    if (i == 0) {
                                        HashMap<String, String> map = new HashMap<>();
                                        map.put("name", getString(R.string.all));
                                        map.put("id", id);
                                        listCategory.add(map);
                                    }
                                    // Example: a category array of A with id 5 and B with id 7
                                    // gives listCategory entries "All" (this screen's id), A (5)
                                    // and B (7), so three tabs with "All" at index 0.
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("name", obj.getString("name"));
                                    map.put("id", obj.getString("id"));
                                    listCategory.add(map);

                                }
                            } else {
                                isSuccess = false;
                            }
                        } catch (JSONException e) {
                            isSuccess = false;
                            e.printStackTrace();
                        }

                        // One TextView per entry is kept in txtCat. The click listeners capture
                        // this array so a click can reach the previously selected tab by index.
                        if (isSuccess && !listCategory.isEmpty()) {
                            final TextView[] txtCat = new TextView[listCategory.size()];
                            for (int i = 0; i < listCategory.size(); i++) {
                                // Each row is inflated without a parent, so LinearLayout defaults
                                // are used for its size inside llCategory.
                                LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View view = mInflater.inflate(R.layout.row_header_cat, null);
                                txtCat[i] = (TextView) view.findViewById(R.id.txtCat);
                                txtCat[i].setTypeface(SplashActivity.fontRegular);
                                // Only the first tab is selected at build time. It sets id, resets
                                // paging, underlines itself and starts page 1 while the loop is
                                // still adding the other tabs; the response arrives later on the
                                // main thread.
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
                                    public void onClick(View view) {
                                        // Setting flags to 0 clears every paint flag on the
                                        // previous tab, which removes its underline. Clicking the
                                        // already selected tab clears and reapplies the underline
                                        // on the same view.
                                        txtCat[lastSelectedIndex].setPaintFlags(0);
                                        txtCat[finalI].setPaintFlags(txtCat[finalI].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                        pageCount = 0;
                                        id = listCategory.get(finalI).get("id");
                                        // Removing the adapter empties the list while page 1
                                        // loads. Clearing isFilter drops any applied filter for
                                        // this tab; sortFlag is kept, so the current sort order
                                        // carries over to the new tab.
                                        recycleList.setAdapter(null);
                                        isFilter = false;
                                        getProductListData(id, true);

                                        lastSelectedIndex = finalI;
                                    }
                                });
                            }
                            // Posting waits until the added tabs are laid out, so fullScroll sees
                            // their full width when it moves the strip to its right end.
                            hsv.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (PreferencesServices.getInstance().getStoreCode() == 2) {
                                        hsv.fullScroll(View.FOCUS_RIGHT);
                                    }
                                }
                            });

                        } else {
                            // If the category strip can't be built, or has no tab, products for
                            // the incoming id are still loaded.
                            getProductListData(id, true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No product request follows a failed category request, so the list stays
                        // empty until another action, such as a sort choice or onResume with the
                        // profile flag set, loads page 1.
                        hidepDialog();
                        // Six Volley error classes are mapped to text. For any other subclass the
                        // message stays null.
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
                // getParams runs when Volley builds the request body, so it reads the id field as
                // it stands when the request is sent.
                params.put("categoryid", id);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }

        };
        // 30 s timeout, one retry, backoff multiplier 1.0. Volley adds timeout × multiplier on
        // retry, so the retry waits 60 s and an unanswered request reaches the error listener
        // after about 90 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        // Queued on the application's shared request queue.
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }


    /**
     * The id parameter shadows the field, so the request and the filter-attribute call use the
     * value passed in. first set to true replaces the lists and shows the dialog; false appends to
     * the existing listProduct.
     */
    private void getProductListData(final String id, final boolean first) {
        final String url = "https://www.store.example/api1/brandlisting.php?";
        Log.e("URL", url);
        // Only a first load recreates listProduct and listSlider. A later page adds to the list
        // the current adapter already wraps.
        if (first) {
            listProduct = new ArrayList<>();
            listSlider = new ArrayList<>();
            showpDialog();
        }
        // Pre-increment, so pageCount always equals the highest page asked for. The string is
        // fixed here and captured by getParams, and the failure paths decrement pageCount so the
        // number is reused.
        final String page = "" + ++pageCount;
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", response);

                        boolean isSuccess = true;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            if (jObj.getString("success").equals("true")) {
                                JSONArray array = new JSONArray(jObj.getString("products"));
                                // Read by the scroll listener. Example: a page of 10 items lets
                                // the next page load near the end; a page of 7 stops paging until
                                // a reload.
                                lastPageSize = array.length();
                                Log.e("size", "" + lastPageSize);
                                for (int i = 0; i < array.length(); i++) {

                                    JSONObject object = array.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    // The position is the index within this page, so items on page
                                    // 2 number from 0 again.
                                    map.put("position", "" + i);
                                    map.put("id", object.getString("id"));
                                    map.put("name", object.getString("name"));
                                    map.put("price", object.getString("price"));
                                    map.put("sku", object.getString("sku"));
                                    map.put("type", object.getString("type"));
                                    map.put("old-price", object.getString("old-price"));
                                    map.put("discount", object.getString("discount"));
                                    map.put("small_image", object.getString("small_image"));
                                    map.put("wishlist", object.getString("wishlist"));
                                    map.put("stock", object.getString("stock"));
                                    map.put("savings", object.getString("savings"));

                                    listProduct.add(map);
                                }
                                // Sliders are read only with page 1. A missing "sliders" key
                                // throws JSONException and marks the whole first page as failed,
                                // even though its products were already added to listProduct.
                                if (first) {
                                    JSONArray sliderArray = new JSONArray(jObj.getString("sliders"));

                                    for (int j = 0; j < sliderArray.length(); j++) {
                                        JSONObject sliderObject = sliderArray.getJSONObject(j);
                                        Slider slider = new Slider();
                                        slider.setId(sliderObject.getString("id"));
                                        slider.setName(sliderObject.getString("name"));
                                        slider.setType(sliderObject.getString("type"));
                                        slider.setImage(sliderObject.getString("image"));
                                        listSlider.add(slider);
                                    }
                                }
                            } else {
                                isSuccess = false;
                            }
                        } catch (JSONException e) {
                            isSuccess = false;
                            e.printStackTrace();
                        }

                        if (isSuccess) {
                            if (first) {
                                // The slider block is hidden when the first page has no sliders.
                                // Otherwise a new SliderAdapter is bound, the indicator is
                                // attached to the pager, and auto-scroll advances every 4000 ms.
                                if (listSlider.isEmpty()) {
                                    rlPager.setVisibility(View.GONE);
                                } else {
                                    rlPager.setVisibility(View.VISIBLE);
                                    pagerAdapter = new SliderAdapter(getApplicationContext(), listSlider);
                                    viewPager.setAdapter(pagerAdapter);
                                    pagerAdapter.notifyDataSetChanged();
                                    indicator.setViewPager(viewPager);
                                    viewPager.setInterval(4000);
                                    viewPager.startAutoScroll();
                                }

                                txtError.setText("");
                                // The adapter wraps listProduct itself, so later pages only need
                                // notifyDataSetChanged. isFilter is passed as it stands at the
                                // time of this response.
                                drawerClickAdapter = new DrawerClickAdapter(BrandStoreActivity.this, listProduct, isFilter, name);
                                recycleList.setAdapter(drawerClickAdapter);

                                // Filter attributes are refreshed after each successful first page
                                // of the plain listing, for the id this request used. filterCat is
                                // replaced by that call.
                                getFilterAttribute(id);
                            } else {
                                // A later page was appended to the list the adapter already holds,
                                // so only a redraw is needed.
                                drawerClickAdapter.notifyDataSetChanged();
                            }
                            // Only a successful response clears the guard here; the failure
                            // branches below clear it for later pages.
                            requestCalled = false;
                        } else {
                            // A failed later page leaves the list unchanged and shows no message;
                            // the next scroll asks for the same page again.
                            if (first) {
                                // A failed first page shows the not-found text and leaves whatever
                                // adapter the list had, which callers that cleared it leave empty.
                                txtError.setText(R.string.product_not_found);
                            } else {
                                pageCount--;
                                requestCalled = false;
                            }
                        }
                        // The dialog is hidden only for first loads because only first loads show
                        // it.
                        if (first) {
                            hidepDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport errors mirror the failure branch: a first load only hides the
                        // dialog and keeps its old error text, while a later page gives back its
                        // page number and releases the guard.
                        if (first) {
                            hidepDialog();
                        } else {
                            pageCount--;
                            requestCalled = false;
                        }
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
                // categoryid is the id parameter. customerid comes from preferences, and sort is
                // the current sortFlag when the body is built.
                params.put("categoryid", id);
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                // pageCount advances when getProductListData makes the request, so a retry asks
                // for the same page. After a reset to 0, the first request asks for page 1. Every
                // caller that passes first as true sets pageCount to 0 beforehand.
                params.put("page", page);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                params.put("sort", "" + sortFlag);
                Log.e("Params", params.toString());
                return params;
            }

        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }



    /**
     * Builds filterCat, the list FilterActivity receives. Each FilterCategory holds its id, label,
     * code, a selection flag and a list of FilterSubCategory values.
     */
    private void getFilterAttribute(String id) {
        // Replaced before the request, so a filter click while it loads finds an empty list and
        // shows the not-available toast.
        filterCat = new ArrayList<>();
        String url = "https://www.store.example/api1/filterList.php?";
        Log.e("URL", url);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            if (jObj.getString("success").equals("true")) {
                                JSONArray array = new JSONArray(jObj.getString("filter"));
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    FilterCategory category = new FilterCategory();
                                    category.setId(obj.getString("id"));
                                    category.setLabel(obj.getString("label"));
                                    category.setCode(obj.getString("code"));

                                    // The first category is marked selected. onClick reapplies the
                                    // same pattern before each launch of FilterActivity.
                                    if (i == 0) {
                                        category.setSelection(true);
                                    } else {
                                        category.setSelection(false);
                                    }

                                    // "values" is read as a nested array, unlike the
                                    // string-encoded arrays elsewhere in this class. A missing key
                                    // throws and ends the whole parse.
                                    JSONArray valueArray = obj.getJSONArray("values");

                                    // A new list for each category. After the loop the field holds
                                    // the last category's list.
                                    filterSubCat = new ArrayList<>();

                                    // A category without values gets one placeholder labelled
                                    // "null" with no value or check. onActivityResult tests the
                                    // label first, so getCheck is never read for it.
                                    if (valueArray.length() == 0) {
                                        FilterSubCategory placeholder = new FilterSubCategory();
                                        placeholder.setLabel("null");
                                        filterSubCat.add(placeholder);
                                        category.setItems(filterSubCat);
                                    } else {
                                        // Each value starts as "no". onActivityResult treats
                                        // "yes", in any case, as checked.
                                        for (int j = 0; j < valueArray.length(); j++) {
                                            JSONObject valueObject = valueArray.getJSONObject(j);
                                            FilterSubCategory subCategory = new FilterSubCategory();
                                            subCategory.setLabel(valueObject.getString("label"));
                                            subCategory.setValue(valueObject.getString("value"));
                                            subCategory.setCheck("no");

                                            filterSubCat.add(subCategory);
                                            // Assigns the same list on every pass, so the category
                                            // ends with all its values.
                                            category.setItems(filterSubCat);
                                        }
                                    }

                                    filterCat.add(category);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure shows the exception text. A "success" other than
                            // "true" leaves filterCat empty without a message.
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failure leaves filterCat empty, so the filter bar shows the
                        // not-available toast.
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
                params.put("categoryid", id);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }

        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }


    /**
     * Runs only for the filter request with RESULT_OK, and it reads the extras from data without a
     * null check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == FILTER_RESULT) {
            // The returned list replaces filterCat, so the checked states go back to
            // FilterActivity on the next filter click.
            filterCat = (ArrayList<FilterCategory>) data.getExtras().getSerializable("returnKey");

            //CHECK EMPTY FILTER
            filterKeyCat = "";
            // First pass: the code of each category with at least one checked real value,
            // comma-joined. The break stops after the first checked value, so each code appears
            // once. Example: color with red checked, size with none and brand with two gives
            // "color,brand".
            for (int i = 0; i < filterCat.size(); i++) {
                if (filterCat.get(i).getItems() != null) {
                    for (int j = 0; j < filterCat.get(i).getItems().size(); j++) {
                        if (!(filterCat.get(i).getItems().get(j).getLabel().equalsIgnoreCase("null")) && filterCat.get(i).getItems().get(j).getCheck().equalsIgnoreCase("yes")) {
                            if (filterKeyCat.equalsIgnoreCase("")) {
                                filterKeyCat = filterCat.get(i).getCode();
                                break;
                            } else {
                                filterKeyCat = filterKeyCat + "," + filterCat.get(i).getCode();
                                break;
                            }
                        }
                    }

                }
            }

            // With no checked value anywhere, the plain listing is reloaded from page 1 in
            // popularity order.
            if (filterKeyCat.isEmpty()) {
                txtSortValue.setText(getString(R.string.popularity));
                sortValue = getString(R.string.popularity);
                sortFlag = 0;
                isFilter = false;
                pageCount = 0;
                // The plain listing is reloaded for the current id, and a successful first page
                // refreshes filterCat from the server.
                getProductListData(id, true);
            } else {
                // Applying a filter resets sorting to popularity, both in the label and in
                // sortFlag 0.
                txtSortValue.setText(getString(R.string.popularity));
                sortValue = getString(R.string.popularity);
                filterKeyValue = "";
                sortFlag = 0;
                isFilter = true;
                // Second pass: one "&code=v1,v2" pair per category that has a checked value.
                // Example: red checked under color, and x and y under brand, gives
                // "&color=red&brand=x,y".
                for (int i = 0; i < filterCat.size(); i++) {
                    if (filterCat.get(i).getItems() != null) {
                        String key = "", value = "";
                        for (int j = 0; j < filterCat.get(i).getItems().size(); j++) {
                            if (!(filterCat.get(i).getItems().get(j).getLabel().equalsIgnoreCase("null")) && filterCat.get(i).getItems().get(j).getCheck().equalsIgnoreCase("yes")) {
                                key = filterCat.get(i).getCode();
                                if (value.equalsIgnoreCase("")) {
                                    value = filterCat.get(i).getItems().get(j).getValue();
                                } else {
                                    value = value + "," + filterCat.get(i).getItems().get(j).getValue();
                                }
                            }
                        }

                        // A category with nothing checked leaves key empty and adds no pair.
                        if (!key.equalsIgnoreCase("")) {
                            if (filterKeyValue.equalsIgnoreCase("")) {
                                filterKeyValue = "&" + key + "=" + value;
                            } else {
                                filterKeyValue = filterKeyValue + "&" + key + "=" + value;
                            }
                        }
                    }
                }
                // Paging restarts and the list is emptied before page 1 of the filtered results
                // arrives.
                pageCount = 0;
                recycleList.setAdapter(null);
                getFilterProductListData(filterKeyCat, filterKeyValue, true);
            }
        }
    }

    /**
     * Both parameters shadow the fields of the same names. The filter query travels in the URL and
     * only "lang" is in the POST body. Example: codes "color" and values "&color=red" on a reset
     * pageCount give "...?code=color&color=red&customerid=...&page=1&sort=0&catid=" plus the
     * current id.
     */
    private void getFilterProductListData(String filterKeyCat, String filterKeyValue, final boolean first) {
        String url = "https://www.store.example/api1/filter1.php?code=" + filterKeyCat + filterKeyValue + "&customerid=" + PreferencesServices.getInstance().getUserid() + "&page=" + ++pageCount + "&sort=" + sortFlag + "&catid=" + id;

        // Sliders are not touched here, so the slider block keeps whatever the last plain first
        // page showed.
        if (first) {
            listProduct = new ArrayList<>();
            showpDialog();
        }

        Log.e("url", url);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        boolean isSuccess;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Log.e("Filter result", jObj.toString());
                            if (jObj.getString("success").equals("true")) {
                                isSuccess = true;
                                JSONArray array = new JSONArray(jObj.getString("products"));
                                lastPageSize = array.length();
                                Log.e("size", "" + lastPageSize);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("position", "" + i);
                                    map.put("id", object.getString("id"));
                                    map.put("name", object.getString("name"));
                                    map.put("type", object.getString("type"));
                                    map.put("price", object.getString("price"));
                                    map.put("sku", object.getString("sku"));
                                    map.put("old-price", object.getString("old-price"));
                                    map.put("discount", object.getString("discount"));
                                    map.put("small_image", object.getString("small_image"));
                                    map.put("wishlist", object.getString("wishlist"));
                                    map.put("stock", object.getString("stock"));
                                    map.put("savings", object.getString("savings"));

                                    listProduct.add(map);
                                }


                            } else {
                                isSuccess = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isSuccess = false;
                        }

                        // Unlike the plain listing, success here neither refreshes filterCat nor
                        // changes the slider.
                        if (isSuccess) {
                            if (first) {
                                txtError.setText("");
                                drawerClickAdapter = new DrawerClickAdapter(BrandStoreActivity.this, listProduct, isFilter, name);
                                recycleList.setAdapter(drawerClickAdapter);
                            } else {
                                drawerClickAdapter.notifyDataSetChanged();
                            }
                            requestCalled = false;
                        } else {
                            if (first) {
                                txtError.setText(R.string.product_not_found);
                            } else {
                                pageCount--;
                                requestCalled = false;
                            }
                        }

                        if (first)
                            hidepDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (first) {
                            hidepDialog();
                        } else {
                            pageCount--;
                            requestCalled = false;
                        }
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
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }

        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        // Queued through addToRequestQueue with a tag, unlike the other requests in this class.
        EmaxApplication.getInstance().addToRequestQueue(stringRequest, Constant.tag_json_obj);
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Only ids listed here have handlers.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.search:
                startActivity(new Intent(getApplicationContext(), SearchProductActivity.class));
                break;
            case R.id.menu:
                initiatePopupMenu();
                break;
            case R.id.cart:
                startActivity(new Intent(getApplicationContext(), Checkout1Activity.class));
                break;
            case R.id.llSort:
                showPopupSort();
                break;
            case R.id.llFilter:
                // The filter screen opens only after getFilterAttribute has filled filterCat. The
                // selection reset puts the first category in focus each time, and the list travels
                // as a Serializable extra.
                if (filterCat != null && !filterCat.isEmpty()) {
                    for (int i = 0; i < filterCat.size(); i++) {
                        if (i == 0) {
                            filterCat.get(i).setSelection(true);
                        } else {
                            filterCat.get(i).setSelection(false);
                        }
                    }
                    // The result returns to onActivityResult under FILTER_RESULT.
                    Intent filterIntent = new Intent(BrandStoreActivity.this, FilterActivity.class);
                    filterIntent.putExtra("list", filterCat);
                    startActivityForResult(filterIntent, FILTER_RESULT);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.filter_not_available, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    
    private void showPopupSort() {
        // A fresh dialog is built on each tap, with its radios preselected and wired to reload the
        // list.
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

        // The radio is checked before any listener is attached, so preselection does not start a
        // reload.
        if (sortValue.equalsIgnoreCase(getString(R.string.popularity))) {
            rdoPopularity.setChecked(true);
        } else if (sortValue.equalsIgnoreCase(getString(R.string.price_htl))) {
            rdoHighToLow.setChecked(true);
        } else if (sortValue.equalsIgnoreCase(getString(R.string.price_lth))) {
            rdoLowToHigh.setChecked(true);
        } else {
            rdoDiscount.setChecked(true);
        }

        // Each radio listener follows the same steps: clear the list, store the label, set
        // sortFlag, reset paging and reload page 1 from the endpoint isFilter names. Tapping the
        // radio that is already checked changes nothing, so no reload runs.
        rdoPopularity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    recycleList.setAdapter(null);
                    sortValue = rdoPopularity.getText().toString();
                    txtSortValue.setText(rdoPopularity.getText().toString());
                    sortFlag = 0;
                    pageCount = 0;
                    if (isFilter) {
                        getFilterProductListData(filterKeyCat, filterKeyValue, true);
                    } else {
                        getProductListData(id, true);
                    }
                    // This radio dismisses after starting the reload; the other three dismiss
                    // first. In both orders the reload is already queued.
                    dialog.dismiss();
                }
            }
        });
        
        // High to low sends sort code 2.
        rdoHighToLow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    recycleList.setAdapter(null);
                    sortValue = rdoHighToLow.getText().toString();
                    txtSortValue.setText(rdoHighToLow.getText().toString());
                    dialog.dismiss();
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
        

        // Low to high sends sort code 1.
        rdoLowToHigh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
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


        // Discount sends sort code 3.
        rdoDiscount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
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

        // The dialog is shown after its listeners are wired, so every choice made in it triggers a
        // reload.
        dialog.show();
    }



    private void initiatePopupMenu() {
        final Dialog popupWindow;
        final LinearLayout popupElement;
        LinearLayout llLogin, llMyOrder, llMyWishlist, llCreditAmount, llChat, llCallUs, llLanguage, llCountry, llConditionUse, llSignOut;
        final ImageView imgCountry;
        TextView txtSignIn, txtMyOrder, txtMyWishlist,txtChat, txtCallUs, txtLanguage, txtCountry, txtConditionUse, txtSignOut;
        // The whole menu is built inside this try. Any exception is only printed, and a dialog
        // already shown at that point stays open.
        try {
            popupWindow = new Dialog(this);
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.popup_menu, null);

            popupWindow.setCanceledOnTouchOutside(true);
            popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The window is offset 10 px across and 100 px down from the top corner that the
            // gravity selects: start for store code 2, end otherwise.
            WindowManager.LayoutParams lp = popupWindow.getWindow().getAttributes();
            lp.x = 10;
            lp.y = 100;

            if (PreferencesServices.getInstance().getStoreCode() == 2) {
                lp.gravity = Gravity.TOP | Gravity.START;
            } else {
                lp.gravity = Gravity.TOP | Gravity.END;
            }

            popupWindow.setContentView(view);
            popupWindow.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Shown before the rows are found and wired. The views belong to the inflated view, so
            // lookups after show work the same way.
            popupWindow.show();

            // The menu background also follows store code 2.
            popupElement = (LinearLayout) view.findViewById(R.id.popup_element);

            if (PreferencesServices.getInstance().getStoreCode() == 2) {
                popupElement.setBackgroundResource(R.drawable.menubgar);
            } else {
                popupElement.setBackgroundResource(R.drawable.menubg);
            }

            llLogin = (LinearLayout) view.findViewById(R.id.llLogin);
            llMyOrder = (LinearLayout) view.findViewById(R.id.llMyOrder);
            llMyWishlist = (LinearLayout) view.findViewById(R.id.llMyWishlist);
            llCreditAmount = (LinearLayout) view.findViewById(R.id.llCreditAmount);
            llChat = (LinearLayout) view.findViewById(R.id.llChat);
            llCallUs = (LinearLayout) view.findViewById(R.id.llCallUs);
            llLanguage = (LinearLayout) view.findViewById(R.id.llLanguage);
            llCountry = (LinearLayout) view.findViewById(R.id.llCountry);
            llConditionUse = (LinearLayout) view.findViewById(R.id.llConditionUse);
            llSignOut = (LinearLayout) view.findViewById(R.id.llSignOut);

            txtSignIn = (TextView) view.findViewById(R.id.txtSignIn);
            txtMyOrder = (TextView) view.findViewById(R.id.txtMyOrder);
            txtMyWishlist = (TextView) view.findViewById(R.id.txtMyWishlist);
            txtChat = (TextView) view.findViewById(R.id.txtChat);
            txtCallUs = (TextView) view.findViewById(R.id.txtCallUs);
            txtLanguage = (TextView) view.findViewById(R.id.txtLanguage);
            imgCountry = (ImageView) view.findViewById(R.id.imgCountry);
            txtCountry = (TextView) view.findViewById(R.id.txtCountry);
            txtConditionUse = (TextView) view.findViewById(R.id.txtConditionUse);
            txtSignOut = (TextView) view.findViewById(R.id.txtSignOut);

            txtSignIn.setTypeface(SplashActivity.fontRegular);
            txtMyOrder.setTypeface(SplashActivity.fontRegular);
            txtMyWishlist.setTypeface(SplashActivity.fontRegular);
            txtChat.setTypeface(SplashActivity.fontRegular);
            txtCallUs.setTypeface(SplashActivity.fontRegular);
            txtLanguage.setTypeface(SplashActivity.fontRegular);
            txtCountry.setTypeface(SplashActivity.fontRegular);
            txtConditionUse.setTypeface(SplashActivity.fontRegular);
            txtSignOut.setTypeface(SplashActivity.fontRegular);

            // Logged-out users don't see sign-out. Logged-in users see the sign-in row relabelled
            // "my account", and llLogin's click branches on that text.
            if (!PreferencesServices.getInstance().getLoginstatus()) {
                llSignOut.setVisibility(View.GONE);
            } else {
                txtSignIn.setText(getString(R.string.my_account));
            }

            // Country index 0 and 1 choose the first two flags; any other value shows the third.
            // showPopupCountry stores 0, 1 or 2.
            if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
                imgCountry.setImageResource(R.drawable.uaeflag);
            } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
                imgCountry.setImageResource(R.drawable.quatar);
            } else {
                imgCountry.setImageResource(R.drawable.oman);
            }

            // The credit entry is shown only when a non-empty user id is stored and getIsPride
            // returns exactly "1".
            if (PreferencesServices.getInstance().getUserid() != null && !PreferencesServices.getInstance().getUserid().isEmpty() && PreferencesServices.getInstance().getIsPride() != null && !PreferencesServices.getInstance().getIsPride().isEmpty() && PreferencesServices.getInstance().getIsPride().equals("1")) {
                llCreditAmount.setVisibility(View.VISIBLE);
            } else {
                llCreditAmount.setVisibility(View.GONE);
            }


            // Opens the credit screen as a new task from the application context after closing the
            // menu.
            llCreditAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(getApplicationContext(), PrideCreditActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            llLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The branch depends on the label set above: the sign-in text means the user
                    // is logged out.
                    if (txtSignIn.getText().equals(getString(R.string.sign_in))) {
                        // READ_PHONE_STATE is requested before login, but both outcomes open
                        // LoginActivity.
                        askCompactPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(),LoginActivity.class));
                            }

                            @Override
                            public void permissionDenied() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(),LoginActivity.class));
                            }
                        });
                    } else {
                        popupWindow.dismiss();
                        startActivity(new Intent(getApplicationContext() , MyAccountActivity.class));
                    }
                }
            });

            llMyOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    // Logged-out users go through the permission prompt to LoginActivity with
                    // "isFrom" set to "myorder". Logged-in users open their orders directly.
                    if (!PreferencesServices.getInstance().getLoginstatus()) {
                        askCompactPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(),LoginActivity.class).putExtra("isFrom","myorder"));
                            }

                            @Override
                            public void permissionDenied() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(),LoginActivity.class).putExtra("isFrom","myorder"));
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
                    popupWindow.dismiss();
                    if (!PreferencesServices.getInstance().getLoginstatus()) {
                        askCompactPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(),LoginActivity.class).putExtra("isFrom","mywishlist"));
                            }

                            @Override
                            public void permissionDenied() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(),LoginActivity.class).putExtra("isFrom","mywishlist"));
                            }
                        });
                    } else {
                        startActivity(new Intent(getApplicationContext(), MyWishlistActivity.class));
                    }
                }
            });


            llChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    // Logged-in users pass their stored name and mobile to the chat SDK and open
                    // chat directly. Others get a pre-chat form where name, phone, department and
                    // message are all required and editable, and an event is tracked.
                    if (PreferencesServices.getInstance().getLoginstatus()) {
                        VisitorInfo visitorInfo = new VisitorInfo.Builder()
                                .name(PreferencesServices.getInstance().getUserName())
                                .phoneNumber(PreferencesServices.getInstance().getMobile()).build();
                        ZopimChat.setVisitorInfo(visitorInfo);
                        startActivity(new Intent(BrandStoreActivity.this, ZopimChatActivity.class));
                    } else {
                        PreChatForm preChatForm = new PreChatForm.Builder()
                                .name(PreChatForm.Field.REQUIRED_EDITABLE)
                                .phoneNumber(PreChatForm.Field.REQUIRED_EDITABLE)
                                .department(PreChatForm.Field.REQUIRED_EDITABLE)
                                .message(PreChatForm.Field.REQUIRED_EDITABLE)
                                .build();

                        // first set Config with above prechat form object
                        ZopimChat.SessionConfig config = new ZopimChat.SessionConfig().preChatForm(preChatForm);
                        ZopimChatActivity.startActivity(BrandStoreActivity.this, config);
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
                    showPopupCountry();
                }
            });

            llConditionUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    startActivity(new Intent(getApplicationContext(), ConditionOfUseActivity.class).putExtra("pageId", "103"));
                }
            });


            llSignOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    // Sign-out asks for confirmation first; Cancel only closes the alert.
                    new AlertDialog.Builder(BrandStoreActivity.this)
                            .setTitle(BrandStoreActivity.this.getResources().getString(R.string.sign_out) + "?")
                            .setMessage(R.string.sign_out_click)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK clears the stored user id, login flag, cart count, name,
                                    // cart id and cart key. It then sets the badge to "0" and
                                    // restarts the home screen.
                                    PreferencesServices.getInstance().setUserid("");
                                    PreferencesServices.getInstance().setLoginstatus(false);
                                    PreferencesServices.getInstance().setCartcount("0");
                                    PreferencesServices.getInstance().setUserName("");
                                    PreferencesServices.getInstance().setCartid("");
                                    PreferencesServices.getInstance().setCartKey("");
                                    count.setText("0");
                                    dialog.dismiss();
                                    // NEW_TASK with CLEAR_TASK removes this activity and the rest
                                    // of its task, so back navigation can't return to the
                                    // signed-in screens.
                                    startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                    Toast.makeText(getApplicationContext(), R.string.signout_sucess, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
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

    private void showPopupCountry() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_country);
        final RelativeLayout rlUAE = (RelativeLayout) dialog.findViewById(R.id.rlUAE);
        final RelativeLayout rlQuatar = (RelativeLayout) dialog.findViewById(R.id.rlQuatar);
        final RelativeLayout rlOman = (RelativeLayout) dialog.findViewById(R.id.rlOman);
        final TextView header = (TextView) dialog.findViewById(R.id.header);
        final TextView text1 = (TextView) dialog.findViewById(R.id.text1);
        final TextView text2 = (TextView) dialog.findViewById(R.id.text2);
        final TextView text3 = (TextView) dialog.findViewById(R.id.text3);
        final ImageView tick1 = (ImageView) dialog.findViewById(R.id.tick1);
        final ImageView tick2 = (ImageView) dialog.findViewById(R.id.tick2);
        final ImageView tick3 = (ImageView) dialog.findViewById(R.id.tick3);

        header.setTypeface(SplashActivity.fontRegular);
        text1.setTypeface(SplashActivity.fontRegular);
        text2.setTypeface(SplashActivity.fontRegular);
        text3.setTypeface(SplashActivity.fontRegular);

        // The tick shows the stored country. Any index other than 0 or 1 ticks the third row.
        if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
            tick1.setImageResource(R.drawable.tick);
        } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
            tick2.setImageResource(R.drawable.tick);
        } else {
            tick3.setImageResource(R.drawable.tick);
        }

        // All three rows follow the same steps: move the tick, store index 0, 1 or 2, clear the
        // cached home data and the cart id and key, and restart the home screen in a fresh task.
        rlUAE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tick1.setImageResource(R.drawable.tick);
                tick2.setImageResource(android.R.color.transparent);
                tick3.setImageResource(android.R.color.transparent);
                PreferencesServices.getInstance().setSelectedCountry(0);
                dialog.dismiss();
                // Emptied so none of the values cached for the previous country remain.
                PreferencesServices.getInstance().setHomeSlider("");
                PreferencesServices.getInstance().setHomeCategory("");
                PreferencesServices.getInstance().setHomeBrands("");
                PreferencesServices.getInstance().setDrawerMenu("");
                PreferencesServices.getInstance().setTopSeller("");
                PreferencesServices.getInstance().setNewTrendy("");
                PreferencesServices.getInstance().setHomeValueBundle("");
                PreferencesServices.getInstance().setCartid("");
                PreferencesServices.getInstance().setCartKey("");
                // Clearing the task also finishes this activity, so the listing is not shown again
                // for the old country.
                startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });

        rlQuatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });

        rlOman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });

        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the badge always reflects the stored count when the
        // screen appears.
        count.setText(PreferencesServices.getInstance().getCartcount());

        // The flag is consumed once, then page 1 of the current listing, plain or filtered, is
        // requested again with the current sort.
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

    @Override
    public void onBackPressed() {
        // Only an is_push extra equal to "true" opens HomeActivity before finishing. Any other
        // value, or none, just finishes.
        if (isPush != null) {
            if (isPush.equals("true")) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    private void showpDialog() {
        // Guarded so that overlapping loads, such as categories followed by products, show a
        // single overlay.
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The content is replaced after show with the progress_bar layout on a transparent
            // background.
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        // Safe to call when nothing is showing; callers that didn't show the dialog reach a no-op.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
