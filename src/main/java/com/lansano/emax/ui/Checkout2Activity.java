/*
 * Second checkout step. It lists the customer's saved addresses from getcustomer.php and lets the
 * user pick one before moving on to Checkout3Activity. onResume calls getUserInfo every time the
 * screen comes back, and its callback builds a list of string maps that it hands to the inner
 * Checkout2Adapter. Tapping a row either posts that address to shipping.php as the shipping
 * address and then opens the next step, or opens the next step directly when the default-shipping
 * preference is on. Both requests share one non-cancelable progress dialog through showpDialog and
 * hidepDialog, and PreferencesServices is initialised in onCreate before any request reads the
 * user id, language or cart id.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lansano.emax.Constant;
import com.lansano.emax.EmaxApplication;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.model.SelectedModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Checkout2Activity extends Activity {

    private ImageButton back;
    private RecyclerView recyclerView;
    /**
     * Replaced on every successful load that has at least one address, and null until the first
     * such response.
     */
    private Checkout2Adapter adapter;
    private TextView txtContinueShop,txtHeader,txtError;
    /**
     * One progress overlay shared by the activity and its adapter; setCancelable(false) in
     * onCreate keeps the user from dismissing it while a request is running.
     */
    private ProgressDialog pDialog;
    private ImageView imgc1;
    /**
     * Tapping it opens AddAddressActivity in add mode; it is removed from the layout when the
     * default-shipping preference is set.
     */
    private LinearLayout footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any request can start from onResume, so showpDialog and hidepDialog
        // always have a dialog to work on.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        //Init preference
        PreferencesServices.init(this);

        //Set Content View
        setContentView(R.layout.activity_checkout_two);

        //Init views....
        back = (ImageButton) findViewById(R.id.back);
        imgc1 = (ImageView) findViewById(R.id.imgc1);
        footer = (LinearLayout) findViewById(R.id.footer);
        txtContinueShop = (TextView) findViewById(R.id.txtContinueShop);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtError = (TextView) findViewById(R.id.txtError);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Vertical list with one row per address.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        //set Typeface...
        txtContinueShop.setTypeface(SplashActivity.fontRegular);
        txtHeader.setTypeface(SplashActivity.fontBold);
        txtError.setTypeface(SplashActivity.fontRegular);

        // When Activity is ARABIC...
        if(PreferencesServices.getInstance().getStoreCode()==2) {
            // With store code 2 the back arrow is mirrored and a separate step image is shown; any
            // other store code keeps the layout defaults.
            back.setRotation(180);
            imgc1.setImageResource(R.drawable.newcheckouttwoar);
        }

        //Click Listener
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isUpdate false asks for a new address; when the user comes back, onResume
                // reloads the list.
                startActivity(new Intent(getApplicationContext(),AddAddressActivity.class).putExtra("isUpdate",false));
            }
        });

        // In default-shipping mode only default addresses are listed and no new one can be added,
        // so the add footer is hidden.
        if(PreferencesServices.getInstance().getDefaultShipping()){
            footer.setVisibility(View.GONE);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();

        //Check when user update new address then reload list......
        if(Constant.isProfileUpdate){
            // Both branches reload the list; this one also clears the flag, so the next resume
            // takes the other branch.
            getUserInfo();
            Constant.isProfileUpdate=false;
        } else {
            //Set List items.....
            recyclerView.setAdapter(null);
            // Removing the adapter first leaves the list empty on screen until the new response
            // arrives.
            getUserInfo();
        }
    }


    //WEB SERVICE TO GET USER INFO...
    private void getUserInfo() {
        // The dialog stays up until the response or error listener calls hidepDialog.
        showpDialog();

        final String url = "https://www.store.example/api1/getcustomer.php?";

        Log.e("URL",url);
        // Filled only inside onResponse and captured by the listener, so each call gets its own
        // list.
        final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response", response);
                        boolean success = false;
                        try {
                            // A missing key anywhere below throws JSONException and lands in the
                            // catch, which counts as a failed load even when some rows were
                            // already added.
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("success");
                            if (status.equals("true")) {
                                // Reading the value with getString and parsing it again accepts
                                // the customer either as a nested object or as JSON text; the
                                // address array below is read the same way.
                                JSONObject data  = new JSONObject(jsonObject.getString("customer"));
                                // The email is written to preferences on every successful load.
                                PreferencesServices.getInstance().setEmailId(data.getString("email"));

                                JSONArray array = new JSONArray(jsonObject.getString("address"));
                                for(int i = 0; i < array.length(); i++){
                                    JSONObject jb = array.getJSONObject(i);

                                    HashMap<String, String> map = new HashMap<String, String>();

                                    // With default shipping on, only rows whose default_shipping
                                    // is "1" are kept; otherwise every address is copied.
                                    if(PreferencesServices.getInstance().getDefaultShipping()){
                                        if(jb.getString("default_shipping").equalsIgnoreCase("1")){
                                            // Every field is copied as a string under the keys
                                            // that the adapter and updateAddress read back later.
                                            map.put("id",jb.getString("id"));
                                            map.put("fname",jb.getString("fname"));
                                            map.put("lname",jb.getString("lname"));
                                            map.put("tel",jb.getString("tel"));
                                            map.put("fax",jb.getString("fax"));
                                            map.put("company",jb.getString("company"));
                                            map.put("pin",jb.getString("pin"));
                                            map.put("city",jb.getString("city"));
                                            map.put("area",jb.getString("area"));
                                            map.put("land",jb.getString("land"));
                                            map.put("street1",jb.getString("street1"));
                                            map.put("street2",jb.getString("street2"));
                                            map.put("region",jb.getString("region"));
                                            map.put("regionid",jb.getString("regionid"));
                                            map.put("country",jb.getString("country"));
                                            map.put("countryname",jb.getString("countryname"));
                                            map.put("default_billing",jb.getString("default_billing"));
                                            map.put("default_shipping",jb.getString("default_shipping"));
                                            list.add(map);
                                        }
                                    } else {
                                        map.put("id",jb.getString("id"));
                                        map.put("fname",jb.getString("fname"));
                                        map.put("lname",jb.getString("lname"));
                                        map.put("tel",jb.getString("tel"));
                                        map.put("fax",jb.getString("fax"));
                                        map.put("company",jb.getString("company"));
                                        map.put("pin",jb.getString("pin"));
                                        map.put("city",jb.getString("city"));
                                        map.put("area",jb.getString("area"));
                                        map.put("land",jb.getString("land"));
                                        map.put("street1",jb.getString("street1"));
                                        map.put("street2",jb.getString("street2"));
                                        map.put("region",jb.getString("region"));
                                        map.put("regionid",jb.getString("regionid"));
                                        map.put("country",jb.getString("country"));
                                        map.put("countryname",jb.getString("countryname"));
                                        map.put("default_billing",jb.getString("default_billing"));
                                        map.put("default_shipping",jb.getString("default_shipping"));
                                        list.add(map);
                                    }
                                }
                                success = true;
                            } else {
                                success = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            success = false;
                        }

                        // An empty list, a success flag other than "true" and a parse failure all
                        // end in the same no-saved-address message.
                        if (success) {

                            if(list.isEmpty()){
                                //Set Message.....
                                txtError.setText(R.string.no_saved_address);
                            } else {
                                //Set Message.....
                                txtError.setText("");

                                //Set List items.....
                                adapter = new Checkout2Adapter(Checkout2Activity.this,list);
                                // A new adapter replaces the old one, and its selection state is
                                // rebuilt from default_shipping.
                                recyclerView.setAdapter(adapter);
                            }

                        } else {
                            //Set Message.....
                            txtError.setText(R.string.no_saved_address);
                        }

                        // Runs on every response path, parse failures included, because the catch
                        // does not return.
                        hidepDialog();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Picks the toast text from the Volley error subclass; AuthFailureError
                        // uses the same wording as a network failure.
                        String errorString = null;
                        hidepDialog();
                        if (error instanceof NetworkError) {
                            errorString = "Cannot connect to Internet...Please check your connection!";
                        } else if (error instanceof ServerError) {
                            errorString = "The server could not be found. Please try again after some time!!";
                        } else if (error instanceof AuthFailureError) {
                            errorString = "Cannot connect to Internet...Please check your connection!";
                        } else if (error instanceof ParseError) {
                            errorString = "Parsing error! Please try again after some time!!";
                        } else if (error instanceof TimeoutError) {
                            errorString = "Connection TimeOut! Please check your internet connection.";
                        }
                        Toast.makeText(getApplicationContext(),
                                errorString, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                // Volley calls getParams when it builds the form body of the POST: cid is the
                // stored user id and lang is the country store code.
                params.put("cid", PreferencesServices.getInstance().getUserid());
                params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                Log.e("Params", params.toString());
                return params;
            }
        };
        int socketTimeout = 30000;//30 seconds
        // Backoff multiplier 1 with one retry: a first attempt that times out after 30 s is tried
        // once more with the timeout raised to 60 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        postRequest.setRetryPolicy(policy);
        // Uses the application-wide queue; Volley delivers responses on the main thread, so the
        // listeners can update views directly.
        RequestQueue queue = EmaxApplication.getInstance().getRequestQueue();
        queue.add(postRequest);
    }

    //BIND ALL DATA FROM ARRAYLIST...
    public class Checkout2Adapter extends RecyclerView.Adapter<Checkout2Adapter.MyViewHolder> {

        /**
         * Used to start activities and show toasts from row clicks and from the updateAddress
         * callbacks.
         */
        private Context context;
        private ArrayList<HashMap<String, String>> mItems;
        /**
         * One SelectedModel per row, in the same order as mItems, holding which radio button is
         * checked; the constructor seeds it and row taps rewrite it.
         */
        private ArrayList<SelectedModel> selectedList = new ArrayList<>();

        /**
         * Needs a non-null mItems. A row whose default_shipping is "1" starts checked, and a null
         * row or a missing key counts as unchecked; for example, the values "0", "1", "0" give
         * false, true, false.
         */
        public Checkout2Adapter(Context context, ArrayList<HashMap<String, String>> mItems){
            this.context=context;
            this.mItems=mItems;
            for(HashMap<String, String> item :  mItems){
                if(item==null||item.get("default_shipping")==null){
                    selectedList.add(new SelectedModel(false));
                } else if(item.get("default_shipping").equalsIgnoreCase("1")){
                    selectedList.add(new SelectedModel(true));
                }
                else {
                    selectedList.add(new SelectedModel(false));
                }
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches rows itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_checkout_two, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Assumes street1, street2, city, region, countryname and tel are all non-null,
            // because the string calls below are made on them directly.
            final HashMap<String, String> item = mItems.get(position);
            holder.txtName.setText(item.get("fname")+" "+item.get("lname"));
            // Builds street, city and country lines plus a phone line, skipping empty parts
            // together with their separators; the phone loses its first five characters when it
            // has at least five. Example: street1 "A", street2 "B", city "C", region "R",
            // countryname "K", tel "12345678" gives "A, B\nC, R\nK\n678".
            holder.txtAddress.setText(""+(item.get("street1").equalsIgnoreCase("")?"":item.get("street1"))+(item.get("street2").equalsIgnoreCase("")?"":", "+item.get("street2"))+"\n"+(item.get("city").equalsIgnoreCase("")?"":item.get("city"))+(item.get("region").equalsIgnoreCase("")?"":", "+item.get("region"))+"\n"+(item.get("countryname").equalsIgnoreCase("")?"":item.get("countryname"))+"\n"+(item.get("tel").length() >= 5 ? item.get("tel").substring(5) : item.get("tel")));
            holder.txtType.setText(item.get("company"));

            // The checked state comes only from selectedList, so a recycled view shows the state
            // of the row now bound to it.
            if(selectedList.get(position).isSelected()){
                holder.txtName.setChecked(true);
            } else {
                holder.txtName.setChecked(false);
            }

            // In default-shipping mode rows offer no edit link.
            if(PreferencesServices.getInstance().getDefaultShipping()){
                holder.txtEdit.setVisibility(View.GONE);
            }

            //Click Listener of edit user address
            holder.txtEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens AddAddressActivity in update mode and passes this row's map as the
                    // Serializable "list" extra.
                    context.startActivity(new Intent(context,AddAddressActivity.class).putExtra("isUpdate",true).putExtra("list",item));
                }
            });

            //Click listener of main view
            holder.main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks only the tapped row as selected and every other row as unselected,
                    // then redraws the list so the radio buttons match; position is the value
                    // captured when the row was bound.
                    int count=0;
                    for(SelectedModel model: selectedList){
                        if(position == count){
                            selectedList.get(count).setSelected(true);
                        } else {
                            selectedList.get(count).setSelected(false);
                        }
                        count++;
                    }
                    notifyDataSetChanged();

                    // Without default shipping, the chosen address is first posted with ship "1",
                    // and the next step opens only if the server reports success; with default
                    // shipping, the next step opens straight away.
                    if(!PreferencesServices.getInstance().getDefaultShipping()) {
                        updateAddress(item, "1", holder.txtName.getText().toString(), holder.txtAddress.getText().toString());
                    } else {
                        // Checkout3Activity gets region under "city" and city under "area", along
                        // with the name and formatted address shown in the row.
                        context.startActivity(new Intent(context, Checkout3Activity.class).putExtra("addressID",item.get("id")).putExtra("name", holder.txtName.getText().toString()).putExtra("city", item.get("region")).putExtra("area", item.get("city")).putExtra("type", item.get("company")).putExtra("address", holder.txtAddress.getText().toString()));
                    }
                }
            });
        }


        //UPDATE ADDRESS...
        private void updateAddress(final HashMap<String, String> items, final String defaultSelected, final String name, final String address) {
            // Calls the outer activity's showpDialog, so the same overlay covers this request too.
            showpDialog();

            final String url = "https://www.store.example/api1/shipping.php?";

            Log.e("URL",url);
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            Log.e("Response", response);
                            String message = "";
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // optString returns "" for a missing key, so success is reported
                                // when either flag is "true".
                                String success = jsonObject.optString("success");
                                String status = jsonObject.optString("status");
                                if(success.equals("true")||status.equals("true")){
                                    // name and address are the texts shown in the row, passed to
                                    // the next step unchanged.
                                    context.startActivity(new Intent(context, Checkout3Activity.class).putExtra("addressID",items.get("id")).putExtra("name", name).putExtra("city", items.get("region")).putExtra("area", items.get("city")).putExtra("type", items.get("company")).putExtra("address", address));
                                } else {
                                    // On rejection the rows are redrawn, and selectedList keeps
                                    // the tapped row.
                                    notifyDataSetChanged();
                                }
                                // Read after the navigation, so a reply with no message still
                                // opens Checkout3 and then shows the exception text as a toast.
                                message = jsonObject.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                message = e.toString();
                            }

                            Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
                            // Dismissed after the toast on every response path.
                            hidepDialog();
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hidepDialog();

                            // Uses the same error wording as the customer load.
                            String errorString = null;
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
                            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<String, String>();
                    // Request names differ from the map keys: company is sent as comp, country as
                    // countid, street1 as street and street2 as street1, while area and land are
                    // sent empty.
                    params.put("customerid", PreferencesServices.getInstance().getUserid());
                    params.put("lang", PreferencesServices.getInstance().getCountryStoreCode());
                    params.put("fname",items.get("fname"));
                    params.put("lname",items.get("lname"));
                    params.put("tel",items.get("tel"));
                    params.put("fax",items.get("fax"));
                    params.put("comp",items.get("company"));
                    params.put("countid",items.get("country"));
                    params.put("addressid",items.get("id"));
                    params.put("regionid",items.get("regionid"));
                    params.put("region",items.get("region"));
                    params.put("street",items.get("street1"));
                    params.put("street1",items.get("street2"));
                    params.put("city",items.get("city"));
                    params.put("area","");
                    // ship takes the defaultSelected argument ("1" from a row tap); bill keeps the
                    // address's stored default_billing.
                    params.put("ship",defaultSelected);
                    params.put("bill",items.get("default_billing"));
                    params.put("land","");
                    params.put("pin",items.get("pin"));
                    // The stored cart id is sent along with the address.
                    params.put("cart_id", PreferencesServices.getInstance().getCartId());
                    Log.e("Params", params.toString());
                    return params;
                }
            };
            int socketTimeout = 30000;//30 seconds
            // Same policy as the customer load: one retry, with the timeout raised from 30 s to 60
            // s.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
            postRequest.setRetryPolicy(policy);
            RequestQueue queue = EmaxApplication.getInstance().getRequestQueue();
            queue.add(postRequest);
        }


        @Override
        public int getItemCount() {
            // The row count follows mItems, which selectedList matches one for one.
            return mItems.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            /**
             * A RadioButton that shows the person's name and the row's checked state.
             */
            public RadioButton txtName;
            public TextView txtEdit,txtAddress,txtType;
            public LinearLayout main;

            public MyViewHolder(View view) {
                super(view);

                main= (LinearLayout) view.findViewById(R.id.main);
                txtName= (RadioButton) view.findViewById(R.id.txtName);
                txtEdit= (TextView) view.findViewById(R.id.txtEdit);
                txtAddress= (TextView) view.findViewById(R.id.txtAddress);
                txtType= (TextView) view.findViewById(R.id.txtType);

                //set Typeface...
                txtName.setTypeface(SplashActivity.fontBold);
                txtAddress.setTypeface(SplashActivity.fontRegular);
                txtType.setTypeface(SplashActivity.fontBold);
                txtEdit.setTypeface(SplashActivity.fontSemiBold);
            }
        }
    }


    /**
     * Shows the dialog only if it is not already showing, so repeated calls do nothing.
     */
    private void showpDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
            // The custom layout is set after show() so it replaces the default progress view, and
            // the transparent window background leaves only that layout visible.
            pDialog.setContentView(R.layout.progress_bar);
            pDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
    }

    private void hidepDialog() {
        // The guard makes extra calls harmless, since every response and error path calls it.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
