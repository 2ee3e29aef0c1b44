/*
 * Stores app settings and session values as key-value pairs in one private SharedPreferences file
 * named after the app_name string resource. Each accessor first calls _openPref to load that file
 * into the shared static field, then reads or writes the caller's key. All accessors except
 * clearAllData then set the field back to null. The caller supplies the key, so a method's name
 * does not limit what it stores: two methods given the same key touch the same entry. Writes use
 * apply, which updates in-memory values at once and saves to disk in the background.
 */
package com.lansano.emax.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansano.emax.R;

public class Pref {
    /**
     * Static, so all callers share it. Each accessor sets it through _openPref before use rather
     * than reusing a value left by an earlier call.
     */
    private static SharedPreferences _sharedPrefs = null;

    /**
     * getSharedPreferences returns the same instance for the same name within the process.
     * Reopening on every call therefore sees the latest values, including apply writes not yet
     * saved to disk.
     */
    private static void _openPref(Context ctx) {
        _sharedPrefs = ctx.getSharedPreferences(
                ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
    }


    /**
     * This pair is package-private and usable only within com.lansano.emax.utils. It returns null when
     * the key is unset.
     */
    static String getControllerColorData(Context ctx, String strTitle) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, null);
        // Clearing the field after the read means the next accessor must reopen the file, which
        // every accessor does first.
        _sharedPrefs = null;
        return strData;
    }

    static void setControllerColorData(Context ctx, String strTitle,
                                       String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    /**
     * Returns null when the key is unset, unlike getLoginType, which falls back to the caller's
     * strDef.
     */
    public static String getLoginContent(Context ctx, String strTitle) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, null);
        _sharedPrefs = null;
        return strData;
    }

    /**
     * Overwrites any earlier value under the key. Under the SharedPreferences contract, a null
     * strValue removes the key, so the matching getter falls back to its default.
     */
    public static void setLoginContent(Context ctx, String strTitle,
                                       String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    /**
     * strDef is returned when the key is missing. getLoginFullName, getAppVersion, getPlatform,
     * getSessionDetails and getEndPointDynamical follow the same rule.
     */
    public static String getLoginType(Context ctx, String strTitle,
                                      String strDef) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, strDef);
        _sharedPrefs = null;
        return strData;
    }

    public static void setLoginType(Context ctx, String strTitle,
                                    String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    public static String getLoginFullName(Context ctx, String strTitle,
                                          String strDef) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, strDef);
        _sharedPrefs = null;
        return strData;
    }

    public static void setLoginFullName(Context ctx, String strTitle,
                                        String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    /**
     * Removes every key in the file. Afterwards each getter returns its default: null, strDef, an
     * empty string, 0 or false, depending on the getter.
     */
    public static void clearAllData(Context ctx) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.clear();
        ed.apply();
    }


    public static String getAppVersion(Context ctx, String strTitle,
                                       String strDef) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, strDef);
        _sharedPrefs = null;
        return strData;
    }

    public static void setAppVersion(Context ctx, String strTitle,
                                     String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    public static String getPlatform(Context ctx, String strTitle,
                                     String strDef) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, strDef);
        _sharedPrefs = null;
        return strData;
    }

    public static void setPlatform(Context ctx, String strTitle,
                                   String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    /**
     * Reads false when unset; isLoggedByGoogle and isDeviceTokenSentServer use the same default.
     */
    public static boolean isRememberme(Context ctx, String strTitle) {
        _openPref(ctx);
        boolean strData = _sharedPrefs.getBoolean(strTitle, false);
        _sharedPrefs = null;
        return strData;
    }

    /**
     * Stored with putBoolean, so reading this key through a string or int getter throws
     * ClassCastException.
     */
    public static void setRememberme(Context ctx, String strTitle,
                                     boolean strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putBoolean(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    /**
     * -----------------------------------------------------------
     * ----------------- Functions of this Library For Session String
     * Details
     * -----------------------------------------------------
     */


    public static String getSessionDetails(Context ctx, String strTitle,
                                           String strDef) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, strDef);
        _sharedPrefs = null;
        return strData;
    }

    public static void setSessionDetails(Context ctx, String strTitle,
                                         String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    /**
     * -----------------------------------------------------------
     * ----------------- Functions of this Library For Session int Details
     * -----------------------------------------------------
     */


    public static int getCartCounter(Context ctx, String strTitle) {
        // Counters read 0 when unset; getNotificationCounter uses the same default.
        _openPref(ctx);
        int strData = _sharedPrefs.getInt(strTitle, 0);
        _sharedPrefs = null;
        return strData;
    }

    public static void setCartCounter(Context ctx, String strTitle,
                                      int strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putInt(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }

    public static int getNotificationCounter(Context ctx, String strTitle) {
        _openPref(ctx);
        int strData = _sharedPrefs.getInt(strTitle, 0);
        _sharedPrefs = null;
        return strData;
    }

    public static void setNotificationCounter(Context ctx, String strTitle,
                                              int strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putInt(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    /**
     * Returns null when unset. RecentSearchManageUtils treats null like an empty value and starts
     * from an empty list.
     */
    public static String getRecentSearches(Context ctx, String strTitle) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, null);
        _sharedPrefs = null;
        return strData;
    }

    public static void setRecentSearches(Context ctx, String strTitle,
                                         String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    /**
     * Returns an empty string rather than null when unset; getRecentProductIds does the same.
     */
    public static String getGuestQuoteID(Context ctx, String strTitle) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, "");
        _sharedPrefs = null;
        return strData;
    }

    public static void setGuestQuoteID(Context ctx, String strTitle,
                                       String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    public static boolean isLoggedByGoogle(Context ctx, String strTitle) {
        _openPref(ctx);
        boolean strData = _sharedPrefs.getBoolean(strTitle, false);
        _sharedPrefs = null;
        return strData;
    }

    public static void setisLoggedByGoogle(Context ctx, String strTitle,
                                           boolean strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putBoolean(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }


    /**
     * Null when no token has been stored under the key.
     */
    public static String getDeviceToken(Context ctx, String strTitle) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, null);
        _sharedPrefs = null;
        return strData;
    }

    public static void setDeviceToken(Context ctx, String strTitle,
                                      String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }

    public static boolean isDeviceTokenSentServer(Context ctx, String strTitle) {
        _openPref(ctx);
        boolean strValue = _sharedPrefs.getBoolean(strTitle, false);
        _sharedPrefs = null;
        return strValue;
    }

    /**
     * Always stores true. The flag reads false again only after clearAllData, or after another
     * setter writes false under the same key.
     */
    public static void setisDeviceTokenSentServer(Context ctx, String strTitle) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putBoolean(strTitle, true);
        ed.apply();
        _sharedPrefs = null;
    }


    public static String getRecentProductIds(Context ctx, String strTitle) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, "");
        _sharedPrefs = null;
        return strData;
    }

    public static void setRecentProductIds(Context ctx, String strTitle,
                                           String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }



    /**
     * Returns strDef until setEndPointDynamical has stored a string under the key.
     */
    public static String getEndPointDynamical(Context ctx, String strTitle,
                                              String strDef) {
        _openPref(ctx);
        String strData = _sharedPrefs.getString(strTitle, strDef);
        _sharedPrefs = null;
        return strData;
    }

    public static void setEndPointDynamical(Context ctx, String strTitle,
                                            String strValue) {
        _openPref(ctx);
        SharedPreferences.Editor ed = _sharedPrefs.edit();
        ed.putString(strTitle, strValue);
        ed.apply();
        _sharedPrefs = null;
    }



}
