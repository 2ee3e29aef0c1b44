/*
 * A product within an order. Gson fills it from the keys name, image, url and product_id, and it
 * can be passed between components as a Parcelable. It has only getters, so its values come from
 * Gson or a parcel; the empty constructor leaves all four fields null.
 */
package com.lansano.emax.model.pride;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One product of an order in the points history.
 */
public class OrderProductModel implements Parcelable {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("product_id")
    @Expose
    private String productId;

    public OrderProductModel() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: name, image, url, productId.
     * Changing the order on only one side would shift values into the wrong fields.
     */
    protected OrderProductModel(Parcel in) {
        name = in.readString();
        image = in.readString();
        url = in.readString();
        productId = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(url);
        dest.writeString(productId);
    }

    /**
     * The static CREATOR field is what Android looks up to rebuild instances and arrays from a
     * parcel.
     */
    public static final Creator<OrderProductModel> CREATOR = new Creator<OrderProductModel>() {
        @Override
        public OrderProductModel createFromParcel(Parcel in) {
            return new OrderProductModel(in);
        }

        @Override
        public OrderProductModel[] newArray(int size) {
            return new OrderProductModel[size];
        }
    };
}
