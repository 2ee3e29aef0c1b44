/*
 * Reports whether the device has a connected mobile or Wi-Fi network.
 */
package com.lansano.emax.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtil {


    /**
     * Mobile is checked first, then Wi-Fi, and no other network type is considered. Any exception,
     * such as one from a null context, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A null NetworkInfo means the device lacks that network type.
            if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
