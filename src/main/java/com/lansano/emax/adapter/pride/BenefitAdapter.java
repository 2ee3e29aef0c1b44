/*
 * Lists pride-program benefits as rows, each with an image, an optional title and a description.
 * The benefits come from a list given at construction and can be replaced in place through
 * changeBenefitDataSet, which redraws every row. onBindViewHolder reads the model at each position
 * to fill the ViewHolder's cached views. Images load through Picasso, with a phone drawable as the
 * placeholder and the fallback.
 */
package com.lansano.emax.adapter.pride;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansano.emax.R;
import com.lansano.emax.customviews.EmaxTextView;
import com.lansano.emax.model.pride.BenefitModel;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BenefitAdapter extends RecyclerView.Adapter<BenefitAdapter.ViewHolder> {
    /**
     * Finds the four views once for each inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View paddingView;
        RoundedImageView productImage;
        EmaxTextView productTitleText;
        EmaxTextView productDescText;
        public ViewHolder(View itemView) {
            super(itemView);
            paddingView = itemView.findViewById(R.id.view_padding);
            productImage = itemView.findViewById(R.id.img_product);
            productTitleText = itemView.findViewById(R.id.txt_product_title);
            productDescText = itemView.findViewById(R.id.txt_product_desc);
        }
    }

    private OnAdapterClickListener interactionListener;
    /**
     * The constructor replaces this empty list with its argument, so the adapter shares the
     * caller's list and later changes it.
     */
    private ArrayList<BenefitModel> benefitModels = new ArrayList<>();

    public interface OnAdapterClickListener {
        public void onListItemClicked(int position);
    }

    public BenefitAdapter(ArrayList<BenefitModel> benefitModels, OnAdapterClickListener interactionListener) {
        this.benefitModels = benefitModels;
        this.interactionListener = interactionListener;
    }

    @Override
    public
    @NonNull
    BenefitAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_benefits, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Only the first row shows the padding view, which gives the list its top spacing.
        holder.paddingView.setVisibility(position==0?View.VISIBLE:View.GONE);

        // A null or empty title hides the title view. Visibility is set in both branches so a
        // recycled row does not keep the previous row's state.
        if (benefitModels.get(position).getBenefitTitle() != null && !benefitModels.get(position).getBenefitTitle().isEmpty()) {
            holder.productTitleText.setText(benefitModels.get(position).getBenefitTitle());
            holder.productTitleText.setVisibility(View.VISIBLE);
        }else {
            holder.productTitleText.setVisibility(View.GONE);
        }
        holder.productDescText.setText(benefitModels.get(position).getBenefitDesc());
        // A non-null image URL loads with the phone drawable shown while loading and on error; a
        // null URL loads the drawable directly.
        if (benefitModels.get(position).getBenefitImage() != null) {
            Picasso.with(holder.paddingView.getContext())
                    .load(benefitModels.get(position).getBenefitImage())
                    .placeholder(R.drawable.phone)
                    .error(R.drawable.phone)
                    .into(holder.productImage);
        }else {
            Picasso.with(holder.paddingView.getContext())
                    .load(R.drawable.phone)
                    .into(holder.productImage);
        }
    }

    @Override
    public long getItemId(int position) {
        // Item IDs are simply positions and only take effect if stable IDs are turned on.
        return position;
    }

    @Override
    public int getItemCount() {
        return benefitModels.size();
    }

    /**
     * The held list is cleared and refilled rather than swapped, so the caller's original list
     * changes too. newList must be a different list object, because clear runs before addAll.
     */
    public void changeBenefitDataSet(ArrayList<BenefitModel> newList) {
        benefitModels.clear();
        benefitModels.addAll(newList);
        notifyDataSetChanged();
    }
}
