package com.lansano.emax.adapter.pride;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lansano.emax.model.pride.SpecialOfferModel;

import java.util.ArrayList;

// SKELETON: to be written
public class SpecialOfferAdapter extends RecyclerView.Adapter<SpecialOfferAdapter.Holder> {
    public interface OnAdapterClickListener {
        void showProgress();
        void hideProgress();
        void onListItemClicked(int position);
    }
    static class Holder extends RecyclerView.ViewHolder { Holder(View v) { super(v); } }

    public SpecialOfferAdapter(Context context, ArrayList<SpecialOfferModel> list, OnAdapterClickListener listener) {
    }

    public void changeSpecialOfferDataSet(ArrayList<SpecialOfferModel> list) {
    }

    public Holder onCreateViewHolder(ViewGroup p, int t) { return null; }
    public void onBindViewHolder(Holder h, int i) { }
    public int getItemCount() { return 0; }
}
