/*
 * Holds one special offer as parsed by Gson and as shown by SpecialOfferAdapter. Gson maps the
 * snake_case keys named in the annotations onto the fields; @Expose matters only when Gson is
 * built to require it. Every value stays a string, prices and stock included, so the adapter shows
 * them exactly as received. The object can also cross component boundaries as a Parcelable,
 * written and read field by field.
 */
package com.lansano.emax.model.pride;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A Pride special offer: a product with its member price.
 */
public class SpecialOfferModel implements Parcelable {

    @SerializedName("product_id")
    @Expose
    private String productId;
    @SerializedName("product_name")
    @Expose
    private String productName;
    @SerializedName("product_image")
    @Expose
    private String productImage;
    /**
     * The three price fields are separate strings and nothing relates them. For example, "100",
     * "80" and "20" are shown as given, and priceSaved is never computed from the other two.
     */
    @SerializedName("product_price")
    @Expose
    private String productPrice;
    @SerializedName("pride_price")
    @Expose
    private String pridePrice;
    @SerializedName("price_saved")
    @Expose
    private String priceSaved;
    @SerializedName("product_sku")
    @Expose
    private String productSku;
    @SerializedName("product_type")
    @Expose
    private String productType;
    /**
     * Passed on as the "stock" extra when the offer's row is tapped.
     */
    @SerializedName("stock")
    @Expose
    private String stock;

    public SpecialOfferModel() {
    }

    /**
     * Reads the nine fields in the order writeToParcel writes them. A new field has to be added at
     * the same place on both sides.
     */
    protected SpecialOfferModel(Parcel in) {
        productId = in.readString();
        productName = in.readString();
        productImage = in.readString();
        productPrice = in.readString();
        pridePrice = in.readString();
        priceSaved = in.readString();
        productSku = in.readString();
        productType = in.readString();
        stock = in.readString();
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public String getPridePrice() {
        return pridePrice;
    }

    public void setPridePrice(String pridePrice) {
        this.pridePrice = pridePrice;
    }

    public String getPriceSaved() {
        return priceSaved;
    }

    public void setPriceSaved(String priceSaved) {
        this.priceSaved = priceSaved;
    }

    public String getProductSku() {
        return productSku;
    }

    public void setProductSku(String productSku) {
        this.productSku = productSku;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeString accepts null, so fields that were never set come back as null after a round trip
     * through a parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(productName);
        dest.writeString(productImage);
        dest.writeString(productPrice);
        dest.writeString(pridePrice);
        dest.writeString(priceSaved);
        dest.writeString(productSku);
        dest.writeString(productType);
        dest.writeString(stock);
    }

    /**
     * The static CREATOR field is what Android uses to rebuild offers and offer arrays from a
     * parcel.
     */
    public static final Creator<SpecialOfferModel> CREATOR = new Creator<SpecialOfferModel>() {
        @Override
        public SpecialOfferModel createFromParcel(Parcel in) {
            return new SpecialOfferModel(in);
        }

        @Override
        public SpecialOfferModel[] newArray(int size) {
            return new SpecialOfferModel[size];
        }
    };
}
