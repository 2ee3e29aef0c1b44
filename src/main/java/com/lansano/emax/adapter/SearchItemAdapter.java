/*
 * Fills a search-suggestion row from a database cursor, writing the third column (index 2) of the
 * current row into the name TextView.
 */
package com.lansano.emax.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lansano.emax.R;

public class SearchItemAdapter extends SimpleCursorAdapter {

    public SearchItemAdapter(Context context,
                             int layout,
                             Cursor c,
                             String[] from,
                             int[] to,
                             int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {

            TextView mTvName = (TextView) view.findViewById(R.id.tx_search_product_item_name);
            mTvName.setText(cursor.getString(2));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
