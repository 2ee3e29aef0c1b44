/*
 * Shows one written review per row of a list. getView inflates a row only when the list offers no
 * recycled view, keeps its four text views in a ViewHolder stored as the view's tag, and then
 * fills them from the review map at that position. The adapter reads the list it was given
 * directly rather than a copy, so later changes to that list appear once the list view redraws.
 */
package com.lansano.emax.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lansano.emax.R;
import com.lansano.emax.ui.SplashActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of written reviews built from "nickname", "date", "title" and "detail" maps.
 */
public class ReviewAdapter extends BaseAdapter {

    /**
     * Caches the row's text views so that a recycled row does not have to look them up again.
     */
    private class ViewHolder {
        TextView txtNickname, txtDate, txtTitle, txtDetail;
    }

    private Context context;
    private ArrayList<HashMap<String, String>> mItems;

    public ReviewAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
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
        // The id is just the position, so an id does not stay with a review when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and typeface setup happen only for new rows. A recycled row keeps the fonts it
        // was given then, so only its text changes from one position to the next.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_review, parent, false);
            holder = new ViewHolder();
            holder.txtNickname = (TextView) convertView.findViewById(R.id.txtNickname);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.txtDetail = (TextView) convertView.findViewById(R.id.txtDetail);
            holder.txtNickname.setTypeface(SplashActivity.fontBold);
            holder.txtDate.setTypeface(SplashActivity.fontRegular);
            holder.txtTitle.setTypeface(SplashActivity.fontSemiBold);
            holder.txtDetail.setTypeface(SplashActivity.fontRegular);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A review map that lacks one of the four keys gives null, and setText(null) leaves that
        // field empty.
        HashMap<String, String> review = mItems.get(position);
        holder.txtNickname.setText(review.get("nickname"));
        holder.txtDate.setText(review.get("date"));
        holder.txtTitle.setText(review.get("title"));
        holder.txtDetail.setText(review.get("detail"));
        return convertView;
    }
}
