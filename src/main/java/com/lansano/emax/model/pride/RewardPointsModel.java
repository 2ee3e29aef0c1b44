/*
 * Holds a reward points summary: the balance, a share link and a nested PrideHistoryModel, all
 * mapped by Gson from JSON, plus a list of special offers that carries no Gson annotations.
 */
package com.lansano.emax.model.pride;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RewardPointsModel {

    @SerializedName("balance_points")
    @Expose
    private Integer balancePoints;
    @SerializedName("share_link")
    @Expose
    private String shareLink;
    /**
     * Deserialized as a nested object through PrideHistoryModel's own annotated fields.
     */
    @SerializedName("history")
    @Expose
    private PrideHistoryModel history;

    /**
     * Has no Gson annotations, unlike the other fields, and stays null until setSpecialOfferModels
     * is called.
     */
    private ArrayList<SpecialOfferModel> specialOfferModels;

    public RewardPointsModel() {
    }

    public Integer getBalancePoints() {
        return balancePoints;
    }

    public void setBalancePoints(Integer balancePoints) {
        this.balancePoints = balancePoints;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public PrideHistoryModel getHistory() {
        return history;
    }

    public void setHistory(PrideHistoryModel history) {
        this.history = history;
    }

    public ArrayList<SpecialOfferModel> getSpecialOfferModels() {
        return specialOfferModels;
    }

    public void setSpecialOfferModels(ArrayList<SpecialOfferModel> specialOfferModels) {
        this.specialOfferModels = specialOfferModels;
    }
}
