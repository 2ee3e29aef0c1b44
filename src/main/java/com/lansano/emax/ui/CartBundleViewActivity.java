/*
 * Lists the sub-products of a cart bundle, passed in as a JSON array string under the subproducts
 * extra, as one inflated row each with an image and a name, added to llPrduct in array order. It
 * also wires the back and search buttons.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartBundleViewActivity extends Activity {

    private LinearLayout llPrduct;
    private ImageButton search;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cart_b_view);

        llPrduct = (LinearLayout) findViewById(R.id.llPrduct);

        // Each array element must be an object with string image and name keys.
        String jsonResponse = getIntent().getStringExtra("subproducts");

        // A parse error or missing key ends the loop. For example, with three entries where the
        // second lacks name, only the first row is added; the second is inflated but never
        // attached. The back and search buttons are wired after this block, so they work either
        // way.
        try {
            JSONArray data = new JSONArray(jsonResponse);

            for(int i=0; i<data.length(); i++){
                JSONObject object = data.getJSONObject(i);
                final LayoutInflater inflaterPopup = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row root's layout_ attributes are dropped and
                // addView gives it default LinearLayout params.
                View row = inflaterPopup.inflate(R.layout.row_bundle_cart_view, null);
                ImageView image=(ImageView)row.findViewById(R.id.image);
                TextView text=(TextView)row.findViewById(R.id.text);
                text.setTypeface(SplashActivity.fontSemiBold);
                // The phone drawable shows while the image loads and stays if loading fails or
                // the entry has no image (Picasso refuses an empty path, so none is loaded).
                Picasso.with(getApplicationContext()).load(object.getString("image").isEmpty() ? null : object.getString("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(image);
                text.setText(object.getString("name"));
                llPrduct.addView(row);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        ImageButton button = (ImageButton) findViewById(R.id.back);
        // Right-to-left store: mirror the back arrow
        if (PreferencesServices.getInstance().getStoreCode() == 2) {

            button.setRotation(180);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CartBundleViewActivity.this.finish();
            }
        });

        search = (ImageButton) findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SearchProductActivity.class);
                startActivity(intent);
            }
        });
    }
}
