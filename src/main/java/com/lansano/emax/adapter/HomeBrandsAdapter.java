/*
 * Shows one brand image per entry of mItems and opens a filtered listing when it is tapped.
 * Picasso loads each "image" URL, showing a phone drawable while loading and when the load fails.
 * A tap logs an "All_Category_Home" analytics event carrying the entry's id and name, then starts
 * DrawerClickActivity with the same id and name and isPage set to "Filter".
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansano.emax.R;
import com.lansano.emax.ui.DrawerClickActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeBrandsAdapter extends RecyclerView.Adapter<HomeBrandsAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<HashMap<String, String>> mItems;
    private FirebaseAnalytics mFirebaseAnalytics;

    public HomeBrandsAdapter(Context context, ArrayList<HashMap<String, String>> mItems) {
        this.context = context;
        this.mItems = mItems;
        // Fetched once per adapter, so every tap reuses it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_home_brands, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final HashMap<String, String> home = mItems.get(position);
        // into() cancels any earlier load aimed at the same ImageView, so a recycled row does not
        // end up with the previous brand's image.
        Picasso.with(context).load(home.get("image")).error(R.drawable.phone).placeholder(R.drawable.phone).into(holder.img_photo);
        holder.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, home.get("id"));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, home.get("name"));
                mFirebaseAnalytics.logEvent("All_Category_Home", bundle);

                // The listener closes over this row's map, and rebinding installs a new one, so a
                // reused holder reports the brand it currently shows.
                context.startActivity(new Intent(context, DrawerClickActivity.class).putExtra("id", home.get("id")).putExtra("name", home.get("name")).putExtra("isPage", "Filter"));
            }
        });
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView img_photo;
        public RelativeLayout main;

        public MyViewHolder(View view) {
            super(view);
            img_photo = (ImageView) view.findViewById(R.id.img_photo);
            main = (RelativeLayout) view.findViewById(R.id.main);
        }
    }


    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
