/*
 * Lists the signed-in customer's saved addresses and lets a tap make one the cart's delivery
 * address. Addresses are fetched on every onResume, so returning from AddAddressActivity, opened
 * empty by the footer or filled by a row's edit link, reloads the list. Each address object is
 * flattened into a string map keyed by KEYS. The adapter renders those maps and hands the tapped
 * one to selectAddress, which posts it with the stored cart id and closes on success. Both
 * requests go through send for the retry policy and errorListener for failure toasts, and both
 * show and dismiss the one progress dialog.
 */
package com.lansano.emax.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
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
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the delivery address of the cart (a cart line's "change delivery address"): lists the
 * customer's addresses; a tap makes that one the default delivery address and the cart's, and
 * closes, so the cart reloads. Addresses can be added or edited here too.
 */
public class AddressSelectionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Every address object must carry each of these keys: getString throws on a missing one, which
     * stops parsing and keeps only the addresses read before it. Values are kept as text, so
     * default_shipping is compared as the string "1".
     */
    private static final String[] KEYS = {"id", "fname", "lname", "tel", "fax", "company", "pin", "city", "area", "land",
            "street1", "street2", "region", "regionid", "country", "countryname", "default_billing", "default_shipping"};
    private ImageButton back;
    private TextView txtHeader, txtError, footer;
    private RecyclerView recyclerView;
    /**
     * Non-cancelable, shared by both requests through showpDialog and hidepDialog.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // Must run before any PreferencesServices.getInstance() call.
        PreferencesServices.init(this);
        setContentView(R.layout.activity_address_selection);

        back = (ImageButton) findViewById(R.id.back);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtError = (TextView) findViewById(R.id.txtError);
        footer = (TextView) findViewById(R.id.footer);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        txtHeader.setTypeface(SplashActivity.fontBold);
        txtError.setTypeface(SplashActivity.fontRegular);
        footer.setTypeface(SplashActivity.fontSemiBold);

        // For store code 2 the back arrow is turned 180 degrees.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(this);
        footer.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the first load happens here rather than in
        // onCreate.
        super.onResume();
        // Also after AddAddressActivity added or edited one.
        getAddresses();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.footer:
                // isUpdate false opens an empty form; the list is refreshed by onResume when that
                // screen returns.
                startActivity(new Intent(getApplicationContext(), AddAddressActivity.class).putExtra("isUpdate", false));
                break;
        }
    }

    /** Loads the customer's addresses (getcustomer.php). */
    private void getAddresses() {
        showpDialog();
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.store.example/api1/getcustomer.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Starts empty, so a status other than "true" or a JSON error leaves it
                        // empty and the no-saved-address text is shown.
                        ArrayList<HashMap<String, String>> list = new ArrayList<>();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("success").equals("true")) {
                                // The "address" value is read as text and parsed again; getString
                                // on an inline array returns its JSON text, so either form parses.
                                JSONArray array = new JSONArray(jsonObject.getString("address"));
                                for (int i = 0; i < array.length(); i++) {
                                    HashMap<String, String> map = new HashMap<>();
                                    for (String key : KEYS) {
                                        map.put(key, array.getJSONObject(i).getString(key));
                                    }
                                    list.add(map);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The error text is cleared whenever at least one address was parsed, and
                        // a new adapter replaces the previous one on each load.
                        txtError.setText(list.isEmpty() ? getString(R.string.no_saved_address) : "");
                        recyclerView.setAdapter(new AddressAdapter(list));
                        hidepDialog();
                    }
                }, errorListener()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Customer id and language code of the stored store; no other fields are sent.
                params.put("cid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                return params;
            }
        };
        send(postRequest);
    }

    /** Makes the address the default delivery address and the cart's (shipping.php), then closes. */
    private void selectAddress(final HashMap<String, String> address) {
        showpDialog();
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.store.example/api1/shipping.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is hidden before parsing, so it closes even when the JSON is
                        // bad.
                        hidepDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            // optString returns an empty string for a missing key, so no "success"
                            // key counts as failure instead of throwing; the screen stays open in
                            // that case.
                            if (jsonObject.optString("success").equals("true")) {
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, errorListener()) {
            @Override
            protected Map<String, String> getParams() {
                // Several fields are renamed on the way out: company becomes comp, country becomes
                // countid, id becomes addressid, street1 becomes street and street2 becomes
                // street1.
                Map<String, String> params = new HashMap<>();
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                params.put("fname", address.get("fname"));
                params.put("lname", address.get("lname"));
                params.put("tel", address.get("tel"));
                params.put("fax", address.get("fax"));
                params.put("comp", address.get("company"));
                params.put("countid", address.get("country"));
                params.put("addressid", address.get("id"));
                params.put("regionid", address.get("regionid"));
                params.put("region", address.get("region"));
                params.put("street", address.get("street1"));
                params.put("street1", address.get("street2"));
                params.put("city", address.get("city"));
                params.put("area", "");
                // ship is always "1", bill keeps the address's current default_billing flag, and
                // area and land are sent empty whatever the address holds.
                params.put("ship", "1");
                params.put("bill", address.get("default_billing"));
                params.put("land", "");
                params.put("pin", address.get("pin"));
                // The stored cart id ties the chosen address to the current cart.
                params.put("cart_id", PreferencesServices.getInstance().getCartId());
                return params;
            }
        };
        send(postRequest);
    }

    private void send(StringRequest request) {
        // 30 s timeout and one retry; with multiplier 1 Volley raises the retry's timeout to 60 s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        EmaxApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * A new listener per request; it hides the dialog whichever request failed and maps the error
     * class to a message in the order tested.
     */
    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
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
        };
    }

    /** One row per address; the default delivery address is checked. */
    private class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.MyViewHolder> {
        /**
         * Owned by this adapter and never changed after construction; each reload builds a new
         * adapter around a new list.
         */
        private ArrayList<HashMap<String, String>> mItems;

        AddressAdapter(ArrayList<HashMap<String, String>> mItems) {
            this.mItems = mItems;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_checkout_two, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final HashMap<String, String> item = mItems.get(position);
            holder.txtName.setText(item.get("fname") + " " + item.get("lname"));
            // Checked only when default_shipping is exactly "1".
            holder.txtName.setChecked(item.get("default_shipping").equals("1"));
            // street2 is added after a comma only when non-empty, so street1 "A", street2 "" gives
            // "A" then city and region on the next line and the country name on the third.
            holder.txtAddress.setText(item.get("street1") + (item.get("street2").isEmpty() ? "" : ", " + item.get("street2"))
                    + "\n" + item.get("city") + ", " + item.get("region") + "\n" + item.get("countryname"));
            holder.txtType.setText(item.get("company"));
            holder.txtEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's whole map travels as the "list" extra; HashMap is Serializable, so
                    // it can go in the intent.
                    startActivity(new Intent(getApplicationContext(), AddAddressActivity.class).putExtra("isUpdate", true).putExtra("list", item));
                }
            });
            holder.main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row posts that address; the edit link above opens the
                    // form instead.
                    selectAddress(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Views are looked up and typefaces set once per inflated row, and reused when
         * RecyclerView rebinds the holder.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            RadioButton txtName;
            TextView txtEdit, txtAddress, txtType;
            View main;

            MyViewHolder(View view) {
                super(view);
                main = view.findViewById(R.id.main);
                txtName = (RadioButton) view.findViewById(R.id.txtName);
                txtEdit = (TextView) view.findViewById(R.id.txtEdit);
                txtAddress = (TextView) view.findViewById(R.id.txtAddress);
                txtType = (TextView) view.findViewById(R.id.txtType);
                txtName.setTypeface(SplashActivity.fontBold);
                txtAddress.setTypeface(SplashActivity.fontRegular);
                txtType.setTypeface(SplashActivity.fontBold);
                txtEdit.setTypeface(SplashActivity.fontSemiBold);
            }
        }
    }

    /**
     * The content view is swapped after show() so the progress_bar layout replaces the dialog's
     * own; the isShowing check keeps repeat calls from redoing it.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Dismisses only when showing, so both listeners can call it safely.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
