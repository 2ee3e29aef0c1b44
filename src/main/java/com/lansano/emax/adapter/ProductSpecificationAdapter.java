/*
 * Fills a ListView with specification rows, each a code beside a value read from a string map,
 * with alternating background colours by position. getView reuses the row the list passes back
 * when it has one, and takes that row's views from its tag instead of looking them up again.
 */
package com.lansano.emax.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansano.emax.R;
import com.lansano.emax.ui.SplashActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductSpecificationAdapter extends BaseAdapter {


    /**
     * Stored as the row's tag, so a recycled row keeps its looked-up views and fonts.
     */
    private class ViewHolder {
        LinearLayout llMain;
        TextView txtCode, txtValue;
    }

    private Context context;
    private ArrayList<HashMap<String, String>> mItems;


    public ProductSpecificationAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
        this.context = context;
        this.mItems = mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes if rows are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when the list has none to recycle; the tag set here is what the
        // else branch reads back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_product_specification, parent, false);
            holder = new ViewHolder();
            holder.llMain = (LinearLayout) convertView.findViewById(R.id.llMain);
            holder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
            holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
            holder.txtCode.setTypeface(SplashActivity.fontRegular);
            holder.txtValue.setTypeface(SplashActivity.fontRegular);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, String> spec = mItems.get(position);


        // Positions 0, 2 and 4 are grey, and 1, 3 and 5 are white. Both branches set a colour so a
        // recycled row never keeps the colour from its old position.
        if (position % 2 == 0) {
            holder.llMain.setBackgroundColor(context.getResources().getColor(R.color.colorGrey));
        } else {
            holder.llMain.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // Texts come from the map's "code" and "value" keys; a missing key yields null text.
        holder.txtCode.setText(spec.get("code"));
        holder.txtValue.setText(spec.get("value"));

        return convertView;
    }
}
