/*
 * Pages through product images in a ViewPager, one image per page loaded with Picasso. Tapping an
 * image opens the zoom screen with that image's address. Each page is a view added to the pager in
 * instantiateItem and removed in destroyItem. The view itself is the key the pager hands back,
 * which isViewFromObject checks by identity.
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

import com.lansano.emax.R;
import com.lansano.emax.model.ProductViewPager;
import com.lansano.emax.ui.ImageZoomActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProductViewSlider extends PagerAdapter {
    private Context context;
    private ArrayList<ProductViewPager> mItems;


    public ProductViewSlider(Context context, ArrayList<ProductViewPager> mItems) {
        this.context = context;
        this.mItems = mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so identity is enough to match them.
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attach set to false, then added to the pager explicitly below.
        View itemView = inflater.inflate(R.layout.row_slider_produvt_view, container, false);
        ImageView imgSlider = (ImageView) itemView.findViewById(R.id.imageView);

        Picasso.with(context)
                .load(mItems.get(position).getImage())
                .error(R.drawable.phone)
                .placeholder(R.drawable.phone)
                .into(imgSlider);

        ViewPager vp = (ViewPager) container;
        vp.addView(itemView);
        // Captures the page position and reads the list again at click time.
        imgSlider.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageZoomActivity.class);
                intent.putExtra("zoomimage", mItems.get(position).getImage());
                // NEW_TASK allows the start even when the stored context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // Removes the same view instantiateItem added, the object being that returned page view.
        ViewPager vp = (ViewPager) container;
        View view = (View) object;
        vp.removeView(view);
    }


}
