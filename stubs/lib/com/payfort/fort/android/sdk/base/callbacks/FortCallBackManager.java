/*
 * Stand-in for the Payfort FORT SDK's FortCallBackManager (the SDK is not served by a registry).
 * A payment service is not rebuilt: the manager takes no payment.
 */
package com.payfort.fort.android.sdk.base.callbacks;

public interface FortCallBackManager {

    /** Makes the manager a payment request reports through. */
    class Factory {
        public static FortCallBackManager create() {
            return new FortCallBackManager() {
            };
        }
    }
}
