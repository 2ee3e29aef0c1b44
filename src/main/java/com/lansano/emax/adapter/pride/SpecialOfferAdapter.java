/*
 * Lists Pride special offers in a RecyclerView. Each bind chooses a currency from the store code
 * in the preferences, shows the regular price struck through next to the member price and the
 * saving, and loads the image with Picasso. A tap first reports the position to the host listener
 * and then opens the product page with the offer's id, sku, type and stock.
 * changeSpecialOfferDataSet refills the same list object the constructor received, so the caller's
 * list changes with it.
 */
package com.lansano.emax.adapter.pride;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansano.emax.PreferencesServices;
import com.lansano.emax.R;
import com.lansano.emax.customviews.EmaxTextView;
import com.lansano.emax.model.pride.SpecialOfferModel;
import com.lansano.emax.ui.ProductViewActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Pride special offers: each row shows the product with its price and member price and opens the
 * product page when tapped. The context may be the application's, so the page opens in a new task.
 */
public class SpecialOfferAdapter extends RecyclerView.Adapter<SpecialOfferAdapter.ViewHolder> {

    /**
     * Used for strings, Picasso and starting the product page. The row views are inflated from the
     * parent's context instead.
     */
    private Context mContext;
    private ArrayList<SpecialOfferModel> specialOfferModels;
    private OnAdapterClickListener interactionListener;

    public SpecialOfferAdapter(Context context, ArrayList<SpecialOfferModel> specialOfferModels, OnAdapterClickListener interactionListener) {
        this.mContext = context;
        this.specialOfferModels = specialOfferModels;
        this.interactionListener = interactionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_special_offer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // The click listener captures this position and this offer, so a tap reports them as they
        // were when the row was bound.
        final SpecialOfferModel offer = specialOfferModels.get(position);
        // Currency follows the store code: s005/s006 QAR, s003/s004 OMR, otherwise AED.
        String code = PreferencesServices.getInstance().getCountryStoreCode();
        // Example: code "s004" fails the first test, passes the second and gives "OMR "; code
        // "s001" passes neither and gives "AED ".
        String currency = code.equals("s005") || code.equals("s006") ? "QAR " : code.equals("s003") || code.equals("s004") ? "OMR " : "AED ";
        holder.productNameText.setText(offer.getProductName());
        holder.productPriceText.setText(currency + offer.getProductPrice());
        // The strike flag is OR-ed into the existing paint flags, so the other flags stay set.
        // Every row is struck, so a recycled view never needs the flag cleared.
        holder.productPriceText.setPaintFlags(holder.productPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Prices are shown as the raw strings with no number formatting. For example, currency
        // "AED " and pridePrice "99" give the label, a space, then "AED 99".
        holder.pridePriceText.setText(mContext.getString(R.string.pride_price) + " " + currency + offer.getPridePrice());
        holder.priceSavedText.setText(mContext.getString(R.string.you_save) + " " + currency + offer.getPriceSaved());
        Picasso.with(mContext).load(offer.getProductImage()).placeholder(R.drawable.phone).into(holder.productImage);

        // Each bind sets a new listener, which replaces the one left from the row's earlier
        // position.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host hears of the tap before the product page is started.
                interactionListener.onListItemClicked(position);
                mContext.startActivity(new Intent(mContext, ProductViewActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("productid", offer.getProductId())
                        .putExtra("sku", offer.getProductSku())
                        .putExtra("type", offer.getProductType())
                        .putExtra("stock", offer.getStock()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return specialOfferModels.size();
    }

    /**
     * Replaces the contents of the held list in place and redraws every row.
     */
    public void changeSpecialOfferDataSet(ArrayList<SpecialOfferModel> specialOfferModels) {
        // The held list is cleared before it is copied into, so passing the held list itself
        // leaves it empty.
        this.specialOfferModels.clear();
        this.specialOfferModels.addAll(specialOfferModels);
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views, found by their ids in list_item_special_offer, so binding does not
     * search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;
        ImageView productImage;
        EmaxTextView productNameText, productPriceText, pridePriceText, priceSavedText;

        public ViewHolder(View itemView) {
            super(itemView);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.lyt_parent);
            productImage = (ImageView) itemView.findViewById(R.id.img_product);
            productNameText = (EmaxTextView) itemView.findViewById(R.id.txt_product_name);
            productPriceText = (EmaxTextView) itemView.findViewById(R.id.txt_product_price);
            pridePriceText = (EmaxTextView) itemView.findViewById(R.id.txt_pride_price);
            priceSavedText = (EmaxTextView) itemView.findViewById(R.id.txt_price_saved);
        }
    }

    /**
     * Implemented by the host: its spinner and a tapped row.
     */
    public interface OnAdapterClickListener {
        void showProgress();

        void hideProgress();

        void onListItemClicked(int position);
    }
}
