package com.lansano.emax.model.pride;

/**
 * One block of the Pride subscribe section: a title, a description, a sub-description and an
 * image URL.
 */
public class SubscribeModel {

    private String title, desc, subDesc, imageUrl;

    public SubscribeModel() {
    }

    public SubscribeModel(String title, String desc, String subDesc) {
        this.title = title;
        this.desc = desc;
        this.subDesc = subDesc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getSubDesc() {
        return subDesc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
