/*
 * Hosts the wallet top-up page in a WebView and turns the page's arrival at a fixed result address
 * into an activity result. onCreate wires the back button, installs a WebViewClient that watches
 * page starts, then loads the pay_url extra.
 */
package com.lansano.emax.ui.payit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

/**
 * Tops up the Payit wallet on the wallet's page (extra pay_url). When the page reaches its result
 * address, returns RESULT_OK with the extra result "true" (topped up) or "false".
 */
public class TopupActivity extends AppCompatActivity {

    /**
     * Matched as a prefix, so the result address counts whatever query string follows it.
     */
    private static final String RESULT_URL = "https://www.shop.example/payit/topupresult.php";
    private ImageButton back;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesServices.init(this);
        setContentView(R.layout.activity_payment_web);

        back = (ImageButton) findViewById(R.id.back);
        webView = (WebView) findViewById(R.id.webView);

        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes without setResult, so the caller gets RESULT_CANCELED and no
                // result extra.
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.startsWith(RESULT_URL)) {
                    // Loading stops as soon as the result address starts, so the result page is
                    // not loaded.
                    view.stopLoading();
                    String status = Uri.parse(url).getQueryParameter("status");
                    // Only a status parameter of exactly "true" gives "true". A missing or other
                    // value, such as "TRUE", gives "false".
                    setResult(RESULT_OK, new Intent().putExtra("result", "true".equals(status) ? "true" : "false"));
                    finish();
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("pay_url"));
    }
}
