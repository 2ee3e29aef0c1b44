/*
 * Shows a product's rich content page from an external media service in a WebView. onCreate takes
 * the product id and language from the launching Intent and appends them to BASE_URL as
 * language/productId. It then enables JavaScript, installs WebViewClientImpl as the page client
 * and loads that address. flixHtmlApiCall is a second loader that fetches JSON from a URL and
 * loads the address that JSON names.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.utils.WebViewClientImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductViewMoreWebViewActivity extends Activity implements View.OnClickListener{

    /**
     * Fixed prefix; onCreate appends the language, a slash and the product id, e.g. language en
     * and id 123 give BASE_URL followed by en/123.
     */
    String BASE_URL="https://media.flixcar.com/delivery/mobile/show/8788/";
    private WebView mWebView;
    private ImageButton back;

    String language = "";
    String productId = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PreferencesServices.init(this);

        setContentView(R.layout.activity_product_view_more_webview);

        productId = getIntent().getStringExtra("productid");
        language = getIntent().getStringExtra("language");

        back = (ImageButton) findViewById(R.id.back);
        mWebView = (WebView) findViewById(R.id.web_product);


        // Store code 2 turns the back arrow 180 degrees, as in ProductViewMoreActivity.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        back.setOnClickListener(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Set before loadUrl so WebViewClientImpl handles navigation from the first page load on.
        WebViewClientImpl webViewClient = new WebViewClientImpl(this);
        mWebView.setWebViewClient(webViewClient);

        String fullUrl = BASE_URL + language + "/" + productId;
        mWebView.loadUrl(fullUrl);

        Log.e("FLIX URL", fullUrl);
    }

    /**
     * Fetches url with GET and expects JSON whose "html" field holds the address to load. If that
     * field is missing or empty, or the body is not JSON, the WebView loads url itself instead. A
     * network error is only logged, and nothing is loaded.
     */
    private void flixHtmlApiCall(String url) {

        Log.e("URL", url);
        StringRequest request=new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("ProductReview", response);

                String emaxFlixUrl = "";

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    emaxFlixUrl = jsonObject.getString("html");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(emaxFlixUrl != null && !emaxFlixUrl.isEmpty()){
                    mWebView.loadUrl(emaxFlixUrl);
                }else {
                    mWebView.loadUrl(url);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("EMAX", "Error");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case  R.id.back:
                finish();
                break;
        }
    }
}
