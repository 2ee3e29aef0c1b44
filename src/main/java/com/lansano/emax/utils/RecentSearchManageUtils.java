/*
 * Keeps a most-recent-first list of search suggestions as a JSON array in the preferences, under
 * the key recent_searches_new. getRecentSearchFromSession reads that string and parses it with
 * Gson. saveRecentSearches reads the list, places the new entry or a matching stored keyword at
 * index 0, and writes the whole list back. The keyword helpers match only stored entries whose
 * isProduct is false. A parallel pair matches product entries by id in RecentSearchbean lists.
 */
package com.lansano.emax.utils;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansano.emax.model.RecentSearchbean;
import com.lansano.emax.model.SearchSuggestionProductModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RecentSearchManageUtils {




    /**
     * Null counts as absent, and so do these strings, ignoring case: empty, N/A, [], null and {}.
     * For example, NULL and n/a give false, while a one-entry JSON array gives true.
     */
    public static boolean isNotNull(String value) {
        if (value != null && !value.equalsIgnoreCase("") && !value.equalsIgnoreCase("N/A")
                && !value.equalsIgnoreCase("[]") && !value.equalsIgnoreCase("null")
                && !value.equalsIgnoreCase("{}")) {
            return true;
        } else {
            return false;
        }
    }


    public static List<SearchSuggestionProductModel> getRecentSearchFromSession(Activity activity) {
        // If reading the preference throws, datalist is still null and null is returned. Once the
        // empty list exists, a missing or placeholder value returns it, and so does a value Gson
        // fails to parse.
        List<SearchSuggestionProductModel> datalist = null;
        try {
            String value = Pref.getRecentSearches(activity, "recent_searches_new");
            datalist = new ArrayList<>();
            if (isNotNull(value)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<SearchSuggestionProductModel>>() {
                }.getType();
                datalist = gson.fromJson(value, type);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return datalist;
    }

    /**
     * Adds the search to the stored recent searches (or moves an existing keyword to the top)
     * and saves the list as JSON in the shared preferences.
     */
    public static void saveRecentSearches(Activity ctx, SearchSuggestionProductModel recentSearchProduct) {
        // Any exception is caught and printed, and then nothing is saved. This includes a null
        // list from getRecentSearchFromSession, which fails at size().
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<SearchSuggestionProductModel>>() {
            }.getType();
            List<SearchSuggestionProductModel> recentSearchesList = getRecentSearchFromSession(ctx);

            // Example with keyword entries: stored [b, a] plus a new keyword c gives [c, b, a].
            // Saving a instead moves the stored a to the front, giving [a, b], and the new object
            // is not added.
            if (recentSearchesList.size() == 0) {
                recentSearchesList.add(recentSearchProduct);
            } else if (!containsSearchKeyword(recentSearchProduct.getName(), recentSearchesList)) {
                recentSearchesList.add(0, recentSearchProduct);
            } else {
                moveSearchKeywordToTop(recentSearchProduct.getName(), recentSearchesList);
            }
            // The whole list is serialized again and replaces the stored string.
            Pref.setRecentSearches(ctx, "recent_searches_new", gson.toJson(recentSearchesList, listType));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the list already holds a product with the given id.
     */
    private static boolean containsProductId(String id, List<RecentSearchbean> recentSearchesList) {
        try {
            if (recentSearchesList != null && recentSearchesList.size() != 0) {
                for (int i = 0; i < recentSearchesList.size(); i++) {
                    RecentSearchbean recentSearch = recentSearchesList.get(i);
                    // Only entries with isProduct true and an id equal to the given one match; the
                    // first match returns true.
                    if (recentSearch.isProduct() && recentSearch.getId().equals(id)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    private static void moveProductIdToTop(String id, List<RecentSearchbean> recentSearchesList) {
        try {
            if (recentSearchesList != null && recentSearchesList.size() != 0) {
                for (int i = 0; i < recentSearchesList.size(); i++) {
                    RecentSearchbean recentSearch = recentSearchesList.get(i);
                    if (recentSearch.isProduct() && recentSearch.getId().equals(id)) {
                        // Removing at i and inserting at 0 shifts the entries before i down by
                        // one. The break stops after the first match.
                        recentSearchesList.remove(i);
                        recentSearchesList.add(0, recentSearch);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Matches only keyword entries (isProduct false), comparing names with case-sensitive equals.
     */
    private static boolean containsSearchKeyword(String name, List<SearchSuggestionProductModel> recentSearchesList) {
        try {
            if (recentSearchesList != null && recentSearchesList.size() != 0) {
                for (int i = 0; i < recentSearchesList.size(); i++) {
                    SearchSuggestionProductModel recentSearch = recentSearchesList.get(i);
                    // Only the stored entry's isProduct is tested, so a new product entry whose
                    // name equals a stored keyword still counts as a match.
                    if (!recentSearch.isProduct() && recentSearch.getName().equals(name)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }


    private static void moveSearchKeywordToTop(String name, List<SearchSuggestionProductModel> recentSearchesList) {
        try {
            if (recentSearchesList != null && recentSearchesList.size() != 0) {
                for (int i = 0; i < recentSearchesList.size(); i++) {
                    SearchSuggestionProductModel recentSearch = recentSearchesList.get(i);
                    // Same move as moveProductIdToTop: for [a, b, c] and the name c, the result is
                    // [c, a, b].
                    if (!recentSearch.isProduct() && recentSearch.getName().equals(name)) {
                        recentSearchesList.remove(i);
                        recentSearchesList.add(0, recentSearch);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }




}
