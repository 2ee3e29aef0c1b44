/*
 * Shows a list of categories, each row a picture and a name read from a string map, and opens the
 * filtered category screen when a row is tapped. The constructor keeps the caller's list and an
 * analytics instance. The recycler view then asks for the count, inflates one row per holder and
 * binds each map into its row by position. The click handler logs the tap before it starts the
 * next screen.
 */
package com.lansano.emax.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansano.emax.R;
import com.lansano.emax.ui.DrawerClickActivity;
import com.lansano.emax.ui.SplashActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeCategoryAdapter extends RecyclerView.Adapter<HomeCategoryAdapter.MyViewHolder> {
    private Context context;
    private FirebaseAnalytics mFirebaseAnalytics;

    private ArrayList<HashMap<String, String>> mItems;


    /**
     * Looks up the row's views once per inflated row. The name gets the shared regular font here,
     * so binding never has to set it again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_cat_name;
        public ImageView img_photo;
        public RelativeLayout main;

        public MyViewHolder(View view) {
            super(view);
            img_photo = view.findViewById(R.id.img_photo);
            txt_cat_name = view.findViewById(R.id.txt_cat_name);
            main = view.findViewById(R.id.main);
            txt_cat_name.setTypeface(SplashActivity.fontRegular);


        }
    }


    /**
     * The list is stored as given rather than copied, so later changes to it show only after the
     * caller notifies the adapter.
     */
    public HomeCategoryAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
        this.context = context;
        this.mItems = mItems;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public HomeCategoryAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_home_category, parent, false);

        return new HomeCategoryAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final HomeCategoryAdapter.MyViewHolder holder, final int position) {
        final HashMap<String, String> home = mItems.get(position);

        // Shows the phone drawable while the "image" URL loads and again if the load fails.
        Picasso.with(context)
                .load(home.get("image"))
                .error(R.drawable.phone)
                .placeholder(R.drawable.phone)
                .into(holder.img_photo);

        holder.txt_cat_name.setText(home.get("name"));
        // A new listener is set on every bind and captures this row's map, so a recycled row opens
        // the category it shows now, not the one it showed before.
        holder.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                // The analytics event carries the category id and name, the same values the next
                // screen receives.
                params.putString(FirebaseAnalytics.Param.ITEM_ID, home.get("id"));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, home.get("name"));
                mFirebaseAnalytics.logEvent("All_Category_Home", params);
                // Besides the id and name, the next screen gets "isPage" set to "Filter".
                context.startActivity(new Intent(context, DrawerClickActivity.class).putExtra("id", home.get("id")).putExtra("name", home.get("name")).putExtra("isPage", "Filter"));
            }
        });


    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
