/*
 * Builds the home screen from a home feed kept as JSON strings in PreferencesServices. onCreate
 * shows any cached feed at once through showHome and always asks the server for a fresh one
 * through getHomeData. getHomeData stores each array under its own key before calling showHome
 * again. The slider cache doubles as the "have a feed" test, which decides both the first render
 * and whether the spinner appears. onResume refreshes the cart badge and reloads the feed once
 * Constant.isProfileUpdate has been raised. Sign-out and a country change reset stored state and
 * restart Home in a cleared task.
 */
package com.lansano.emax.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.adapter.HomeBrandsAdapter;
import com.lansano.emax.adapter.HomeCategoryAdapter;
import com.lansano.emax.adapter.HomeFlashSaleAdapter;
import com.lansano.emax.adapter.NewTrendyAdapter;
import com.lansano.emax.adapter.SliderAdapter;
import com.lansano.emax.marshmallowpermissions.ActivityManagePermission;
import com.lansano.emax.marshmallowpermissions.PermissionResult;
import com.lansano.emax.model.Slider;
import com.lansano.emax.ui.pride.PrideCreditActivity;
import com.squareup.picasso.Picasso;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;
import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen: banner slider, categories, brands, flash sale, new and trendy, top sellers,
 * value bundles and the category menu, shown from the cached home feed and refreshed from the
 * server (home.php); search, the cart with its badge and the overflow menu on top.
 */
public class HomeActivity extends ActivityManagePermission implements View.OnClickListener {

