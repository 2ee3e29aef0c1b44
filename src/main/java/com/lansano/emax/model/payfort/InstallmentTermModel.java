/*
 * Describes one installment plan option for a card payment. Gson fills most fields from snake_case
 * JSON keys, several of them amounts kept as strings. A second constructor builds a plain title
 * and amount row instead. The selection flag is local state toggled through its setter. The
 * installment count is stored as text but read and written as an Integer.
 */
package com.lansano.emax.model.payfort;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InstallmentTermModel {

    @SerializedName("bank_name")
    @Expose
    private String bankName;
    @SerializedName("card_bin")
    @Expose
    private String cardBin;
    @SerializedName("processing_fees_amount")
    @Expose
    private Integer processingFeesAmount=0;
    /**
     * The key and the field keep this spelling; correcting only one side would stop the value from
     * being mapped.
     */
    @SerializedName("terms_and_conditons")
    @Expose
    private String termsAndConditons;
    /**
     * Stored as the raw JSON string; getNumberOfInstallment converts it to an Integer on every
     * read.
     */
    @SerializedName("number_of_installment")
    @Expose
    private String numberOfInstallment;
    @SerializedName("issuer_code")
    @Expose
    private String issuerCode;
    @SerializedName("installment_amount")
    @Expose
    private String installmentAmount;
    @SerializedName("fee_display_value")
    @Expose
    private String feeDisplayValue;
    @SerializedName("plan_code")
    @Expose
    private String planCode;
    @SerializedName("smartpay_logo")
    @Expose
    private String smartPayLogo;
    @SerializedName("smartpay_discount")
    @Expose
    private String smartpay_discount;
    @SerializedName("smartpay_charge")
    @Expose
    private String smartpay_charge;
    @SerializedName("net_amount")
    @Expose
    private String net_amount;
    @SerializedName("vat_amount")
    @Expose
    private String vat_amount;


    /**
     * An int flag rather than a boolean, defaulting to 0; it is not read from JSON.
     */
    private int isSelected = 0;

    /**
     * Neither title nor amount has Gson annotations; they are filled by the two-argument
     * constructor or the setters.
     */
    private String title;
    private String amount;

    /**
     * Gson uses this constructor, so the initializers for processingFeesAmount and isSelected
     * apply to parsed objects.
     */
    public InstallmentTermModel() {
    }

    /**
     * Builds a display row from a title and amount; every JSON-mapped field stays null and
     * processingFeesAmount stays 0.
     */
    public InstallmentTermModel(String title, String amount) {
        this.title = title;
        this.amount = amount;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }

    public String getInstallmentAmount() {
        return installmentAmount;
    }

    public void setInstallmentAmount(String installmentAmount) {
        this.installmentAmount = installmentAmount;
    }

    public String getIssuerCode() {
        return issuerCode;
    }

    public void setIssuerCode(String issuerCode) {
        this.issuerCode = issuerCode;
    }

    public String getPlanCode() {
        return planCode;
    }

    public void setPlanCode(String planCode) {
        this.planCode = planCode;
    }

    /**
     * Parses the stored text on each call: "6" gives 6, while null, "abc" or " 6" throw
     * NumberFormatException, which is printed and turned into 0.
     */
    public Integer getNumberOfInstallment() {
        try {
            return Integer.parseInt(numberOfInstallment);
        }catch (NumberFormatException e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * String.valueOf turns 12 into "12", which reads back as 12; a null argument is stored as
     * "null", which the getter turns into 0.
     */
    public void setNumberOfInstallment(Integer numberOfInstallment) {
        this.numberOfInstallment = String.valueOf(numberOfInstallment);
    }

    public Integer getProcessingFeesAmount() {
        return processingFeesAmount;
    }

    public void setProcessingFeesAmount(Integer processingFeesAmount) {
        this.processingFeesAmount = processingFeesAmount;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCardBin() {
        return cardBin;
    }

    public void setCardBin(String cardBin) {
        this.cardBin = cardBin;
    }

    public String getTermsAndConditons() {
        return termsAndConditons;
    }

    public void setTermsAndConditons(String termsAndConditons) {
        this.termsAndConditons = termsAndConditons;
    }

    public String getFeeDisplayValue() {
        return feeDisplayValue;
    }

    public void setFeeDisplayValue(String feeDisplayValue) {
        this.feeDisplayValue = feeDisplayValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getSmartPayLogo() {
        return smartPayLogo;
    }

    public void setSmartPayLogo(String smartPayLogo) {
        this.smartPayLogo = smartPayLogo;
    }

    public String getSmartpay_discount() {
        return smartpay_discount;
    }

    public void setSmartpay_discount(String smartpay_discount) {
        this.smartpay_discount = smartpay_discount;
    }

    public String getNet_amount() {
        return net_amount;
    }

    public void setNet_amount(String net_amount) {
        this.net_amount = net_amount;
    }
    public String getVat_amount() {
        return vat_amount;
    }

    public void setVat_amount(String vat_amount) {
        this.vat_amount = vat_amount;
    }
    public String getSmartpay_charge() {
        return smartpay_charge;
    }

    public void setSmartpay_charge(String smartpay_charge) {
        this.smartpay_charge = smartpay_charge;
    }
}
