/*
 * Shows a list of SubscribeModel items as rows built from list_item_subscribe. Each row gets a
 * title, a description and an image loaded with Picasso, and a tap on a row is passed to the
 * listener with its position. The adapter keeps a reference to the list given to the constructor
 * rather than a copy. changeSubscribeDataSet later refills that same list in place and rebinds
 * every row.
 */
package com.lansano.emax.adapter.pride;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lansano.emax.R;
import com.lansano.emax.customviews.EmaxTextView;
import com.lansano.emax.model.pride.SubscribeModel;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SubscribeAdapter extends RecyclerView.Adapter<SubscribeAdapter.ViewHolder> {

    private SubscribeAdapter.OnAdapterClickListener interactionListener;
    /**
     * The empty list is replaced by the constructor's argument, so the caller and the adapter
     * share one list.
     */
    private ArrayList<SubscribeModel> subscribeModels = new ArrayList<>();

    public SubscribeAdapter(ArrayList<SubscribeModel> subscribeModels, OnAdapterClickListener interactionListener) {
        this.subscribeModels = subscribeModels;
        this.interactionListener = interactionListener;
    }

    @NonNull
    @Override
    public SubscribeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_subscribe, parent, false);
        return new SubscribeAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SubscribeAdapter.ViewHolder holder, final int position) {
        // Only the first row shows the padding view, giving extra space above the list. For
        // example, it is visible at position 0 and gone at position 1 and later.
        holder.paddingView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        String title = subscribeModels.get(position).getTitle();

        // A title that is null, empty or the text "null" in any letter case counts as missing. The
        // text is cleared so a recycled row does not keep an old title.
        holder.subscribeTitleText.setText(((title != null && !title.isEmpty() && !title.equalsIgnoreCase("null")) ? title : ""));
        // The same check hides the title view for a missing title, so "NULL" gives an empty,
        // hidden title.
        holder.subscribeTitleText.setVisibility(((title != null && title.length() > 0) && !title.equalsIgnoreCase("null") ? View.VISIBLE : View.GONE));
        holder.subscribeDescText.setText(subscribeModels.get(position).getDesc());

        // With an image URL, the phone drawable shows while the image loads. Without one, the
        // drawable is loaded directly. Any view in the row works as the source of the Context.
        if (subscribeModels.get(position).getImageUrl() != null) {
            Picasso.with(holder.paddingView.getContext()).load(subscribeModels.get(position).getImageUrl()).placeholder(R.drawable.phone).into(holder.subscribeImage);
        } else {
            Picasso.with(holder.paddingView.getContext()).load(R.drawable.phone).into(holder.subscribeImage);
        }

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured when this row was bound, not a position looked up
                // at click time.
                interactionListener.onListItemClicked(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return subscribeModels.size();
    }

    public void changeSubscribeDataSet(ArrayList<SubscribeModel> subscribeModels) {
        // Copies the argument before clearing the field, in case the caller passes the adapter's
        // own list. Without the copy, clear() on a shared 3-item list would leave nothing for
        // addAll, giving 0 rows.
        subscribeModels = new ArrayList<>(subscribeModels);
        this.subscribeModels.clear();
        this.subscribeModels.addAll(subscribeModels);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;
        RoundedImageView subscribeImage;
        EmaxTextView subscribeTitleText;
        EmaxTextView subscribeDescText;
        View paddingView;

        public ViewHolder(View itemView) {
            super(itemView);
            paddingView = itemView.findViewById(R.id.view_padding);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.lyt_parent);
            subscribeDescText = (EmaxTextView) itemView.findViewById(R.id.txt_subscribe_desc);
            subscribeImage = (RoundedImageView) itemView.findViewById(R.id.img_subscribe);
            subscribeTitleText = (EmaxTextView) itemView.findViewById(R.id.txt_subscribe_title);
        }
    }

    /**
     * Implemented by the host to react to a row tap, given that row's adapter position.
     */
    public interface OnAdapterClickListener {
        public void onListItemClicked(int position);
    }
}
