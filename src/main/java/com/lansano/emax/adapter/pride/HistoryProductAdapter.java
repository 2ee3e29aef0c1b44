/*
 * Shows the pride history as a mixed list of order header rows and product rows, choosing each
 * row's layout from the item's holder type. getItemViewType maps holder type 1 to an order row and
 * any other value to a product row. onCreateViewHolder inflates the matching layout and holder
 * class. onBindViewHolder casts the holder back by the model's own type before filling it. The
 * view-type numbers and layouts must stay in step for those casts to succeed.
 */
package com.lansano.emax.adapter.pride;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lansano.emax.R;
import com.lansano.emax.customviews.EmaxTextView;
import com.lansano.emax.model.pride.HistoryProductModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HistoryProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A product row holding the image, the name, a description line carrying the product id, and
     * the order date.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        EmaxTextView productNameText;
        EmaxTextView orderIdText;
        EmaxTextView descText;
        EmaxTextView dateText;
        public ViewHolder(View itemView) {
            super(itemView);
            productImage = itemView.findViewById(R.id.img_product);
            productNameText = itemView.findViewById(R.id.txt_product_name);
            orderIdText = itemView.findViewById(R.id.txt_order_id);
            descText = itemView.findViewById(R.id.txt_desc);
            dateText = itemView.findViewById(R.id.txt_date);
        }
    }

    /**
     * An order header row holding the order number and the points, with a label that says whether
     * the points were earned or redeemed.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        EmaxTextView orderNumberText;
        EmaxTextView redeemedPoints,redeemLabelTxt;
        public OrderViewHolder(View itemView) {
            super(itemView);
            orderNumberText = itemView.findViewById(R.id.txt_order_number);
            redeemedPoints = itemView.findViewById(R.id.txt_redeemed_points);
            redeemLabelTxt = itemView.findViewById(R.id.txt_redeem_label);
        }
    }

    private OnAdapterClickListener interactionListener;
    private ArrayList<HistoryProductModel> historyList = new ArrayList<>();

    public interface OnAdapterClickListener {
        public void onListItemClicked(int position);
    }

    public HistoryProductAdapter(ArrayList<HistoryProductModel> historyList, OnAdapterClickListener interactionListener) {
        this.historyList = historyList;
        this.interactionListener = interactionListener;
    }

    @Override
    public
    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The viewType numbers come from getItemViewType: 0 is a product row and 1 is an order
        // row.
        if (viewType == 0) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_history_product, parent, false);
            holder = new ViewHolder(v);
        } else if (viewType == 1) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_history_product_order, parent, false);
            holder = new OrderViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The branch uses the model's holder type again. A model whose type is neither 0 nor 1
        // gets a product holder from getItemViewType, but nothing is bound for it here.
        if (historyList.get(position).getHolderType() == 0) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.productNameText.setText(historyList.get(position).getProductName());
            viewHolder.descText.setText("Product Id : "+historyList.get(position).getProductId());
            viewHolder.dateText.setText(historyList.get(position).getOrderDate());
            if (historyList.get(position).getProductImage() != null) {
                Picasso.with(viewHolder.productImage.getContext())
                        .load(historyList.get(position).getProductImage())
                        .placeholder(R.drawable.phone)
                        .error(R.drawable.phone)
                        .into(viewHolder.productImage);
            } else {
                // With no image URL, the phone drawable is loaded directly, without placeholder or
                // error handling.
                Picasso.with(viewHolder.productImage.getContext()).load(R.drawable.phone).into(viewHolder.productImage);
            }
        } else if (historyList.get(position).getHolderType() == 1) {
            OrderViewHolder orderViewHolder = (OrderViewHolder) holder;
            orderViewHolder.orderNumberText.setText(historyList.get(position).getProductOrderId());
            orderViewHolder.redeemedPoints.setText(historyList.get(position).getPointsUsed());
            // The points arrive as a string, and their sign picks the label.
            if(historyList.get(position).getPointsUsed()!=null){
                int points = 0;
                // For example, "-120" parses to -120 and shows the redeemed label, while "80"
                // shows the earned label. A value that doesn't parse keeps 0 and so also shows the
                // earned label.
                try {
                    points = Integer.parseInt(historyList.get(position).getPointsUsed());
                }catch (NumberFormatException e){}
                if(points>=0){
                    orderViewHolder.redeemLabelTxt.setText(orderViewHolder.redeemLabelTxt.getContext().getString(R.string.label_earned_points));
                }else {
                    orderViewHolder.redeemLabelTxt.setText(orderViewHolder.redeemLabelTxt.getContext().getString(R.string.label_redeemed_points));
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any holder type other than 1, including 0, maps to the product layout.
        if (historyList.get(position).getHolderType() == 1)
            return 1;
        return 0;
    }
}
