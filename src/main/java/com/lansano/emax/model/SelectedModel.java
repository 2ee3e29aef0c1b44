package com.lansano.emax.model;

/**
 * Whether one row of a single-choice list is the chosen one.
 */
public class SelectedModel {

    private boolean selected;

    public SelectedModel(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
