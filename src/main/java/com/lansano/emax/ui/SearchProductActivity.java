/*
 * Lets the user search products by typed or spoken text: two or more characters in the search
 * field fetch keyword suggestions from the server, while an empty field shows the recent searches
 * kept in the session. The text watcher, the Volley callbacks and initRecentView share
 * recentSearchList, recentSearchProductAdapter, searchKeyword and the single in-flight
 * stringRequestSearch, and every change to the shown list binds a freshly built adapter to the
 * RecyclerView. Picking a suggestion or recent item, or pressing the keyboard's search action,
 * saves the term to recent searches, logs a Firebase Analytics event and opens DrawerClickActivity
 * with the term as its name extra. A header popup menu, a country picker and a sign-out that
 * refetches the guest cart fill out the rest of the screen.
 */
package com.lansano.emax.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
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
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.adapter.RecentSearchProductAdapter;
import com.lansano.emax.adapter.SearchItemAdapter;
import com.lansano.emax.interfaces.OnRecentSearchItemListener;
import com.lansano.emax.marshmallowpermissions.ActivityManagePermission;
import com.lansano.emax.marshmallowpermissions.PermissionResult;
import com.lansano.emax.model.SearchSuggestionProductModel;
import com.lansano.emax.ui.pride.PrideCreditActivity;
import com.lansano.emax.utils.Pref;
import com.lansano.emax.utils.RecentSearchManageUtils;
import com.lansano.emax.utils.SpacesItemDecoration;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click, text-watcher and editor-action listener, so onClick,
 * onTextChanged and onEditorAction below receive the events from the header buttons and the search
 * field.
 */
public class SearchProductActivity extends ActivityManagePermission implements View.OnClickListener, SearchView.OnQueryTextListener, TextWatcher, TextView.OnEditorActionListener {

    private ImageButton imgBack;
    private ImageButton cart;
    private EditText search_product_searchview;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SearchItemAdapter searchItemAdapter;
    private RecyclerView recylerview_recent_search_item;
    /**
     * Current contents of the search field, updated on every text change and handed to each new
     * RecentSearchProductAdapter, including those built later in network callbacks.
     */
    private String searchKeyword = "";
    private RecentSearchProductAdapter recentSearchProductAdapter = null;
    /**
     * Replaced, not edited, whenever recent searches are reloaded from the session; code that
     * replaces it calls initRecentView afterwards.
     */
    private List<SearchSuggestionProductModel> recentSearchList = new ArrayList<>();
    private RelativeLayout title_layout;
    private ProgressBar progress_bar_search_product;
    private TextView tx_search_clear_all;
    private TextView count;
    private ImageButton menu;
    /**
     * The most recent suggestion request, kept so a later keystroke, an emptied field or a
     * one-character field can cancel it before its response arrives.
     */
    private StringRequest stringRequestSearch;
    private RequestQueue requestQueueSearch;
    private AppCompatImageView mVoiceSearchImageView, clear_icon;
    /**
     * Request code for the speech-recognition activity; onActivityResult matches it to pick the
     * spoken-text result out from any other result.
     */
    private static final int REQUEST_VOICE_TO_TEXT = 2345;

    /**
     * Column names passed to the SearchItemAdapter constructor in initViews.
     */
    private String[] columns = new String[]{
            "_id",
            "productid",
            "name",
            "sku",
            "type",
    };

