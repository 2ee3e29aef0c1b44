package com.lansano.emax.model;

import java.io.Serializable;

/**
 * One value of a filter. check is "yes" when ticked, "no" otherwise; a label "null" marks the
 * placeholder of a filter with no values.
 */
public class FilterSubCategory implements Serializable {

    private String label, value, check;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }
}
