/*
 * Shows a contact screen whose four entries open a live chat, the email form, the store locator or
 * a list of phone numbers fetched from the server. Every tap goes through one onClick switch. The
 * phone entry runs getTalkNumber, which shows a blocking progress dialog, requests the numbers
 * with Volley and, on success, passes them to showPopupCall. Picking a number opens the dialer and
 * registers the single phoneListener, which reports call states by toast until onDestroy
 * unregisters it. The progress dialog is created in onCreate and must exist before showpDialog or
 * hidepDialog run.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallUsActivity extends Activity implements OnClickListener {

    // Progress Dialog
    private ProgressDialog pDialog;


    private TextView txtHeader1, txtHeader2, txtHeader3, txtHeader4, txtOnline, txtChat, txtcallon, txtnumber, txtHeader, txtshare;
    private ImageButton back, search;
    private LinearLayout llChatUs, llTalkUs, llStoreLocator, llEmailUS;
    // One call-state listener for the screen, registered on a number tap and removed at destroy.
    private MyPhoneListener phoneListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-cancelable, so back cannot dismiss the spinner while the number request is in
        // flight; only hidepDialog closes it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Runs before any PreferencesServices.getInstance call in this class, including the
        // store-code check below and the login and store-code reads in onClick and getTalkNumber.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_call_us);
        back = (ImageButton) findViewById(R.id.back);
        search = (ImageButton) findViewById(R.id.search);
        llChatUs = (LinearLayout) findViewById(R.id.llChatUs);
        llTalkUs = (LinearLayout) findViewById(R.id.llTalkUs);
        llStoreLocator = (LinearLayout) findViewById(R.id.llStoreLocator);
        llEmailUS = (LinearLayout) findViewById(R.id.llEmailUS);

        txtHeader1 = (TextView) findViewById(R.id.txtHeader1);
        txtHeader2 = (TextView) findViewById(R.id.txtHeader2);
        txtHeader3 = (TextView) findViewById(R.id.txtHeader3);
        txtHeader4 = (TextView) findViewById(R.id.txtHeader4);
        txtOnline = (TextView) findViewById(R.id.txtOnline);
        txtChat = (TextView) findViewById(R.id.txtChat);
        txtcallon = (TextView) findViewById(R.id.txtcallon);
        txtnumber = (TextView) findViewById(R.id.txtnumber);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtshare = (TextView) findViewById(R.id.txtshare);

        // The header uses the semi-bold face, the section titles and the number use bold, and the
        // descriptive text uses regular; all three are static fields of SplashActivity.
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtHeader1.setTypeface(SplashActivity.fontBold);
        txtHeader2.setTypeface(SplashActivity.fontBold);
        txtHeader3.setTypeface(SplashActivity.fontBold);
        txtHeader4.setTypeface(SplashActivity.fontBold);
        txtOnline.setTypeface(SplashActivity.fontRegular);
        txtChat.setTypeface(SplashActivity.fontRegular);
        txtcallon.setTypeface(SplashActivity.fontRegular);
        txtnumber.setTypeface(SplashActivity.fontBold);
        txtshare.setTypeface(SplashActivity.fontRegular);
        // Right-to-left store: mirror the back arrow
        if(PreferencesServices.getInstance().getStoreCode() == 2){

            back.setRotation(180);
        }
        // The activity itself listens on all six views, and onClick tells them apart by view id.
        back.setOnClickListener(this);
        search.setOnClickListener(this);
        llChatUs.setOnClickListener(this);
        llTalkUs.setOnClickListener(this);
        llStoreLocator.setOnClickListener(this);
        llEmailUS.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.llChatUs:
                // Logged-in users skip the pre-chat form: their stored name and mobile are given
                // to the chat SDK as visitor info before the chat screen opens.
                if(PreferencesServices.getInstance().getLoginstatus())
                {
                    VisitorInfo visitorInfo = new VisitorInfo.Builder()
                            .name(PreferencesServices.getInstance().getUserName())
                            .phoneNumber(PreferencesServices.getInstance().getMobile())
                            .build();
                    ZopimChat.setVisitorInfo(visitorInfo);
                    Intent chatintent = new Intent(CallUsActivity.this, ZopimChatActivity.class);
                    startActivity(chatintent);
                }
                else{
                    // Guests get a pre-chat form in which name, phone, department and message are
                    // all required and editable. The chat start is then recorded as an event named
                    // by the chat_track_event string.
                    PreChatForm welcomeForm = new PreChatForm.Builder()
                            .name(PreChatForm.Field.REQUIRED_EDITABLE)
                            .phoneNumber(PreChatForm.Field.REQUIRED_EDITABLE)
                            .department(PreChatForm.Field.REQUIRED_EDITABLE)
                            .message(PreChatForm.Field.REQUIRED_EDITABLE)
                            .build();
                    ZopimChatActivity.startActivity(CallUsActivity.this, new ZopimChat.SessionConfig().preChatForm(welcomeForm));
                    ZopimChat.trackEvent(getString(R.string.chat_track_event));
                }
                break;

            case R.id.llEmailUS:
                Intent emailIntent = new Intent(CallUsActivity.this, EmailUsActivity.class);
                startActivity(emailIntent);
                break;

            case R.id.llStoreLocator:
                Intent storintent = new Intent(CallUsActivity.this, StoreLocatorActivity.class);
                startActivity(storintent);
                break;

            case R.id.llTalkUs:
                getTalkNumber();
                break;

            case R.id.search:
                Intent intent = new Intent(CallUsActivity.this, SearchProductActivity.class);
                startActivity(intent);
                break;

            case R.id.back:
                finish();
                break;

        }

    }

    /**
     * Shows the progress dialog, then queues a GET for the store's contact numbers on the app-wide
     * Volley queue and returns at once. The dialog is closed in whichever callback Volley runs.
     */
    private void getTalkNumber() {
        showpDialog();
        // A GET sends no body, so the store code goes in the query string.
        String url = "https://www.shop.example/api1/callus.php?lang=" + PreferencesServices.getInstance().getCountryStoreCode();
        Log.e("url", url);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("Response", response.toString());
                        try {
                            // Expects an object with a status field. On success it reads the
                            // numbers array; on any other status it shows the server's message
                            // field. A missing status, numbers or message key throws
                            // JSONException, which is shown as a toast instead.
                            if (response.getString("status").equals("success")) {
                                JSONArray numbers = response.getJSONArray("numbers");
                                // Example: numbers ["800 1", "800 2"] gives a two-element array
                                // and a two-row popup. An empty numbers array opens no popup and
                                // only closes the spinner.
                                String[] arrayNumber = new String[numbers.length()];
                                if (numbers.length() >= 1) {
                                    for (int i = 0; i < numbers.length(); i++) {
                                        arrayNumber[i] = numbers.getString(i);
                                    }
                                    showPopupCall(arrayNumber);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                        // Reached both after the success path and after a caught JSONException, so
                        // the spinner closes in every outcome of onResponse.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Closed first, so a failed request never leaves the non-cancelable spinner on
                // screen.
                hidepDialog();
                String errorMesg = null;

                // Chooses the message by Volley error subclass, tested in this order; the first
                // matching instanceof wins.
                if (error instanceof NetworkError)
                    errorMesg = "Cannot connect to Internet...Please check your connection!";
                else if (error instanceof ServerError)
                    errorMesg = "The server could not be found. Please try again after some time!!";
                else if (error instanceof AuthFailureError)
                    errorMesg = "Cannot connect to Internet...Please check your connection!";
                else if (error instanceof ParseError)
                    errorMesg = "Parsing error! Please try again after some time!!";
                else if (error instanceof NoConnectionError)
                    errorMesg = "Cannot connect to Internet...Please check your connection!";
                else if (error instanceof TimeoutError)
                    errorMesg = "Connection TimeOut! Please check your internet connection.";

                Toast.makeText(getApplicationContext(), errorMesg, Toast.LENGTH_SHORT).show();
            }
        }) {
            // Builds a lang parameter from the same store code that the URL carries, and logs it.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }

        };


        // Allows 30 000 ms per attempt instead of Volley's 2.5 s default, while keeping Volley's
        // default retry count and backoff multiplier.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        EmaxApplication.getInstance().addToRequestQueue(jsonObjReq, Constant.tag_json_obj);
    }

    /**
     * Builds a title-less dialog that lists the given numbers. Tapping one opens the dialer with
     * it, and the close icon or a touch outside dismisses the dialog. arrayNumber is final because
     * the item-click listener indexes into it by list position.
     */
    private void showPopupCall(final String[] arrayNumber) {

        final Dialog popupDialog = new Dialog(CallUsActivity.this);
        final LayoutInflater inflaterPopup = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View vPopup = inflaterPopup.inflate(R.layout.popup_talk_us, null);
        TextView txtHeader = (TextView) vPopup.findViewById(R.id.txtHeader);
        ImageView closeButton = (ImageView) vPopup.findViewById(R.id.close);
        ListView listNumber = (ListView) vPopup.findViewById(R.id.listNumber);

        txtHeader.setTypeface(SplashActivity.fontBold);
        popupDialog.setCanceledOnTouchOutside(true);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout rl = (RelativeLayout) vPopup.findViewById(R.id.popupNumber);
        // Padding and margins are zeroed so the popup card sizes to its content with no extra
        // border.
        rl.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        rl.setLayoutParams(lp);

        popupDialog.setContentView(vPopup);

        popupDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams wmlp = popupDialog.getWindow().getAttributes();

        popupDialog.getWindow().setAttributes(wmlp);
        // The transparent window background leaves only the layout's own shape visible, and CENTER
        // gravity places it mid-screen.
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.show();
        // Each number becomes one spinner_item row with its text in spinnertext, so row positions
        // match the indexes of arrayNumber.
        listNumber.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, R.id.spinnertext, arrayNumber));
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                popupDialog.dismiss();
            }
        });
        listNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final String teleNumber = arrayNumber[position];
                // The listener is created on first use and then reused, so repeated taps register
                // the same instance and onDestroy can remove it with one call.
                if (phoneListener == null) phoneListener = new MyPhoneListener();
                TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                try {
                    String uri = "tel:" + teleNumber;
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call. The catch turns a failure to start it, such as no app
                    // handling tel: URIs, into the callfailed toast.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.callfailed, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // LISTEN_NONE stops call-state callbacks. The listener is an inner class that holds this
        // activity, so it would otherwise keep reporting after the screen is gone.
        if (phoneListener != null) {
            ((TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    //Monitor phone call activities
    private class MyPhoneListener extends PhoneStateListener {
        /**
         * True from an off-hook state until the next idle state, and false before any call has
         * been seen.
         */
        private boolean onCall = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing toasts the incoming number followed by the callringing text, and off-hook
            // toasts the oncall text. Every state change is reported, not only those of calls
            // started from the popup.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // phone ringing...
                    Toast.makeText(getApplicationContext(), incomingNumber + " " + getString(R.string.callringing), Toast.LENGTH_SHORT).show();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // one call exists that is dialing, active, or on hold
                    Toast.makeText(getApplicationContext(), R.string.oncall, Toast.LENGTH_SHORT).show();
                    onCall = true;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // in initialization of the class and at the end of phone call
                    // detect flag from CALL_STATE_OFFHOOK
                    if (onCall == true) {
                        onCall = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The isShowing check keeps repeated taps from showing the dialog twice. The progress_bar
     * layout is applied after show(), once the dialog has built its window, and the window
     * background is made transparent so only that layout shows.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Does nothing when the dialog is already closed, so both Volley callbacks can call it without
     * checking first.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
