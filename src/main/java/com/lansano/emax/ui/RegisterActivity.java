/*
 * Shows a sign-up form that also works as a profile editor. The boolean intent extra "isRegister"
 * picks the mode; in edit mode the password, switch and terms rows are hidden and the current
 * customer is loaded from the server first. The selected country from PreferencesServices sets the
 * dialling code, the mobile hint, the maximum length, and which TextWatcher inserts dashes while
 * the user types. Tapping the sign-up text checks the fields in a fixed order and stops at the
 * first failure with a toast and focus. If every check passes, it posts a Volley form request to
 * register or update. All three requests share one progress dialog, the same retry policy and the
 * same mapping of Volley error types to toast text.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener: onClick dispatches on the view id for back, search,
 * change password, sign up and both terms links.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    /**
     * One progress dialog is shared by every request. It is made non-cancelable in onCreate, and
     * it is shown and hidden only through showpDialog and hidepDialog.
     */
    private ProgressDialog pDialog;

    /**
     * isbackClick is shared by the mobile TextWatcher and the key listener that the watcher
     * installs; while it is set, the next text change gets no automatic dash. isRegister is true
     * for sign-up and false for profile update, which is also the default when the extra is
     * missing.
     */
    private boolean isbackClick, isRegister;

    /**
     * View references are looked up once in initView and read later by onClick, the watchers and
     * the request bodies.
     */
    private ImageButton back, search;
    private TextView txt6Char, txtSwitch, txtSignUp, txtAgreeTo, txtTermCondition, txtTnC, txtChangePasword;
    private Switch swSwitch;
    private TextInputLayout tilPassword;
    private LinearLayout llSwitch, llTnC, llchk;
    private EditText edtFirstName, edtLastName, edtCountryCode, edtMobile, edtEmail, edtPassword, edtVipCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        pDialog = new ProgressDialog(this);
        // Non-cancelable, so back presses do not close the spinner while a request is pending.
        pDialog.setCancelable(false);
        // Must run before initView, which reads the store code, selected country and user id
        // through PreferencesServices.getInstance().
        PreferencesServices.init(this);
        isRegister = getIntent().getBooleanExtra("isRegister", false);

        // Runs after isRegister is read, because initView uses it to choose the layout mode and to
        // decide whether to fetch the customer.
        initView();
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        search = (ImageButton) findViewById(R.id.search);
        swSwitch = (Switch) findViewById(R.id.swSwitch);
        txt6Char = (TextView) findViewById(R.id.txt6Char);
        txtSwitch = (TextView) findViewById(R.id.txtSwitch);
        txtSignUp = (TextView) findViewById(R.id.txtSignUp);
        txtAgreeTo = (TextView) findViewById(R.id.txtAgreeTo);
        txtTermCondition = (TextView) findViewById(R.id.txtTermCondition);
        txtTnC = (TextView) findViewById(R.id.txtTnC);
        txtChangePasword = (TextView) findViewById(R.id.txtChangePasword);
        tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        llSwitch = (LinearLayout) findViewById(R.id.llSwitch);
        llTnC = (LinearLayout) findViewById(R.id.llTnC);
        llchk = (LinearLayout) findViewById(R.id.llchk);
        edtFirstName = (EditText) findViewById(R.id.edtFirstName);
        edtLastName = (EditText) findViewById(R.id.edtLastName);
        edtCountryCode = (EditText) findViewById(R.id.edtCountryCode);
        edtMobile = (EditText) findViewById(R.id.edtMobile);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtVipCard = (EditText) findViewById(R.id.edtVipCard);

        //set Fonts
        txt6Char.setTypeface(SplashActivity.fontRegular);
        txtSwitch.setTypeface(SplashActivity.fontRegular);
        txtSignUp.setTypeface(SplashActivity.fontRegular);
        txtAgreeTo.setTypeface(SplashActivity.fontRegular);
        txtTermCondition.setTypeface(SplashActivity.fontRegular);
        txtTnC.setTypeface(SplashActivity.fontRegular);
        edtFirstName.setTypeface(SplashActivity.fontRegular);
        edtLastName.setTypeface(SplashActivity.fontRegular);
        edtCountryCode.setTypeface(SplashActivity.fontRegular);
        edtMobile.setTypeface(SplashActivity.fontRegular);
        edtEmail.setTypeface(SplashActivity.fontRegular);
        edtPassword.setTypeface(SplashActivity.fontRegular);
        edtVipCard.setTypeface(SplashActivity.fontRegular);

        // Store code 2 rotates the back button half a turn, which turns its arrow to face the
        // other way.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        // Selected country 0 and 1 map to +971 and +974, and any other value maps to +968. Each
        // length filter equals the hint length including dashes: 11 for xx-xxx-xxxx and 9 for the
        // other two. Update mode later requires exactly this length.
        if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
            edtCountryCode.setText("+971");
            edtMobile.setHint("xx-xxx-xxxx");
            edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
            edtCountryCode.setText("+974");
            edtMobile.setHint("xx-xxxxxx");
            edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        } else {
            edtCountryCode.setText("+968");
            edtMobile.setHint("xxxx-xxxx");
            edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        }
        // The code field stays editable, so the user can replace the preset code before
        // submitting.
        edtCountryCode.setEnabled(true);

        // Update mode hides the rows that only apply to sign-up. Email is shown but cannot be
        // edited. The form is then filled asynchronously by getUserInfo, which starts before the
        // click listeners are attached.
        if (!isRegister) {
            tilPassword.setVisibility(View.GONE);
            txt6Char.setVisibility(View.GONE);
            llSwitch.setVisibility(View.GONE);
            llTnC.setVisibility(View.GONE);
            llchk.setVisibility(View.GONE);
            // The same txtSignUp view triggers either registration or update in onClick, depending
            // on isRegister; only its label changes here.
            txtSignUp.setText(R.string.update);
            edtEmail.setEnabled(false);
            txtChangePasword.setVisibility(View.GONE);
            getUserInfo();
        }

        back.setOnClickListener(this);
        search.setOnClickListener(this);
        txtSignUp.setOnClickListener(this);
        txtTermCondition.setOnClickListener(this);
        txtTnC.setOnClickListener(this);
        txtChangePasword.setOnClickListener(this);

        // Each country gets its own TextWatcher that inserts dashes at the mask positions. Each
        // setText inside onTextChanged runs onTextChanged again, and the length checks depend on
        // that re-entry: after a dash is appended, the nested call sees the new length and sets
        // isbackClick, so no second dash is added.
        if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
            edtMobile.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A new key listener is set on every text change, replacing the previous one
                    // because a view holds only one. It sets isbackClick on the hardware delete or
                    // back key and returns false, so the key is still handled normally.
                    edtMobile.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                                isbackClick = true;
                            }
                            return false;
                        }
                    });
                    // Lengths 3 and 7 are the positions right after a dash. Reaching one of them
                    // raises the flag, so the next change, typed or deleted, skips dash insertion
                    // once.
                    if (s.length() == 3 || s.length() == 7) {
                        isbackClick = true;
                    }
                    // Example: typing 5 then 0 gives length 2, so "-" is appended. The re-entrant
                    // call sees "50-" (length 3), sets the flag and finds the dash already
                    // present. The next digit gives length 4, which only clears the flag. At
                    // length 6 the second dash is added the same way, giving 50-123-.
                    if (!isbackClick) {
                        if (s.length() == 2 || s.length() == 6) {
                            edtMobile.setText(edtMobile.getText() + "-");
                            edtMobile.setSelection(edtMobile.getText().length());
                        }
                    } else if (s.length() != 3 && s.length() != 7) {
                        // The flag is set but the length is not a dash position, so the flag is
                        // cleared and nothing is inserted. Example: deleting from 50-123-4 reaches
                        // length 7 and sets the flag; the next delete gives 50-123 (length 6),
                        // lands here, and the dash is not put back.
                        isbackClick = false;
                    } else if ((s.length() == 3 || s.length() == 7) && (!"-".equals(edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length())))) {
                        edtMobile.setText(edtMobile.getText().toString().substring(0, edtMobile.getText().toString().length() - 1) + "-" + edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length()));
                        // The cursor is moved to the end because setText would otherwise leave it
                        // at the start.
                        edtMobile.setSelection(edtMobile.getText().length());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
            // Same scheme as the first watcher, but with a single dash after two digits
            // (xx-xxxxxx): length 2 appends the dash and length 3 is the guard length.
            edtMobile.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    edtMobile.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                                isbackClick = true;
                            }
                            return false;
                        }
                    });
                    if (s.length() == 3) {
                        isbackClick = true;
                    }
                    if (!isbackClick) {
                        if (s.length() == 2) {
                            edtMobile.setText(edtMobile.getText() + "-");
                            edtMobile.setSelection(edtMobile.getText().length());
                        }
                    } else if (s.length() != 3) {
                        isbackClick = false;
                    } else if ((s.length() == 3) && (!"-".equals(edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length())))) {
                        edtMobile.setText(edtMobile.getText().toString().substring(0, edtMobile.getText().toString().length() - 1) + "-" + edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length()));
                        edtMobile.setSelection(edtMobile.getText().length());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else if (PreferencesServices.getInstance().getSelectedCountry() == 2) {
            // Same scheme again, with a single dash after four digits (xxxx-xxxx): length 4
            // appends the dash and length 5 is the guard length.
            edtMobile.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    edtMobile.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                                isbackClick = true;
                            }
                            return false;
                        }
                    });
                    if (s.length() == 5) {
                        isbackClick = true;
                    }
                    if (!isbackClick) {
                        if (s.length() == 4) {
                            edtMobile.setText(edtMobile.getText() + "-");
                            edtMobile.setSelection(edtMobile.getText().length());
                        }
                    } else if (s.length() != 5) {
                        isbackClick = false;
                    } else if ((s.length() == 5) && (!"-".equals(edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length())))) {
                        // Example: 12345 typed after the dash was removed becomes 1234-5.
                        edtMobile.setText(edtMobile.getText().toString().substring(0, edtMobile.getText().toString().length() - 1) + "-" + edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length()));
                        edtMobile.setSelection(edtMobile.getText().length());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Accepts an insertion only if every inserted character is an ASCII letter or digit. Returning
     * an empty string drops the whole inserted range; returning null keeps the source unchanged,
     * as InputFilter defines.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                // Each character is matched on its own as a one-character string, and the pattern
                // is compiled anew on every test.
                if (!Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890]*").matcher(String.valueOf(source.charAt(i))).matches()) {
                    return "";
                }
            }
            return null;
        }
    };

    @Override
    public void onClick(View v) {
        // The switch is on view ids; the two terms views share one case further down.
        switch (v.getId()) {
            case R.id.back:
                // Closes this screen without saving; nothing typed is kept.
                finish();
                break;

            case R.id.search:
                startActivity(new Intent(getApplicationContext(), SearchProductActivity.class));
                break;

            case R.id.txtChangePasword:
                startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
                break;

            // Both modes check first name, last name and country code for emptiness in that order,
            // then the mobile number, then the email through Constant.isValidEmail. The first
            // failure shows a toast, focuses that field and sends no request.
            case R.id.txtSignUp:
                if (isRegister) {
                    // The keyboard is hidden here only in register mode; update mode leaves it as
                    // it is.
                    Constant.hide_keyboard(RegisterActivity.this);
                    if (edtFirstName.getText().toString().isEmpty()) {
                        Toast.makeText(RegisterActivity.this, R.string.enter_first_name, Toast.LENGTH_SHORT).show();
                        edtFirstName.requestFocus();
                    } else if (edtLastName.getText().toString().isEmpty()) {
                        Toast.makeText(RegisterActivity.this, R.string.enter_last_name, Toast.LENGTH_SHORT).show();
                        edtLastName.requestFocus();
                    } else if (edtCountryCode.getText().toString().isEmpty()) {
                        Toast.makeText(RegisterActivity.this, R.string.enter_country_code, Toast.LENGTH_SHORT).show();
                        edtCountryCode.requestFocus();
                    } else if (edtMobile.getText().toString().isEmpty()) {
                        Toast.makeText(RegisterActivity.this, R.string.enter_valid_number, Toast.LENGTH_SHORT).show();
                        edtMobile.requestFocus();
                    } else if (!Constant.isValidEmail(edtEmail.getText().toString())) {
                        Toast.makeText(RegisterActivity.this, R.string.valid_email, Toast.LENGTH_SHORT).show();
                        edtEmail.requestFocus();
                    } else if (edtPassword.getText().toString().length() < 7) {
                        Toast.makeText(RegisterActivity.this, R.string.valid_password, Toast.LENGTH_SHORT).show();
                        edtPassword.requestFocus();
                    } else {
                        // The number is sent as the code, a dash, then the masked mobile text. For
                        // example, +971 and 50-123-4567 give +971-50-123-4567, which getUserInfo
                        // later splits back apart on dashes.
                        String phoneNo = edtCountryCode.getText().toString() + "-" + edtMobile.getText().toString();
                        // Only country 0 checks the operator. The first two characters of the
                        // mobile text must be one of the listed prefixes; with the mask these are
                        // the digits before the first dash, so 50-123-4567 gives 50. Other
                        // countries register with any non-empty number.
                        if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
                            String prefix = edtMobile.getText().toString();
                            // a number shorter than the prefix falls through to the invalid-number message
                            prefix = prefix.length() >= 2 ? prefix.substring(0, 2) : prefix;
                            List<String> operatorPrefixes = Arrays.asList("50", "52", "55", "56", "54", "58");

                            if (operatorPrefixes.contains(prefix)) {
                                registerUserData(phoneNo);
                            } else {
                                Toast.makeText(RegisterActivity.this, R.string.enter_valid_number, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            registerUserData(phoneNo);
                        }
                    }
                } else {
                    // Same check order as register mode but without the password check, because
                    // the password row is hidden in this mode.
                    if (edtFirstName.getText().toString().isEmpty()) {
                        Toast.makeText(RegisterActivity.this, R.string.enter_first_name, Toast.LENGTH_SHORT).show();
                        edtFirstName.requestFocus();
                    } else if (edtLastName.getText().toString().isEmpty()) {
                        Toast.makeText(RegisterActivity.this, R.string.enter_last_name, Toast.LENGTH_SHORT).show();
                        edtLastName.requestFocus();
                    } else if (edtCountryCode.getText().toString().isEmpty()) {
                        Toast.makeText(RegisterActivity.this, R.string.enter_country_code, Toast.LENGTH_SHORT).show();
                        edtCountryCode.requestFocus();
                    } else if (edtMobile.getText().toString().length() != (PreferencesServices.getInstance().getSelectedCountry() == 0 ? 11 : 9)) {
                        Toast.makeText(RegisterActivity.this, R.string.enter_valid_number, Toast.LENGTH_SHORT).show();
                        edtMobile.requestFocus();
                    } else if (!Constant.isValidEmail(edtEmail.getText().toString())) {
                        Toast.makeText(RegisterActivity.this, R.string.valid_email, Toast.LENGTH_SHORT).show();
                        edtEmail.requestFocus();
                    } else {

                        if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
                            // The length check above guarantees 11 characters for country 0, so
                            // substring(0, 2) cannot run past the end; the register path needs its
                            // own length guard for this.
                            String prefix = edtMobile.getText().toString().substring(0, 2);
                            List<String> operatorPrefixes = Arrays.asList("50", "52", "55", "56", "54", "58");

                            if (operatorPrefixes.contains(prefix)) {
                                updateInformation();
                            } else {
                                Toast.makeText(RegisterActivity.this, R.string.enter_valid_number, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            updateInformation();
                        }
                    }
                }

                break;

            case R.id.txtTermCondition:
            case R.id.txtTnC:
                // Both terms links open the same content page, passing the page id as a string
                // extra.
                startActivity(new Intent(getApplicationContext(), ConditionOfUseActivity.class).putExtra("pageId", "103"));
                break;

        }
    }

    /**
     * Fetches the logged-in customer by id and fills the form. It is started only from initView in
     * update mode, and the progress dialog stays up until the response or error arrives.
     */
    private void getUserInfo() {
        showpDialog();
        String private_url = "https://www.storefront.example/api1/getcustomer.php?";
        Log.e("URL", private_url);
        // A POST whose form fields come from getParams. Volley delivers both listeners on the main
        // thread, so the callbacks update views directly.
        StringRequest strRequest = new StringRequest(Request.Method.POST, private_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", response);
                        String strMsg = "";
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Success here is the string "true" under "success". The customer is
                            // itself a JSON string, so it is parsed a second time.
                            if (jsonObject.getString("success").equals("true")) {
                                JSONObject customerObj = new JSONObject(jsonObject.getString("customer"));
                                edtFirstName.setText(customerObj.getString("fname"));
                                edtLastName.setText(customerObj.getString("lname"));
                                edtEmail.setText(customerObj.getString("email"));
                                // Splits the stored number on every dash. If the first piece is
                                // one of the three known codes, it goes into the code field and
                                // the remaining pieces are joined back with dashes; for example,
                                // +971-50-123-4567 gives +971 and 50-123-4567.
                                String[] mobNo = customerObj.getString("mobno").split("-");
                                if (mobNo[0].equalsIgnoreCase("+971") || mobNo[0].equalsIgnoreCase("+974") || mobNo[0].equalsIgnoreCase("+968")) {
                                    edtCountryCode.setText(mobNo[0]);
                                    String strMobNo = "";
                                    // Skips index 0, the code. The empty check puts no dash before
                                    // the first piece, so 50 then 123 then 4567 rebuild as
                                    // 50-123-4567.
                                    for (int i = 0; i < mobNo.length; i++) {
                                        if (i != 0) {
                                            if (strMobNo.equalsIgnoreCase(""))
                                                strMobNo = mobNo[i];
                                            else
                                                strMobNo += "-" + mobNo[i];
                                        }
                                    }
                                    edtMobile.setText(strMobNo);
                                } else {

                                    // If the number has no recognised code, the code comes from
                                    // the selected country, as in initView, and the whole stored
                                    // value goes into the mobile field unchanged.
                                    if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
                                        edtCountryCode.setText("+971");
                                    } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
                                        edtCountryCode.setText("+974");
                                    } else {
                                        edtCountryCode.setText("+968");
                                    }
                                    String strMobNo = customerObj.getString("mobno");
                                    edtMobile.setText(strMobNo);
                                }

                                // The VIP card field is filled on every successful load and is
                                // sent back unchanged by updateInformation unless edited.
                                edtVipCard.setText(customerObj.getString("vip_card"));
                            } else {
                                // On failure the server message is shown and the fields keep their
                                // preset values.
                                strMsg = jsonObject.getString("message");
                                Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed response shows the exception text as a toast instead of
                            // a server message.
                            e.printStackTrace();
                            strMsg = e.toString();
                            Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();
                        }
                        // The dialog is hidden after whichever branch ran, including the JSON
                        // error path.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley error subclasses are tested in order and mapped to fixed messages;
                // NetworkError, AuthFailureError and NoConnectionError share one text. The same
                // block appears in all three request methods.
                hidepDialog();
                String errorMessage = null;
                if (error instanceof NetworkError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    errorMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    errorMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    errorMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        // Initial timeout of 30 000 ms with one retry. Volley adds the timeout times the
        // multiplier on each retry, so the retry waits up to 60 000 ms.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // Uses the queue held by EmaxApplication instead of creating one per request.
        RequestQueue queue = EmaxApplication.getInstance().getRequestQueue();
        queue.add(strRequest);
    }

    /**
     * Registers a new customer. phoneNo is passed in already combined, while the other values are
     * read from the views when Volley builds the body.
     */
    private void registerUserData(final String phoneNo) {
        showpDialog();
        String private_url = "https://www.storefront.example/api1/register.php?";
        Log.e("URL", private_url);
        StringRequest strRequest = new StringRequest(Request.Method.POST, private_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Register", response);
                        String strMsg = "";
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Registration signals success with "status" equal to "success",
                            // unlike the "success" flag in getUserInfo. On success the server
                            // message appears in a non-cancelable dialog whose OK button finishes
                            // the activity; otherwise a long toast is shown and the form stays
                            // open for correction.
                            if (jsonObject.getString("status").equals("success")) {
                                strMsg = jsonObject.getString("message");
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                                alertDialogBuilder.setMessage(strMsg).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        di.dismiss();
                                        finish();
                                    }
                                });
                                AlertDialog alert = alertDialogBuilder.create();
                                alert.show();
                            } else {
                                strMsg = jsonObject.getString("message");
                                Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            strMsg = e.toString();
                            Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
                        }
                        // Called after alert.show(), so the progress dialog is removed while the
                        // result dialog stays on screen.
                        hidepDialog();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String errorMessage = null;
                if (error instanceof NetworkError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    errorMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    errorMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    errorMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Field names are the server's keys as written, including "newletter", which is
                // always sent as "1". The VIP value may be an empty string.
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", edtEmail.getText().toString());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                params.put("fname", edtFirstName.getText().toString());
                params.put("lname", edtLastName.getText().toString());
                params.put("password", edtPassword.getText().toString());
                // phoneNo is the value combined in onClick, so it matches what passed the operator
                // check.
                params.put("mob", phoneNo);
                params.put("vip", edtVipCard.getText().toString());
                params.put("newletter", "1");
                // log without the password
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("password");
                Log.e("params", logParams.toString());
                return params;
            }
        };
        strRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        RequestQueue queue = EmaxApplication.getInstance().getRequestQueue();
        queue.add(strRequest);
    }

    /**
     * Sends the edited profile for the stored user id. Email comes from the disabled field, so it
     * is the value loaded by getUserInfo.
     */
    private void updateInformation() {
        showpDialog();
        String private_url = "https://www.storefront.example/api1/updateProfile.php?";
        Log.e("URL", private_url);
        StringRequest strRequest = new StringRequest(Request.Method.POST, private_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Update Profile", response);
                        String strMsg = "";
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // On success the shared Constant.isProfileUpdate flag is set and
                            // finish() is requested. The server message is read afterwards and
                            // shown in every case.
                            if (jsonObject.getString("status").equals("success")) {
                                Constant.isProfileUpdate = true;
                                finish();
                            }
                            strMsg = jsonObject.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            strMsg = e.toString();
                        }
                        // finish() only schedules closing the activity, so the dialog is still
                        // dismissed here, and the toast, which uses the application context, still
                        // appears.
                        hidepDialog();
                        Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String errorMessage = null;
                if (error instanceof NetworkError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    errorMessage = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ParseError) {
                    errorMessage = "Parsing error! Please try again after some time!!";
                } else if (error instanceof NoConnectionError) {
                    errorMessage = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof TimeoutError) {
                    errorMessage = "Connection TimeOut! Please check your internet connection.";
                }
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", edtEmail.getText().toString());
                params.put("fname", edtFirstName.getText().toString());
                // The middle name is always sent empty, and the store and web ids are fixed at
                // "1".
                params.put("mname", "");
                params.put("lname", edtLastName.getText().toString());
                params.put("cid", PreferencesServices.getInstance().getUserid());
                params.put("storeid", "1");
                params.put("webid", "1");
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                params.put("vip", edtVipCard.getText().toString());
                // Combined in the same way as phoneNo in register mode, so the stored format stays
                // code-dash-mask.
                params.put("mob", edtCountryCode.getText().toString()
                        + "-" + edtMobile.getText().toString());
                Log.e("params", params.toString());
                return params;
            }
        };
        // Same timeout and retry settings as the other two requests.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        RequestQueue queue = EmaxApplication.getInstance().getRequestQueue();
        queue.add(strRequest);
    }

    /**
     * Shows the dialog only if it is not already showing, so a request started while another is
     * pending does not show it twice.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The custom layout is set after show(), because the dialog installs its own layout
            // when it is first shown. The transparent window background leaves only the progress
            // layout visible.
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Does nothing when the dialog is not showing, so every success, failure and JSON-error path
     * can call it.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
