/*
 * Shows a customer's saved addresses in a RecyclerView and lets each row be edited, deleted or
 * made the default billing address. Binding turns one HashMap per address into a name line, a
 * multi-line address, the company and a checkbox. Edit opens AddAddressActivity with the whole
 * map. Delete (after a confirmation dialog) and ticking the checkbox each send a form POST through
 * the app's shared Volley queue. Both requests share one non-cancelable progress dialog, shown
 * before queueing and hidden in each callback. A successful reply never touches mItems: the
 * adapter finishes the hosting Activity and starts ViewProfileActivity, so that screen rebuilds
 * the list.
 */
package com.lansano.emax.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.ui.AddAddressActivity;
import com.lansano.emax.ui.SplashActivity;
import com.lansano.emax.ui.ViewProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressViewAdapter extends RecyclerView.Adapter<AddressViewAdapter.MyViewHolder> {

    /**
     * Cast to Activity when a request succeeds, and also used for dialogs, toasts and starting
     * screens, so it has to be an Activity.
     */
    private Context context;
    /**
     * Held by reference, not copied. Binding calls methods on street1, street2, city, region,
     * countryname, tel and default_billing, so each row's map needs those keys with non-null
     * values or onBindViewHolder throws a NullPointerException.
     */
    private ArrayList<HashMap<String, String>> mItems;
    /**
     * One dialog serves both requests; showpDialog and hidepDialog check isShowing, so a second
     * show or an extra hide has no effect.
     */
    private ProgressDialog pDialog;

    public AddressViewAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
        this.context = context;
        this.mItems = mItems;
        // Made non-cancelable so Back cannot dismiss it while a request is pending.
        pDialog = new ProgressDialog(context);
        pDialog.setCancelable(false);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false, so the row gets the parent's layout
        // params while RecyclerView does the attaching.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_address_view, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final HashMap<String, String> addressMap = mItems.get(position);
        // String concatenation turns a missing first or last name into the text "null".
        holder.txtName.setText(addressMap.get("fname") + " " + addressMap.get("lname"));
        // Each part is appended only when non-empty. Example: street1 "Road 1", street2 "", city
        // "Town", region "North", countryname "Land" yields "Road 1\nTown, North\nLand\n" before
        // the phone. An empty street1 with a non-empty street2 makes the first line start with ",
        // ".
        String address = "";
        address += !addressMap.get("street1").equalsIgnoreCase("") ? addressMap.get("street1") : "";
        address += !addressMap.get("street2").equalsIgnoreCase("") ? ", " + addressMap.get("street2") : "";
        address += "\n";
        address += !addressMap.get("city").equalsIgnoreCase("") ? addressMap.get("city") : "";
        address += !addressMap.get("region").equalsIgnoreCase("") ? ", " + addressMap.get("region") : "";
        address += "\n";
        address += !addressMap.get("countryname").equalsIgnoreCase("") ? addressMap.get("countryname") : "";
        address += "\n";
        // Drops the first five characters (the dialling code, "+971-") for display. "12345678" shows
        // "678"; a value of one to four characters is shown whole.
        address += addressMap.get("tel").length() >= 5 ? addressMap.get("tel").substring(5) : addressMap.get("tel");
        holder.txtAddress.setText(address);
        // The company field is what fills the type label.
        holder.txtType.setText(addressMap.get("company"));
        // Only "1" (any case) counts as default billing; any other value unchecks the box. A
        // recycled holder still has the previous row's listener, so it is dropped before the box is set.
        holder.check.setOnCheckedChangeListener(null);
        if (addressMap.get("default_billing").equalsIgnoreCase("1")) {
            holder.check.setChecked(true);
        } else {
            holder.check.setChecked(false);
        }
        // Only a change to checked sends a request; unticking changes nothing on the server and
        // leaves the box unticked until the next rebind.
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Sends "1" as the new billing flag together with every other field of this
                    // address, so the server receives the full record, not just the flag.
                    updateAddress(addressMap, "1");
                }
            }
        });
        holder.txtEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // HashMap is Serializable, so the whole address travels as one extra alongside
                // isUpdate true.
                context.startActivity(new Intent(context, AddAddressActivity.class).putExtra("isUpdate", true).putExtra("list", addressMap));
            }
        });
        holder.txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is deleted until OK is pressed; Cancel only closes the dialog.
                new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.delete) + "?")
                        .setMessage(R.string.remove_address)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Uses the id captured when this row was bound.
                                deleteAddress(addressMap.get("id"), position);
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * Makes addressMap the default billing address by resending the whole address with bill set.
     * If the reply's status reads "true", the current screen is replaced with ViewProfileActivity.
     * Any other status calls notifyDataSetChanged, so the row is rebound from the unchanged map
     * and the box returns to its stored state. In both cases the reply's "message" is toasted.
     */
    private void updateAddress(final HashMap<String, String> addressMap, final String bill) {
        showpDialog();
        // The trailing "?" adds no query; all fields travel in the POST body built by getParams.
        String url = "https://api.shop.example/api1/shipping.php?";
        Log.e("URL", url);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", response);
                        String message = "";
                        try {
                            JSONObject json = new JSONObject(response);
                            // getString throws JSONException when "status" is absent; the catch
                            // then shows the exception text instead of a message.
                            if (json.getString("status").equals("true")) {
                                ((Activity)context).finish();
                                context.startActivity(new Intent(context, ViewProfileActivity.class));
                            }else{
                                notifyDataSetChanged();
                            }
                            // Read after the navigation, so a reply with status "true" but no
                            // "message" still switches screens and then toasts the exception text.
                            message = json.getString("message");
                        } catch (JSONException e) {
                            message = e.toString();
                            e.printStackTrace();
                        }

                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        hidepDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Message stays null for VolleyError types not listed below. Rebinding
                        // reverts the checkbox, as the server still has the old default.
                        hidepDialog();
                        notifyDataSetChanged();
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
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }) {

            // Volley calls this when it builds the form-encoded body. Several local keys are
            // renamed on the way out: company goes as "comp", country as "countid", id as
            // "addressid", street1 as "street" and street2 as "street1". "ship" resends the stored
            // default_shipping value, so only billing changes. area and land go empty and pin goes
            // as "1".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // customerid and lang come from stored preferences and are sent as "" if those
                // were never saved.
                params.put("customerid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                params.put("fname", addressMap.get("fname"));
                params.put("lname", addressMap.get("lname"));
                params.put("tel", addressMap.get("tel"));
                params.put("fax", addressMap.get("fax"));
                params.put("comp", addressMap.get("company"));
                params.put("countid", addressMap.get("country"));
                params.put("addressid", addressMap.get("id"));
                params.put("regionid", addressMap.get("regionid"));
                params.put("region", addressMap.get("region"));
                params.put("street", addressMap.get("street1"));
                params.put("street1", addressMap.get("street2"));
                params.put("city", addressMap.get("city"));
                params.put("area", "");
                params.put("ship", addressMap.get("default_shipping"));
                params.put("bill", bill);
                params.put("land", "");
                params.put("pin", "1");

                Log.e("Params", params.toString());

                return params;
            }
        };
        // The first timeout is 30000 ms, with one retry and a multiplier of 1.0. Volley grows the
        // timeout by timeout × multiplier, so the retry waits 60000 ms and the dialog can stay up
        // about 90 s before the error listener runs. A retry sends the POST again.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f
        ));
        // The application-wide queue, so the request is not tied to this adapter's lifetime.
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(jsonObjReq);
    }

    /**
     * Removes the address with the given id on the server. Success replaces the screen with
     * ViewProfileActivity, as updateAddress does. A status other than "true" only toasts the
     * message, and no rebind follows since the row was never changed locally.
     */
    private void deleteAddress(final String id, final int position) {
        showpDialog();
        String url = "https://api.shop.example/api1/deleteaddress.php?";
        Log.e("URL", url);
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Delete Address", response);
                        String message = "";
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getString("status").equals("true")) {
                                ((Activity)context).finish();
                                context.startActivity(new Intent(context, ViewProfileActivity.class));
                            }
                            message = json.getString("message");
                        } catch (JSONException e) {
                            message = e.toString();
                            e.printStackTrace();
                        }
                        hidepDialog();
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog is hidden first; the toast text stays null for error types
                        // not matched below.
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
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // This endpoint takes the id as "addressId" in camel case, unlike "addressid" in
                // the update request.
                params.put("addressId", id);
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());

                Log.e("Params", params.toString());

                return params;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f
        ));
        RequestQueue requestQueue = EmaxApplication.getInstance().getRequestQueue();
        requestQueue.add(jsonObjReq);
    }

    /**
     * Looks up each view once per holder and applies the fonts held in SplashActivity's static
     * fields, reading them when the holder is created.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtName, txtAddress, txtEdit, txtDelete, txtType;
        public CheckBox check;

        public MyViewHolder(View view) {
            super(view);
            txtName = (TextView) view.findViewById(R.id.txtName);
            txtAddress = (TextView) view.findViewById(R.id.txtAddress);
            txtEdit = (TextView) view.findViewById(R.id.txtEdit);
            txtDelete = (TextView) view.findViewById(R.id.txtDelete);
            txtType = (TextView) view.findViewById(R.id.txtType);
            check = (CheckBox) view.findViewById(R.id.check);
            txtName.setTypeface(SplashActivity.fontBold);
            txtType.setTypeface(SplashActivity.fontBold);
            txtAddress.setTypeface(SplashActivity.fontRegular);
            txtEdit.setTypeface(SplashActivity.fontRegular);
            txtDelete.setTypeface(SplashActivity.fontRegular);
            check.setTypeface(SplashActivity.fontRegular);
        }
    }

    /**
     * The custom layout is set after show(), because the progress dialog builds its own content
     * when first shown and would replace a layout set earlier. The transparent background then
     * hides the default frame, so only the layout appears.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Does nothing when the dialog is already hidden, so every callback can call it
     * unconditionally.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Counts the list as it is now, so rows appear or vanish only when the owner changes mItems
     * and notifies the adapter.
     */
    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
