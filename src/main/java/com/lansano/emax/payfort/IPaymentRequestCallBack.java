/*
 * Callback through which a payment request reports its response type and PayFortData.
 */
package com.lansano.emax.payfort;

public interface IPaymentRequestCallBack {
    void onPaymentRequestResponse(int responseType, PayFortData responseData);
}
