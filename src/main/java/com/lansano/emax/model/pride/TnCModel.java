/*
 * Wraps a single string, set through either constructor or setTnC; the no-argument constructor
 * leaves it null.
 */
package com.lansano.emax.model.pride;

public class TnCModel {

    private String tnC;

    public TnCModel(String tnC) {
        this.tnC = tnC;
    }

    public TnCModel() {
    }

    public String getTnC() {
        return tnC;
    }

    public void setTnC(String tnC) {
        this.tnC = tnC;
    }
}
