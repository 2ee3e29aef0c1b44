/*
 * Holds a benefit's title, description and image, where the image is either a string or an int
 * placeholder id, chosen by the constructor used.
 */
package com.lansano.emax.model.pride;

public class BenefitModel {

    String benefitTitle, benefitDesc, benefitImage;
    /**
     * Set only by the int constructor or setter; otherwise it stays 0.
     */
    int placeholderId;

    public BenefitModel() {
    }

    /**
     * Leaves placeholderId at 0, so callers can tell which image form is in use.
     */
    public BenefitModel(String benefitTitle, String benefitDesc, String benefitImage) {
        this.benefitTitle = benefitTitle;
        this.benefitDesc = benefitDesc;
        this.benefitImage = benefitImage;
    }

    /**
     * Leaves benefitImage null; the int id replaces the image string here.
     */
    public BenefitModel(String benefitTitle, String benefitDesc, int placeholderId) {
        this.benefitTitle = benefitTitle;
        this.benefitDesc = benefitDesc;
        this.placeholderId = placeholderId;
    }

    public String getBenefitTitle() {
        return benefitTitle;
    }

    public void setBenefitTitle(String benefitTitle) {
        this.benefitTitle = benefitTitle;
    }

    public String getBenefitDesc() {
        return benefitDesc;
    }

    public void setBenefitDesc(String benefitDesc) {
        this.benefitDesc = benefitDesc;
    }

    public String getBenefitImage() {
        return benefitImage;
    }

    public void setBenefitImage(String benefitImage) {
        this.benefitImage = benefitImage;
    }

    public int getPlaceholderId() {
        return placeholderId;
    }

    public void setPlaceholderId(int placeholderId) {
        this.placeholderId = placeholderId;
    }
}
