/*
 * Shows each TnCModel's text as a row built from list_item_t_and_c. The list is read by position
 * and size only, and rows do not respond to taps. The adapter keeps a reference to the caller's
 * list, so later edits to that list show up only after the caller notifies the adapter.
 */
package com.lansano.emax.adapter.pride;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansano.emax.R;
import com.lansano.emax.customviews.EmaxTextView;
import com.lansano.emax.model.pride.TnCModel;

import java.util.ArrayList;

public class TandCAdapter extends RecyclerView.Adapter<TandCAdapter.ViewHolder> {
    private ArrayList<TnCModel> tAndCModels = new ArrayList<>();

    public TandCAdapter(ArrayList<TnCModel> tAndCModels) {
        this.tAndCModels = tAndCModels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_t_and_c, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Sets the text on every bind, because recycled holders still show the previous row's
        // text.
        holder.tncText.setText(tAndCModels.get(position).getTnC());
    }

    @Override
    public int getItemCount() {
        return tAndCModels.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private EmaxTextView tncText;

        public ViewHolder(View itemView) {
            super(itemView);
            tncText = itemView.findViewById(R.id.txt_tnc);
        }
    }

    /**
     * Same callback shape as the subscribe adapter's listener, taking a row position.
     */
    public interface OnAdapterClickListener {
        public void onListItemClicked(int position);
    }
}
