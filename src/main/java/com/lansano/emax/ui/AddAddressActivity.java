/*
 * Runs the screen for adding or editing one customer address in the shop selected in preferences
 * (UAE, Qatar or Oman). onCreate binds the form and fixes the country and dial prefix. It attaches
 * a watcher that inserts dashes into the mobile number, pre-fills the form when the intent carries
 * an address, and always starts the region download. Picking a region in CountryViewActivity comes
 * back through onActivityResult, which downloads that region's areas; tapping save validates the
 * form and posts it through Volley. The Volley callbacks and getParams read shared fields
 * (countryId, regionId, regionCode, radioButton, the lists), so those must be set before each
 * request runs.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own views; onClick routes the back, search, save, city and area taps.
 */
public class AddAddressActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    private ImageButton search;
    private TextView txtHeader;

    private EditText edtFirstName;
    private EditText edtLastName;
    private EditText edtCompany;
    private EditText edtMobile;
    private EditText edtFax;
    private EditText edtCountry;
    private EditText edtStreet1;
    private EditText edtStreet2;
    private EditText edtLandmark;
    private EditText edtState;
    private EditText edtCity;
    private EditText edtArea;
    private EditText edtZip;
    private EditText edtEmail;
    private RadioGroup radioGroup;
    /**
     * Set from the radio group's checked id only when save is tapped; getParams in addAddressInfo
     * reads its label, so that assignment has to come before the request is queued.
     */
    private RadioButton radioButton;
    private RadioButton rdoHome;
    private RadioButton rdoOffice;
    private CheckBox chkDeleveryAddress;
    private CheckBox chkDefaultAddress;
    private TextView txtSave;
    private EditText edtStateQatarOman;
    private EditText edtAreaQatarOman;
    private TextInputLayout textInputLayoutStateQatarOman;
    private TextInputLayout textInputLayoutAreaQatarOman;
    private TextInputLayout textInputLayoutArea;
    private TextInputLayout textInputLayoutState;


    /**
     * Area entries as maps with "id" and "name"; created by getCityData and handed to
     * CountryViewActivity as the picker list.
     */
    private ArrayList<HashMap<String, String>> listCity;
    /**
     * Region entries as maps with "id", "code" and "name", filled by getRegionData; the picker
     * sends back all three values for the chosen row.
     */
    private ArrayList<HashMap<String, String>> listRegion;
    /**
     * Request codes that let onActivityResult tell the area picker's answer from the region
     * picker's.
     */
    private int CITY_RESULT = 1;
    private int REGION_RESULT = 2;
    /**
     * Two-letter country id such as "AE"; it is sent both to the region lookup and with the
     * address, and in edit mode it is overwritten by the stored address's "country".
     */
    private String countryId = "";
    private String regionId = "";
    /**
     * Only filled from the region picker's result, so an edited address keeps it empty unless a
     * new region is chosen; only the add request sends it.
     */
    private String regionCode = "";
    private String addressId = "";
    /**
     * Dial prefix put in front of the typed mobile number when posting; each value is exactly five
     * characters, which the edit-mode pre-fill relies on when it strips the prefix.
     */
    private String countryCode = "";
    private ProgressDialog pDialog;
    private boolean isUpdate;
    private HashMap<String, String> address;
    /**
     * Shared with the mobile watcher and its key listener; when true, the watcher stops adding a
     * dash at lengths 2 and 6, so deleting back past a dash does not re-add it.
     */
    private boolean isbackClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog cannot be cancelled, so it stays up until a save response or error arrives
        // and calls hidepDialog.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        PreferencesServices.init(this);

        setContentView(R.layout.activity_add_address);

        // True when the caller passes an existing address under "list"; this switches the labels,
        // pre-fills the form and picks the update request instead of the add request.
        isUpdate = getIntent().getBooleanExtra("isUpdate", false);
        radioGroup = findViewById(R.id.radioGroup);
        rdoHome = findViewById(R.id.rdoHome);
        rdoOffice = findViewById(R.id.rdoOffice);
        back = findViewById(R.id.back);
        search = findViewById(R.id.search);
        txtHeader = findViewById(R.id.txtHeader);
        txtSave = findViewById(R.id.txtSave);

        chkDeleveryAddress = findViewById(R.id.chkDeleveryAddress);
        chkDefaultAddress = findViewById(R.id.chkDefaultAddress);

        textInputLayoutState = findViewById(R.id.textInputEdtState);
        textInputLayoutStateQatarOman = findViewById(R.id.textInputEdtStateQatarOman);
        textInputLayoutArea = findViewById(R.id.textInputEdtArea);
        textInputLayoutAreaQatarOman = findViewById(R.id.textInputEdtAreaQatarOman);

        edtFirstName = findViewById(R.id.edtFirstName);
        edtLastName = findViewById(R.id.edtLastName);
        edtCompany = findViewById(R.id.edtCompany);
        edtMobile = findViewById(R.id.edtMobile);
        edtFax = findViewById(R.id.edtFax);
        edtCountry = findViewById(R.id.edtCountry);
        edtStreet1 = findViewById(R.id.edtStreet1);
        edtStreet2 = findViewById(R.id.edtStreet2);
        edtLandmark = findViewById(R.id.edtLandmark);
        edtState = findViewById(R.id.edtState);
        edtStateQatarOman = findViewById(R.id.edtStateQatarOman);
        edtCity = findViewById(R.id.edtCity);
        edtArea = findViewById(R.id.edtArea);
        edtAreaQatarOman = findViewById(R.id.edtAreaQatarOman);
        edtZip = findViewById(R.id.edtZip);
        edtEmail = findViewById(R.id.edtEmail);


        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtSave.setTypeface(SplashActivity.fontRegular);
        chkDeleveryAddress.setTypeface(SplashActivity.fontRegular);
        chkDefaultAddress.setTypeface(SplashActivity.fontRegular);

        edtFirstName.setTypeface(SplashActivity.fontRegular);
        edtLastName.setTypeface(SplashActivity.fontRegular);
        edtCompany.setTypeface(SplashActivity.fontRegular);
        edtMobile.setTypeface(SplashActivity.fontRegular);
        edtFax.setTypeface(SplashActivity.fontRegular);
        edtCountry.setTypeface(SplashActivity.fontRegular);
        edtStreet1.setTypeface(SplashActivity.fontRegular);
        edtStreet2.setTypeface(SplashActivity.fontRegular);
        edtLandmark.setTypeface(SplashActivity.fontRegular);
        edtState.setTypeface(SplashActivity.fontRegular);
        edtCity.setTypeface(SplashActivity.fontRegular);
        edtArea.setTypeface(SplashActivity.fontRegular);
        edtZip.setTypeface(SplashActivity.fontRegular);
        edtEmail.setTypeface(SplashActivity.fontRegular);

        edtEmail.setText(PreferencesServices.getInstance().getEmailId());

        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        // Selected country 0 is UAE and 1 is Qatar; any other value falls to the Oman settings.
        if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
            countryCode = "+971-";
            edtCountry.setText("United Arab Emirates");
            countryId = "AE";
            edtMobile.setHint("5x-xxx-xxxx");
            // Eleven characters is exactly the dashed form "xx-xxx-xxxx", that is nine digits plus
            // the two dashes the watcher inserts.
            edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
            countryCode = "+974-";
            edtCountry.setText("Qatar");
            countryId = "QA";
            edtMobile.setHint("0x-xxx-xxxx");
            edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        } else {
            countryCode = "+968-";
            edtCountry.setText("Oman");
            countryId = "OM";
            edtMobile.setHint("0x-xxx-xxxx");
            edtMobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        }

        // The three watchers below share the same logic. Tracing "50" → length 2 appends "-" to
        // give "50-". That setText fires the watcher again at length 3, which sets isbackClick and
        // finds the dash already there. The next digit (length 4) clears the flag, and "50-123"
        // grows to "50-123-" the same way.
        if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
            edtMobile.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A new key listener is set on every text change. It only flags hardware DEL
                    // or BACK presses and returns false, so the key is still handled normally.
                    edtMobile.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                                isbackClick = true;
                            }
                            return false;
                        }
                    });
                    // Lengths 3 and 7 are the positions just past a dash. Reaching them always
                    // sets the flag, so the dash-adding branch cannot run at these lengths.
                    if (s.length() == 3 || s.length() == 7) {
                        isbackClick = true;
                    }
                    if (!isbackClick) {
                        if (s.length() == 2 || s.length() == 6) {
                            edtMobile.setText(edtMobile.getText() + "-");
                            edtMobile.setSelection(edtMobile.getText().length());
                        }
                    } else {
                        // At a dash position the flag is already set. If the last character is not
                        // "-", as when "501" is entered in one step, the last character is split
                        // off and a dash is put before it, giving "50-1".
                        if (s.length() == 3 || s.length() == 7) {
                            if ("-".equals(edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length()))) {
                            } else {
                                // This setText re-enters the watcher at length 4, where the flag
                                // is reset; setSelection then moves the cursor to the end, because
                                // setText would otherwise leave it at the start.
                                edtMobile.setText(edtMobile.getText().toString().substring(0, edtMobile.getText().toString().length() - 1)
                                        + "-" + edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length()));
                                edtMobile.setSelection(edtMobile.getText().length());
                            }
                        } else {
                            // At any length other than 3 or 7 the flag is cleared. A deletion
                            // therefore suppresses only one dash insertion, and later typing
                            // formats normally again.
                            isbackClick = false;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else if (PreferencesServices.getInstance().getSelectedCountry() == 1) {
            // Same dash logic for the Qatar number field.
            edtMobile.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    edtMobile.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                                isbackClick = true;
                            }
                            return false;
                        }
                    });
                    if (s.length() == 3 || s.length() == 7) {
                        isbackClick = true;
                    }
                    if (!isbackClick) {
                        if (s.length() == 2 || s.length() == 6) {
                            edtMobile.setText(edtMobile.getText() + "-");
                            edtMobile.setSelection(edtMobile.getText().length());
                        }
                    } else {
                        if (s.length() == 3 || s.length() == 7) {
                            if ("-".equals(edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length()))) {
                            } else {
                                edtMobile.setText(edtMobile.getText().toString().substring(0, edtMobile.getText().toString().length() - 1)
                                        + "-" + edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length()));
                                edtMobile.setSelection(edtMobile.getText().length());
                            }
                        } else {
                            isbackClick = false;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else if (PreferencesServices.getInstance().getSelectedCountry() == 2) {

            // Same dash logic for Oman. It is attached only when the selected country is exactly
            // 2, while the Oman settings above cover every value other than 0 and 1.
            edtMobile.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    edtMobile.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
                                isbackClick = true;
                            }
                            return false;
                        }
                    });
                    if (s.length() == 3 || s.length() == 7) {
                        isbackClick = true;
                    }
                    if (!isbackClick) {
                        if (s.length() == 2 || s.length() == 6) {
                            edtMobile.setText(edtMobile.getText() + "-");
                            edtMobile.setSelection(edtMobile.getText().length());
                        }
                    } else {
                        if (s.length() == 3 || s.length() == 7) {
                            if ("-".equals(edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length()))) {
                            } else {
                                edtMobile.setText(edtMobile.getText().toString().substring(0, edtMobile.getText().toString().length() - 1)
                                        + "-" + edtMobile.getText().toString().substring(edtMobile.getText().toString().length() - 1, edtMobile.getText().toString().length()));
                                edtMobile.setSelection(edtMobile.getText().length());
                            }
                        } else {
                            isbackClick = false;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }


        back.setOnClickListener(this);
        search.setOnClickListener(this);
        txtSave.setOnClickListener(this);
        edtCountry.setOnClickListener(this);
        edtState.setOnClickListener(this);
        edtArea.setOnClickListener(this);

        if (isUpdate) {
            txtSave.setText(R.string.update);
            txtHeader.setText(R.string.update_add);
            // The map's keys are read below; "company", "tel", "default_billing" and
            // "default_shipping" are dereferenced directly, so the caller must supply them.
            address = (HashMap<String, String>) getIntent().getSerializableExtra("list");

            edtFirstName.setText(address.get("fname"));
            edtLastName.setText(address.get("lname"));
            // Any stored type other than the localized "home" label selects the office button.
            if (address.get("company").equalsIgnoreCase(getString(R.string.home))) {
                rdoHome.setChecked(true);
            } else {
                rdoOffice.setChecked(true);
            }
            // Drops the 5-character dial prefix, so "+971-50-123-4567" shows as "50-123-4567"; a
            // shorter value is shown whole. This runs after the mobile watcher is attached, so the
            // watcher also sees the loaded text.
            edtMobile.setText(address.get("tel").length() >= 5 ? address.get("tel").substring(5) : address.get("tel"));
            edtCountry.setText(address.get("countryname"));
            edtStreet1.setText(address.get("street1"));
            edtStreet2.setText(address.get("street2"));
            edtState.setText(address.get("region"));
            edtArea.setText(address.get("city"));
            edtZip.setText(address.get("pin"));
            // Stored ids replace the ones derived from preferences, so the update request sends
            // the address's own country, region and address id.
            countryId = address.get("country");
            addressId = address.get("id");
            regionId = address.get("regionid");

            // The region is already known when editing, so the area list is loaded now; in add
            // mode it waits until a region is picked.
            getCityData();

            if (address.get("default_billing").equalsIgnoreCase("1")) {
                chkDefaultAddress.setChecked(true);
            }
            if (address.get("default_shipping").equalsIgnoreCase("1")) {
                chkDeleveryAddress.setChecked(true);
            }
        }
        // Runs in both modes with the current countryId. Its result arrives later, so a tap on the
        // city field before then sees an empty list.
        getRegionData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.search:
                startActivity(new Intent(AddAddressActivity.this, SearchProductActivity.class));
                break;
            case R.id.txtSave:
                // If no radio button is checked, getCheckedRadioButtonId returns -1 and this
                // lookup finds no view; the request parameters then read its label.
                radioButton = findViewById(radioGroup.getCheckedRadioButtonId());
                // Fields are checked in form order and only the first empty one is reported and
                // focused, so one tap shows at most one message.
                if (edtFirstName.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.enter_first_name, Toast.LENGTH_SHORT).show();
                    edtFirstName.requestFocus();
                } else if (edtLastName.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.enter_last_name, Toast.LENGTH_SHORT).show();
                    edtLastName.requestFocus();
                } else if (edtMobile.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.enter_valid_number, Toast.LENGTH_SHORT).show();
                    edtMobile.requestFocus();
                } else if (edtStreet1.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.enter_address, Toast.LENGTH_SHORT).show();
                    edtStreet1.requestFocus();
                } else if (edtStreet2.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.enter_landmark, Toast.LENGTH_SHORT).show();
                    edtStreet2.requestFocus();
                } else if (edtCountry.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.enter_country, Toast.LENGTH_SHORT).show();
                    edtCountry.requestFocus();
                } else if (edtState.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.enter_city, Toast.LENGTH_SHORT).show();
                    edtState.requestFocus();
                } else if (edtArea.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.enter_area, Toast.LENGTH_SHORT).show();
                    edtArea.requestFocus();
                } else {
                    String bill = chkDefaultAddress.isChecked() ? "1" : "0";
                    String ship = chkDeleveryAddress.isChecked() ? "1" : "0";

                    // Only the UAE number gets a prefix check; for Qatar and Oman any non-empty
                    // number is accepted.
                    if (PreferencesServices.getInstance().getSelectedCountry() == 0) {
                        String mobile = edtMobile.getText().toString();
                        // UAE mobile numbers must start with a known operator prefix
                        String prefix = mobile.length() >= 2 ? mobile.substring(0, 2) : mobile;
                        // With "50-123-4567" the prefix is "50" and the save goes ahead. A number
                        // shorter than two characters, such as "5", is compared whole and
                        // rejected.
                        List<String> operatorPrefixes = Arrays.asList("50", "52", "55", "56", "54", "58");
                        if (operatorPrefixes.contains(prefix)) {
                            addAddressInfo(ship, bill);
                        } else
                            Toast.makeText(this, R.string.enter_valid_number, Toast.LENGTH_SHORT).show();
                    } else {
                        addAddressInfo(ship, bill);
                    }
                }
                break;
            case R.id.edtState:
                if (edtCountry.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.select_country, Toast.LENGTH_SHORT).show();
                } else {
                    // The list is empty until getRegionData's response is parsed, and it stays
                    // empty if that request failed or returned a non-true status.
                    if (!listRegion.isEmpty()) {
                        Intent intent = new Intent(AddAddressActivity.this, CountryViewActivity.class);
                        intent.putExtra("name", getResources().getString(R.string.city1));
                        intent.putExtra("list", listRegion);
                        startActivityForResult(intent, REGION_RESULT);
                    } else
                        Toast.makeText(this, R.string.state_not, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.edtArea:
                if (edtState.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.enter_city, Toast.LENGTH_SHORT).show();
                } else {
                    // In add mode listCity is first created by getCityData after a region is
                    // picked; this branch relies on the empty-city check above having blocked the
                    // tap until then.
                    if (!listCity.isEmpty()) {
                        Intent intent = new Intent(AddAddressActivity.this, CountryViewActivity.class);
                        intent.putExtra("name", getResources().getString(R.string.area1));
                        intent.putExtra("list", listCity);
                        startActivityForResult(intent, CITY_RESULT);
                    } else
                        Toast.makeText(this, R.string.area_not, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The area picker only returns a name, so only the visible text changes; the area name,
        // not an id, is what gets posted.
        if (resultCode == Activity.RESULT_OK && requestCode == CITY_RESULT) {
            Bundle bundle = data.getExtras();
            edtArea.setText(bundle.getString("name"));
        }
        // A new region makes the old area invalid. The region's id and code are saved for the
        // requests, the area field is cleared, and the area list is fetched again with the new
        // regionId.
        if (resultCode == Activity.RESULT_OK && requestCode == REGION_RESULT) {
            Bundle bundle = data.getExtras();
            regionId = bundle.getString("id");
            regionCode = bundle.getString("code");
            edtState.setText(bundle.getString("name"));
            edtArea.setText("");
            getCityData();
        }
    }

    /**
     * Posts the form. Edit mode sends customerid and addressid to one endpoint, add mode sends cid
     * and regioncode to the other, and both share the remaining fields built in getParams.
     */
    private void addAddressInfo(final String ship, final String bill) {

        showpDialog();
        String url;
        if (isUpdate) {
            url = "https://www.shop.example/api1/shipping.php?";
        } else {
            url = "https://www.shop.example/api1/updatecustomer.php?";
        }
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("Response", response);
                String message = "";
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // On a "true" status the global profile-update flag is raised and the screen
                    // finishes, but the server message is still read and toasted, and the dialog
                    // hidden, because finish() does not end this callback.
                    if (jsonObject.getString("status").equals("true")) {
                        Constant.isProfileUpdate = true;
                        finish();
                    }
                    message = jsonObject.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    message = e.toString();
                }
                Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_SHORT).show();
                hidepDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                String message = null;
                // Volley error subclasses are mapped to fixed messages in this order; an error of
                // any other type leaves the message null.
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
                Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_SHORT).show();
            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                // getParams runs when Volley builds the request body, so the values are read from
                // the views at send time, not when addAddressInfo was called.
                String state = edtState.getText().toString();
                String area = edtArea.getText().toString();

                Map<String, String> params = new HashMap<String, String>();
                params.put("fname", edtFirstName.getText().toString());
                params.put("lname", edtLastName.getText().toString());
                // Rebuilds the full number, for example "+971-" plus "50-123-4567" gives
                // "+971-50-123-4567"; the edit-mode pre-fill strips the same five characters.
                params.put("tel", countryCode + edtMobile.getText().toString());
                params.put("fax", edtFax.getText().toString());
                // The address type is sent as the checked radio button's visible label, which the
                // pre-fill compares against the localized "home" string.
                params.put("comp", radioButton.getText().toString());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                params.put("countid", countryId);
                params.put("regionid", regionId);
                params.put("region", state);
                params.put("street", edtStreet1.getText().toString());
                params.put("street1", edtStreet2.getText().toString());
                params.put("city", area);
                params.put("area", "");
                params.put("ship", ship);
                params.put("land", "");
                // These three keys are always sent as constants; the zip field's text is not part
                // of the request.
                params.put("pin", "1");
                params.put("bill", bill);
                params.put("cart_id", PreferencesServices.getInstance().getCartId());
                if (isUpdate) {
                    params.put("customerid", PreferencesServices.getInstance().getUserid());
                    params.put("addressid", addressId);
                } else {
                    params.put("cid", PreferencesServices.getInstance().getUserid());
                    params.put("regioncode", regionCode);
                }
                Log.e("Params", params.toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        // The retry policy gives each attempt a 30-second timeout with one retry; a multiplier of
        // 1.0 keeps the retry's timeout at 30 seconds.
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Fetches the regions for countryId and fills listRegion. It shows no progress dialog, so the
     * form stays usable while it loads.
     */
    private void getRegionData() {
        // The list is replaced before the request is sent, so regions from an earlier call never
        // mix with the new ones, and it is empty while the request is pending.
        listRegion = new ArrayList<>();

        String url = "https://www.shop.example/api1/getRegion.php?";
        Log.e("url", url);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("Region", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getString("status").equals("true")) {
                        // "region" is read as a string and parsed again as an array, so the server
                        // may send the array either inline or as an encoded string.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("region"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonRegion = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", jsonRegion.getString("id"));
                            map.put("code", jsonRegion.getString("code"));
                            map.put("name", jsonRegion.getString("name"));
                            listRegion.add(map);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure keeps the entries added before the bad element and shows the
                    // exception text.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
                Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_SHORT).show();
            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                params.put("country_id", countryId);
                Log.e("Params", params.toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * Fetches the areas of the region in regionId into a fresh listCity; it is called from
     * edit-mode setup and after each region pick.
     */
    private void getCityData() {
        listCity = new ArrayList<>();

        String url = "https://www.shop.example/api1/getCities.php?";
        Log.e("URL", url);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("city", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A status other than "true" leaves the new list empty, and the area tap then
                    // reports that no areas are available.
                    if (jsonObject.getString("status").equals("true")) {
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("city"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonCity = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", jsonCity.getString("id"));
                            map.put("name", jsonCity.getString("name"));
                            listCity.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
                Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_SHORT).show();
            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                // regionId comes from the stored address in edit mode or from the picker's result;
                // its value at send time decides which areas are returned.
                params.put("region_id", regionId);
                Log.e("Params", params.toString());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        EmaxApplication.getInstance().getRequestQueue().add(strReq);
    }

    /**
     * The isShowing guard stops a second save tap from showing the dialog twice.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The custom layout is set after show(), so it replaces the dialog's standard content;
            // the transparent background leaves only that layout visible.
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
    }

    /**
     * Called from both save callbacks, and the guard makes a second call harmless.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
