package com.lansano.emax.model;

/**
 * A recent search entry: a product (by id) or a keyword.
 */
public class RecentSearchbean {

    private String id;
    private boolean isProduct;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isProduct() {
        return isProduct;
    }

    public void setProduct(boolean product) {
        isProduct = product;
    }
}
