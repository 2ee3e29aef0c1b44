/*
 * Holds one search suggestion as Gson maps it from the JSON keys name, num_results and updated_at,
 * all kept as strings, plus a local flag telling whether the suggestion is a product.
 */
package com.lansano.emax.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchSuggestionProductModel {

    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Kept as a string, so callers must parse the count themselves.
     */
    @SerializedName("num_results")
    @Expose
    private String numResults;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    /**
     * Carries no Gson annotations and starts false until setProduct changes it.
     */
    private boolean isProduct=false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumResults() {
        return numResults;
    }

    public void setNumResults(String numResults) {
        this.numResults = numResults;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isProduct() {
        return isProduct;
    }

    public void setProduct(boolean product) {
        isProduct = product;
    }
}
