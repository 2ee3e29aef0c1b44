package com.lansano.emax.model;

/**
 * One banner of a slider: its image and what a tap opens. A "product" slide's id is
 * "productId,sku", a "link" slide's id a page id, a "category" slide's id a category id.
 */
public class Slider {

    private String id, name, type, image;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
