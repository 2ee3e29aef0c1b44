/*
 * Holds one order in a points history, with its id, points, creation time and products, mapped by
 * Gson from JSON. It implements Parcelable so it can travel inside PrideHistoryModel's order list.
 * The Parcel constructor must read the fields in exactly the order writeToParcel writes them.
 */
package com.lansano.emax.model.pride;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PrideOrdersModel implements Parcelable{

    @SerializedName("order_id")
    @Expose
    private String orderId;
    /**
     * Points arrive as a string, not a number, so callers parse them if needed.
     */
    @SerializedName("points")
    @Expose
    private String points;
    @SerializedName("products")
    @Expose
    private ArrayList<OrderProductModel> products = null;
    @SerializedName("created_at")
    @Expose
    private String createdAt;

    public PrideOrdersModel() {
    }

    /**
     * Reads orderId, points, createdAt, then products, which is not the declaration order;
     * reordering either side alone would shift every value.
     */
    protected PrideOrdersModel(Parcel in) {
        orderId = in.readString();
        points = in.readString();
        createdAt = in.readString();
        // Relies on OrderProductModel.CREATOR to rebuild each product; a list written as null
        // comes back as null.
        products = in.createTypedArrayList(OrderProductModel.CREATOR);
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }


    public ArrayList<OrderProductModel> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<OrderProductModel> products) {
        this.products = products;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readString and writeString accept null, so absent string fields round-trip as null.
        dest.writeString(orderId);
        dest.writeString(points);
        dest.writeString(createdAt);
        dest.writeTypedList(products);
    }

    /**
     * PrideHistoryModel passes this creator to createTypedArrayList when it rebuilds its orders.
     */
    public static final Creator<PrideOrdersModel> CREATOR = new Creator<PrideOrdersModel>() {
        @Override
        public PrideOrdersModel createFromParcel(Parcel in) {
            return new PrideOrdersModel(in);
        }

        @Override
        public PrideOrdersModel[] newArray(int size) {
            return new PrideOrdersModel[size];
        }
    };
}
