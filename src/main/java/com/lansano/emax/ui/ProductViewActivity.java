/*
 * Shows one product's detail page and lets the user add it to the cart or wishlist or share it.
 * Every onResume posts the intent's product id, SKU and type to the product endpoint, parses the
 * reply into lists and fills the slider, prices, options, bundle rows and store button. A good
 * load then chains requests: simple products fetch warranty and swap options before the review,
 * other types go straight to the review, and each path ends in the related-products request.
 * Buttons read the first parsed product and the option ids kept in fields.
 */
package com.lansano.emax.ui;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.adapter.NewTrendyAdapter;
import com.lansano.emax.adapter.ProductViewSlider;
import com.lansano.emax.marshmallowpermissions.ActivityManagePermission;
import com.lansano.emax.marshmallowpermissions.PermissionResult;
import com.lansano.emax.model.ProductViewPager;
import com.lansano.emax.ui.pride.PrideCreditActivity;
import com.squareup.picasso.Picasso;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Extends ActivityManagePermission, whose askCompactPermissions the menu uses before opening
 * login. The activity is its own click listener, so onClick dispatches on the view id for every
 * header and action view registered in onCreate.
 */
public class ProductViewActivity extends ActivityManagePermission implements View.OnClickListener {

    /**
     * One progress dialog shared by every blocking request: the product load, the cart adds and
     * the wishlist toggle. onCreate makes it non-cancelable, so only hidepDialog, called by each
     * handler, closes it, and whichever of those requests finishes first closes it for all of
     * them.
     */
    private ProgressDialog pDialog;
    /**
     * Views bound in onCreate. txtHeader and txtProductName both show the product name.
     * txtRegularPrice is the price label, which onCreate may set for bundles and the load may
     * replace. txtOldPrice is drawn struck through and is hidden when it equals the current price.
     */
    private TextView txtHeader, txtBuyNow, txtAddBundle, txtProductName, txtRegularPrice, txtPrice,
            txtOldPrice, txtSmart, txtSmartPrice, txtSmartDesc, txtColor, txtCapacity, txtViewMore,
            txtSmartPay, txtRecommended, txtRelated, txtMostViewed, txtRecommendedBundle, txtAddCart,
            txtModel, txtModelValue, txtSku, txtSkuValue, txtErrow, textSmart, txtPay;
    /**
     * Four horizontal lists. Each gets its own layout manager in onCreate and a new
     * NewTrendyAdapter whenever getRelatedData succeeds with entries for it.
     */
    private RecyclerView recycleRecommended, recycleRelated, recycleMostViewed, recycleRecommendedBundle;
    /**
     * llFullView and llBottom stay hidden until a product load succeeds. llSubProduct is emptied
     * and refilled with one inflated row per sub-product on each load. llSmartPayPrice turns
     * INVISIBLE rather than GONE, so its space remains.
     */
    private LinearLayout llAttribute, llFullView, llWaranty, llSwap, llSmartPay, llSubProduct, llBottom,
            llSmartPayPrice;
    /**
     * Wrappers for the four related sections. onCreate hides them, and only a successful related
     * response that carries entries shows them.
     */
    private RelativeLayout rlRecommended, rlRelated, rlMostViewed, rlRecommendedBundle;
    /**
     * Intent extras that identify the product. pId and pSku go into the product, cart, wishlist
     * and related requests. pType goes into the product request and is compared to "bundle" in
     * onCreate.
     */
    private String pId, pSku, pType;
    private ImageButton back, menu, cart, search;
    /**
     * imvWishlist shows the plain or red icon matching isWishlist. imgClickCollect appears only
     * when the product reply lists stores.
     */
    private ImageView imvWishlist, imvShare, imgClickCollect;
    /**
     * Whether the product is in the user's wishlist. It is set from the reply's wishlist field on
     * every load and flipped after a confirmed toggle. addWishlist reads it to choose between the
     * add and remove endpoints.
     */
    private boolean isWishlist = false;
    /**
     * Cart badge. onResume copies the stored count into it, each successful add can raise it by
     * one, and sign-out sets it to 0.
     */
    private TextView count;
    private AutoScrollViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private CircleIndicator indicator;
    /**
     * Created as new lists at the start of getProductViewData. Only element 0 of listProduct is
     * ever read, by the page and by the buttons. listSubProduct feeds the bundle rows and the
     * bundle cart requests, and listStore feeds the store popup.
     */
    private ArrayList<HashMap<String, String>> listProduct, listSubProduct, listStore;
    /**
     * getRelatedData recreates the four related lists, and getProductOptions recreates listWaranty
     * and listSwap. Each does this before sending its request, and the matching response handler
     * fills the lists.
     */
    private ArrayList<HashMap<String, String>> listRecommended, listRelated, listMostViewed, listRecommendedBundle, listWaranty, listSwap;
    /**
     * opId1/opValue1 hold the warranty option id and the chosen value; opId2/opValue2 hold the
     * swap pair. All four start as "0" and are sent that way by the simple cart requests if
     * options never load. review holds the review request's result for the view-more page. stock
     * and isPush come from the intent and may be null.
     */
    private String opId1 = "0", opValue1 = "0", opId2 = "0", opValue2 = "0", review = "0", stock = "", isPush = "";
    /**
     * Option id and value slots for a bundle's first four sub-products. The bundle cart methods
     * fill them just before each request. A slot with no matching sub-product keeps its empty
     * default or whatever an earlier bundle add wrote.
     */
    private String opid1 = "", opid2 = "", opid3 = "", opid4 = "",
            opvalue1 = "", opvalue2 = "", opvalue3 = "", opvalue4 = "";
    /**
     * Radio groups rebuilt on every options response. Each button's view id is the numeric option
     * id from the reply.
     */
    private RadioGroup rdoWaranty, rdoSwap;
    private HtmlTextView txtDescription;
    /**
     * Renders the product's HTML description; onCreate enables JavaScript for it.
     */
    private WebView webDescription;
    /**
     * Heading plus five lines for the same-day shipping text. Line n shows entry n-1 of the
     * reply's sameday_shipping_text array, and only the first line is colored red.
     */
    private TextView text_heading, text_sen_one, text_sen_two, text_sen_three, text_sen_four, text_sen_five;
    /**
     * Markers paired with the five same-day lines; each is shown or hidden together with its line.
     */
    private TextView txtErrow_sen_one, txtErrow_sen_two, txtErrow_sen_three, txtErrow_sen_four, txtErrow_sen_five;
    private RelativeLayout layout_same_day;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * 1 by default, set to 2 when the stored store code is 2. startWebViewPage maps 2 to the "ae"
     * language value and anything else to "u1".
     */
    private int languageCode = 1;
    private TextView txtOutOfStock;
    /**
     * The stored country store code, re-read before prices are formatted. s001/s002 prefix prices
     * with AED, s005/s006 with QAR and s003/s004 with OMR. Any other code leaves the price texts
     * untouched.
     */
    private String countryCode = "";
    /**
     * Custom option texts from the product reply, one per array entry. They are passed through
     * setImage even though they are labels. The first fills txtColor and the second fills
     * txtCapacity.
     */
    private ArrayList<ProductViewPager> customOptions;
    /**
     * Slider pages for the product. The list is re-created for each product in the products array,
     * so after parsing it holds the pages of the last product listed. startDefaultPage reads its
     * first page.
     */
    private ArrayList<ProductViewPager> sliderImages;

