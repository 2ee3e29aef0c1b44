/*
 * Shows a list of product suggestions as RecyclerView rows, drawing each name with every
 * occurrence of the current keyword in bold black. onBindViewHolder fills a row and stores its
 * position in the row view's tag. The adapter itself is the click listener of every row, and
 * onClick reads that tag back to pass the matching item to the listener given through
 * setonRecentSearchItemListener. That listener may be set after construction; until it is, clicks
 * do nothing.
 */
package com.lansano.emax.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansano.emax.R;
import com.lansano.emax.interfaces.OnRecentSearchItemListener;
import com.lansano.emax.model.SearchSuggestionProductModel;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecentSearchProductAdapter extends RecyclerView.Adapter<RecentSearchProductAdapter.RecentSearchItemViewHolder> implements View.OnClickListener {

    private List<SearchSuggestionProductModel> mItemList;
    private Context mContext;
    /**
     * Fixed at construction; an empty keyword shows names without any highlighting.
     */
    private String searchKeyword;
    private OnRecentSearchItemListener onRecentSearchItemListener;

    public RecentSearchProductAdapter(Context mContext, List<SearchSuggestionProductModel> mItemList, String searchKeyword) {
        this.mContext = mContext;
        this.mItemList = mItemList;
        this.searchKeyword = searchKeyword;
    }

    @Override
    public RecentSearchItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed
        // only so the layout params resolve.
        View mView = LayoutInflater.from(mContext).inflate(R.layout.search_recent_single_item, parent, false);
        return new RecentSearchItemViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(RecentSearchProductAdapter.RecentSearchItemViewHolder holder, int position) {

        try {

            SearchSuggestionProductModel mSearchItem = mItemList.get(position);

            String item_name = "";
            if (mSearchItem != null) {
                item_name = mSearchItem.getName();

                if (searchKeyword.length() > 0) {
                    // Highlight every case-insensitive occurrence of the keyword in the name
                    SpannableStringBuilder str = new SpannableStringBuilder(item_name);
                    // Pattern.quote makes characters such as '+' or '.' in the keyword match
                    // literally, and both keyword and name are lowercased so the match ignores
                    // case.
                    Pattern p = Pattern.compile(Pattern.quote(searchKeyword.toLowerCase()));
                    Matcher m = p.matcher(item_name.toLowerCase());

                    // The offsets found in the lowercased copy are applied to the original name;
                    // for keyword "Pho" and name "iPhone Phone", the spans cover 1–4 and 7–10.
                    while (m.find()) {
                        str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.black)), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        str.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }

                    holder.tx_search_product_item_name.setText(str);
                } else {
                    holder.tx_search_product_item_name.setText(item_name);
                }
            }

            // The tag is the only link between a row and its item; onClick casts it back to int,
            // and it is reset on every bind so recycled views point at their new position.
            holder.view.setTag(position);
            holder.view.setOnClickListener(this);
         } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public class RecentSearchItemViewHolder extends RecyclerView.ViewHolder {
        public View view;
        TextView tx_search_product_item_name;


        RecentSearchItemViewHolder(View mView) {
            super(mView);

            view = mView;
            tx_search_product_item_name = (TextView) view.findViewById(R.id.tx_search_product_item_name);
        }
    }

    @Override
    public void onClick(View v) {

        try {

            int pos = (int) v.getTag();

            if (onRecentSearchItemListener != null) {
                onRecentSearchItemListener.onRecentSearchItemClicked(mItemList.get(pos));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setonRecentSearchItemListener(OnRecentSearchItemListener onRecentSearchItemListener) {
        this.onRecentSearchItemListener = onRecentSearchItemListener;
    }
}
