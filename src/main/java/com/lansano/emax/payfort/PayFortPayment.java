/*
 * Builds a Payfort purchase request from a PayFortData and the merchant settings held in static
 * fields, then turns the SDK's outcome into one callback code. requestForPayment first asks
 * fortCallback for a device token; without one it reports at once and sends nothing. Otherwise it
 * sends the request map and, from whichever of onSuccess, onCancel or onFailure is called, passes
 * the matching code and the same data object back to the caller.
 */
package com.lansano.emax.payfort;

import android.app.Activity;

import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one payment to the Payfort service and reports its outcome to the callback as a code:
 * 111 no token, 333 cancelled, 555 failed, any other code paid.
 */
public class PayFortPayment {
    public static final int RESPONSE_GET_TOKEN = 111, RESPONSE_PURCHASE_CANCEL = 333,
            RESPONSE_PURCHASE_FAILURE = 555, RESPONSE_PURCHASE_SUCCESS = 222;
    /**
     * These static settings are set from outside and have to be assigned before requestForPayment.
     * Each is copied into the request as it stands at call time, and a HashMap takes a null value
     * without complaint.
     */
    public static String MERCHANT_IDENTIFIER, SERVICE_COMMAND, LANGUAGE_TYPE, CURRENCY_TYPE, ACCESS_CODE, SIGNATURE;

    private Activity activity;
    private FortCallBackManager fortCallback;
    private IPaymentRequestCallBack callBack;

    public PayFortPayment(Activity activity, FortCallBackManager fortCallback, IPaymentRequestCallBack callBack) {
        this.activity = activity;
        this.fortCallback = fortCallback;
        this.callBack = callBack;
    }

    /** Gets a device token, then sends the payment with the merchant settings above. */
    public void requestForPayment(final PayFortData data) {
        // A null token ends the call here with code 111, so the card fields are never sent.
        String token = fortCallback.token(activity);
        if (token == null) {
            callBack.onPaymentRequestResponse(RESPONSE_GET_TOKEN, data);
            return;
        }
        // The merchant settings, the token and the card fields all go into one map that is handed
        // to the SDK.
        Map<String, String> request = new HashMap<>();
        request.put("merchant_identifier", MERCHANT_IDENTIFIER);
        request.put("access_code", ACCESS_CODE);
        request.put("signature", SIGNATURE);
        request.put("command", data.command);
        request.put("amount", data.amount);
        request.put("currency", data.currency);
        request.put("language", data.language);
        request.put("customer_email", data.customerEmail);
        request.put("merchant_reference", data.merchantReference);
        request.put("sdk_token", token);
        request.put("card_number", data.cardNumber);
        request.put("card_holder_name", data.cardHolderName);
        request.put("expiry_date", data.expiryDate);
        request.put("card_security_code", data.cardSecurityCode);
        request.put("plan_code", data.planCode);
        request.put("issuer_code", data.issuerCode);
        fortCallback.pay(activity, request, new FortCallBackManager.Result() {
            @Override
            public void onSuccess(Map<String, String> response) {
                reply(RESPONSE_PURCHASE_SUCCESS);
            }

            @Override
            public void onCancel(Map<String, String> response) {
                reply(RESPONSE_PURCHASE_CANCEL);
            }

            @Override
            public void onFailure(Map<String, String> response) {
                reply(RESPONSE_PURCHASE_FAILURE);
            }

            // All three outcomes pass through reply, so the caller gets back the same PayFortData
            // it sent and can match the code to that request.
            private void reply(int code) {
                callBack.onPaymentRequestResponse(code, data);
            }
        });
    }
}
