/*
 * Pages a list of Slider items in a ViewPager, with one inflated image page per item and its
 * picture loaded by Picasso. Tapping a page opens a screen chosen by the item's type, matched
 * ignoring case: product, link or category. Any other type does nothing.
 */
package com.lansano.emax.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansano.emax.R;
import com.lansano.emax.model.Slider;
import com.lansano.emax.ui.BrandStoreActivity;
import com.lansano.emax.ui.ConditionOfUseActivity;
import com.lansano.emax.ui.ProductViewActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SliderAdapter extends PagerAdapter {

    private ArrayList<Slider> mItems;
    private Context context;

    public SliderAdapter(Context context, ArrayList<Slider> mItems) {
        this.context = context;
        this.mItems = mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object compared here is the view returned by instantiateItem, so the root of
        // row_slider must be a LinearLayout for this cast to hold.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so that it is added to the pager exactly once, by the addView
        // call below.
        View view = layoutInflater.inflate(R.layout.row_slider, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

        Picasso.with(context)
                .load(mItems.get(position).getImage())
                .placeholder(R.drawable.phone)
                .into(imageView);

        ((ViewPager) container).addView(view);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The item is read from mItems at tap time through the captured position.
                if (mItems.get(position).getType().equalsIgnoreCase("product")) {
                    // Product slides carry "productId,sku" in their id
                    String id = mItems.get(position).getId() ;
                    String[] idArray;
                    // With id "123,ABC-1" this gives product "123" and sku "ABC-1"; parts after a
                    // second comma are ignored, and the id needs at least one comma.
                    idArray = id.split(",");
                     String product_id = idArray[0];
                    String sku = idArray[1];

                    // FLAG_ACTIVITY_NEW_TASK lets the stored context start an activity even when
                    // it is not itself an Activity.
                    context.startActivity(new Intent(context, ProductViewActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("productid", product_id)
                            .putExtra("sku", sku)
                            .putExtra("type", ""));
                } else if (mItems.get(position).getType().equalsIgnoreCase("link")) {

                    context.startActivity(new Intent(context, ConditionOfUseActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("pageId", mItems.get(position).getId()));
                } else if (mItems.get(position).getType().equalsIgnoreCase("category")) {

                    context.startActivity(new Intent(context, BrandStoreActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("id", mItems.get(position).getId())
                            .putExtra("name", mItems.get(position).getName()));
                }


            }
        });

        // Returning the page view makes it the key object that destroyItem later removes from the
        // pager.
        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
