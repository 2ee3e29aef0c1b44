/*
 * Shows the names from the serialized "list" extra in a plain list and returns the tapped entry's
 * id, code and name in a RESULT_OK intent before finishing. The caller must start it for a result
 * and pass maps carrying at least "name". Back finishes without setting a result, so the caller
 * receives RESULT_CANCELED.
 */
package com.lansano.emax.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picks one entry (a region or a city) from the "list" extra under the "name" title, and answers
 * with its "id", "code" and "name".
 */
public class CountryViewActivity extends Activity {

    private ImageButton back;
    private TextView txtHeader;
    private ListView listCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesServices.init(this);
        setContentView(R.layout.activity_country_view);

        back = (ImageButton) findViewById(R.id.back);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        listCountry = (ListView) findViewById(R.id.listCountry);
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        // The "name" extra is the screen title, not an entry of the list.
        txtHeader.setText(getIntent().getStringExtra("name"));
        // For store code 2 the back arrow is turned 180 degrees.
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }

        // The "list" extra is required: its size() is read right away.
        final ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("list");
        // names keeps the list's order, so a row position indexes the same map in list.
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).get("name");
        }
        listCountry.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinnertext, names));
        listCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> picked = list.get(position);
                // Keys missing from the picked map are sent as null extras.
                setResult(RESULT_OK, new Intent().putExtra("id", picked.get("id")).putExtra("code", picked.get("code"))
                        .putExtra("name", picked.get("name")));
                finish();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