    /**
     * Binds views, sets typefaces and click listeners, and hides every section that depends on
     * server data. Nothing is fetched here: onResume, which runs after every onCreate and on each
     * return to the page, calls getProductViewData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-cancelable, so a back press or an outside tap cannot close it while a request is
        // pending; only hidepDialog closes it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Must run before any PreferencesServices.getInstance() call below and in the handlers.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_product_view);
        // Analytics instance used to log the sub-product Product_View event and the Wishlist
        // event.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Read intent extras
        pId = getIntent().getStringExtra("productid");
        pSku = getIntent().getStringExtra("sku");
        // The type extra is compared with equalsIgnoreCase below, so callers must put it in the
        // intent. stock and is_push may be absent, because the code that reads them checks for
        // null.
        pType = getIntent().getStringExtra("type");
        stock = getIntent().getStringExtra("stock");
        isPush = getIntent().getStringExtra("is_push");

        // Define LinearLayout
        llAttribute = (LinearLayout) findViewById(R.id.llAttribute);
        llFullView = (LinearLayout) findViewById(R.id.llFullView);
        llWaranty = (LinearLayout) findViewById(R.id.llWaranty);
        llSwap = (LinearLayout) findViewById(R.id.llSwap);
        llSmartPay = (LinearLayout) findViewById(R.id.llSmartPay);
        llSubProduct = (LinearLayout) findViewById(R.id.llSubProduct);
        llBottom = (LinearLayout) findViewById(R.id.llBottom);
        llSmartPayPrice = (LinearLayout) findViewById(R.id.llSmartPayPrice);

        // Define RelativeLayout
        rlRecommended = (RelativeLayout) findViewById(R.id.rlRecommended);
        rlRelated = (RelativeLayout) findViewById(R.id.rlRelated);
        rlMostViewed = (RelativeLayout) findViewById(R.id.rlMostViewed);
        rlRecommendedBundle = (RelativeLayout) findViewById(R.id.rlRecommendedBundle);

        // Define ImageButton
        back = (ImageButton) findViewById(R.id.back);
        menu = (ImageButton) findViewById(R.id.menu);
        cart = (ImageButton) findViewById(R.id.cart);
        search = (ImageButton) findViewById(R.id.search);

        // Define ImageView
        imvWishlist = (ImageView) findViewById(R.id.imvWishlist);
        imvShare = (ImageView) findViewById(R.id.imvShare);
        imgClickCollect = (ImageView) findViewById(R.id.imgClickCollect);

        // Define TextView
        count = (TextView) findViewById(R.id.count);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtBuyNow = (TextView) findViewById(R.id.txtBuyNow);
        txtAddBundle = (TextView) findViewById(R.id.txtAddBundle);
        txtProductName = (TextView) findViewById(R.id.txtProductName);
        txtRegularPrice = (TextView) findViewById(R.id.txtRegularPrice);
        txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtOldPrice = (TextView) findViewById(R.id.txtOldPrice);
        // ORs the strike-through bit into the existing flags, so any paint flags set by the layout
        // stay on.
        txtOldPrice.setPaintFlags(txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtSmart = (TextView) findViewById(R.id.txtSmart);
        txtSmartPrice = (TextView) findViewById(R.id.txtSmartPrice);
        txtSmartDesc = (TextView) findViewById(R.id.txtSmartDesc);
        txtColor = (TextView) findViewById(R.id.txtColor);
        txtCapacity = (TextView) findViewById(R.id.txtCapacity);
        txtDescription = (HtmlTextView) findViewById(R.id.txtDescription);
        webDescription = (WebView) findViewById(R.id.webDescription);
        txtViewMore = (TextView) findViewById(R.id.txtViewMore);
        txtSmartPay = (TextView) findViewById(R.id.txtSmartPay);
        txtRecommended = (TextView) findViewById(R.id.txtRecommended);
        txtRelated = (TextView) findViewById(R.id.txtRelated);
        txtMostViewed = (TextView) findViewById(R.id.txtMostViewed);
        txtRecommendedBundle = (TextView) findViewById(R.id.txtRecommendedBundle);
        txtAddCart = (TextView) findViewById(R.id.txtAddCart);
        txtModel = (TextView) findViewById(R.id.txtModel);
        txtModelValue = (TextView) findViewById(R.id.txtModelValue);
        txtSku = (TextView) findViewById(R.id.txtSku);
        txtSkuValue = (TextView) findViewById(R.id.txtSkuValue);
        txtErrow = (TextView) findViewById(R.id.txtErrow);
        textSmart = (TextView) findViewById(R.id.textSmart);
        txtPay = (TextView) findViewById(R.id.txtPay);
        txtOutOfStock = (TextView) findViewById(R.id.txtOutOfStock);
        // The pager and its indicator get an adapter only after a successful product load.
        viewPager = (AutoScrollViewPager) findViewById(R.id.pager);
        indicator = (CircleIndicator) findViewById(R.id.indicator);

        rdoWaranty = (RadioGroup) findViewById(R.id.rdoWaranty);
        rdoSwap = (RadioGroup) findViewById(R.id.rdoSwap);

        text_heading = (TextView) findViewById(R.id.text_heading);
        text_sen_one = (TextView) findViewById(R.id.text_sen_one);
        text_sen_two = (TextView) findViewById(R.id.text_sen_two);
        text_sen_three = (TextView) findViewById(R.id.text_sen_three);
        text_sen_four = (TextView) findViewById(R.id.text_sen_four);
        text_sen_five = (TextView) findViewById(R.id.text_sen_five);

        txtErrow_sen_one = (TextView) findViewById(R.id.txtErrow_sen_one);
        txtErrow_sen_two = (TextView) findViewById(R.id.txtErrow_sen_two);
        txtErrow_sen_three = (TextView) findViewById(R.id.txtErrow_sen_three);
        txtErrow_sen_four = (TextView) findViewById(R.id.txtErrow_sen_four);
        txtErrow_sen_five = (TextView) findViewById(R.id.txtErrow_sen_five);

        layout_same_day = (RelativeLayout) findViewById(R.id.layout_same_day);

        // Define RecyclerView
        recycleRecommended = (RecyclerView) findViewById(R.id.recycleRecommended);
        recycleRelated = (RecyclerView) findViewById(R.id.recycleRelated);
        recycleMostViewed = (RecyclerView) findViewById(R.id.recycleMostViewed);
        recycleRecommendedBundle = (RecyclerView) findViewById(R.id.recycleRecommendedBundle);
        // One manager per list, because a RecyclerView LayoutManager can be attached to only one
        // RecyclerView at a time; sharing one would throw.
        LinearLayoutManager HorizontalLayout = new LinearLayoutManager(ProductViewActivity.this, LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager HorizontalLayout1 = new LinearLayoutManager(ProductViewActivity.this, LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager HorizontalLayout2 = new LinearLayoutManager(ProductViewActivity.this, LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager HorizontalLayout3 = new LinearLayoutManager(ProductViewActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recycleRecommended.setLayoutManager(HorizontalLayout);
        recycleRelated.setLayoutManager(HorizontalLayout1);
        recycleMostViewed.setLayoutManager(HorizontalLayout2);
        recycleRecommendedBundle.setLayoutManager(HorizontalLayout3);

        // Enable JavaScript
        webDescription.getSettings().setJavaScriptEnabled(true);

        //set fonts
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtBuyNow.setTypeface(SplashActivity.fontRegular);
        txtAddBundle.setTypeface(SplashActivity.fontRegular);
        txtAddCart.setTypeface(SplashActivity.fontRegular);
        txtProductName.setTypeface(SplashActivity.fontBold);
        txtRegularPrice.setTypeface(SplashActivity.fontRegular);
        txtPrice.setTypeface(SplashActivity.fontBold);
        txtOldPrice.setTypeface(SplashActivity.fontBold);
        txtSmart.setTypeface(SplashActivity.fontRegular);
        txtSmartPrice.setTypeface(SplashActivity.fontBold);
        txtSmartDesc.setTypeface(SplashActivity.fontRegular);
        txtColor.setTypeface(SplashActivity.fontBold);
        txtCapacity.setTypeface(SplashActivity.fontBold);
        txtDescription.setTypeface(SplashActivity.fontRegular);
        txtViewMore.setTypeface(SplashActivity.fontRegular);
        txtSmartPay.setTypeface(SplashActivity.fontRegular);
        txtRecommended.setTypeface(SplashActivity.fontBold);
        txtRelated.setTypeface(SplashActivity.fontBold);
        txtMostViewed.setTypeface(SplashActivity.fontBold);
        txtRecommendedBundle.setTypeface(SplashActivity.fontBold);
        txtModel.setTypeface(SplashActivity.fontBold);
        txtModelValue.setTypeface(SplashActivity.fontRegular);
        txtSku.setTypeface(SplashActivity.fontBold);
        txtSkuValue.setTypeface(SplashActivity.fontRegular);
        txtErrow.setTypeface(SplashActivity.fontBold);
        textSmart.setTypeface(SplashActivity.fontBold);
        txtPay.setTypeface(SplashActivity.fontBold);
        text_heading.setTypeface(SplashActivity.fontBold);
        text_sen_one.setTypeface(SplashActivity.fontBold);
        text_sen_two.setTypeface(SplashActivity.fontBold);
        text_sen_three.setTypeface(SplashActivity.fontBold);
        text_sen_four.setTypeface(SplashActivity.fontBold);
        text_sen_five.setTypeface(SplashActivity.fontBold);

        // Data-driven sections start hidden. The product and related handlers show the ones whose
        // data arrives, so a failed load leaves only the header.
        llFullView.setVisibility(View.GONE);
        llWaranty.setVisibility(View.GONE);
        llSwap.setVisibility(View.GONE);
        llSmartPay.setVisibility(View.GONE);
        rlRecommended.setVisibility(View.GONE);
        rlRelated.setVisibility(View.GONE);
        rlMostViewed.setVisibility(View.GONE);
        rlRecommendedBundle.setVisibility(View.GONE);

        // Check Arabic
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
            languageCode = 2;
        }

        // Check BUNDLE
        if (pType.equalsIgnoreCase("bundle")) {
            txtAddBundle.setVisibility(View.GONE);
            txtModel.setVisibility(View.GONE);
            txtModelValue.setVisibility(View.GONE);
            txtRegularPrice.setText(getString(R.string.bundel_price) + "(" + getString(R.string.incl_vat) + ")");
        }

        // Set OnClickListener
        back.setOnClickListener(this);
        cart.setOnClickListener(this);
        search.setOnClickListener(this);
        menu.setOnClickListener(this);
        imvWishlist.setOnClickListener(this);
        imvShare.setOnClickListener(this);
        txtBuyNow.setOnClickListener(this);
        txtAddBundle.setOnClickListener(this);
        txtAddCart.setOnClickListener(this);
        txtViewMore.setOnClickListener(this);
        imgClickCollect.setOnClickListener(this);
    }

    /**
     * Loads the product from the product endpoint behind the blocking progress dialog. The success
     * handler parses products, custom options, sub-products, stores and same-day text. When the
     * status is true and at least one product arrived, it fills the page and starts the options or
     * review request; otherwise it hides the page body. Network errors only show a toast.
     */
    private void getProductViewData() {
        showpDialog();
        String URL = "https://www.shoply.example/api1/productview1.php?";
        Log.e("URL", URL);
        // Fresh lists on each call, so a reload after onResume replaces the earlier data instead
        // of appending to it.
        listProduct = new ArrayList<HashMap<String, String>>();
        listSubProduct = new ArrayList<HashMap<String, String>>();
        listStore = new ArrayList<HashMap<String, String>>();

        // POST with form fields taken from getParams. Volley delivers the response on the main
        // thread, so the handlers can touch views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Becomes true only after every required section parses; any JSONException
                        // before that point leaves it false.
                        boolean Status = false;
                        Log.e("Response", response);
                        try {
                            JSONObject mainObj = new JSONObject(response);

                            // JSONObject.getString turns a JSON boolean into "true" or "false", so
                            // the check passes whether the server sends the flag as a boolean or
                            // as a string.
                            String strStatus = mainObj.getString("success");
                            if (strStatus.equals("true")) {
                                // Reading the field as a string and reparsing it accepts either a
                                // nested array or a string that contains array JSON.
                                JSONArray arryProduct = new JSONArray(mainObj.getString("products"));
                                // Every key below is required. One missing key throws
                                // JSONException, which skips the rest of the parse, including
                                // stores and same-day text, and leaves Status false.
                                for (int i = 0; i < arryProduct.length(); i++) {
                                    JSONObject objProduct = arryProduct.getJSONObject(i);
                                    HashMap<String, String> mapProductInfo = new HashMap<String, String>();

                                    mapProductInfo.put("id", objProduct.getString("id"));
                                    mapProductInfo.put("sku", objProduct.getString("sku"));
                                    mapProductInfo.put("model", objProduct.getString("model"));
                                    mapProductInfo.put("url", objProduct.getString("product_url"));
                                    mapProductInfo.put("name", objProduct.getString("name"));
                                    mapProductInfo.put("smart_pay_price", objProduct.getString("smart_pay_price"));
                                    mapProductInfo.put("type", objProduct.getString("type"));
                                    mapProductInfo.put("old-price", objProduct.getString("old-price"));
                                    mapProductInfo.put("price", objProduct.getString("price"));
                                    mapProductInfo.put("description", objProduct.getString("description"));
                                    mapProductInfo.put("smart_pay", objProduct.getString("smart_pay"));
                                    mapProductInfo.put("swap", objProduct.getString("swap"));
                                    mapProductInfo.put("warrenty", objProduct.getString("warrenty"));
                                    mapProductInfo.put("wishlist", objProduct.getString("wishlist"));
                                    mapProductInfo.put("preorder", objProduct.getString("preorder"));
                                    /***********************************************
                                     * Get ImageV
                                     ******************************************/
                                    JSONArray jsonArray = objProduct.getJSONArray("small_image");
                                    sliderImages = new ArrayList<ProductViewPager>();

                                    if (jsonArray.length() >= 1) {
                                        for (int j = 0; j < jsonArray.length(); j++) {
                                            String imageUrl = jsonArray.getString(j);
                                            ProductViewPager productViewpager = new ProductViewPager();
                                            productViewpager.setImage(imageUrl);
                                            sliderImages.add(productViewpager);
                                        }
                                    } else {
                                        // An empty "small_image" array still yields one slide. Its
                                        // image string is this fixed text, so the slider always
                                        // has a page and sliderImages.get(0) always exists.
                                        ProductViewPager productViewpager = new ProductViewPager();
                                        productViewpager.setImage("Default image show");
                                        sliderImages.add(productViewpager);
                                    }
                                    // The map is added only after its images are read, so a
                                    // product whose image array fails to parse never enters
                                    // listProduct.
                                    listProduct.add(mapProductInfo);
                                }
                                /***********************************************
                                 * Get customizeOption
                                 ******************************************/
                                JSONArray customOptionArray = mainObj.getJSONArray("custom_option");
                                customOptions = new ArrayList<ProductViewPager>();

                                // With no entries, customOptions stays empty, and the load later
                                // hides the attribute row and both option labels.
                                if (customOptionArray.length() >= 1) {
                                    for (int index1 = 0; index1 < customOptionArray.length(); index1++) {
                                        String optionText = customOptionArray.getString(index1);
                                        ProductViewPager productViewPage = new ProductViewPager();
                                        productViewPage.setImage(optionText);
                                        customOptions.add(productViewPage);
                                    }
                                }
                                /***********************************************
                                 * Get sub product list
                                 ******************************************/
                                JSONArray arrrySubProduct = new JSONArray(mainObj.getString("subproducts"));
                                for (int i = 0; i < arrrySubProduct.length(); i++) {
                                    JSONObject objSubProduct = arrrySubProduct.getJSONObject(i);
                                    HashMap<String, String> mapSubProductInfo = new HashMap<String, String>();

                                    mapSubProductInfo.put("id", objSubProduct.getString("id"));
                                    mapSubProductInfo.put("name", objSubProduct.getString("name"));
                                    mapSubProductInfo.put("type", objSubProduct.getString("type"));
                                    mapSubProductInfo.put("old-price", objSubProduct.getString("old-price"));
                                    mapSubProductInfo.put("sku", objSubProduct.getString("sku"));
                                    mapSubProductInfo.put("price", objSubProduct.getString("price"));
                                    mapSubProductInfo.put("small_image", objSubProduct.getString("small_image"));
                                    mapSubProductInfo.put("description", objSubProduct.getString("description"));
                                    mapSubProductInfo.put("option_id", objSubProduct.getString("option_id"));
                                    mapSubProductInfo.put("option_value", objSubProduct.getString("option_value"));
                                    listSubProduct.add(mapSubProductInfo);
                                }
                                /***********************************************
                                 * Get store list
                                 ******************************************/
                                JSONArray arrryStore = new JSONArray(mainObj.getString("stores"));
                                for (int i = 0; i < arrryStore.length(); i++) {
                                    JSONObject objStore = arrryStore.getJSONObject(i);
                                    HashMap<String, String> mapStoreInfo = new HashMap<String, String>();

                                    mapStoreInfo.put("id", objStore.getString("id"));
                                    mapStoreInfo.put("storelocatorid", objStore.getString("storelocatorid"));
                                    mapStoreInfo.put("title", objStore.getString("title"));
                                    listStore.add(mapStoreInfo);
                                }
                                /***********************************************
                                 * Get same day text list
                                 ******************************************/
                                JSONArray jsonArray;
                                try {
                                    jsonArray = new JSONArray(mainObj.getString("sameday_shipping_text"));
                                    // Each of the five slots reads its own index. JSONArray.get
                                    // past the end throws JSONException, and that slot's catch
                                    // hides the line. For example, a three-entry array shows lines
                                    // one to three and hides lines four and five.
                                    if (jsonArray.length() > 0) {
                                        layout_same_day.setVisibility(View.VISIBLE);
                                        try {
                                            if (jsonArray.get(0) != null) {
                                                String sameDayText = jsonArray.get(0).toString();
                                                // Only the first same-day line is forced red; the
                                                // others keep the layout color.
                                                text_sen_one.setTextColor(Color.RED);
                                                text_sen_one.setVisibility(View.VISIBLE);
                                                txtErrow_sen_one.setVisibility(View.VISIBLE);
                                                text_sen_one.setText(sameDayText);
                                            } else {
                                                text_sen_one.setVisibility(View.GONE);
                                                txtErrow_sen_one.setVisibility(View.GONE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            text_sen_one.setVisibility(View.GONE);
                                            txtErrow_sen_one.setVisibility(View.GONE);
                                        }
                                        try {
                                            if (jsonArray.get(1) != null) {
                                                String sameDayText = jsonArray.get(1).toString();
                                                text_sen_two.setVisibility(View.VISIBLE);
                                                txtErrow_sen_two.setVisibility(View.VISIBLE);
                                                text_sen_two.setText(sameDayText);
                                            } else {
                                                text_sen_two.setVisibility(View.GONE);
                                                txtErrow_sen_two.setVisibility(View.GONE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            text_sen_two.setVisibility(View.GONE);
                                            txtErrow_sen_two.setVisibility(View.GONE);
                                        }
                                        try {
                                            if (jsonArray.get(2) != null) {
                                                String sameDayText = jsonArray.get(2).toString();
                                                text_sen_three.setVisibility(View.VISIBLE);
                                                txtErrow_sen_three.setVisibility(View.VISIBLE);
                                                text_sen_three.setText(sameDayText);
                                            } else {
                                                text_sen_three.setVisibility(View.GONE);
                                                txtErrow_sen_three.setVisibility(View.GONE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            text_sen_three.setVisibility(View.GONE);
                                            txtErrow_sen_three.setVisibility(View.GONE);
                                        }
                                        try {
                                            if (jsonArray.get(3) != null) {
                                                String sameDayText = jsonArray.get(3).toString();
                                                text_sen_four.setVisibility(View.VISIBLE);
                                                txtErrow_sen_four.setVisibility(View.VISIBLE);
                                                text_sen_four.setText(sameDayText);
                                            } else {
                                                text_sen_four.setVisibility(View.GONE);
                                                txtErrow_sen_four.setVisibility(View.GONE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            text_sen_four.setVisibility(View.GONE);
                                            txtErrow_sen_four.setVisibility(View.GONE);
                                        }
                                        try {
                                            if (jsonArray.get(4) != null) {
                                                String sameDayText = jsonArray.get(4).toString();
                                                text_sen_five.setVisibility(View.VISIBLE);
                                                txtErrow_sen_five.setVisibility(View.VISIBLE);
                                                text_sen_five.setText(sameDayText);
                                            } else {
                                                text_sen_five.setVisibility(View.GONE);
                                                txtErrow_sen_five.setVisibility(View.GONE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            text_sen_five.setVisibility(View.GONE);
                                            txtErrow_sen_five.setVisibility(View.GONE);
                                        }
                                    } else {
                                        layout_same_day.setVisibility(View.GONE);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    layout_same_day.setVisibility(View.GONE);
                                }
                                // Set after the same-day block, whose failures are caught above
                                // and never prevent success.
                                Status = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The toast shows the exception text, such as the name of a missing
                            // key; the page body is then hidden below.
                            Toast.makeText(getApplicationContext(), "" + e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        // An empty "products" array counts as a failed load, since the page and
                        // its buttons read the first product.
                        if (Status && !listProduct.isEmpty()) {
                            llBottom.setVisibility(View.VISIBLE);
                            llFullView.setVisibility(View.VISIBLE);
                            // Stock comes from the intent, not the reply. Exactly "false" shows
                            // the out-of-stock label; null, empty or any other value hides it.
                            if (stock != null && !stock.isEmpty()) {
                                if (stock.equals("false"))
                                    txtOutOfStock.setVisibility(View.VISIBLE);
                                else
                                    txtOutOfStock.setVisibility(View.GONE);
                            } else
                                txtOutOfStock.setVisibility(View.GONE);
                            // Call productoption API
                            if (listProduct.get(0).get("type").equalsIgnoreCase("simple")) {
                                getProductOptions(pSku);
                            } else {
                                getProductReview(pSku);
                            }
                            if (!listProduct.isEmpty()) {
                                // The adapter is built from sliderImages. The indicator is
                                // attached after setAdapter because it reads the pager's adapter.
                                // Pages advance every 4000 ms.
                                pagerAdapter = new ProductViewSlider(getApplicationContext(), sliderImages);
                                viewPager.setAdapter(pagerAdapter);
                                pagerAdapter.notifyDataSetChanged();
                                indicator.setViewPager(viewPager);
                                viewPager.setInterval(4000);
                                viewPager.startAutoScroll();

                                // Set all details after JsonParse
                                txtHeader.setText(listProduct.get(0).get("name"));
                                txtProductName.setText(listProduct.get(0).get("name"));
                                // Re-read from preferences on each load, so a country change takes
                                // effect. s005/s006 and s003/s004 also replace the price label
                                // with the plain price string, overwriting the bundle label set in
                                // onCreate.
                                countryCode = PreferencesServices.getInstance().getCountryStoreCode();
                                if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                    txtPrice.setText("AED " + listProduct.get(0).get("price"));
                                    txtOldPrice.setText("AED " + listProduct.get(0).get("old-price"));
                                    txtSmartPrice.setText("AED " + listProduct.get(0).get("smart_pay_price"));
                                } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                    txtRegularPrice.setText(getString(R.string.price_));
                                    txtPrice.setText("QAR " + listProduct.get(0).get("price"));
                                    txtOldPrice.setText("QAR " + listProduct.get(0).get("old-price"));
                                    txtSmartPrice.setText("QAR " + listProduct.get(0).get("smart_pay_price"));
                                } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                    txtRegularPrice.setText(getString(R.string.price_));
                                    txtPrice.setText("OMR " + listProduct.get(0).get("price"));
                                    txtOldPrice.setText("OMR " + listProduct.get(0).get("old-price"));
                                    txtSmartPrice.setText("OMR " + listProduct.get(0).get("smart_pay_price"));
                                }
                                // An exact text comparison that ignores case. "100" and "100" hide
                                // the old price, but "100" and "100.00" keep it visible. INVISIBLE
                                // keeps the view's space, so the layout does not shift.
                                if (listProduct.get(0).get("price").equalsIgnoreCase(listProduct.get(0).get("old-price")))
                                    txtOldPrice.setVisibility(View.INVISIBLE);
                                // Descriptions of four characters or fewer, such as "" or "<p>",
                                // count as empty and hide the web view. A longer string is loaded
                                // as HTML.
                                if (listProduct.get(0).get("description") != null && listProduct.get(0).get("description").length() > 4) {
                                    String descriptionHtml = listProduct.get(0).get("description");
                                    // With a null base URL the markup loads against about:blank,
                                    // so relative paths inside it have nothing to resolve against.
                                    webDescription.loadDataWithBaseURL(null, descriptionHtml, "text/html", "UTF-8", null);
                                } else {
                                    webDescription.setVisibility(View.GONE);
                                }
                                txtSkuValue.setText(listProduct.get(0).get("sku"));
                                txtModelValue.setText(listProduct.get(0).get("model"));
                                // A preorder value of "1" relabels the add-to-cart button; other
                                // values leave the label as it is.
                                if (listProduct.get(0).get("preorder").equalsIgnoreCase("1")) {
                                    txtAddCart.setText(R.string.preorder);
                                }
                                // Check smartPay availabe or not
                                String smartPay = listProduct.get(0).get("smart_pay");
                                // Check Wishlist
                                if (listProduct.get(0).get("wishlist").equalsIgnoreCase("false")) {
                                    imvWishlist.setImageResource(R.drawable.wishlist);
                                    isWishlist = false;
                                } else {
                                    imvWishlist.setImageResource(R.drawable.wishlistred);
                                    isWishlist = true;
                                }
                                // No options hides the attribute row and both labels. One option
                                // fills the color label and hides capacity; two options fill color
                                // and then capacity, in reply order.
                                if (customOptions.isEmpty()) {
                                    llAttribute.setVisibility(View.GONE);
                                    txtCapacity.setVisibility(View.GONE);
                                    txtColor.setVisibility(View.GONE);
                                } else {
                                    if (customOptions.size() == 1) {
                                        txtColor.setText(customOptions.get(0).getImage());
                                        txtCapacity.setVisibility(View.GONE);
                                    } else if (customOptions.size() == 2) {
                                        txtColor.setText(customOptions.get(0).getImage());
                                        txtCapacity.setText(customOptions.get(1).getImage());
                                    }
                                }
                                // Check smartPay available or not
                                if (smartPay.equalsIgnoreCase("1")) {
                                    llSmartPay.setVisibility(View.VISIBLE);
                                    llSmartPayPrice.setVisibility(View.VISIBLE);
                                } else {
                                    llSmartPay.setVisibility(View.GONE);
                                    llSmartPayPrice.setVisibility(View.INVISIBLE);
                                }
                                // Check BundelEntry
                                if (listSubProduct.isEmpty()) {
                                    llSubProduct.setVisibility(View.GONE);
                                } else {
                                    llSubProduct.setVisibility(View.VISIBLE);
                                    // Remove all old data
                                    llSubProduct.removeAllViews();
                                    // Initiate View
                                    for (int i = 0; i < listSubProduct.size(); i++) {
                                        // The row is inflated with a null parent, so its root's
                                        // layout_ attributes are ignored, and the LinearLayout
                                        // supplies default params when the row is added.
                                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View item = inflater.inflate(R.layout.row_sub_poduct, null);

                                        // Define ImageView
                                        ImageView imgProduct = (ImageView) item.findViewById(R.id.imgProduct);
                                        // Define TextView
                                        TextView txtProductName = (TextView) item.findViewById(R.id.txtProductName);
                                        TextView txtPrice = (TextView) item.findViewById(R.id.txtPrice);

                                        // Set Fonts type
                                        txtProductName.setTypeface(SplashActivity.fontRegular);
                                        txtPrice.setTypeface(SplashActivity.fontBold);

                                        // Set value to View
                                        Picasso.with(getApplicationContext()).load(listSubProduct.get(i).get("small_image")).
                                                error(R.drawable.phone).
                                                placeholder(R.drawable.phone).
                                                into(imgProduct);
                                        txtProductName.setText(listSubProduct.get(i).get("name"));
                                        // Same currency choice as the main price; unknown codes
                                        // leave the row's price as laid out.
                                        if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                            txtPrice.setText("AED " + listSubProduct.get(i).get("price"));
                                        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                            txtPrice.setText("QAR " + listSubProduct.get(i).get("price"));
                                        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                            txtPrice.setText("OMR " + listSubProduct.get(i).get("price"));
                                        }

                                        // Add the row to the container
                                        llSubProduct.addView(item);
                                        // The click handler keeps the index, not the map, and
                                        // looks it up in listSubProduct when tapped, so it reads
                                        // whichever list is current at that moment.
                                        final int finalI = i;
                                        item.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                String title = listSubProduct.get(finalI).get("name");
                                                String image = listSubProduct.get(finalI).get("small_image");
                                                String description = listSubProduct.get(finalI).get("description");
                                                Bundle params = new Bundle();
                                                params.putString(FirebaseAnalytics.Param.ITEM_ID, listSubProduct.get(finalI).get("id"));
                                                params.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                                                params.putString("item_sku", listSubProduct.get(finalI).get("sku"));
                                                // Logs a Product_View event with the sub-product's
                                                // id, name and SKU before showing its detail popup.
                                                mFirebaseAnalytics.logEvent("Product_View", params);
                                                showPopupProductView(title, image, description);
                                            }
                                        });
                                    }
                                }

                                // The store icon is offered only when at least one store came
                                // back.
                                if (listStore.isEmpty()) {
                                    imgClickCollect.setVisibility(View.GONE);
                                } else {
                                    imgClickCollect.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // A false status, a parse error or an empty products array hides the
                            // page body and the bottom action bar.
                            llFullView.setVisibility(View.GONE);
                            llBottom.setVisibility(View.GONE);
                        }
                        // Closed after the page is filled. The options, review and related
                        // requests that follow run without the dialog.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error types map to fixed English messages. The first matching instanceof branch
                // wins, so the order of the checks decides the text.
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
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("productid", pId);
                params.put("sku", pSku);
                params.put("type", pType);
                // storeid is always "1" here, while lang carries the stored country store code.
                params.put("storeid", "1");
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // A 30000 ms initial timeout with Volley's default retry count and backoff multiplier.
        // Every request in this class uses the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The app's one request queue, so responses do not depend on this activity's lifetime.
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Fetches the review value for the SKU and stores it in review for the view-more page.
     * Success, a parse error and a network error all continue to getRelatedData, so the related
     * lists load even when reviews fail. A failure leaves review at its previous value, which is
     * "0" at first.
     */
    private void getProductReview(final String pSku) {
        String URL = "https://www.shoply.example/api1/productreview.php?";
        Log.e("URL", URL);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("ProductReview", response);
                        try {
                            JSONObject mainObj = new JSONObject(response);
                            // Read as a string whatever its JSON type; the value is only passed on
                            // as an intent extra.
                            review = mainObj.getString("review");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        getRelatedData();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No toast here: a failed review lookup is silent and the chain carries on.
                getRelatedData();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sku", pSku);
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }

        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Loads warranty and swap options for a simple product and rebuilds both radio groups. Both
     * lists are recreated before sending. The handler starts the review request before drawing the
     * buttons. On a parse error, only the entries read so far are shown.
     */
    private void getProductOptions(final String pSku) {
        listWaranty = new ArrayList<HashMap<String, String>>();
        listSwap = new ArrayList<HashMap<String, String>>();

        String URL = "https://www.shoply.example/api1/productoption.php?";
        Log.e("URL", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("productoption", response);
                        try {
                            JSONObject mainObj = new JSONObject(response);

                            // Read extwar
                            JSONObject extwar = new JSONObject(mainObj.getString("extwar"));
                            // Both simple cart requests send this as opid1, together with the
                            // chosen value opValue1.
                            opId1 = extwar.getString("id");
                            JSONArray arryExtwar = new JSONArray(extwar.getString("values"));
                            for (int i = 0; i < arryExtwar.length(); i++) {
                                JSONObject objExtwar = arryExtwar.getJSONObject(i);
                                HashMap<String, String> mapExtwarInfo = new HashMap<String, String>();

                                mapExtwarInfo.put("id", objExtwar.getString("id"));
                                mapExtwarInfo.put("title", objExtwar.getString("title"));
                                mapExtwarInfo.put("price", objExtwar.getString("price"));
                                listWaranty.add(mapExtwarInfo);
                            }
                            // Read swap
                            JSONObject swap = new JSONObject(mainObj.getString("swap"));
                            // Swap has the same shape; its id goes out as opid2 together with
                            // opValue2.
                            opId2 = swap.getString("id");
                            JSONArray arrySwap = new JSONArray(swap.getString("values"));
                            for (int i = 0; i < arrySwap.length(); i++) {
                                JSONObject objSwap = arrySwap.getJSONObject(i);
                                HashMap<String, String> mapSwapInfo = new HashMap<String, String>();

                                mapSwapInfo.put("id", objSwap.getString("id"));
                                mapSwapInfo.put("title", objSwap.getString("title"));
                                mapSwapInfo.put("price", objSwap.getString("price"));
                                listSwap.add(mapSwapInfo);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Started whatever happened above, so the chain reaches the review and
                        // related requests even when options fail to parse.
                        getProductReview(pSku);

                        if (listWaranty.isEmpty()) {
                            llWaranty.setVisibility(View.GONE);
                        } else {
                            llWaranty.setVisibility(View.VISIBLE);
                            // Remove all old data
                            rdoWaranty.removeAllViews();
                            // Initiate View
                            for (int i = 0; i < listWaranty.size(); i++) {
                                // Each button uses the application context and the custom_radio
                                // drawable as its check mark.
                                RadioButton radioButton = new RadioButton(getApplicationContext());
                                // The entry whose title equals the localized oem_waranty string
                                // starts checked, and its id becomes opValue1. If no title
                                // matches, nothing is checked and opValue1 keeps its previous
                                // value, which is "0" on the first load.
                                if (listWaranty.get(i).get("title").equalsIgnoreCase(getString(R.string.oem_waranty))) {
                                    radioButton.setChecked(true);
                                    opValue1 = listWaranty.get(i).get("id");
                                }
                                radioButton.setButtonDrawable(R.drawable.custom_radio);
                                // Padding is in pixels: 10 left, 5 top, 5 right, 10 bottom.
                                // setTextSize(13) is in scaled pixels.
                                radioButton.setPadding(10, 5, 5, 10);
                                radioButton.setTextSize(13);
                                // A price of "0" shows the bare title. Otherwise the currency and
                                // price are appended: title "2 Years", price "99" and code s001
                                // give "2 Years + AED 99". With an unknown code the button gets no
                                // text.
                                if (listWaranty.get(i).get("price").equalsIgnoreCase("0")) {
                                    radioButton.setText(listWaranty.get(i).get("title"));
                                } else {
                                    countryCode = PreferencesServices.getInstance().getCountryStoreCode();
                                    if (countryCode.equals("s001") || countryCode.equals("s002")) {
                                        radioButton.setText(listWaranty.get(i).get("title") + " + AED " + listWaranty.get(i).get("price"));
                                    } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
                                        radioButton.setText(listWaranty.get(i).get("title") + " + QAR " + listWaranty.get(i).get("price"));
                                    } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
                                        radioButton.setText(listWaranty.get(i).get("title") + " + OMR " + listWaranty.get(i).get("price"));
                                    }
                                }
                                radioButton.setTextColor(getResources().getColor(R.color.black));
                                // The option id becomes the view id, so it must parse as an int.
                                // RadioGroup tracks its checked child by this id, and adding a
                                // button that is already checked makes it the group's selection.
                                radioButton.setId(Integer.parseInt(listWaranty.get(i).get("id")));
                                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                                rdoWaranty.addView(radioButton, params);

                                final int finalI = i;
                                // The listener is attached after the initial setChecked, so the
                                // assignment above records the preselection, not this listener.
                                // Later taps update opValue1.
                                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                        if (isChecked)
                                            opValue1 = listWaranty.get(finalI).get("id");
                                    }
                                });
                            }
                        }

                        if (listSwap.isEmpty()) {
                            llSwap.setVisibility(View.GONE);
                        } else {
                            llSwap.setVisibility(View.VISIBLE);
                            // Remove all old data
                            rdoSwap.removeAllViews();
                            // Initiate View
                            for (int i = 0; i < listSwap.size(); i++) {
                                RadioButton radioButton = new RadioButton(getApplicationContext());
                                // Each entry whose title differs from the localized dont_want_swap
                                // string starts checked and sets opValue2. With several such
                                // entries the group keeps the last one added. For example, entries
                                // "don't want", A and B leave B checked and opValue2 set to B's
                                // id.
                                if (!listSwap.get(i).get("title").equalsIgnoreCase(getString(R.string.dont_want_swap))) {
                                    radioButton.setChecked(true);
                                    opValue2 = listSwap.get(i).get("id");
                                }
                                radioButton.setButtonDrawable(R.drawable.custom_radio);
                                radioButton.setPadding(10, 5, 5, 10);
                                radioButton.setTextSize(13);
                                // Swap buttons show only the title; the parsed price is not
                                // appended.
                                radioButton.setText(listSwap.get(i).get("title"));
                                radioButton.setTextColor(getResources().getColor(R.color.black));
                                radioButton.setId(Integer.parseInt(listSwap.get(i).get("id")));
                                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                                rdoSwap.addView(radioButton, params);

                                final int finalI = i;
                                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                        if (isChecked)
                                            opValue2 = listSwap.get(finalI).get("id");
                                    }
                                });
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed options request still continues to the review request before the user
                // is told.
                getProductReview(pSku);
                String message = "";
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
                // Only the SKU and language are sent; there is no customer id.
                params.put("sku", pSku);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Fetches the four related product lists for the SKU and shows each section that has entries.
     * Each list is recreated before sending. A status other than "success", or any parse error,
     * leaves every section as it was.
     */
    private void getRelatedData() {
        String URL = "https://www.shoply.example/api1/related.php?";
        Log.e("URL", URL);
        listRecommended = new ArrayList<HashMap<String, String>>();
        listRelated = new ArrayList<HashMap<String, String>>();
        listMostViewed = new ArrayList<HashMap<String, String>>();
        listRecommendedBundle = new ArrayList<HashMap<String, String>>();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        boolean Status = false;
                        Log.e("Response", response);
                        try {
                            JSONObject mainObj = new JSONObject(response);
                            // This endpoint signals success with a status of "success", unlike the
                            // product endpoint's success flag of "true".
                            String strStatus = mainObj.getString("status");
                            if (strStatus.equals("success")) {
                                // Get related array
                                JSONArray arrryRelated = new JSONArray(mainObj.getString("related"));
                                for (int i = 0; i < arrryRelated.length(); i++) {
                                    JSONObject objRelated = arrryRelated.getJSONObject(i);
                                    HashMap<String, String> mapRelatedInfo = new HashMap<String, String>();

                                    mapRelatedInfo.put("id", objRelated.getString("id"));
                                    mapRelatedInfo.put("sku", objRelated.getString("sku"));
                                    mapRelatedInfo.put("name", objRelated.getString("name"));
                                    mapRelatedInfo.put("old-price", objRelated.getString("old-price"));
                                    mapRelatedInfo.put("price", objRelated.getString("price"));
                                    mapRelatedInfo.put("type", objRelated.getString("type"));
                                    mapRelatedInfo.put("small_image", objRelated.getString("small_image"));
                                    listRelated.add(mapRelatedInfo);
                                }
                                // Get recommend array
                                JSONArray arrryRecommended = new JSONArray(mainObj.getString("recomend"));
                                for (int i = 0; i < arrryRecommended.length(); i++) {
                                    JSONObject objRecommended = arrryRecommended.getJSONObject(i);
                                    HashMap<String, String> mapRecommendedInfo = new HashMap<String, String>();

                                    mapRecommendedInfo.put("id", objRecommended.getString("id"));
                                    mapRecommendedInfo.put("sku", objRecommended.getString("sku"));
                                    mapRecommendedInfo.put("name", objRecommended.getString("name"));
                                    mapRecommendedInfo.put("old-price", objRecommended.getString("old-price"));
                                    mapRecommendedInfo.put("price", objRecommended.getString("price"));
                                    mapRecommendedInfo.put("type", objRecommended.getString("type"));
                                    mapRecommendedInfo.put("small_image", objRecommended.getString("small_image"));
                                    listRecommended.add(mapRecommendedInfo);
                                }
                                // Get mostviewed array
                                JSONArray arrryMostviewed = new JSONArray(mainObj.getString("recent"));
                                for (int i = 0; i < arrryMostviewed.length(); i++) {
                                    JSONObject objMostviewed = arrryMostviewed.getJSONObject(i);
                                    HashMap<String, String> mapMostviewedInfo = new HashMap<String, String>();

                                    mapMostviewedInfo.put("id", objMostviewed.getString("id"));
                                    mapMostviewedInfo.put("sku", objMostviewed.getString("sku"));
                                    mapMostviewedInfo.put("name", objMostviewed.getString("name"));
                                    mapMostviewedInfo.put("old-price", objMostviewed.getString("old-price"));
                                    mapMostviewedInfo.put("price", objMostviewed.getString("price"));
                                    mapMostviewedInfo.put("type", objMostviewed.getString("type"));
                                    mapMostviewedInfo.put("small_image", objMostviewed.getString("small_image"));
                                    listMostViewed.add(mapMostviewedInfo);
                                }
                                // Get recommendedProduct array
                                JSONArray arrryRecommendedBundle = new JSONArray(mainObj.getString("recommendedProduct"));
                                for (int i = 0; i < arrryRecommendedBundle.length(); i++) {
                                    JSONObject objRecommendedBundle = arrryRecommendedBundle.getJSONObject(i);
                                    HashMap<String, String> mapRecommendedBundleInfo = new HashMap<String, String>();

                                    mapRecommendedBundleInfo.put("id", objRecommendedBundle.getString("id"));
                                    mapRecommendedBundleInfo.put("sku", objRecommendedBundle.getString("sku"));
                                    mapRecommendedBundleInfo.put("name", objRecommendedBundle.getString("name"));
                                    mapRecommendedBundleInfo.put("old-price", objRecommendedBundle.getString("old-price"));
                                    mapRecommendedBundleInfo.put("price", objRecommendedBundle.getString("price"));
                                    mapRecommendedBundleInfo.put("type", objRecommendedBundle.getString("type"));
                                    mapRecommendedBundleInfo.put("small_image", objRecommendedBundle.getString("small_image"));
                                    listRecommendedBundle.add(mapRecommendedBundleInfo);
                                }
                                // Reached only after all four arrays parse. One missing key drops
                                // all four sections, even lists that were already filled.
                                Status = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (Status) {
                            // Each non-empty list gets a fresh NewTrendyAdapter built with this
                            // activity as its context; an empty list hides its section.
                            if (listRecommended.size() != 0) {
                                rlRecommended.setVisibility(View.VISIBLE);
                                NewTrendyAdapter newTrendyAdapter = new NewTrendyAdapter(ProductViewActivity.this, listRecommended);
                                recycleRecommended.setAdapter(newTrendyAdapter);
                            } else {
                                rlRecommended.setVisibility(View.GONE);
                            }
                            if (listRelated.size() != 0) {
                                rlRelated.setVisibility(View.VISIBLE);
                                NewTrendyAdapter newTrendyAdapter = new NewTrendyAdapter(ProductViewActivity.this, listRelated);
                                recycleRelated.setAdapter(newTrendyAdapter);
                            } else {
                                rlRelated.setVisibility(View.GONE);
                            }
                            if (listMostViewed.size() != 0) {
                                rlMostViewed.setVisibility(View.VISIBLE);
                                NewTrendyAdapter newTrendyAdapter = new NewTrendyAdapter(ProductViewActivity.this, listMostViewed);
                                recycleMostViewed.setAdapter(newTrendyAdapter);
                            } else {
                                rlMostViewed.setVisibility(View.GONE);
                            }
                            if (listRecommendedBundle.size() != 0) {
                                rlRecommendedBundle.setVisibility(View.VISIBLE);
                                NewTrendyAdapter newTrendyAdapter = new NewTrendyAdapter(ProductViewActivity.this, listRecommendedBundle);
                                recycleRecommendedBundle.setAdapter(newTrendyAdapter);
                            } else {
                                rlRecommendedBundle.setVisibility(View.GONE);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only show a toast. Sections keep the visibility set in onCreate or by the
                // last successful related response.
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
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("sku", pSku);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Dispatches clicks from the views registered in onCreate by id. Share, buy, add to cart and
     * the logged-in wishlist path read element 0 of listProduct, so they depend on a product load
     * having succeeded.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.cart:
                // The cart icon goes straight to the checkout screen without any request.
                startActivity(new Intent(getApplicationContext(), Checkout1Activity.class));
                break;
            case R.id.search:
                startActivity(new Intent(getApplicationContext(), SearchProductActivity.class));
                break;
            case R.id.menu:
                initiatePopupMenu();
                break;
            case R.id.imgClickCollect:
                // Passes the store list from the last load; the icon is visible only when that
                // list is non-empty.
                showPopupQuickCollect(listStore);
                break;
            case R.id.imvWishlist:
                // Logged-in users get an analytics event and the toggle request. Guests are sent
                // to login with isFrom "addwishlist" and, as extras, a wishlist URL carrying the
                // product id.
                if (PreferencesServices.getInstance().getLoginstatus()) {
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, pId);
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, listProduct.get(0).get("name"));
                    params.putString("item_sku", listProduct.get(0).get("sku"));
                    mFirebaseAnalytics.logEvent("Wishlist", params);
                    addWishlist();
                } else {
                    String URL = "https://www.shoply.example/api1/addtowishlist.php?" + "pid=" + pId;
                    Log.e("URL", URL);
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", "addwishlist").putExtra("url", URL));
                }
                break;
            case R.id.imvShare:
                // shareTextUrl declares FileNotFoundException; if it is thrown, its text is shown
                // as a toast.
                try {
                    shareTextUrl();
                } catch (FileNotFoundException e) {
                    Toast.makeText(ProductViewActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            case R.id.txtBuyNow:
                // Login state picks the customer or guest endpoint, and the product type picks
                // simple or bundle. "BuyNow" makes the success handler open checkout.
                if (PreferencesServices.getInstance().getLoginstatus()) {
                    if (listProduct.get(0).get("type").equalsIgnoreCase("simple")) {
                        addToCartSimpleProduct("BuyNow");
                    } else {
                        addToCartBundleProduct("BuyNow");
                    }
                } else {
                    if (listProduct.get(0).get("type").equalsIgnoreCase("simple")) {
                        addToCartGuestSimple("BuyNow");
                    } else {
                        addToCartGuestBundle("BuyNow");
                    }
                }
                break;
            case R.id.txtAddBundle:
                // Opens bundle customization with this SKU, a fixed category id and the
                // isProductView flag set to true.
                startActivity(new Intent(getApplicationContext(), CustomizeBundleActivity.class).putExtra("isProductView", true).putExtra("catId", "71").putExtra("sku", pSku));
                break;
            case R.id.txtAddCart:
                if (PreferencesServices.getInstance().getLoginstatus()) {
                    if (listProduct.get(0).get("type").equalsIgnoreCase("simple")) {
                        // An empty mode keeps the user on this page after a successful add.
                        addToCartSimpleProduct("");
                    } else {
                        addToCartBundleProduct("");
                    }
                } else {
                    if (listProduct.get(0).get("type").equalsIgnoreCase("simple")) {
                        addToCartGuestSimple("");
                    } else {
                        addToCartGuestBundle("");
                    }
                }
                break;
            case R.id.txtViewMore:
                // View more first asks an external lookup service for a product id by model
                // number; the result decides between the web page and the built-in page.
                getFlixApiId();
                break;
        }
    }

    /**
     * Builds a plain-text share with the product's name, price and URL, shown through a chooser.
     * The currency follows the stored country code; with any other code only the subject is sent.
     */
    private void shareTextUrl() throws FileNotFoundException {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Add data to the intent, the receiving app will decide what to do with it.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.checkout_emax));
        countryCode = PreferencesServices.getInstance().getCountryStoreCode();
        if (countryCode.equals("s001") || countryCode.equals("s002")) {
            share.putExtra(Intent.EXTRA_TEXT, "Hey, check out this amazing item " + listProduct.get(0).get("name") + " for AED " + listProduct.get(0).get("price") + " on Shoply App. " + "Check out more deals @shoply or download the Shoply App.\n" + listProduct.get(0).get("url"));
        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
            share.putExtra(Intent.EXTRA_TEXT, "Hey, check out this amazing item " + listProduct.get(0).get("name") + " for QAR " + listProduct.get(0).get("price") + " on Shoply App. " + "Check out more deals @shoply or download the Shoply App.\n" + listProduct.get(0).get("url"));
        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
            share.putExtra(Intent.EXTRA_TEXT, "Hey, check out this amazing item " + listProduct.get(0).get("name") + " for OMR " + listProduct.get(0).get("price") + " on Shoply App. " + "Check out more deals @shoply or download the Shoply App.\n" + listProduct.get(0).get("url"));
        }
        // createChooser makes the user pick a target each time instead of falling back to a
        // default app.
        startActivity(Intent.createChooser(share, getString(R.string.share_product)));
    }

    /**
     * Adds one unit of a simple product for a logged-in user. It sends the customer id plus the
     * warranty and swap pairs as they stand at send time. On a true success flag the badge may
     * grow by one and "BuyNow" opens checkout; the reply's message is shown either way.
     */
    private void addToCartSimpleProduct(final String goCheckout) {
        showpDialog();
        String URL = "https://www.shoply.example/api1/addtocart1.php?";
        Log.e("URL", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Add Cart", response);
                        String msg = "";
                        int qty;

                        try {
                            JSONObject mainObj = new JSONObject(response);
                            String strStatus = mainObj.getString("success");

                            if (strStatus.equals("true")) {
                                // The badge grows only when the reply's qty is "1": a stored count
                                // of "3" becomes "4" in both the badge and preferences. Other qty
                                // values leave it. The stored count must be a numeric string for
                                // parseInt.
                                qty = Integer.parseInt(PreferencesServices.getInstance().getCartcount());
                                if (mainObj.getString("qty").equalsIgnoreCase("1")) {
                                    qty = qty + 1;
                                    count.setText(qty + "");
                                    PreferencesServices.getInstance().setCartcount(qty + "");
                                }
                                // Checkout opens only after the server confirms the add, so Buy
                                // Now never moves on from a rejected add.
                                if (goCheckout.equalsIgnoreCase("BuyNow"))
                                    startActivity(new Intent(getApplicationContext(), Checkout1Activity.class));
                            }
                            // The message is shown for both outcomes; a missing message key
                            // replaces it with the exception text.
                            msg = mainObj.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg = e.toString();
                        }
                        hidepDialog();
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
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
                // Each tap adds a quantity of exactly one.
                params.put("qty", "1");
                params.put("productid", pId);
                params.put("sku", pSku);
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                // opId1 through opValue2 are read when the body is built; if options never loaded,
                // they are still "0".
                params.put("opid1", opId1);
                params.put("opvalue1", opValue1);
                params.put("opid2", opId2);
                params.put("opvalue2", opValue2);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Guest version of the simple add. It sends no customer id but does send the stored guest cart
     * id and key, and it saves the ones from a successful reply, so later guest adds use that
     * cart.
     */
    private void addToCartGuestSimple(final String goCheckout) {
        showpDialog();
        String URL = "https://www.shoply.example/api1/guestaddtocart.php?";
        Log.e("URL", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Guest Add Cart", response);
                        String msg = "";
                        int qty;

                        try {
                            JSONObject mainObj = new JSONObject(response);
                            String strStatus = mainObj.getString("success");

                            if (strStatus.equals("true")) {
                                // Saved before the count is updated, so the next guest request
                                // sends the cart id and key the server just returned.
                                PreferencesServices.getInstance().setCartid(mainObj.getString("cartid"));
                                PreferencesServices.getInstance().setCartKey(mainObj.getString("key"));
                                qty = Integer.parseInt(PreferencesServices.getInstance().getCartcount());
                                if (mainObj.getString("qty").equalsIgnoreCase("1")) {
                                    qty = qty + 1;
                                    count.setText(qty + "");
                                    PreferencesServices.getInstance().setCartcount(qty + "");
                                }
                                if (goCheckout.equalsIgnoreCase("BuyNow"))
                                    startActivity(new Intent(getApplicationContext(), Checkout1Activity.class));
                            }
                            msg = mainObj.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg = e.toString();
                        }
                        hidepDialog();
                        // This toast uses LENGTH_LONG; the other add handlers use LENGTH_SHORT.
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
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
                params.put("qty", "1");
                params.put("productid", pId);
                params.put("sku", pSku);
                params.put("opid1", opId1);
                params.put("opvalue1", opValue1);
                params.put("opid2", opId2);
                params.put("opvalue2", opValue2);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                // Sign-out and a country change store empty strings in these two preferences, and
                // those empty values are what gets sent then.
                params.put("cartid", PreferencesServices.getInstance().getCartId());
                params.put("key", PreferencesServices.getInstance().getCartKey());
                Log.e("Params", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Adds one bundle for a logged-in user. Before sending, it copies option_id and option_value
     * of the first four sub-products into opid1..opid4 and opvalue1..opvalue4. With two
     * sub-products, slots one and two are filled and slots three and four keep "" or an earlier
     * call's values. Success handling matches the simple add.
     */
    private void addToCartBundleProduct(final String goCheckout) {
        showpDialog();
        // Get Bundle option_id, option_value
        for (int i = 0; i < listSubProduct.size(); i++) {
            if (i == 0) {
                opid1 = listSubProduct.get(i).get("option_id");
                opvalue1 = listSubProduct.get(i).get("option_value");
            }
            if (i == 1) {
                opid2 = listSubProduct.get(i).get("option_id");
                opvalue2 = listSubProduct.get(i).get("option_value");
            }
            if (i == 2) {
                opid3 = listSubProduct.get(i).get("option_id");
                opvalue3 = listSubProduct.get(i).get("option_value");
            }
            if (i == 3) {
                opid4 = listSubProduct.get(i).get("option_id");
                opvalue4 = listSubProduct.get(i).get("option_value");
            }
        }
        // Bundles use their own endpoint and send the four slot pairs instead of the warranty and
        // swap pairs.
        String URL = "https://www.shoply.example/api1/valuebundle1.php?";
        Log.e("URL", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Add Cart", response);
                        String msg = "";
                        int qty;

                        try {
                            JSONObject mainObj = new JSONObject(response);
                            String strStatus = mainObj.getString("success");

                            if (strStatus.equals("true")) {
                                qty = Integer.parseInt(PreferencesServices.getInstance().getCartcount());
                                if (mainObj.getString("qty").equalsIgnoreCase("1")) {
                                    qty = qty + 1;
                                    count.setText(qty + "");
                                    PreferencesServices.getInstance().setCartcount(qty + "");
                                }
                                if (goCheckout.equalsIgnoreCase("BuyNow"))
                                    startActivity(new Intent(getApplicationContext(), Checkout1Activity.class));
                            }
                            msg = mainObj.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg = e.toString();
                        }
                        hidepDialog();
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String message = "";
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
                params.put("qty", "1");
                params.put("productid", pId);
                params.put("sku", pSku);
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("opid1", opid1);
                params.put("opvalue1", opvalue1);
                params.put("opid2", opid2);
                params.put("opvalue2", opvalue2);
                params.put("opid3", opid3);
                params.put("opvalue3", opvalue3);
                params.put("opid4", opid4);
                params.put("opvalue4", opvalue4);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Guest bundle add. It fills the same four slots from the sub-products, sends the stored guest
     * cart id and key without a customer id, and saves the cart id and key from a successful
     * reply.
     */
    private void addToCartGuestBundle(final String goCheckout) {
        showpDialog();
        // Get Bundle option_id, option_value
        for (int i = 0; i < listSubProduct.size(); i++) {
            if (i == 0) {
                opid1 = listSubProduct.get(i).get("option_id");
                opvalue1 = listSubProduct.get(i).get("option_value");
            }
            if (i == 1) {
                opid2 = listSubProduct.get(i).get("option_id");
                opvalue2 = listSubProduct.get(i).get("option_value");
            }
            if (i == 2) {
                opid3 = listSubProduct.get(i).get("option_id");
                opvalue3 = listSubProduct.get(i).get("option_value");
            }
            if (i == 3) {
                opid4 = listSubProduct.get(i).get("option_id");
                opvalue4 = listSubProduct.get(i).get("option_value");
            }
        }
        String URL = "https://www.shoply.example/api1/guestaddbundle.php?";
        Log.e("URL", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Add Cart", response);
                        String msg = "";
                        int qty;

                        try {
                            JSONObject mainObj = new JSONObject(response);
                            String strStatus = mainObj.getString("success");

                            if (strStatus.equals("true")) {
                                // As in the guest simple add, the returned cart id and key replace
                                // the stored ones.
                                PreferencesServices.getInstance().setCartid(mainObj.getString("cartid"));
                                PreferencesServices.getInstance().setCartKey(mainObj.getString("key"));
                                qty = Integer.parseInt(PreferencesServices.getInstance().getCartcount());
                                if (mainObj.getString("qty").equalsIgnoreCase("1")) {
                                    qty = qty + 1;
                                    count.setText(qty + "");
                                    PreferencesServices.getInstance().setCartcount(qty + "");
                                }
                                // Checkout still opens only after the server confirms the add.
                                if (goCheckout.equalsIgnoreCase("BuyNow"))
                                    startActivity(new Intent(getApplicationContext(), Checkout1Activity.class));
                            }
                            msg = mainObj.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg = e.toString();
                        }
                        hidepDialog();
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String message = "";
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
                params.put("qty", "1");
                params.put("productid", pId);
                params.put("sku", pSku);
                params.put("opid1", opid1);
                params.put("opvalue1", opvalue1);
                params.put("opid2", opid2);
                params.put("opvalue2", opvalue2);
                params.put("opid3", opid3);
                params.put("opvalue3", opvalue3);
                params.put("opid4", opid4);
                params.put("opvalue4", opvalue4);
                params.put("cartid", PreferencesServices.getInstance().getCartId());
                params.put("key", PreferencesServices.getInstance().getCartKey());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Toggles wishlist membership for a logged-in user. The endpoint is fixed from isWishlist when
     * this is called. Only a "true" status flips the icon and the flag, so a failed call leaves
     * both as they were.
     */
    private void addWishlist() {
        showpDialog();
        String URL = "";
        if (isWishlist) {
            URL = "https://www.shoply.example/api1/removewishlist.php?";
        } else {
            URL = "https://www.shoply.example/api1/addtowishlist.php?";
        }
        Log.e("URL", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("wishlist", response);
                        String msg = "";

                        try {
                            JSONObject mainObj = new JSONObject(response);
                            // This endpoint reports through a status field, compared as the string
                            // "true", rather than a success field.
                            String strStatus = mainObj.getString("status");

                            if (strStatus.equals("true")) {
                                if (isWishlist) {
                                    imvWishlist.setImageResource(R.drawable.wishlist);
                                    isWishlist = false;
                                } else {
                                    imvWishlist.setImageResource(R.drawable.wishlistred);
                                    isWishlist = true;
                                }
                            }
                            msg = mainObj.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg = e.toString();
                        }
                        hidepDialog();
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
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
                // Product and customer go out under the short keys pid and cid.
                params.put("pid", pId);
                params.put("cid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Shows the overflow menu as a borderless dialog pinned to a top corner. Item visibility
     * follows login state, the selected country and the stored pride flag. Exceptions while
     * building it are only printed, so a failure leaves the menu unshown.
     */
    private void initiatePopupMenu() {
        try {
            final Dialog popupDialog = new Dialog(ProductViewActivity.this);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater.inflate(R.layout.popup_menu, null);
            popupDialog.setCanceledOnTouchOutside(true);

            try {
                // requestWindowFeature must come before setContentView or Android throws; it
                // removes the title bar.
                popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
                // x and y are offsets in pixels from the corner chosen by gravity.
                wmlp.x = 10;
                wmlp.y = 100;
                // Store code 2 pins the menu to the start corner and uses the menubgar background;
                // any other code uses the end corner and menubg.
                if (PreferencesServices.getInstance().getStoreCode() == 2)
                    wmlp.gravity = Gravity.TOP | Gravity.START;
                else
                    wmlp.gravity = Gravity.TOP | Gravity.END;
                popupDialog.setContentView(popupView);
                // A transparent window background lets only the menu's own drawable show.
                popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupDialog.show();
                LinearLayout llElement = (LinearLayout) popupView.findViewById(R.id.popup_element);
                if (PreferencesServices.getInstance().getStoreCode() == 2)
                    llElement.setBackgroundResource(R.drawable.menubgar);
                else
                    llElement.setBackgroundResource(R.drawable.menubg);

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
                final TextView txtSignIn = (TextView) popupView.findViewById(R.id.txtSignIn);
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

                // Guests lose the sign-out item. Logged-in users see the sign-in label changed to
                // my_account, which the sign-in handler then tests.
                if (!PreferencesServices.getInstance().getLoginstatus()) {
                    llSignOut.setVisibility(View.GONE);
                } else {
                    txtSignIn.setText(getString(R.string.my_account));
                }
                // Selected country 0 shows uaeflag, 1 shows quatar, and any other value shows
                // oman.
                if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
                    imgCountry.setImageResource(R.drawable.uaeflag);
                } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
                    imgCountry.setImageResource(R.drawable.quatar);
                } else {
                    imgCountry.setImageResource(R.drawable.oman);
                }

                // The credit item needs a non-empty user id and a pride flag of exactly "1"; null
                // or empty values hide it.
                if (PreferencesServices.getInstance().getUserid() != null
                        && !PreferencesServices.getInstance().getUserid().isEmpty()
                        && PreferencesServices.getInstance().getIsPride() != null
                        && !PreferencesServices.getInstance().getIsPride().isEmpty()
                        && PreferencesServices.getInstance().getIsPride().equals("1")) {
                    llCreditAmount.setVisibility(View.VISIBLE);
                } else {
                    llCreditAmount.setVisibility(View.GONE);
                }

                llCreditAmount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupDialog.dismiss();
                        Intent prideCredit = new Intent(getApplicationContext(), PrideCreditActivity.class);
                        prideCredit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(prideCredit);
                    }
                });

                llLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label set above decides the branch: the sign_in text opens login,
                        // and anything else opens the account screen.
                        if (txtSignIn.getText().equals(getString(R.string.sign_in))) {
                            // Asks for READ_PHONE_STATE through ActivityManagePermission. Both
                            // outcomes open login, so a refusal never blocks signing in.
                            askCompactPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionResult() {
                                @Override
                                public void permissionGranted() {
                                    popupDialog.dismiss();
                                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                                }

                                @Override
                                public void permissionDenied() {
                                    popupDialog.dismiss();
                                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                                }
                            });
                        } else {
                            popupDialog.dismiss();
                            startActivity(new Intent(getApplicationContext(), MyAccountActivity.class));
                        }
                    }
                });
                llMyOrder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed first. The permission callbacks dismiss again, which has no
                        // effect on a dialog that is already closed.
                        popupDialog.dismiss();
                        // Guests go to login tagged with isFrom "myorder" after the permission
                        // prompt; logged-in users open their orders directly.
                        if (!PreferencesServices.getInstance().getLoginstatus()) {
                            askCompactPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionResult() {
                                @Override
                                public void permissionGranted() {
                                    popupDialog.dismiss();
                                    startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", "myorder"));
                                }

                                @Override
                                public void permissionDenied() {
                                    popupDialog.dismiss();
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
                    public void onClick(View v) {
                        popupDialog.dismiss();
                        // Guests go to login tagged with isFrom "mywishlist"; logged-in users open
                        // their wishlist directly.
                        if (!PreferencesServices.getInstance().getLoginstatus()) {
                            askCompactPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionResult() {
                                @Override
                                public void permissionGranted() {
                                    popupDialog.dismiss();
                                    startActivity(new Intent(getApplicationContext(), LoginActivity.class).putExtra("isFrom", "mywishlist"));
                                }

                                @Override
                                public void permissionDenied() {
                                    popupDialog.dismiss();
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
                    public void onClick(View v) {
                        popupDialog.dismiss();
                        // Logged-in users start chat with their name and phone from preferences as
                        // visitor info. Guests get a pre-chat form in which name, phone,
                        // department and message are required, and a chat event is tracked.
                        if (PreferencesServices.getInstance().getLoginstatus()) {
                            ZopimChat.setVisitorInfo(new VisitorInfo.Builder()
                                    .name(PreferencesServices.getInstance().getUserName())
                                    .phoneNumber(PreferencesServices.getInstance().getMobile())
                                    .build());
                            startActivity(new Intent(ProductViewActivity.this, ZopimChatActivity.class));
                        } else {
                            PreChatForm preChatForm = new PreChatForm.Builder()
                                    .name(PreChatForm.Field.REQUIRED_EDITABLE)
                                    .phoneNumber(PreChatForm.Field.REQUIRED_EDITABLE)
                                    .department(PreChatForm.Field.REQUIRED_EDITABLE)
                                    .message(PreChatForm.Field.REQUIRED_EDITABLE)
                                    .build();
                            // The session config carries the pre-chat form, and
                            // ZopimChatActivity.startActivity opens chat with it.
                            ZopimChat.SessionConfig config = new ZopimChat.SessionConfig().preChatForm(preChatForm);
                            ZopimChatActivity.startActivity(ProductViewActivity.this, config);
                            // Analytics Zopim chat tracker
                            ZopimChat.trackEvent(getString(R.string.chat_track_event));
                        }
                    }
                });
                llCallUs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupDialog.dismiss();
                        startActivity(new Intent(getApplicationContext(), CallUsActivity.class));
                    }
                });
                llLanguage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupDialog.dismiss();
                        startActivity(new Intent(getApplicationContext(), LanguageSelectionActivity.class));
                    }
                });
                llCountry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupDialog.dismiss();
                        // The menu closes before the country dialog opens.
                        showPopupCountry();
                    }
                });
                llConditionUse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupDialog.dismiss();
                        // Opens the conditions page with a fixed page id.
                        startActivity(new Intent(getApplicationContext(), ConditionOfUseActivity.class).putExtra("pageId", "103"));
                    }
                });
                llSignOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        popupDialog.dismiss();
                        // After confirmation, sign-out clears the user id, login flag, user name
                        // and guest cart id and key, and resets the cart count to "0". It then
                        // restarts home with NEW_TASK and CLEAR_TASK, so no screen from the old
                        // session stays on the back stack.
                        new AlertDialog.Builder(ProductViewActivity.this).setTitle(getResources().getString(R.string.sign_out) + "?").setMessage(R.string.sign_out_click).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                PreferencesServices.getInstance().setUserid("");
                                PreferencesServices.getInstance().setLoginstatus(false);
                                PreferencesServices.getInstance().setCartcount("0");
                                PreferencesServices.getInstance().setUserName("");
                                PreferencesServices.getInstance().setCartid("");
                                PreferencesServices.getInstance().setCartKey("");
                                count.setText("0");
                                dialog.dismiss();
                                startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                Toast.makeText(getApplicationContext(), R.string.signout_sucess, Toast.LENGTH_SHORT).show();

                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Country picker dialog with the current selection ticked. Picking a row stores index 0, 1 or
     * 2, clears cached home data and the guest cart id and key, and restarts home with a cleared
     * task, so every screen reloads for the new country.
     */
    private void showPopupCountry() {
        final Dialog dialog = new Dialog(ProductViewActivity.this);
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
                // The tapped row's tick switches to wishlist_grey and the others clear, although
                // the dialog closes right after.
                tick1.setImageResource(R.drawable.wishlist_grey);
                tick2.setImageResource(android.R.color.transparent);
                tick3.setImageResource(android.R.color.transparent);
                PreferencesServices.getInstance().setSelectedCountry(0);
                dialog.dismiss();
                // The cached home strings are blanked so home fetches them again. The guest cart
                // id and key are blanked so no guest cart carries into the new country.
                PreferencesServices.getInstance().setHomeSlider("");
                PreferencesServices.getInstance().setHomeCategory("");
                PreferencesServices.getInstance().setHomeBrands("");
                PreferencesServices.getInstance().setDrawerMenu("");
                PreferencesServices.getInstance().setTopSeller("");
                PreferencesServices.getInstance().setNewTrendy("");
                PreferencesServices.getInstance().setHomeValueBundle("");
                PreferencesServices.getInstance().setCartid("");
                PreferencesServices.getInstance().setCartKey("");
                // With the task cleared, this product page and everything under it are gone after
                // the switch.
                startActivity(new Intent(getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });

        rlQuatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        rlOman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * Lists store titles in a centered dialog. The parameter shadows the field of the same name.
     * Tapping any store only closes the dialog.
     */
    private void showPopupQuickCollect(ArrayList<HashMap<String, String>> listStore) {
        final Dialog popupDialog = new Dialog(ProductViewActivity.this);
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_talk_us, null);

        TextView txtHeader = (TextView) popupView.findViewById(R.id.txtHeader);
        ImageView close = (ImageView) popupView.findViewById(R.id.close);
        ListView listNumber = (ListView) popupView.findViewById(R.id.listNumber);
        txtHeader.setTypeface(SplashActivity.fontBold);
        // The close icon is hidden; the dialog closes on an outside tap or a store tap.
        close.setVisibility(View.GONE);

        txtHeader.setText(R.string.avail_store_list);
        popupDialog.setCanceledOnTouchOutside(true);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout popupNumber = (RelativeLayout) popupView.findViewById(R.id.popupNumber);
        // Zero padding and margins let the list fill the dialog's transparent window.
        popupNumber.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        popupNumber.setLayoutParams(params);
        popupDialog.setContentView(popupView);
        popupDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();
        popupDialog.getWindow().setAttributes(wmlp);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();

        // The titles keep the order of listStore, and the array length equals the list size.
        String[] items = new String[listStore.size()];
        for (int i = 0; i < listStore.size(); i++)
            items[i] = listStore.get(i).get("title");
        // Each row uses the spinner_item layout, with its spinnertext view holding the title.
        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.spinner_item, R.id.spinnertext, items);
        listNumber.setAdapter(adapter);
        listNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupDialog.dismiss();
            }
        });
    }

    /**
     * Shows a sub-product's detail dialog. The same image loads into both image views, and the
     * description is rendered as HTML.
     */
    private void showPopupProductView(String title, String image, String details) {
        final Dialog dialog = new Dialog(ProductViewActivity.this);

        // The title bar is removed before the content is set, as Android requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_product_details);

        // Define LinearLayout, TextView, RelativeLayout, ImageView etc..
        ImageView imgPhoto = (ImageView) dialog.findViewById(R.id.imgPhoto);
        ImageView imgProduct = (ImageView) dialog.findViewById(R.id.imgProduct);
        TextView txtProduct = (TextView) dialog.findViewById(R.id.txtProduct);
        HtmlTextView txtDescription = (HtmlTextView) dialog.findViewById(R.id.txtDescription);
        TextView txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        txtProduct.setTypeface(SplashActivity.fontRegular);
        txtDescription.setTypeface(SplashActivity.fontRegular);
        txtCancel.setTypeface(SplashActivity.fontRegular);

        // Set Data to the View
        Picasso.with(getApplicationContext()).load(image)
                .error(R.drawable.phone)
                .placeholder(R.drawable.phone)
                .into(imgPhoto);
        Picasso.with(getApplicationContext()).load(image)
                .error(R.drawable.phone)
                .placeholder(R.drawable.phone)
                .into(imgProduct);
        txtProduct.setText(title);
        // setHtml parses the details as HTML, and HtmlHttpImageGetter loads any img sources in it
        // into the text view.
        txtDescription.setHtml(details, new HtmlHttpImageGetter(txtDescription));

        final View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        // Only the cancel label closes it explicitly; the dialog keeps the default back-press
        // cancel.
        txtCancel.setOnClickListener(cancelListener);
        dialog.show();
    }

    /**
     * Runs after onCreate and on every return to the page. It refreshes the cart badge from
     * preferences, clears the profile-update flag and reloads the whole product, which rebuilds
     * every section and restarts the request chain.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set Cartcount
        count.setText(PreferencesServices.getInstance().getCartcount());
        // Check update my profile
        if (Constant.isProfileUpdate) {
            Constant.isProfileUpdate = false;
        }
        getProductViewData();
    }

    /**
     * When the is_push extra is "true", back starts home before finishing, so the user lands in
     * the app instead of leaving it. Otherwise back just finishes.
     */
    @Override
    public void onBackPressed() {
        if (isPush != null && isPush.equals("true")) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
        } else
            finish();
    }

    /**
     * The isShowing guard stops overlapping requests from showing the dialog twice. The custom
     * layout is set after show because a ProgressDialog builds its own content when first shown,
     * which would replace a layout set earlier.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Dismisses only while showing, so every handler can call it whatever state the dialog is in.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Looks up an external product id by the first product's model number, using a POST with no
     * body fields. A non-empty product_id opens the web view-more page; a missing id, a parse
     * error or a network error opens the built-in page.
     */
    private void getFlixApiId() {
        String URL = "https://media.flixcar.com/delivery/webcall/match/DISTRIBUTOR_ID/u1/mpn/" + listProduct.get(0).get("model");
        Log.e("URL", URL);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("ProductReview", response);
                        String productId = "";
                        try {
                            JSONObject mainObj = new JSONObject(response);
                            // A missing key throws and leaves productId empty, so the built-in
                            // page opens.
                            productId = mainObj.getString("product_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (productId != null && !productId.isEmpty())
                            startWebViewPage(productId);
                        else
                            startDefaultPage();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("SHOPLY", "Error");
                startDefaultPage();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Opens the built-in view-more page. It needs listProduct and sliderImages filled by a
     * successful product load.
     */
    private void startDefaultPage() {
        // review is whatever the review request stored, or "0" if it never succeeded. The image is
        // the first slider page's string.
        startActivity(new Intent(getApplicationContext(), ProductViewMoreActivity.class)
                .putExtra("productid", pId)
                .putExtra("name", listProduct.get(0).get("name"))
                .putExtra("image", sliderImages.get(0).getImage())
                .putExtra("review", review)
                .putExtra("description", listProduct.get(0).get("description")));
    }

    /**
     * Opens the web view-more page for the looked-up id. The store code is checked again here;
     * languageCode 2 maps to the "ae" language value and anything else maps to "u1".
     */
    private void startWebViewPage(String viewMoreId) {
        if (PreferencesServices.getInstance().getStoreCode() == 2)
            languageCode = 2;
        String language = (languageCode == 2) ? "ae" : "u1";
        startActivity(new Intent(getApplicationContext(), ProductViewMoreWebViewActivity.class)
                .putExtra("productid", viewMoreId)
                .putExtra("language", language));
    }
}
