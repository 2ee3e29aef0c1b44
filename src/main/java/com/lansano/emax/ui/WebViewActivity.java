/*
 * Shows the card payment page by POSTing the url_data extra as the body to PAYMENT_URL in a
 * WebView with JavaScript on; back simply closes the screen.
 */
package com.lansano.emax.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

/**
 * Opens the card payment page by posting the signed payment request (extra url_data) to it. The
 * other extras (signature, payMethod, orderID, total, realId, listCart) describe that request.
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String PAYMENT_URL = "https://www.shop.example/payfort/paymentPage";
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
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps the page's redirects and links inside this WebView instead
        // of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        // postUrl sends the bytes as a form-encoded POST body, so url_data must already be
        // URL-encoded. getBytes uses the platform default charset, which is UTF-8 on Android.
        webView.postUrl(PAYMENT_URL, getIntent().getStringExtra("url_data").getBytes());
    }
}
