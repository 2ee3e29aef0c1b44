/*
 * Holds a points history, earned and redeemed totals plus a list of orders, mapped from JSON by
 * Gson. It implements Parcelable so the history can be passed between Android components.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: earned
 * points, redeemed points, then orders.
 */
package com.lansano.emax.model.pride;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PrideHistoryModel implements Parcelable{

    @SerializedName("redeemed_points")
    @Expose
    private Integer redeemedPoints;
    @SerializedName("earned_points")
    @Expose
    private Integer earnedPoints;
    @SerializedName("orders")
    @Expose
    private ArrayList<PrideOrdersModel> orders = null;

    public PrideHistoryModel() {
    }

    /**
     * Each Integer is preceded by a presence byte, 0 meaning null, so a missing total survives the
     * round trip as null rather than 0.
     */
    protected PrideHistoryModel(Parcel in) {
        if (in.readByte() == 0) {
            earnedPoints = null;
        } else {
            earnedPoints = in.readInt();
        }
        if (in.readByte() == 0) {
            redeemedPoints = null;
        } else {
            redeemedPoints = in.readInt();
        }
        // Reads the list written by writeTypedList; a null list is written as a length of -1 and
        // comes back as null.
        orders = in.createTypedArrayList(PrideOrdersModel.CREATOR);
    }

    public Integer getEarnedPoints() {
        return earnedPoints;
    }

    public void setEarnedPoints(Integer earnedPoints) {
        this.earnedPoints = earnedPoints;
    }

    public Integer getRedeemedPoints() {
        return redeemedPoints;
    }

    public void setRedeemedPoints(Integer redeemedPoints) {
        this.redeemedPoints = redeemedPoints;
    }

    public ArrayList<PrideOrdersModel> getOrders() {
        return orders;
    }

    public void setOrders(ArrayList<PrideOrdersModel> orders) {
        this.orders = orders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Example: earnedPoints 50 and redeemedPoints null write byte 1, int 50, byte 0, then the
        // order list.
        if (earnedPoints == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(earnedPoints);
        }
        if (redeemedPoints == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(redeemedPoints);
        }
        dest.writeTypedList(orders);
    }

    /**
     * Android calls this creator to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<PrideHistoryModel> CREATOR = new Creator<PrideHistoryModel>() {
        @Override
        public PrideHistoryModel createFromParcel(Parcel in) {
            return new PrideHistoryModel(in);
        }

        @Override
        public PrideHistoryModel[] newArray(int size) {
            return new PrideHistoryModel[size];
        }
    };
}
