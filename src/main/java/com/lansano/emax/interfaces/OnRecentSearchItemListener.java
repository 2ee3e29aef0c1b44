/*
 * Callback for a tap on a recent search entry, given that entry's suggestion model.
 */
package com.lansano.emax.interfaces;

import com.lansano.emax.model.SearchSuggestionProductModel;

public interface OnRecentSearchItemListener {
    public void onRecentSearchItemClicked(SearchSuggestionProductModel searchSuggestionProductModel);
}
