/*
 * Loads one CMS page by id from cmsPageContent.php and shows its title in the header and its HTML
 * body in a WebView. onCreate reads the page id and the push flag from the intent, may swap the id
 * for the selected country, and then starts the request. The response listener fills the views and
 * hides the progress dialog. Going back opens HomeActivity when the push flag is "true"; otherwise
 * it just closes.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionOfUseActivity extends Activity {

    private WebView webView;
    private ImageButton back;
    /**
     * id is the CMS page id sent as pageid; isPush holds the raw "is_push" extra and is null when
     * the extra is absent.
     */
    private String id,isPush;
    private ProgressDialog pDialog;
    private TextView txtHeader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        //Init Preferences
        PreferencesServices.init(this);

        //Set Content View...
        setContentView(R.layout.activity_condition_use);
        // Read before the country check below, which may replace it.
        id = getIntent().getStringExtra("pageId");
        isPush = getIntent().getStringExtra("is_push");

        //Init views
        back = (ImageButton) findViewById(R.id.back);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        webView = (WebView) findViewById(R.id.webview);


        // Qatar and Oman have their own conditions page; other pages are the same everywhere.
        if(PreferencesServices.getInstance().getSelectedCountry()!=0 && "103".equals(id)){
            if(PreferencesServices.getInstance().getSelectedCountry()==1){
                id= "160";
            } else {
                id= "159";
            }
        }

        // Store code 2 mirrors the back arrow.
        if(PreferencesServices.getInstance().getStoreCode()==2) {
            back.setRotation(180);
        }

        //Set Typeface
        txtHeader.setTypeface(SplashActivity.fontSemiBold);

        // Started only from onCreate, so the page loads once for each activity instance.
        getContentData();

        //Click Listener
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    //GET CMS DATA FROM SERVER >>>>>>>>>>>..
    private void getContentData() {
        // Showing progress dialog before making http request
        showpDialog();
        //CMS
        final String url = "https://www.store.example/api1/cmsPageContent.php?";
        Log.e("URL",url);
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("success");

                            if(status.equals("true")) {
                                // Content is read as text and parsed again, which accepts either a
                                // nested object or JSON text.
                                JSONObject object = new JSONObject(jsonObject.getString("Content"));

                                txtHeader.setText(object.getString("title"));
                                // JavaScript and DOM storage are turned on before the load, so the
                                // page content runs with them.
                                webView.getSettings().setJavaScriptEnabled(true);
                                webView.getSettings().setDomStorageEnabled(true);
                                // The HTML string is loaded directly as UTF-8 with an empty base
                                // URL.
                                webView.loadDataWithBaseURL("", object.getString("content"), "text/html", "UTF-8", "");

                            } else {
                                // A flag other than "true" shows the server's message; a missing
                                // message key throws and falls to the catch below.
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        // Reached on every path through onResponse, so the dialog always closes.
                        hidepDialog();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hidepDialog();
                        // Every Volley error gets the same connection message.
                        Toast.makeText(getApplicationContext(), "Cannot connect to Internet...Please check your connection!", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                // Sends the page id as it stands after the country swap in onCreate.
                params.put("pageid", id);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };

        int socketTimeout = 30000;//30 seconds
        // One retry, with the timeout raised from 30 s to 60 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        postRequest.setRetryPolicy(policy);
        RequestQueue queue = EmaxApplication.getInstance().getRequestQueue();
        queue.add(postRequest);
    }



    /**
     * Shows the dialog only if it is not already showing; the custom layout is set after show()
     * and the background is made transparent.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
    }

    /**
     * Dismisses the dialog only if it is showing, so extra calls do nothing.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }



    @Override
    public void onBackPressed() {
        // When is_push is "true", HomeActivity is started before this screen closes; otherwise the
        // screen just closes.
        if(isPush!=null&&isPush.equals("true")){
            startActivity(new Intent(getApplicationContext(),HomeActivity.class));
            finish();
        } else
            finish();
    }
}
