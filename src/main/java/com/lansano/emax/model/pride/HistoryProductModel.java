/*
 * A plain mutable holder for one row of the points history. One list mixes order headers and
 * product rows, so each instance has both the order fields and the product fields, and holderType
 * says which set applies. Nothing here checks that the other set is left empty.
 */
package com.lansano.emax.model.pride;

/**
 * One row of the points history: an order header (holder type 1) or one of its products (0).
 */
public class HistoryProductModel {

    /**
     * An int field defaults to 0, so a row whose holderType is never set is treated as a product
     * row.
     */
    private int holderType;
    private String productOrderId, orderDate, pointsUsed;
    private String productName, productImage, productUrl, productId;

    public int getHolderType() {
        return holderType;
    }

    public void setHolderType(int holderType) {
        this.holderType = holderType;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getPointsUsed() {
        return pointsUsed;
    }

    public void setPointsUsed(String pointsUsed) {
        this.pointsUsed = pointsUsed;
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

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
