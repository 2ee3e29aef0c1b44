/*
 * Shows products with a picture, a name, a current price, a struck-through old price and, when the
 * map has one, an extra "pride" price, and opens the product screen on tap. All the work happens
 * in binding. It reads the store code from preferences to pick a currency prefix, then fills texts
 * and visibilities from the item's map. It uses the same row layout as the flash-sale list but
 * never looks up that layout's timer or stock views. The discount text is set on every bind, but
 * the view is hidden when the holder is created and nothing here makes it visible again.
 */
package com.lansano.emax.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.ui.ProductViewActivity;
import com.lansano.emax.ui.SplashActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class NewTrendyAdapter extends RecyclerView.Adapter<NewTrendyAdapter.MyViewHolder> {
    private Context context;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ArrayList<HashMap<String, String>> mItems;
    /**
     * Overwritten on every bind, so it holds only the code read most recently.
     */
    private String countryCode = "";

    /**
     * Looks up the row's views once per inflated row and sets their fonts there, so binding only
     * fills in texts and visibility.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout main;
        TextView txtProductName, txtOldPrice, txtPrice, txtDiscount, txtPrideDiscount;
        ImageView imgProduct;
        RelativeLayout layoutPride;

        public MyViewHolder(View view) {
            super(view);
            imgProduct = view.findViewById(R.id.imgProduct);
            txtProductName = view.findViewById(R.id.txtProductName);
            txtPrideDiscount = view.findViewById(R.id.txtPrideDiscount);
            txtPrice = view.findViewById(R.id.txtPrice);
            txtOldPrice = view.findViewById(R.id.txtOldPrice);
            txtDiscount = view.findViewById(R.id.txtDiscount);
            main = view.findViewById(R.id.main);
            layoutPride = view.findViewById(R.id.layoutPride);
            txtProductName.setTypeface(SplashActivity.fontRegular);
            txtPrice.setTypeface(SplashActivity.fontBold);
            txtOldPrice.setTypeface(SplashActivity.fontRegular);
            txtDiscount.setTypeface(SplashActivity.fontRegular);
            // Hidden once here; onBindViewHolder updates its text but never changes its
            // visibility.
            txtDiscount.setVisibility(View.INVISIBLE);

        }


    }


    public NewTrendyAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
        this.context = context;
        this.mItems = mItems;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public NewTrendyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_home_view, parent, false);

        return new NewTrendyAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final NewTrendyAdapter.MyViewHolder holder, final int position) {
        final HashMap<String, String> home = mItems.get(position);

        Picasso.with(context)
                .load(home.get("small_image"))
                .error(R.drawable.phone)
                .placeholder(R.drawable.phone)
                .into(holder.imgProduct);
        holder.txtProductName.setText(home.get("name"));
        // Read on every bind, so a change of store shows on the next bind without a new adapter.
        countryCode = PreferencesServices.getInstance().getCountryStoreCode();

        // Each pair of store codes uses one currency prefix for the current, old and pride prices.
        // All three branches handle the pride price the same way.
        if (countryCode.equals("s001") || countryCode.equals("s002")) {
            holder.txtPrice.setText("AED " + home.get("price"));
            holder.txtOldPrice.setText("AED " + home.get("old-price"));

            // The pride block shows only when "pride_price" is present and non-empty. Otherwise
            // INVISIBLE hides it but keeps its space, so rows keep the same height.
            if (home.get("pride_price") != null && !home.get("pride_price").isEmpty()) {
                holder.layoutPride.setVisibility(View.VISIBLE);
                holder.txtPrideDiscount.setText("AED " + home.get("pride_price"));
            } else {
                holder.layoutPride.setVisibility(View.INVISIBLE);
            }

        } else if (countryCode.equals("s005") || countryCode.equals("s006")) {
            holder.txtPrice.setText("QAR " + home.get("price"));
            holder.txtOldPrice.setText("QAR " + home.get("old-price"));

            if (home.get("pride_price") != null && !home.get("pride_price").isEmpty()) {
                holder.layoutPride.setVisibility(View.VISIBLE);
                holder.txtPrideDiscount.setText("QAR " + home.get("pride_price"));
            } else {
                holder.layoutPride.setVisibility(View.INVISIBLE);
            }

        } else if (countryCode.equals("s003") || countryCode.equals("s004")) {
            holder.txtPrice.setText("OMR " + home.get("price"));
            holder.txtOldPrice.setText("OMR " + home.get("old-price"));

            if (home.get("pride_price") != null && !home.get("pride_price").isEmpty()) {
                holder.layoutPride.setVisibility(View.VISIBLE);
                holder.txtPrideDiscount.setText("OMR " + home.get("pride_price"));
            } else {
                holder.layoutPride.setVisibility(View.INVISIBLE);
            }

        }

        // OR-ing the flag adds strike-through and keeps the other paint flags, so repeated binds
        // leave it set just once.
        holder.txtOldPrice.setPaintFlags(holder.txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.txtDiscount.setText(home.get("discount") + "%");
        // When the two prices match, ignoring case, the old price is hidden but keeps its place in
        // the layout.
        if (home.get("price").equalsIgnoreCase(home.get("old-price"))) {
            holder.txtOldPrice.setVisibility(View.INVISIBLE);
        } else {
            holder.txtOldPrice.setVisibility(View.VISIBLE);
        }

        // A new listener per bind captures this row's map, so a recycled row opens the product it
        // shows now.
        holder.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, home.get("id"));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, home.get("name"));
                params.putString("item_sku", home.get("sku"));
                mFirebaseAnalytics.logEvent("Product_View", params);
                // The product screen gets id, sku, stock and type. The analytics event logged just
                // before carries id, name and sku.
                context.startActivity(new Intent(context, ProductViewActivity.class).putExtra("productid", home.get("id")).putExtra("sku", home.get("sku")).putExtra("stock", home.get("stock")).putExtra("type", home.get("type")));
            }
        });


    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
