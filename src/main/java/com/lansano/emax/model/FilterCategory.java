package com.lansano.emax.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One filter (e.g. brand) with its values. Travels to FilterActivity and back as an extra.
 */
public class FilterCategory implements Serializable {

    private String id, label, code;
    private boolean selection;
    private ArrayList<FilterSubCategory> items;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /** True for the filter whose values are shown. */
    public boolean isSelection() {
        return selection;
    }

    public void setSelection(boolean selection) {
        this.selection = selection;
    }

    public ArrayList<FilterSubCategory> getItems() {
        return items;
    }

    public void setItems(ArrayList<FilterSubCategory> items) {
        this.items = items;
    }
}