    /**
     * count is the cart badge; txtViewAll opens the full flash-sale list.
     */
    private TextView count, txtViewAll;
    private ImageButton menu, search, cart;
    /**
     * llMenu and llValueBundle are filled by hand in showHome rather than through adapters;
     * llFlashSale wraps the flash-sale row so it can be hidden when there are no deals.
     */
    private LinearLayout llMenu, llFlashSale, llValueBundle;
    private AutoScrollViewPager pager;
    private CircleIndicator indicator;
    private RecyclerView recycleCategory, recycleBrands, recycleFlashSale, recycleNewTrendy, recycleTopSeller;
    /**
     * Blocking spinner, shown only while no cached feed exists.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before getHomeData runs, because that method may show it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Runs before this activity's first getInstance() call.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_home);
        // A country or language change restarts Home, so the store code is worked out again here.
        SplashActivity.updateCountryStoreCode();

        menu = (ImageButton) findViewById(R.id.menu);
        search = (ImageButton) findViewById(R.id.search);
        cart = (ImageButton) findViewById(R.id.cart);
        count = (TextView) findViewById(R.id.count);
        txtViewAll = (TextView) findViewById(R.id.txtViewAll);
        llMenu = (LinearLayout) findViewById(R.id.llMenu);
        llFlashSale = (LinearLayout) findViewById(R.id.llFlashSale);
        llValueBundle = (LinearLayout) findViewById(R.id.llValueBundle);
        pager = (AutoScrollViewPager) findViewById(R.id.pager);
        indicator = (CircleIndicator) findViewById(R.id.indicator);
        recycleCategory = (RecyclerView) findViewById(R.id.recycleCategory);
        recycleBrands = (RecyclerView) findViewById(R.id.recycleBrands);
        recycleFlashSale = (RecyclerView) findViewById(R.id.recycleFlashSale);
        recycleNewTrendy = (RecyclerView) findViewById(R.id.recycleNewTrendy);
        recycleTopSeller = (RecyclerView) findViewById(R.id.recycleTopSeller);
        count.setTypeface(SplashActivity.fontBold);
        txtViewAll.setTypeface(SplashActivity.fontRegular);
        // Every home row scrolls sideways.
        for (RecyclerView recyclerView : new RecyclerView[]{recycleCategory, recycleBrands, recycleFlashSale, recycleNewTrendy, recycleTopSeller}) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }
        menu.setOnClickListener(this);
        search.setOnClickListener(this);
        cart.setOnClickListener(this);
        txtViewAll.setOnClickListener(this);

        // The cache is emptied by a country or language change; until then it is shown at once.
        if (!PreferencesServices.getInstance().getHomeSlider().isEmpty()) {
            showHome();
        }
        // Always refreshes, even with a cache: the screen shows the stored data first and is
        // redrawn when the server answers, and with no cache the spinner shows instead.
        getHomeData();

        // Started from a push: go on to the orders.
        if (Constant.isNotification) {
            // Started on top of Home, so back from the orders screen lands on the home screen.
            startActivity(new Intent(getApplicationContext(), MyOrderActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on each resume, so a count stored while another screen was on top shows on return.
        count.setText(PreferencesServices.getInstance().getCartcount());
        // After a login or sign-out the feed is the new customer's.
        if (Constant.isProfileUpdate) {
            // Cleared before the reload, so one raise of the flag triggers one refresh.
            Constant.isProfileUpdate = false;
            getHomeData();
        }
    }

    /** Lets the flash-sale carousel go, which stops its clock and countdowns. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleFlashSale.setAdapter(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu:
                initiatePopupMenu();
                break;
            case R.id.search:
                startActivity(new Intent(getApplicationContext(), SearchProductActivity.class)
                        .putExtra("cartCount", PreferencesServices.getInstance().getCartcount()));
                break;
            case R.id.cart:
                startActivity(new Intent(getApplicationContext(), MyCartActivity.class));
                break;
            case R.id.txtViewAll:
                // The list is in flash-sale mode by its name; an id that is no category lists every deal.
                startActivity(new Intent(getApplicationContext(), DrawerClickActivity.class)
                        .putExtra("id", "0")
                        .putExtra("name", getString(R.string.flash_sale))
                        .putExtra("isPage", "Normal"));
                break;
        }
    }

    /**
     * Loads the home feed and keeps each section in its cache, then shows it.
     */
    private void getHomeData() {
        // A cached home is refreshed silently; only a first load, or a load after the caches were
        // emptied, blocks with the spinner.
        if (PreferencesServices.getInstance().getHomeSlider().isEmpty()) {
            showpDialog();
        }
        String url = "https://www.shop.example/api1/home.php?";
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Home", response);
                // Hidden before parsing, so a malformed reply still releases the screen.
                hidepDialog();
                try {
                    JSONObject json = new JSONObject(response);
                    // getString turns a JSON boolean true into "true", so either form passes. Any
                    // other value is ignored without a message, and the old cache stays on screen.
                    if (json.getString("success").equals("true")) {
                        PreferencesServices prefs = PreferencesServices.getInstance();
                        // Each getJSONArray throws if its key is missing, and the keys are stored
                        // in this order. A reply without "brands", for example, saves the sliders
                        // and category, keeps the old brands and later caches, skips showHome and
                        // toasts the exception.
                        prefs.setHomeSlider(json.getJSONArray("sliders").toString());
                        prefs.setHomeCategory(json.getJSONArray("category").toString());
                        prefs.setHomeBrands(json.getJSONArray("brands").toString());
                        prefs.setHomeFlashDeal(json.getJSONArray("flashdeal").toString());
                        prefs.setNewTrendy(json.getJSONArray("newtrendy").toString());
                        prefs.setTopSeller(json.getJSONArray("topseller").toString());
                        prefs.setHomeValueBundle(json.getJSONArray("valuebundle").toString());
                        prefs.setDrawerMenu(json.getJSONArray("menu").toString());
                        // Redraws from the cache just written rather than from json, so the screen
                        // and the next launch see the same data.
                        showHome();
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
                // Same mapping as the email-us screen's error listener; a cached home, if shown,
                // stays on screen.
                if (error instanceof NetworkError || error instanceof AuthFailureError || error instanceof NoConnectionError) {
                    textMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    textMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof ParseError) {
                    textMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    textMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), textMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // customerid is the stored user id, which is empty after sign-out, and lang is the
                // store's language code; both are read when Volley builds the body.
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // 30 s for the first try; with Volley's default single retry and multiplier 1 the retry
        // gets 60 s, about 90 s in all before the error listener runs.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Fills every section from the cached home feed.
     */
    private void showHome() {
        PreferencesServices prefs = PreferencesServices.getInstance();
        try {
            ArrayList<Slider> listSlider = new ArrayList<>();
            // A slider missing id, name, type or image throws. Every section sits in one try
            // block, so the sections below then keep what they showed before.
            JSONArray sliders = new JSONArray(prefs.getHomeSlider());
            for (int i = 0; i < sliders.length(); i++) {
                Slider slider = new Slider();
                slider.setId(sliders.getJSONObject(i).getString("id"));
                slider.setName(sliders.getJSONObject(i).getString("name"));
                slider.setType(sliders.getJSONObject(i).getString("type"));
                slider.setImage(sliders.getJSONObject(i).getString("image"));
                listSlider.add(slider);
            }
            // A new adapter on each call replaces the slides of an earlier render.
            pager.setAdapter(new SliderAdapter(getApplicationContext(), listSlider));
            // Bound after the adapter is set, so the indicator draws one dot per slide.
            indicator.setViewPager(pager);
            // 4000 ms, that is 4 s, between automatic slides.
            pager.setInterval(4000);
            pager.startAutoScroll();

            recycleCategory.setAdapter(new HomeCategoryAdapter(this, toList(prefs.getHomeCategory())));
            recycleBrands.setAdapter(new HomeBrandsAdapter(this, toList(prefs.getHomeBrands())));
            // The flash-sale adapter takes its clock from the first deal, so it needs one.
            ArrayList<HashMap<String, String>> listFlashSale = toList(prefs.getHomeFlashDeal());
            // No deals hide the whole flash-sale block instead of creating an adapter without a
            // first deal.
            if (listFlashSale.isEmpty()) {
                llFlashSale.setVisibility(View.GONE);
            } else {
                llFlashSale.setVisibility(View.VISIBLE);
                recycleFlashSale.setAdapter(new HomeFlashSaleAdapter(this, listFlashSale));
            }
            recycleNewTrendy.setAdapter(new NewTrendyAdapter(this, toList(prefs.getNewTrendy())));
            // Top sellers reuse the new-and-trendy adapter, so both feeds need the same row keys.
            recycleTopSeller.setAdapter(new NewTrendyAdapter(this, toList(prefs.getTopSeller())));

            // showHome can run twice per launch, once from the cache and again after the reply, so
            // the hand-built rows are removed first to avoid duplicates.
            llValueBundle.removeAllViews();
            for (final HashMap<String, String> bundle : toList(prefs.getHomeValueBundle())) {
                View view = getLayoutInflater().inflate(R.layout.row_home_category, llValueBundle, false);
                // The phone drawable stands in while the image loads and when loading fails.
                Picasso.with(this).load(bundle.get("image")).error(R.drawable.phone).placeholder(R.drawable.phone)
                        .into((ImageView) view.findViewById(R.id.img_photo));
                TextView txtName = (TextView) view.findViewById(R.id.txt_cat_name);
                txtName.setTypeface(SplashActivity.fontRegular);
                txtName.setText(bundle.get("name"));
                // bundle is final, so each row's listener opens its own bundle by id.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(), CustomizeBundleActivity.class).putExtra("catId", bundle.get("id")));
                    }
                });
                llValueBundle.addView(view);
            }

            // Menu entries open their category with its sub-category tabs.
            llMenu.removeAllViews();
            for (final HashMap<String, String> item : toList(prefs.getDrawerMenu())) {
                // Each entry is a bare TextView inflated from row_header_cat and added to llMenu
                // in feed order.
                TextView txtCat = (TextView) getLayoutInflater().inflate(R.layout.row_header_cat, llMenu, false);
                txtCat.setTypeface(SplashActivity.fontRegular);
                txtCat.setText(item.get("name"));
                txtCat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(), DrawerClickActivity.class)
                                .putExtra("id", item.get("id")).putExtra("name", item.get("name")).putExtra("isPage", "Menu"));
                    }
                });
                llMenu.addView(txtCat);
            }
        } catch (JSONException e) {
            // A JSON error only logs. Sections filled before it keep their new data, and the rest
            // keep their old data.
            e.printStackTrace();
        }
    }

    /**
     * Turns a cached JSON array of objects into rows keyed by the objects' own keys.
     */
    private ArrayList<HashMap<String, String>> toList(String json) throws JSONException {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            // An element that is not a JSON object throws, and the whole conversion fails.
            JSONObject object = array.getJSONObject(i);
            HashMap<String, String> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value goes through getString, so numbers and booleans become text and
                // nested values become their JSON text; {"id":5,"name":"TV"} gives id "5" and name
                // "TV".
                map.put(key, object.getString(key));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * The overflow menu, as on the other screens: sign in or my account, orders, wishlist, Pride
     * credit for members, chat, call us, language, country, conditions of use and sign out.
     */
    private void initiatePopupMenu() {
        final Dialog popupWindow = new Dialog(this);
        View layout = getLayoutInflater().inflate(R.layout.popup_menu, null);
        popupWindow.setCanceledOnTouchOutside(true);
        // The platform requires requestWindowFeature before setContentView, so the title bar is
        // dropped first.
        popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = popupWindow.getWindow().getAttributes();
        // x and y push the popup 10 and 100 pixels in from the corner that gravity picks: the top
        // start corner for store code 2 and the top end corner otherwise.
        layoutParams.x = 10;
        layoutParams.y = 100;
        layoutParams.gravity = (PreferencesServices.getInstance().getStoreCode() == 2 ? Gravity.START : Gravity.END) | Gravity.TOP;
        popupWindow.setContentView(layout);
        popupWindow.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.show();
        // menubgar goes with the start-side placement and menubg with the end side.
        layout.findViewById(R.id.popup_element).setBackgroundResource(PreferencesServices.getInstance().getStoreCode() == 2 ? R.drawable.menubgar : R.drawable.menubg);
        final TextView txtSignIn = (TextView) layout.findViewById(R.id.txtSignIn);
        for (int id : new int[]{R.id.txtSignIn, R.id.txtMyOrder, R.id.txtMyWishlist, R.id.txtChat, R.id.txtCallUs, R.id.txtLanguage, R.id.txtCountry, R.id.txtConditionUse, R.id.txtSignOut}) {
            ((TextView) layout.findViewById(id)).setTypeface(SplashActivity.fontRegular);
        }
        if (!PreferencesServices.getInstance().getLoginstatus()) {
            layout.findViewById(R.id.llSignOut).setVisibility(View.GONE);
        } else {
            // The label holds the login state that the click handler reads back: any text other
            // than the sign-in string opens My Account.
            txtSignIn.setText(getString(R.string.my_account));
        }
        // 0 picks uaeflag, 1 quatar and any other value oman, the same order as the rows of the
        // country dialog.
        int country = PreferencesServices.getInstance().getSelectedCountry();
        ((ImageView) layout.findViewById(R.id.imgCountry)).setImageResource(country == 0 ? R.drawable.uaeflag : country == 1 ? R.drawable.quatar : R.drawable.oman);
        // The credit row is for signed-in Pride members only.
        layout.findViewById(R.id.llCreditAmount).setVisibility(!PreferencesServices.getInstance().getUserid().isEmpty()
                && "1".equals(PreferencesServices.getInstance().getIsPride()) ? View.VISIBLE : View.GONE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup closes before any action, so it does not sit over the screen or dialog
                // that the action opens.
                popupWindow.dismiss();
                switch (view.getId()) {
                    case R.id.llLogin:
                        if (txtSignIn.getText().toString().equals(getString(R.string.sign_in))) {
                            openLogin(null);
                        } else {
                            startActivity(new Intent(getApplicationContext(), MyAccountActivity.class));
                        }
                        break;
                    case R.id.llMyOrder:
                        if (PreferencesServices.getInstance().getLoginstatus()) {
                            startActivity(new Intent(getApplicationContext(), MyOrderActivity.class));
                        } else {
                            // Guests go to login with a tag naming where they were headed; the
                            // login screen receives it as "isFrom".
                            openLogin("myorder");
                        }
                        break;
                    case R.id.llMyWishlist:
                        if (PreferencesServices.getInstance().getLoginstatus()) {
                            startActivity(new Intent(getApplicationContext(), MyWishlistActivity.class));
                        } else {
                            openLogin("mywishlist");
                        }
                        break;
                    case R.id.llCreditAmount:
                        // Reachable only when the credit row was made visible above.
                        startActivity(new Intent(getApplicationContext(), PrideCreditActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    case R.id.llChat:
                        openChat();
                        break;
                    case R.id.llCallUs:
                        startActivity(new Intent(getApplicationContext(), CallUsActivity.class));
                        break;
                    case R.id.llLanguage:
                        startActivity(new Intent(getApplicationContext(), LanguageSelectionActivity.class));
                        break;
                    case R.id.llCountry:
                        showPopupCountry();
                        break;
                    case R.id.llConditionUse:
                        startActivity(new Intent(getApplicationContext(), ConditionOfUseActivity.class).putExtra("pageId", "103"));
                        break;
                    case R.id.llSignOut:
                        signOut();
                        break;
                }
            }
        };
        // One listener serves every row and switches on the row id. Rows hidden above get it too
        // but cannot be tapped while GONE.
        for (int id : new int[]{R.id.llLogin, R.id.llMyOrder, R.id.llMyWishlist, R.id.llCreditAmount, R.id.llChat, R.id.llCallUs, R.id.llLanguage, R.id.llCountry, R.id.llConditionUse, R.id.llSignOut}) {
            layout.findViewById(id).setOnClickListener(listener);
        }
    }

    /**
     * Opens the login screen, after asking for the phone state permission as the other screens do.
     */
    private void openLogin(final String isFrom) {
        // The login screen opens whether or not the phone state permission is granted; the request
        // only gives the user the chance to grant it first.
        askCompactPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionResult() {
            @Override
            public void permissionGranted() {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", isFrom));
            }

            @Override
            public void permissionDenied() {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", isFrom));
            }
        });
    }

    /**
     * Live chat: a signed-in customer is known by name and phone; a guest fills in the pre-chat form.
     */
    private void openChat() {
        if (PreferencesServices.getInstance().getLoginstatus()) {
            // Signed-in customers skip the pre-chat form: the chat SDK receives their stored name
            // and mobile as visitor info.
            ZopimChat.setVisitorInfo(new VisitorInfo.Builder()
                    .name(PreferencesServices.getInstance().getUserName())
                    .phoneNumber(PreferencesServices.getInstance().getMobile())
                    .build());
            startActivity(new Intent(HomeActivity.this, ZopimChatActivity.class));
        } else {
            // Guests must fill in name, phone, department and message before chatting, and the
            // chat event is tracked only on this path.
            PreChatForm preChatForm = new PreChatForm.Builder()
                    .name(PreChatForm.Field.REQUIRED_EDITABLE)
                    .phoneNumber(PreChatForm.Field.REQUIRED_EDITABLE)
                    .department(PreChatForm.Field.REQUIRED_EDITABLE)
                    .message(PreChatForm.Field.REQUIRED_EDITABLE)
                    .build();
            ZopimChatActivity.startActivity(HomeActivity.this, new ZopimChat.SessionConfig().preChatForm(preChatForm));
            ZopimChat.trackEvent(getString(R.string.chat_track_event));
        }
    }

    /**
     * Asks, then forgets the customer and the cart and starts Home afresh.
     */
    private void signOut() {
        new AlertDialog.Builder(HomeActivity.this)
                .setTitle(getResources().getString(R.string.sign_out) + "?")
                .setMessage(R.string.sign_out_click)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the customer and cart keys but keeps the home caches, so the
                        // restarted Home shows the old feed at once and fetches it again with an
                        // empty customerid.
                        PreferencesServices.getInstance().setUserid("");
                        PreferencesServices.getInstance().setLoginstatus(false);
                        PreferencesServices.getInstance().setCartcount("0");
                        PreferencesServices.getInstance().setUserName("");
                        PreferencesServices.getInstance().setCartid("");
                        PreferencesServices.getInstance().setCartKey("");
                        count.setText("0");
                        dialog.dismiss();
                        // NEW_TASK with CLEAR_TASK removes every activity in the task, so no
                        // screen of the signed-out customer stays behind. The toast uses the
                        // application context and still shows across the restart.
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

    /**
     * The country dialog: a choice empties the home caches and the cart and starts Home afresh,
     * which works out the new store code.
     */
    private void showPopupCountry() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_country);
        final int[] rows = {R.id.rlUAE, R.id.rlQuatar, R.id.rlOman};
        for (int id : new int[]{R.id.header, R.id.text1, R.id.text2, R.id.text3}) {
            ((TextView) dialog.findViewById(id)).setTypeface(SplashActivity.fontRegular);
        }
        int[] ticks = {R.id.tick1, R.id.tick2, R.id.tick3};
        ((ImageView) dialog.findViewById(ticks[Math.min(PreferencesServices.getInstance().getSelectedCountry(), 2)])).setImageResource(R.drawable.tick);
        for (int i = 0; i < rows.length; i++) {
            // Copied into a final local so that each row's listener keeps its own index.
            final int country = i;
            dialog.findViewById(rows[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing the current country again still clears everything and restarts.
                    PreferencesServices.getInstance().setSelectedCountry(country);
                    dialog.dismiss();
                    // With the slider cache empty, the restarted Home skips the cached render and
                    // shows the spinner until the new country's feed arrives.
                    PreferencesServices.getInstance().setHomeSlider("");
                    PreferencesServices.getInstance().setHomeCategory("");
                    PreferencesServices.getInstance().setHomeBrands("");
                    PreferencesServices.getInstance().setHomeFlashDeal("");
                    PreferencesServices.getInstance().setDrawerMenu("");
                    PreferencesServices.getInstance().setTopSeller("");
                    PreferencesServices.getInstance().setNewTrendy("");
                    PreferencesServices.getInstance().setHomeValueBundle("");
                    PreferencesServices.getInstance().setCartid("");
                    PreferencesServices.getInstance().setCartKey("");
                    // Clearing the task closes every screen built for the old country before the
                    // new Home starts.
                    startActivity(new Intent(getApplicationContext(), HomeActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            });
        }
        dialog.show();
    }

    /**
     * Same as on the email-us screen: the custom layout goes in after show(), on a transparent
     * window, and the guard prevents a second show.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Dismisses only a showing dialog, so both listeners of getHomeData can call it safely whether
     * or not the spinner was shown.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
