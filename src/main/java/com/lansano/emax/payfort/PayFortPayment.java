package com.lansano.emax.payfort;

import android.app.Activity;

import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager;

// SKELETON: to be written
public class PayFortPayment {
    public static String MERCHANT_IDENTIFIER, SERVICE_COMMAND, LANGUAGE_TYPE, CURRENCY_TYPE, ACCESS_CODE, SIGNATURE;

    public PayFortPayment(Activity activity, FortCallBackManager fortCallback, IPaymentRequestCallBack callBack) {
    }

    public void requestForPayment(PayFortData data) {
    }
}
