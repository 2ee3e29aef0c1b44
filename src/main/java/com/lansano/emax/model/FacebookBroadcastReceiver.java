/*
 * Subclasses the Facebook SDK broadcast receiver so that a successful or failed app call is only
 * logged at error level under the tag eMaxFacebook, with its call id; action and extras are
 * ignored.
 */
package com.lansano.emax.model;

import android.os.Bundle;
import android.util.Log;

public class FacebookBroadcastReceiver extends com.facebook.FacebookBroadcastReceiver {

    @Override
    protected void onSuccessfulAppCall(
            String appCallId,
            String action,
            Bundle extras
    ) {
        Log.e("eMaxFacebook", "Photo uploaded by call " + appCallId + " succeeded.");
    }

    @Override
    protected void onFailedAppCall(String appCallId, String action, Bundle extras) {
        Log.e("eMaxFacebook", "Photo uploaded by call " + appCallId + " failed.");
    }
}