    /**
     * One listener shared by every adapter this screen builds; each rebuild attaches it again, so
     * items stay clickable after the list is swapped.
     */
    private OnRecentSearchItemListener onRecentSearchItemListener = new OnRecentSearchItemListener() {
        @Override
        public void onRecentSearchItemClicked(SearchSuggestionProductModel searchSuggestionProductModel) {

            try {


                // Saves the picked item first so the reload just below already contains it.
                RecentSearchManageUtils.saveRecentSearches(SearchProductActivity.this, searchSuggestionProductModel);
                // The old entries are dropped and the list from the session replaces the field;
                // the clear-all button then follows its size, for example zero saved items hides
                // it.
                recentSearchList.clear();
                recentSearchList = RecentSearchManageUtils.getRecentSearchFromSession(SearchProductActivity.this);
                if (recentSearchList.size() == 0) {
                    tx_search_clear_all.setVisibility(View.GONE);
                } else {
                    tx_search_clear_all.setVisibility(View.VISIBLE);
                }

                // When the field holds text the list is showing suggestions for that text, so the
                // recent list is redrawn only while the field is empty.
                if (search_product_searchview.getText() == null || search_product_searchview.getText().length() == 0) {
                    initRecentView();
                }


                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, searchSuggestionProductModel.getName());
                mFirebaseAnalytics.logEvent("Search_Product", bundle);
                // The results screen gets an empty id, the picked item's name and isPage "Normal",
                // the same extras onEditorAction sends for a typed keyword.
                startActivity(new Intent(getApplicationContext(), DrawerClickActivity.class).putExtra("id", "").putExtra("name", searchSuggestionProductModel.getName()).putExtra("isPage", "Normal"));
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    };

    /**
     * mFirebaseAnalytics is assigned after initViews; it is only read inside click and editor
     * callbacks that run later, so this order is enough.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_product);
        imgBack = (ImageButton) findViewById(R.id.back);
        cart = (ImageButton) findViewById(R.id.cart);
        menu = (ImageButton) findViewById(R.id.menu);
        count = (TextView) findViewById(R.id.count);
        mVoiceSearchImageView = (AppCompatImageView) findViewById(R.id.img_mic);
        clear_icon = (AppCompatImageView) findViewById(R.id.clear_icon);


        // With store code 2 the back arrow is turned 180 degrees; the same check moves the popup
        // menu to the start side and swaps its background in initiatePopupMenu.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            imgBack.setRotation(180f);
        }
        imgBack.setOnClickListener(this);
        cart.setOnClickListener(this);
        menu.setOnClickListener(this);

        initViews();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Asks for READ_PHONE_STATE on entry; both callbacks are empty, so granting or denying
        // does not change this screen.
        askCompactPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionResult() {
            @Override
            public void permissionGranted() {

            }

            @Override
            public void permissionDenied() {
            }
        });

        // The cart badge starts from the "cartCount" string extra when the caller supplies one;
        // otherwise it keeps the text from the layout.
        if (getIntent() != null) {
            if (getIntent().hasExtra("cartCount")) {
                count.setText(getIntent().getStringExtra("cartCount"));
            }
        }
        mVoiceSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The speech intent carries no extras; its result comes back to
                    // onActivityResult under REQUEST_VOICE_TO_TEXT, and if no activity can handle
                    // it startActivityForResult throws, which is caught and shown as a toast.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    startActivityForResult(intent, REQUEST_VOICE_TO_TEXT);
                } catch (Exception e) {
                    Toast.makeText(SearchProductActivity.this, "Please check google voice typing in device", Toast.LENGTH_SHORT).show();
                }
            }
        });

        clear_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the field makes onTextChanged run its empty branch, which cancels any
                // pending request and brings back the recent list.
                search_product_searchview.setText("");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the voice request is used; a cancelled recognition leaves the
        // field as it was, and of several results only the first is taken.
        if (requestCode == REQUEST_VOICE_TO_TEXT && resultCode == Activity.RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null) {
                if (!results.isEmpty()) {
                    String speech = results.get(0);
                    Log.d("EMAX", speech);
                    // Setting empty text first runs onTextChanged's empty branch, then the spoken
                    // text runs it again, so a result of two or more characters starts a
                    // suggestion request just as typing would.
                    search_product_searchview.setText("");
                    search_product_searchview.setText(speech);
                }
            }
        }
    }

    /**
     * Finds the search views, wires the field to this activity, loads saved recent searches into
     * the list and sets up the clear-all confirmation; any exception in these steps is only
     * logged.
     */
    private void initViews() {

        try {
            searchItemAdapter = new SearchItemAdapter(this, R.layout.search_recent_single_item, null, columns, null, -1000);
            search_product_searchview = (EditText) findViewById(R.id.search_product_searchview);
            recylerview_recent_search_item = (RecyclerView) findViewById(R.id.recylerview_recent_search_item);
            tx_search_clear_all = (TextView) findViewById(R.id.tx_search_clear_all);
            title_layout = (RelativeLayout) findViewById(R.id.title_layout);
            progress_bar_search_product = (ProgressBar) findViewById(R.id.progress_bar_search_product);

            // Without these two registrations neither live suggestions nor the keyboard search
            // action would reach this activity.
            search_product_searchview.addTextChangedListener(this);
            search_product_searchview.setOnEditorActionListener(this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recylerview_recent_search_item.setLayoutManager(linearLayoutManager);
            RecyclerView.ItemDecoration itemDecoration = new SpacesItemDecoration(0);
            recylerview_recent_search_item.addItemDecoration(itemDecoration);

            // Recent searches are loaded once at start; the clear-all button is shown only when at
            // least one is saved.
            recentSearchList = RecentSearchManageUtils.getRecentSearchFromSession(this);

            if (recentSearchList.size() == 0) {
                tx_search_clear_all.setVisibility(View.GONE);
            } else {
                tx_search_clear_all.setVisibility(View.VISIBLE);
            }

            initRecentView();

            // Clear-all asks for confirmation in a dialog that cannot be cancelled by back or
            // outside touch, so the user must answer yes or no.
            tx_search_clear_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        new AlertDialog.Builder(SearchProductActivity.this)
                                .setTitle(getResources().getString(R.string.clear_all))
                                .setMessage(R.string.are_you_sure_clear_recent_search)
                                .setCancelable(false)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Writes null under the "recent_searches_new" key and
                                        // empties the in-memory list, so the rebuilt view shows no
                                        // items and the size check below hides the clear-all
                                        // button.
                                        Pref.setRecentSearches(SearchProductActivity.this, "recent_searches_new", null);
                                        recentSearchList.clear();

                                        initRecentView();

                                        if (recentSearchList.size() == 0) {
                                            tx_search_clear_all.setVisibility(View.GONE);
                                        } else {
                                            tx_search_clear_all.setVisibility(View.VISIBLE);
                                        }
                                        // Binds the adapter that initRecentView just built and
                                        // attached, then confirms the clearing with a toast.
                                        recylerview_recent_search_item.setAdapter(recentSearchProductAdapter);
                                        Toast.makeText(SearchProductActivity.this, getString(R.string.recent_search_cleared), Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the three header buttons registered in onCreate reach this switch: back finishes the
     * screen, cart opens Checkout1Activity, and menu opens the popup menu.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back: {
                finish();
            }
            break;

            case R.id.cart: {
                startActivity(new Intent(getApplicationContext(), Checkout1Activity.class));
            }
            break;

            case R.id.menu: {
                initiatePopupMenu();
            }
            break;
        }
    }

    /**
     * Builds a new popup Dialog on every menu tap and wires each row's click; the whole body sits
     * in one try, so a failure while inflating or finding a view is only logged and no menu
     * appears.
     */
    private void initiatePopupMenu() {

        try {
            final Dialog popupWindow = new Dialog(this);
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater.inflate(R.layout.popup_menu, null);

            popupWindow.setCanceledOnTouchOutside(true);
            popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // x and y are pixel offsets from the corner chosen by gravity: 10 from the side and
            // 100 from the top, at top-start for store code 2 and top-end otherwise.
            WindowManager.LayoutParams wmlp = popupWindow.getWindow().getAttributes();
            wmlp.x = 10;
            wmlp.y = 100;
            if (PreferencesServices.getInstance().getStoreCode() == 2) {
                wmlp.gravity = Gravity.TOP | Gravity.START;
            } else {
                wmlp.gravity = Gravity.TOP | Gravity.END;
            }

            popupWindow.setContentView(popupView);
            popupWindow.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The dialog is shown before its rows are looked up; the lookups use popupView, which
            // the dialog now displays.
            popupWindow.show();

            LinearLayout popup_element = (LinearLayout) popupView.findViewById(R.id.popup_element);
            if (PreferencesServices.getInstance().getStoreCode() == 2) {
                popup_element.setBackgroundResource(R.drawable.menubgar);
            } else {
                popup_element.setBackgroundResource(R.drawable.menubg);
            }


            LinearLayout llLogin = (LinearLayout) popupView.findViewById(R.id.llLogin);
            LinearLayout llMyOrder = (LinearLayout) popupView.findViewById(R.id.llMyOrder);
            LinearLayout llMyWishlist = (LinearLayout) popupView.findViewById(R.id.llMyWishlist);
            LinearLayout llCreditAmount = (LinearLayout) popupView.findViewById(R.id.llCreditAmount);
            LinearLayout llChat = (LinearLayout) popupView.findViewById(R.id.llChat);
            LinearLayout llCallUs = (LinearLayout) popupView.findViewById(R.id.llCallUs);
            LinearLayout llLanguage = (LinearLayout) popupView.findViewById(R.id.llLanguage);
            LinearLayout llCountry = (LinearLayout) popupView.findViewById(R.id.llCountry);
            LinearLayout llConditionUse = (LinearLayout) popupView.findViewById(R.id.llConditionUse);
            LinearLayout llSignOut = (LinearLayout) popupView.findViewById(R.id.llSignOut);

            TextView txtSignIn = (TextView) popupView.findViewById(R.id.txtSignIn);
            TextView txtMyOrder = (TextView) popupView.findViewById(R.id.txtMyOrder);
            TextView txtMyWishlist = (TextView) popupView.findViewById(R.id.txtMyWishlist);
            TextView txtChat = (TextView) popupView.findViewById(R.id.txtChat);
            TextView txtCallUs = (TextView) popupView.findViewById(R.id.txtCallUs);
            TextView txtLanguage = (TextView) popupView.findViewById(R.id.txtLanguage);
            ImageView imgCountry = (ImageView) popupView.findViewById(R.id.imgCountry);
            TextView txtCountry = (TextView) popupView.findViewById(R.id.txtCountry);
            TextView txtConditionUse = (TextView) popupView.findViewById(R.id.txtConditionUse);
            TextView txtSignOut = (TextView) popupView.findViewById(R.id.txtSignOut);

            txtSignIn.setTypeface(SplashActivity.fontRegular);
            txtMyOrder.setTypeface(SplashActivity.fontRegular);
            txtMyWishlist.setTypeface(SplashActivity.fontRegular);
            txtChat.setTypeface(SplashActivity.fontRegular);
            txtCallUs.setTypeface(SplashActivity.fontRegular);
            txtLanguage.setTypeface(SplashActivity.fontRegular);
            txtCountry.setTypeface(SplashActivity.fontRegular);
            txtConditionUse.setTypeface(SplashActivity.fontRegular);
            txtSignOut.setTypeface(SplashActivity.fontRegular);

            // Logged out hides the sign-out row and keeps the sign-in label; logged in swaps the
            // label to the my-account text, which the login row's click compares against.
            if (!PreferencesServices.getInstance().getLoginstatus()) {
                llSignOut.setVisibility(View.GONE);
            } else {
                txtSignIn.setText(getString(R.string.my_account));
            }
            // Country index 0 and 1 get their own flags and any other value gets the third;
            // showPopupCountry ticks rows by the same mapping and its row handlers store 0, 1 or
            // 2.
            if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
                imgCountry.setImageResource(R.drawable.uaeflag);
            } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
                imgCountry.setImageResource(R.drawable.quatar);
            } else {
                imgCountry.setImageResource(R.drawable.oman);
            }

            // The credit row shows only when a user id is stored and the pride flag is exactly
            // "1"; for example a flag of "0" or null hides it.
            if (PreferencesServices.getInstance().getUserid() != null && !PreferencesServices.getInstance().getUserid().isEmpty() &&
                    PreferencesServices.getInstance().getIsPride() != null && !PreferencesServices.getInstance().getIsPride().isEmpty() &&
                    PreferencesServices.getInstance().getIsPride().equals("1")) {
                llCreditAmount.setVisibility(View.VISIBLE);
            } else {
                llCreditAmount.setVisibility(View.GONE);
            }

            llCreditAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    Intent i = new Intent(getApplicationContext(), PrideCreditActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });
            llLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A label still equal to the sign-in text means the user is logged out, since
                    // a logged-in user's label was replaced above; that path asks for
                    // READ_PHONE_STATE and opens LoginActivity whether it is granted or denied,
                    // while a logged-in user goes to MyAccountActivity.
                    if (txtSignIn.getText().equals(getString(R.string.sign_in))) {
                        askCompactPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionResult() {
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
                    popupWindow.dismiss();
                    // A logged-out user is sent to LoginActivity tagged with isFrom "myorder"
                    // after the phone-state permission prompt, whatever its outcome; a logged-in
                    // user opens MyOrderActivity directly.
                    if (!PreferencesServices.getInstance().getLoginstatus()) {
                        askCompactPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", "myorder"));
                            }

                            @Override
                            public void permissionDenied() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", "myorder"));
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
                    // Same pattern as the orders row, with isFrom "mywishlist" for logged-out
                    // users and MyWishlistActivity for logged-in ones.
                    if (!PreferencesServices.getInstance().getLoginstatus()) {
                        askCompactPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionResult() {
                            @Override
                            public void permissionGranted() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", "mywishlist"));
                            }

                            @Override
                            public void permissionDenied() {
                                popupWindow.dismiss();
                                startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", "mywishlist"));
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
                    // A logged-in user is identified to the chat SDK by the stored name and mobile
                    // and the chat screen opens at once; a guest instead gets a pre-chat form
                    // requiring an editable name, phone and message, and a tracking event is sent
                    // after the chat starts.
                    if (PreferencesServices.getInstance().getLoginstatus()) {
                        ZopimChat.setVisitorInfo(new VisitorInfo.Builder()
                                .name(PreferencesServices.getInstance().getUserName())
                                .phoneNumber(PreferencesServices.getInstance().getMobile())
                                .build());
                        startActivity(new Intent(SearchProductActivity.this, ZopimChatActivity.class));

                    } else {
                        PreChatForm preChatForm = new PreChatForm.Builder()
                                .name(PreChatForm.Field.REQUIRED_EDITABLE)
                                .phoneNumber(PreChatForm.Field.REQUIRED_EDITABLE)
                                .message(PreChatForm.Field.REQUIRED_EDITABLE)
                                .build();
                        ZopimChat.SessionConfig config = new
                                ZopimChat.SessionConfig().preChatForm(preChatForm);
                        ZopimChatActivity.startActivity(SearchProductActivity.this, config);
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
            // Dismisses the menu before opening the country picker so only one dialog is on
            // screen.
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
                    // Sign-out is confirmed in a dialog that cannot be cancelled by back or
                    // outside touch.
                    new AlertDialog.Builder(SearchProductActivity.this)
                            .setTitle(getResources().getString(R.string.sign_out) + "?")
                            .setMessage(R.string.sign_out_click)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Clears the stored user id, login flag, cart count, user
                                    // name, cart id and cart key, and resets the badge, before
                                    // fetching a guest cart.
                                    PreferencesServices.getInstance().setUserid("");
                                    PreferencesServices.getInstance().setLoginstatus(false);
                                    PreferencesServices.getInstance().setCartcount("0");
                                    PreferencesServices.getInstance().setUserName("");
                                    PreferencesServices.getInstance().setCartid("");
                                    PreferencesServices.getInstance().setCartKey("");
                                    count.setText("0");

                                    dialog.dismiss();
                                    Toast.makeText(getApplicationContext(), R.string.signout_sucess, Toast.LENGTH_SHORT).show();
                                    // Runs after the cart id and key were cleared, so its request
                                    // carries the cleared values and the reply's cart id and key
                                    // are stored in their place.
                                    getGuestCartData();
                                }
                            })

                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Country picker: ticks the current selection, and each row stores its country index, blanks
     * cached home content and the cart id and key, then restarts the app at HomeActivity.
     */
    private void showPopupCountry() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_country);

        RelativeLayout rlUAE = (RelativeLayout) dialog.findViewById(R.id.rlUAE);
        RelativeLayout rlQuatar = (RelativeLayout) dialog.findViewById(R.id.rlQuatar);
        RelativeLayout rlOman = (RelativeLayout) dialog.findViewById(R.id.rlOman);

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

        // Index 0 ticks the first row, 1 the second, and any other value the third, matching the
        // flag choice in the popup menu.
        if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
            tick1.setImageResource(R.drawable.tick);
        } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
            tick2.setImageResource(R.drawable.tick);
        } else {
            tick3.setImageResource(R.drawable.tick);
        }

        // The first row stores index 0; the tick images are updated before the dialog closes.
        rlUAE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tick1.setImageResource(R.drawable.wishlist_grey);
                tick2.setImageResource(android.R.color.transparent);
                tick3.setImageResource(android.R.color.transparent);
                PreferencesServices.getInstance().setSelectedCountry(0);
                dialog.dismiss();

                // Blanks the cached home slider, categories, brands, drawer menu and product
                // sections saved under the previous selection, so none of them remain in
                // preferences after the switch.
                PreferencesServices.getInstance().setHomeSlider("");
                PreferencesServices.getInstance().setHomeCategory("");
                PreferencesServices.getInstance().setHomeBrands("");
                PreferencesServices.getInstance().setDrawerMenu("");

                PreferencesServices.getInstance().setTopSeller("");
                PreferencesServices.getInstance().setNewTrendy("");
                PreferencesServices.getInstance().setHomeValueBundle("");

                // The cart id and key are cleared as well, so no cart from the previous selection
                // is reused.
                PreferencesServices.getInstance().setCartid("");
                PreferencesServices.getInstance().setCartKey("");
                // NEW_TASK with CLEAR_TASK finishes every activity in the current task, this one
                // included, and starts HomeActivity as the new root.
                startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
        // Same steps as the first row, storing index 1.
        rlQuatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tick1.setImageResource(android.R.color.transparent);
                tick2.setImageResource(R.drawable.wishlist_grey);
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
        // Same steps as the first row, storing index 2.
        rlOman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tick1.setImageResource(android.R.color.transparent);
                tick2.setImageResource(android.R.color.transparent);
                tick3.setImageResource(R.drawable.wishlist_grey);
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

    /**
     * Both SearchView callbacks return true, consuming the event without acting; searching on this
     * screen runs through the EditText listeners.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        return true;
    }

    /**
     * Acts only on the keyboard's search action; the typed keyword is saved to recent searches,
     * logged and opened as a search result.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

            try {
                String keyword = search_product_searchview.getText().toString();
                // Clearing the field runs onTextChanged synchronously with empty text, which
                // cancels any pending suggestion request and redraws the recent list before the
                // keyword is saved; that is why the list is reloaded again after saving.
                search_product_searchview.setText("");
                SearchSuggestionProductModel searchSuggestionProductModel = new SearchSuggestionProductModel();
                // The typed keyword is stored with the product flag set to false and only its name
                // filled in.
                searchSuggestionProductModel.setProduct(false);
                searchSuggestionProductModel.setName(keyword);
                RecentSearchManageUtils.saveRecentSearches(SearchProductActivity.this, searchSuggestionProductModel);
                recentSearchList.clear();
                recentSearchList = RecentSearchManageUtils.getRecentSearchFromSession(SearchProductActivity.this);

                if (recentSearchList.size() == 0) {
                    tx_search_clear_all.setVisibility(View.GONE);
                } else {
                    tx_search_clear_all.setVisibility(View.VISIBLE);
                }

                // Redraws the recent list so the newly saved keyword appears while the field is
                // empty.
                initRecentView();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, keyword);
                mFirebaseAnalytics.logEvent("Search_Product", bundle);
                startActivity(new Intent(getApplicationContext(), DrawerClickActivity.class).putExtra("id", "").putExtra("name", keyword).putExtra("isPage", "Normal"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returning true consumes the search action; any other action id returns false so the
            // default editor handling still runs.
            return true;
        }

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Decides what the list shows from the text length: zero shows recent searches, one shows an
     * empty list with no request, two or more shows the spinner and requests suggestions. For
     * example typing "t" empties the list, "tv" requests suggestions for "tv", and deleting back
     * to "" restores the recent searches.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Updated before any branch runs, so adapters built here and in later network callbacks
        // receive the text as it is now.
        searchKeyword = s.toString();

        try {
            if (s.toString().length() > 0) {
                if (s.toString().length() > 1) {
                    // The spinner takes the place of the clear icon until the suggestion response
                    // or error arrives.
                    progress_bar_search_product.setVisibility(View.VISIBLE);
                    clear_icon.setVisibility(View.INVISIBLE);
                    searchDropDownData(s.toString());
                } else {
                    // As for an empty field, a request still in flight must not fill the list.
                    if (stringRequestSearch != null) {
                        stringRequestSearch.cancel();
                    }
                    progress_bar_search_product.setVisibility(View.INVISIBLE);
                    clear_icon.setVisibility(View.VISIBLE);
                    // The Handler is created on the UI thread, so the title is hidden there 100 ms
                    // later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            title_layout.setVisibility(View.GONE);
                        }
                    }, 100);
                    // An adapter over an empty list leaves a one-character search showing no
                    // items.
                    recentSearchProductAdapter = new RecentSearchProductAdapter(this, new ArrayList<SearchSuggestionProductModel>(), searchKeyword);
                    recylerview_recent_search_item.setAdapter(recentSearchProductAdapter);
                    recentSearchProductAdapter.setonRecentSearchItemListener(onRecentSearchItemListener);
                }
            } else {
                // An emptied field also cancels the pending suggestion request and hides the
                // spinner before the recent list is restored.
                if (stringRequestSearch != null) {
                    stringRequestSearch.cancel();
                }
                progress_bar_search_product.setVisibility(View.INVISIBLE);
                clear_icon.setVisibility(View.VISIBLE);

                // Reloading from the session each time the field empties brings in any search
                // saved while it held text.
                recentSearchList.clear();
                recentSearchList = RecentSearchManageUtils.getRecentSearchFromSession(this);
                if (recentSearchList.size() == 0) {
                    tx_search_clear_all.setVisibility(View.GONE);
                } else {
                    tx_search_clear_all.setVisibility(View.VISIBLE);
                }
                initRecentView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    /**
     * Posts the search text and the country store code, parses the returned suggestions and binds
     * them; on any failure the list ends up empty. Only one such request is kept in flight at a
     * time.
     */
    private void searchDropDownData(final String search) {

        // Cancelling the previous request keeps a response for older text from replacing the list,
        // since Volley does not deliver responses for cancelled requests.
        if (stringRequestSearch != null) {
            stringRequestSearch.cancel();
        }

        Log.e("URL", "https://www.store.example/api1/searchSuggestion.php?");
        // The form fields come from getParams below, which Volley reads when it sends this POST.
        stringRequestSearch = new StringRequest(Request.Method.POST, "https://www.store.example/api1/searchSuggestion.php?", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("search", response);
                // Hides the spinner that onTextChanged showed and brings back the clear icon.
                progress_bar_search_product.setVisibility(View.GONE);
                clear_icon.setVisibility(View.VISIBLE);

                List<SearchSuggestionProductModel> searchSuggestionProductModels = new ArrayList<SearchSuggestionProductModel>();

                boolean isSuccessStatus = false;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The "success" value is compared to "true" ignoring case; a missing key
                    // throws JSONException, which is caught and leaves the status false.
                    if (jsonObject.getString("success").equalsIgnoreCase("true")) {

                        JSONArray jsonArray = jsonObject.getJSONArray("products");
                        Log.e(search, jsonArray.length() + "");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject singleProduct = jsonArray.getJSONObject(i);

                            SearchSuggestionProductModel searchSuggestionProductModel = new SearchSuggestionProductModel();
                            // name, num_results and updated_at are read as strings; a missing key
                            // in any item throws, abandoning the partly built list and leaving the
                            // status false.
                            searchSuggestionProductModel.setName(singleProduct.getString("name"));
                            searchSuggestionProductModel.setNumResults(singleProduct.getString("num_results"));
                            searchSuggestionProductModel.setUpdatedAt(singleProduct.getString("updated_at"));

                            searchSuggestionProductModels.add(searchSuggestionProductModel);

                        }


                        // Set only after every product parsed, so a failure anywhere above sends
                        // the code to the empty-list branch.
                        isSuccessStatus = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Every outcome ends the same way: the title is hidden and a new adapter is bound
                // with the parsed or empty list, the current searchKeyword and the shared
                // listener. For example a successful reply with zero products binds an empty
                // adapter.
                if (isSuccessStatus) {
                    if (searchSuggestionProductModels.isEmpty()) {
                        title_layout.setVisibility(View.GONE);
                        recentSearchProductAdapter = new RecentSearchProductAdapter(SearchProductActivity.this, searchSuggestionProductModels, searchKeyword);
                        recylerview_recent_search_item.setAdapter(recentSearchProductAdapter);
                        recentSearchProductAdapter.setonRecentSearchItemListener(onRecentSearchItemListener);
                    } else {
                        title_layout.setVisibility(View.GONE);
                        recentSearchProductAdapter = new RecentSearchProductAdapter(SearchProductActivity.this, searchSuggestionProductModels, searchKeyword);
                        recylerview_recent_search_item.setAdapter(recentSearchProductAdapter);

                        recentSearchProductAdapter.setonRecentSearchItemListener(onRecentSearchItemListener);
                    }

                } else {
                    title_layout.setVisibility(View.GONE);
                    recentSearchProductAdapter = new RecentSearchProductAdapter(SearchProductActivity.this, new ArrayList<SearchSuggestionProductModel>(), searchKeyword);
                    recylerview_recent_search_item.setAdapter(recentSearchProductAdapter);
                    recentSearchProductAdapter.setonRecentSearchItemListener(onRecentSearchItemListener);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Picks the toast text by the Volley error subclass, then empties the list the
                // same way a failed response does.
                String msg = null;
                if (error instanceof NetworkError) {
                    msg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    msg = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    msg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    msg = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    msg = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    msg = "Connection TimeOut! Please check your internet connection.";
                }

                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                title_layout.setVisibility(View.GONE);
                recentSearchProductAdapter = new RecentSearchProductAdapter(SearchProductActivity.this, new ArrayList<SearchSuggestionProductModel>(), searchKeyword);
                recylerview_recent_search_item.setAdapter(recentSearchProductAdapter);
                recentSearchProductAdapter.setonRecentSearchItemListener(onRecentSearchItemListener);
            }
        }) {
            // "value" carries the text captured when this request was created, not the later
            // contents of the field; "lang" carries the country store code from preferences.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("value", search);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Search", params.toString());
                return params;
            }
        };
        // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequestSearch.setRetryPolicy(policy);
        // The application's shared queue sends the request; Volley delivers its callbacks on the
        // main thread, so they can update the views directly.
        requestQueueSearch = EmaxApplication.getInstance().getRequestQueue();
        requestQueueSearch.add(stringRequestSearch);

    }

    /**
     * Fetches the guest cart after sign-out by posting the stored cart id, key and country store
     * code, then updates the badge and stores the returned cart id and key.
     */
    private void getGuestCartData() {

        Log.e("URL", "https://www.store.example/api1/guestcart.php?");
        StringRequest stringRequestCart = new StringRequest(Request.Method.POST, "https://www.store.example/api1/guestcart.php?", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Guest Cart", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Unlike the suggestion reply, "success" must equal "true" exactly; the badge
                    // becomes the number of products, for example three products give "3", and any
                    // other reply gives "0".
                    if (jsonObject.getString("success").equals("true")) {
                        // Reading "products" as a string and parsing it works whether the reply
                        // holds a JSON array or a string containing one.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("products"));
                        Log.e("Guest Cart", jsonArray.length() + "");
                        PreferencesServices.getInstance().setCartcount("" + jsonArray.length());
                        count.setText("" + jsonArray.length());
                    } else {
                        PreferencesServices.getInstance().setCartcount("0");
                        count.setText("0");
                    }
                    // The cart id and key are stored after either branch; if either key is missing
                    // the exception is caught after the badge has already been set.
                    PreferencesServices.getInstance().setCartid(jsonObject.getString("cartid"));
                    PreferencesServices.getInstance().setCartKey(jsonObject.getString("key"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Errors are ignored, so the badge keeps the "0" set during sign-out.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            // Read when the request is sent, so it uses the cart id and key stored at that moment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("cartid", PreferencesServices.getInstance().getCartId());
                params.put("key", PreferencesServices.getInstance().getCartKey());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Guest Cart", params.toString());
                return params;
            }
        };
        // Same timeout and retry settings as the suggestion request.
        RetryPolicy policy = new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequestCart.setRetryPolicy(policy);
        EmaxApplication.getInstance().getRequestQueue().add(stringRequestCart);
    }

    /**
     * Shows the recent-search title and list. Code that replaces recentSearchList calls
     * this afterwards, so the new list reaches a newly built adapter.
     */
    private void initRecentView() {

        // The title that every suggestion path hides is shown again here, so the header comes back
        // whenever the recent list is drawn.
        title_layout.setVisibility(View.VISIBLE);
        recentSearchProductAdapter = new RecentSearchProductAdapter(this, recentSearchList, searchKeyword);
        recylerview_recent_search_item.setAdapter(recentSearchProductAdapter);
        recentSearchProductAdapter.setonRecentSearchItemListener(onRecentSearchItemListener);


    }

}
