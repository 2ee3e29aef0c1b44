/*
 * Shows a two-pane filter picker over the FilterCategory list passed in the "list" extra. The left
 * pane is a single-choice list of filter labels; the right pane is a multiple-choice list of the
 * selected filter's values. The field selected tracks which filter the right pane shows. Taps on
 * values write "yes" or "no" straight into that filter's items, Clear resets the values of every
 * filter, and Apply hands the edited list back. Leaving with back finishes without setResult, so
 * the caller gets RESULT_CANCELED and keeps its own list.
 */
package com.lansano.emax.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.model.FilterCategory;
import com.lansano.emax.model.FilterSubCategory;

import java.util.ArrayList;

/**
 * Lets the user tick filter values: the filters of the "list" extra on one side, the values of
 * the selected filter on the other. Apply returns the same list, each value's check "yes" or
 * "no", as "returnKey".
 */
public class FilterActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton back;
    private TextView txtHeader, txtClear, txtApply;
    private ListView listCategory, listValue;
    /**
     * The list from the intent, edited in place by every tick, by every change of filter and by
     * Clear.
     */
    private ArrayList<FilterCategory> filterCat;
    /**
     * The filter whose values the right pane shows; it stays null only when the list is empty.
     */
    private FilterCategory selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesServices.init(this);
        setContentView(R.layout.activity_filter);
        filterCat = (ArrayList<FilterCategory>) getIntent().getSerializableExtra("list");
        back = (ImageButton) findViewById(R.id.back);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtClear = (TextView) findViewById(R.id.txtClear);
        txtApply = (TextView) findViewById(R.id.txtApply);
        listCategory = (ListView) findViewById(R.id.listCategory);
        listValue = (ListView) findViewById(R.id.listValue);
        txtHeader.setTypeface(SplashActivity.fontSemiBold);
        txtClear.setTypeface(SplashActivity.fontRegular);
        txtApply.setTypeface(SplashActivity.fontBold);
        if (PreferencesServices.getInstance().getStoreCode() == 2) {
            back.setRotation(180);
        }
        back.setOnClickListener(this);
        txtClear.setOnClickListener(this);
        txtApply.setOnClickListener(this);

        ArrayList<String> labels = new ArrayList<>();
        for (FilterCategory category : filterCat) {
            labels.add(category.getLabel());
            // The first filter is taken as a fallback, and any filter flagged as selected replaces
            // it, so the last flagged one wins. For example, flags false, true, true pick the
            // third filter, and no flags pick the first.
            if (category.isSelection() || selected == null) {
                selected = category;
            }
        }
        listCategory.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
        // Checks the chosen filter's row so that the left pane matches the values shown on the
        // right.
        listCategory.setItemChecked(filterCat.indexOf(selected), true);
        showValues();
        listCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the selection flag from the old filter to the tapped one, so the choice
                // goes back with Apply and the loop above restores it next time.
                selected.setSelection(false);
                selected = filterCat.get(position);
                selected.setSelection(true);
                showValues();
            }
        });
        listValue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The multiple-choice ListView has already toggled the row's check when this runs,
                // so isItemChecked gives the new state to store.
                selected.getItems().get(position).setCheck(listValue.isItemChecked(position) ? "yes" : "no");
            }
        });
    }

    /**
     * Lists the values of the selected filter with their ticks. A filter without values (only
     * the "null" placeholder, or no items) lists nothing.
     */
    private void showValues() {
        ArrayList<String> labels = new ArrayList<>();
        if (selected != null && selected.getItems() != null) {
            for (FilterSubCategory value : selected.getItems()) {
                if (!value.getLabel().equalsIgnoreCase("null")) {
                    labels.add(value.getLabel());
                }
            }
        }
        // A fresh adapter drops the previous checks, so the loop below sets them again from each
        // value's "yes".
        listValue.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < labels.size(); i++) {
            listValue.setItemChecked(i, "yes".equals(selected.getItems().get(i).getCheck()));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.txtClear:
                // Walks all filters, not just the one shown, and leaves "null" placeholders
                // untouched; showValues then redraws the visible pane.
                for (FilterCategory category : filterCat) {
                    if (category.getItems() != null) {
                        for (FilterSubCategory value : category.getItems()) {
                            if (!value.getLabel().equalsIgnoreCase("null")) {
                                value.setCheck("no");
                            }
                        }
                    }
                }
                showValues();
                break;
            case R.id.txtApply:
                // The whole list goes back, selection flags included. Extras are marshalled
                // between activities, so the caller reads a copy from "returnKey" and its own list
                // does not change by itself.
                setResult(RESULT_OK, new Intent().putExtra("returnKey", filterCat));
                finish();
                break;
        }
    }
}
