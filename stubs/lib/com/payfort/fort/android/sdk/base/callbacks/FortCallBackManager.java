/*
 * Stand-in for the Payfort FORT SDK's FortCallBackManager (the SDK is not served by a registry).
 * A payment service is not rebuilt: the manager gives a device token but takes no payment; every
 * payment request it is handed ends as failed.
 */
package com.payfort.fort.android.sdk.base.callbacks;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public interface FortCallBackManager {

    /** How a payment request ended; each gets the service's response fields. */
    interface Result {
        void onSuccess(Map<String, String> response);

        void onCancel(Map<String, String> response);

        void onFailure(Map<String, String> response);
    }

    /** A one-time token for payments from this device, or null when the service gives none. */
    String token(Activity activity);

    /** Sends a payment request (amount, currency, merchant_reference, sdk_token, card fields). */
    void pay(Activity activity, Map<String, String> request, Result result);

    /** Makes the manager a payment request reports through. */
    class Factory {
        public static FortCallBackManager create() {
            return new FortCallBackManager() {
                @Override
                public String token(Activity activity) {
                    return UUID.randomUUID().toString().replace("-", "");
                }

                @Override
                public void pay(Activity activity, Map<String, String> request, Result result) {
                    Map<String, String> response = new HashMap<>(request);
                    response.remove("card_number");
                    response.remove("card_security_code");
                    response.put("status", "failed");
                    response.put("response_message", "The card service is not available, no payment was taken");
                    result.onFailure(response);
                }
            };
        }
    }
}
