/*
 * Loads the signed-in customer's profile from the store API and shows it, including a partly
 * masked mobile number and a list of saved addresses. onCreate binds the views, sets fonts, starts
 * the first load with getUserInfo, and registers this activity as the click listener for the
 * header and action views. getUserInfo posts the customer id and language code with Volley. The
 * response listener fills the text fields, stores the email in PreferencesServices and hands the
 * parsed addresses to AddressViewAdapter. onResume reloads only when another screen has set
 * Constant.isProfileUpdate. Logout clears the stored session values and restarts at HomeActivity
 * on a fresh task.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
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
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.adapter.AddressViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProfileActivity extends Activity implements View.OnClickListener {

    private ImageButton back, search, imgAddAddress;
    /**
     * Each field-name label (txtFname, txtMobile and so on) pairs with a matching ...Value view
     * that getUserInfo fills; txtError holds the no-saved-address message when the list is empty
     * or the load fails.
     */
    private TextView txtHeader, txtPrimaryInfo, txtFname, txtLname, txtMobile,
            txtEmail,txtVipNo, txtFnameValue, txtLnameValue, txtMobileValue,
            txtEmailValue,txtVipNoValue,txtEditInfo,txtChangePasword,txtAddressBook,txtError,txtLogout;
    private RecyclerView recyclerAddress;
    private AddressViewAdapter addressViewAdapter;
    /**
     * One shared progress dialog: showpDialog opens it when a load starts, and both the response
     * listener and the error listener close it through hidepDialog.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(ViewProfileActivity.this);
        // Not cancelable, so the spinner stays until a response or an error arrives.
        pDialog.setCancelable(false);

        // Must run before the first PreferencesServices.getInstance() call, which comes from
        // getUserInfo and the store-code check below.
        PreferencesServices.init(this);
        this.setContentView(R.layout.activity_view_profile);
        back = (ImageButton) findViewById(R.id.back);
        search = (ImageButton) findViewById(R.id.search);
        imgAddAddress = (ImageButton) findViewById(R.id.imgAddAddress);

        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtPrimaryInfo = (TextView) findViewById(R.id.txtPrimaryInfo);
        txtFname = (TextView) findViewById(R.id.txtFname);
        txtLname = (TextView) findViewById(R.id.txtLname);
        txtMobile = (TextView) findViewById(R.id.txtMobile);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtVipNo = (TextView) findViewById(R.id.txtVipNo);
        txtFnameValue = (TextView) findViewById(R.id.txtFnameValue);
        txtLnameValue = (TextView) findViewById(R.id.txtLnameValue);
        txtMobileValue = (TextView) findViewById(R.id.txtMobileValue);
        txtEmailValue = (TextView) findViewById(R.id.txtEmailValue);
        txtVipNoValue = (TextView) findViewById(R.id.txtVipNoValue);
        txtEditInfo = (TextView) findViewById(R.id.txtEditInfo);
        txtChangePasword = (TextView) findViewById(R.id.txtChangePasword);
        txtAddressBook = (TextView) findViewById(R.id.txtAddressBook);
        txtError = (TextView) findViewById(R.id.txtError);
        txtLogout = (TextView) findViewById(R.id.txtLogout);
        recyclerAddress = (RecyclerView) findViewById(R.id.recyclerAddress);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerAddress.setLayoutManager(mLayoutManager);
        recyclerAddress.setNestedScrollingEnabled(false);
        // Draws a divider line between the address rows.
        recyclerAddress.addItemDecoration(new DividerItemDecoration(ViewProfileActivity.this, LinearLayoutManager.VERTICAL));

        /********Typeface*********************/
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtPrimaryInfo.setTypeface(SplashActivity.fontRegular);
        // Field labels use the bold font and their values the regular font.
        txtFname.setTypeface(SplashActivity.fontBold);
        txtLname.setTypeface(SplashActivity.fontBold);
        txtMobile.setTypeface(SplashActivity.fontBold);
        txtEmail.setTypeface(SplashActivity.fontBold);
        txtVipNo.setTypeface(SplashActivity.fontBold);

        txtFnameValue.setTypeface(SplashActivity.fontRegular);
        txtLnameValue.setTypeface(SplashActivity.fontRegular);
        txtMobileValue.setTypeface(SplashActivity.fontRegular);
        txtEmailValue.setTypeface(SplashActivity.fontRegular);
        txtVipNoValue.setTypeface(SplashActivity.fontRegular);
        txtEditInfo.setTypeface(SplashActivity.fontRegular);
        txtChangePasword.setTypeface(SplashActivity.fontRegular);
        txtAddressBook.setTypeface(SplashActivity.fontRegular);
        txtError.setTypeface(SplashActivity.fontRegular);
        txtLogout.setTypeface(SplashActivity.fontRegular);
        // Only queues the request. The views are filled later, on the main thread, when Volley
        // delivers the response.
        getUserInfo();

        // For store code 2 the back arrow is turned 180 degrees to point the other way.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        // onClick tells these six views apart by view id.
        back.setOnClickListener(this);
        search.setOnClickListener(this);
        imgAddAddress.setOnClickListener(this);
        txtEditInfo.setOnClickListener(this);
        txtChangePasword.setOnClickListener(this);
        txtLogout.setOnClickListener(this);

    }

    /**
     * Sends a POST for the current customer and rebuilds the whole screen from the reply. It is
     * called from onCreate and again from onResume after a profile change. Each call builds a new
     * address list, so one call's rows never mix with another's.
     */
    private void getUserInfo() {


        showpDialog();
        String urlGetCustomer = "https://www.store.example/api1/getcustomer.php?";
        Log.e("URL", urlGetCustomer);
        // Final so the anonymous listener can fill it. It stays empty unless the reply parses as a
        // success that includes addresses.
        final ArrayList<HashMap<String, String>> listAddress = new ArrayList<>();
        StringRequest getRequest = new StringRequest(Request.Method.POST,
                urlGetCustomer,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any path that does not reach the end of the success branch leaves this
                        // false, and the address area then shows the empty-list message.
                        boolean isSuccess = false;
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // The success field is read as a string, so the reply counts as a
                            // success only if that value reads exactly as "true".
                            if (jsonObject.getString("success").equals("true")) {
                                isSuccess = true;

                                // The customer value is read as a string and parsed again into a
                                // JSONObject. The address array below is read the same way.
                                JSONObject customer = new JSONObject(jsonObject.getString("customer"));
                                txtFnameValue.setText(customer.getString("fname"));
                                txtLnameValue.setText(customer.getString("lname"));
                                txtEmailValue.setText(customer.getString("email"));

                                // Mask digits around the middle of the mobile number
                                char[] mobile = customer.getString("mobno").toCharArray();
                                // Masks six characters around the middle. For "0501234567" the
                                // length is 10 and the centre is 5, so indices 2 to 7 become X and
                                // the result is "05XXXXXX67". For "+971-50-123-4567" the length is
                                // 16 and the centre is 8. Indices 6, 8, 9 and 10 are masked and
                                // the dash at 7 is kept, giving "+971-XX-XXX-4567".
                                int length = mobile.length;
                                // Numbers of 8 characters or fewer are shown unmasked. With 9 or
                                // more, centre minus 3 and centre plus 2 are always valid indices.
                                if (length > 8) {
                                    int firstCenter = length / 2;
                                    mobile[firstCenter] = 'X';
                                    // Left of centre is the "-" of the UAE form "+971-50-123-4567", a digit in others.
                                    if (Character.isDigit(mobile[firstCenter - 1])) mobile[firstCenter - 1] = 'X';
                                    mobile[firstCenter - 2] = 'X';
                                    mobile[firstCenter - 3] = 'X';
                                    mobile[firstCenter + 1] = 'X';
                                    mobile[firstCenter + 2] = 'X';
                                }

                                txtMobileValue.setText(String.valueOf(mobile));
                                txtVipNoValue.setText(customer.getString("vip_card"));
                                // The email is stored for other screens, so it is overwritten on
                                // every successful load.
                                PreferencesServices.getInstance().setEmailId(customer.getString("email"));


                                JSONArray addressInfo = new JSONArray(jsonObject.getString("address"));
                                // Reset to false before the addresses are read. Nothing in this
                                // loop sets it back to true.
                                PreferencesServices.getInstance().setDefaultShipping(false);


                                // Each address must have all seventeen keys. A missing one throws
                                // JSONException, which drops the whole list into the failure
                                // branch, but the profile fields already set above stay on screen.
                                for (int i = 0; i < addressInfo.length(); i++) {
                                    JSONObject obj = addressInfo.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("id", obj.getString("id"));
                                    map.put("fname", obj.getString("fname"));
                                    map.put("lname", obj.getString("lname"));
                                    map.put("tel", obj.getString("tel"));
                                    map.put("fax", obj.getString("fax"));
                                    map.put("company", obj.getString("company"));
                                    map.put("city", obj.getString("city"));
                                    map.put("area", obj.getString("area"));
                                    map.put("land", obj.getString("land"));
                                    map.put("street1", obj.getString("street1"));
                                    map.put("street2", obj.getString("street2"));
                                    map.put("region", obj.getString("region"));
                                    map.put("regionid", obj.getString("regionid"));
                                    map.put("country", obj.getString("country"));
                                    map.put("countryname", obj.getString("countryname"));
                                    map.put("default_billing", obj.getString("default_billing"));
                                    map.put("default_shipping", obj.getString("default_shipping"));
                                    listAddress.add(map);

                                }

                            } else {
                                isSuccess = false;
                            }
                        } catch (JSONException e) {
                            // Parse errors are only logged. Leaving isSuccess false routes them to
                            // the same empty-address display as a success value other than "true".
                            e.printStackTrace();
                            isSuccess = false;
                        }

                        if (isSuccess) {
                            // A successful reply with no addresses clears the adapter, so rows
                            // from an earlier load are not left on screen.
                            if (listAddress.isEmpty()) {
                                txtError.setText(getString(R.string.no_saved_address));
                                recyclerAddress.setAdapter(null);
                            } else {
                                txtError.setText("");
                                // A new adapter is built on each load instead of updating the old
                                // one.
                                addressViewAdapter = new AddressViewAdapter(ViewProfileActivity.this, listAddress);
                                recyclerAddress.setAdapter(addressViewAdapter);
                            }

                        } else {

                            // A failed or unparseable reply looks the same as an empty address
                            // book to the user. The profile text views keep whatever they showed
                            // before.
                            txtError.setText(getString(R.string.no_saved_address));
                            recyclerAddress.setAdapter(null);
                        }

                        // The spinner is closed only after the views are updated, on both the
                        // success and the failure path.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is closed first, so the toast shows with the screen unblocked.
                hidepDialog();
                String errorString = null;
                // Each Volley error type is mapped to a fixed English message. NetworkError,
                // AuthFailureError and NoConnectionError share the connection message.
                if (error instanceof NetworkError) {
                    errorString = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    errorString = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    errorString = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    errorString = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    errorString = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {

                    errorString = "Connection TimeOut! Please check your internet connection.";

                }
                Toast.makeText(ViewProfileActivity.this.getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields of the POST body: cid is the stored user id and lang is the
                // store code from preferences.
                Map<String, String> params = new HashMap<>();
                params.put("cid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                return params;
            }
        };

        // Each attempt may take up to 30000 ms. Retry count and backoff use Volley's defaults.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The app-wide queue from EmaxApplication sends the request, so it does not depend on this
        // activity's lifetime.
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(getRequest);


    }

    @Override
    public void onClick(View view) {

        // Every branch except logout only finishes this screen or opens another one. Logout first
        // asks for confirmation.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.search:
                startActivity(new Intent(ViewProfileActivity.this, SearchProductActivity.class));
                break;
            case R.id.imgAddAddress:
                // AddAddressActivity is opened with isUpdate set to false.
                startActivity(new Intent(ViewProfileActivity.this, AddAddressActivity.class).putExtra("isUpdate",false));
                break;
            case R.id.txtEditInfo:
                // RegisterActivity is opened with isRegister set to false.
                startActivity(new Intent(ViewProfileActivity.this, RegisterActivity.class).putExtra("isRegister",false));
                break;
            case R.id.txtChangePasword:
                startActivity(new Intent(ViewProfileActivity.this, ChangePasswordActivity.class));
                break;
            case R.id.txtLogout:

                // The title is the sign-out string with a question mark added. Nothing changes
                // until OK is pressed.
                AlertDialog.Builder dialog = new AlertDialog.Builder(ViewProfileActivity.this)
                        .setTitle(getResources().getString(R.string.sign_out)+"?")
                        .setMessage(R.string.sign_out_click)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the stored session: user id, login flag, user name, cart
                                // id and cart key. The cart count is set back to "0".
                                PreferencesServices.getInstance().setUserid("");
                                PreferencesServices.getInstance().setLoginstatus(false);
                                PreferencesServices.getInstance().setCartcount("0");
                                PreferencesServices.getInstance().setUserName("");
                                PreferencesServices.getInstance().setCartid("");
                                PreferencesServices.getInstance().setCartKey("");
                                dialog.dismiss();
                                // NEW_TASK with CLEAR_TASK removes every activity in the current
                                // task, this one included, and starts HomeActivity as the new
                                // root. CLEAR_TASK only takes effect together with NEW_TASK.
                                Intent intent = new Intent(ViewProfileActivity.this.getApplicationContext(), HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                ViewProfileActivity.this.startActivity(intent);
                                // Uses the application context because this activity is being
                                // cleared from the task.
                                Toast.makeText(ViewProfileActivity.this.getApplicationContext(), R.string.signout_sucess, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other screens set this flag. It is checked here because onResume runs each time this
        // screen returns to the foreground.
        if (Constant.isProfileUpdate) {
            // The flag is cleared before reloading, so each change triggers one reload only.
            Constant.isProfileUpdate = false;
            getUserInfo();
        }
    }

    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // Called after show(), so this layout replaces the content ProgressDialog sets up on
            // its first show. It is skipped if the dialog is already showing.
            pDialog.setContentView(R.layout.progress_bar);
            // A transparent window background leaves only the progress_bar layout visible.
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        // The isShowing check makes extra calls harmless, for example when a response and an error
        // both close the dialog.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

}
