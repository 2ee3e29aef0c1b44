/*
 * Pays a placed order on a gateway web page. onCreate loads the page for the orderID extra and
 * watches every page start. The first navigation to RESULT_URL stops that load and reads its
 * result parameter. The outcome, yes or no, is posted with the realID order number, and the reply
 * or error decides what ThankYouActivity shows. The done flag links the WebView callback to the
 * request, so the report is sent at most once.
 */
package com.lansano.emax.ui.knPay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.ui.ThankYouActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pays a placed order on the KNET gateway page (extras realID = order number, orderID, payment_method,
 * listCart). When the page reaches its result address, the outcome (CAPTURED or not) is sent with
 * OrderSuccess.php and ThankYouActivity shows the order or "Failed".
 */
public class KnPayWebViewActivity extends AppCompatActivity {

    private static final String PAY_URL = "https://www.shop.example/knpay/pay.php?orderid=";
    private static final String RESULT_URL = "https://www.shop.example/knpay/result.php";
    private ImageButton back;
    private WebView webView;
    private ProgressDialog pDialog;
    private String realID;
    private ArrayList<HashMap<String, String>> listCart;
    /**
     * Set on the first result page seen. The WebView can start that address more than once, and
     * without this flag a second status report and a second ThankYou screen would follow.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        PreferencesServices.init(this);
        setContentView(R.layout.activity_payment_web);

        // realID is the number that is reported and that ThankYou shows; the payment page itself
        // is opened with the separate orderID extra.
        realID = getIntent().getStringExtra("realID");
        listCart = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("listCart");
        back = (ImageButton) findViewById(R.id.back);
        webView = (WebView) findViewById(R.id.webView);

        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving here before the result page sends no status report.
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Matched by prefix, so any query string passes. For example, result=CAPTURED
                // gives "yes"; any other value, or no result parameter (null), gives "no".
                if (url.startsWith(RESULT_URL) && !done) {
                    done = true;
                    // Keeps the result page from loading in the WebView; the outcome is taken from
                    // its address alone.
                    view.stopLoading();
                    sendOrderStatus("CAPTURED".equals(Uri.parse(url).getQueryParameter("result")) ? "yes" : "no");
                }
            }
        });
        webView.loadUrl(PAY_URL + getIntent().getStringExtra("orderID"));
    }

    /** Reports the payment outcome, then shows the order, or "Failed". */
    private void sendOrderStatus(final String status) {
        showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST, "https://www.shop.example/api1/OrderSuccess.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hidepDialog();
                        // The reply body is not read. Any answer counts as recorded, and the
                        // gateway's outcome alone picks between the order number and "Failed".
                        startActivity(new Intent(getApplicationContext(), ThankYouActivity.class).putExtra("listCart", listCart)
                                .putExtra("orderId", status.equals("yes") ? realID : "Failed"));
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                // A failed request shows "Failed" whatever the gateway reported, and it passes no
                // cart, so ThankYou lists no products.
                startActivity(new Intent(getApplicationContext(), ThankYouActivity.class).putExtra("orderId", "Failed"));
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                params.put("orderid", realID);
                params.put("paystatus", status);
                params.put("platform", "Android");
                return params;
            }
        };
        // The first attempt has a 30 s timeout, and with Volley's defaults a timed-out status is
        // posted once more with a 60 s timeout.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
