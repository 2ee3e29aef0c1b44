/*
 * Keeps the app's session, cart, store and cached screen data in one private SharedPreferences
 * file, behind a single instance built when the class loads. init(Context) has to run before any
 * getter or setter, because getPrefs reads the static context and throws a NullPointerException
 * while it is still null. Each key has a typed pair of methods. The getter returns a fixed default
 * when the key is absent. The setter opens an editor, puts one value and commits it synchronously,
 * so the write is finished when the call returns. Home-screen sections are held as opaque strings
 * that callers produce and parse.
 */
package com.lansano.emax;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesServices {

	/**
	 * Private, so mSingleton stays the only instance; instance() and getInstance() both hand out
	 * that same object.
	 */
	private PreferencesServices() {

	}

	/**
	 * Created when the class loads, so it exists before init runs; only its context is filled in
	 * later.
	 */
	private static PreferencesServices mSingleton = new PreferencesServices();

	// Constant
	private static final String PREFS_NAME = "eMaxSharedPref";
	/**
	 * Each constant is the literal key in the preferences file, so renaming a value leaves data
	 * saved under the old key unreadable through these methods.
	 */
	public static final String USERID = "USERID";
	public static final String USERNAME = "USERNAME";
    /**
     * Read and written as a string, with "0" returned when the key was never set.
     */
    public static final String IS_PRIDE = "is_pride_user";
	public static final String MOBILE = "MOBILE";
	public static final String SOCIALLOGIN = "SOCIALLOGIN";
	public static final String LOGINSTATUS = "LOGINSTATUS";
	public static final String CARTKEY = "CARTKEY";
	public static final String CARTID = "CARTID";
	public static final String SELECTEDCOUNTRY = "SELECTEDCOUNTRY";
	public static final String ISCOUNTRYSELECTED = "ISCOUNTRYSELECTED";
	public static final String STORECODE = "STORECODE";
	public static final String COUNTRY_STORE_CODE = "COUNTRY_STORE_CODE";
	public static final String HOMEDATA = "HOMEDATA";
	public static final String HOMESLIDER = "HOMESLIDER";
	public static final String HOMEBRANDS = "HOMEBRANDS";
	public static final String HOMECATEGORY = "HOMECATEGORY";
	public static final String HOMEFLASHDEAL = "HOMEFLASHDEAL";
	public static final String HOMEVALUEBUNDLE = "HOMEVALUEBUNDLE";
	public static final String DRAWERMENU = "DRAWERMENU";
	public static final String TOPSELLER = "TOPSELLER";
	/**
	 * Kept as a string rather than an int, so callers parse it; its default is "0", not "".
	 */
	public static final String CARTCOUNT = "CARTCOUNT";
	public static final String ISTABLET = "ISTABLET";
	public static final String EMAILID = "EMAILID";
	public static final String FCMTOKEN = "FCMTOKEN";
	public static final String DEFAULTSHIPPING = "DEFAULTSHIPPING";
	public static final String NEWTRENDY = "NEWTRENDY";

	/**
	 * Static, so every reference to the singleton shares it; only getPrefs reads it.
	 */
	private static Context mContext;

	public static PreferencesServices instance() {
		return mSingleton;
	}

	public static PreferencesServices getInstance() {
		return mSingleton;
	}

	/**
	 * Writes the static field through the instance, so calling it again swaps the context used by
	 * every later read and write.
	 */
	public static void init(Context context) {
		mSingleton.mContext = context;
	}

	/**
	 * Looks the file up on each call instead of keeping it. Android returns the same
	 * SharedPreferences object for the same name within a process, so repeated calls see each
	 * other's commits.
	 */
	public SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getUserid() {
		return getPrefs().getString(USERID, "");
	}

	/**
	 * Same pattern as every setter below: commit() blocks the calling thread until the write
	 * completes, and its boolean result is not checked.
	 */
	public void setUserid(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(USERID, value);
		edit.commit();
	}

	public String getUserName() {
		return getPrefs().getString(USERNAME, "");
	}

	public void setUserName(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(USERNAME, value);
		edit.commit();
	}

	public String getIsPride() {
		return getPrefs().getString(IS_PRIDE, "0");
	}

	public void setIsPride(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(IS_PRIDE, value);
		edit.commit();
	}

	public String getMobile() {
		return getPrefs().getString(MOBILE, "");
	}

	public void setMobile(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(MOBILE, value);
		edit.commit();
	}

	public boolean getSocialLogin() {
		return getPrefs().getBoolean(SOCIALLOGIN, false);
	}

	public void setSociallogin(boolean value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putBoolean(SOCIALLOGIN, value);
		edit.commit();
	}

	/**
	 * Defaults to false, so a fresh install reads as logged out.
	 */
	public boolean getLoginstatus() {
		return getPrefs().getBoolean(LOGINSTATUS, false);
	}

	public void setLoginstatus(boolean value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putBoolean(LOGINSTATUS, value);
		edit.commit();
	}

	public void setCartKey(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(CARTKEY, value);
		edit.commit();
	}

	public String getCartKey() {
		return getPrefs().getString(CARTKEY, "");
	}

	public String getCartId() {
		return getPrefs().getString(CARTID, "");
	}

	public void setCartid(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(CARTID, value);
		edit.commit();
	}

	public String getCartcount() {
		return getPrefs().getString(CARTCOUNT, "0");
	}

	public void setCartcount(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(CARTCOUNT, value);
		edit.commit();
	}

	/**
	 * Returns 0 both when nothing was stored and when 0 was stored; isCountrySelected is the flag
	 * that tells the two apart.
	 */
	public int getSelectedCountry() {
		return getPrefs().getInt(SELECTEDCOUNTRY, 0);
	}

	public void setSelectedCountry(int value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putInt(SELECTEDCOUNTRY, value);
		edit.commit();
	}

	public boolean isCountrySelected() {
		return getPrefs().getBoolean(ISCOUNTRYSELECTED, false);
	}

	/**
	 * Only ever stores true; no method in this class sets the flag back to false.
	 */
	public void setCountrySelected() {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putBoolean(ISCOUNTRYSELECTED, true);
		edit.commit();
	}

	/**
	 * An int under its own key, separate from the string returned by getCountryStoreCode; setting
	 * one does not change the other.
	 */
	public int getStoreCode() {
		return getPrefs().getInt(STORECODE, 0);
	}

	public void setStorecode(int value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putInt(STORECODE, value);
		edit.commit();
	}

	/**
	 * This string is what the address requests send as "lang".
	 */
	public String getCountryStoreCode() {
		return getPrefs().getString(COUNTRY_STORE_CODE, "");
	}

	public void setCountryStoreCode(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(COUNTRY_STORE_CODE, value);
		edit.commit();
	}

	/**
	 * Cached payloads are plain strings; "" means nothing has been stored yet, so callers treat an
	 * empty value as a cache miss.
	 */
	public String getHomeData() {
		return getPrefs().getString(HOMEDATA, "");
	}

	public void setHomeData(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(HOMEDATA, value);
		edit.commit();
	}

	public String getHomeValueBundle() {
		return getPrefs().getString(HOMEVALUEBUNDLE, "");
	}

	public void setHomeValueBundle(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(HOMEVALUEBUNDLE, value);
		edit.commit();
	}

	public String getHomeFlashDeal() {
		return getPrefs().getString(HOMEFLASHDEAL, "");
	}

	public void setHomeFlashDeal(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(HOMEFLASHDEAL, value);
		edit.commit();
	}

	public boolean getIsTablet() {
		return getPrefs().getBoolean(ISTABLET, false);
	}

	public void setIsTablet(boolean value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putBoolean(ISTABLET, value);
		edit.commit();
	}

	public String getEmailId() {
		return getPrefs().getString(EMAILID, "");
	}

	public void setEmailId(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(EMAILID, value);
		edit.commit();
	}

	/**
	 * Holds the push-messaging token exactly as given; it reads "" until setFCMToken runs.
	 */
	public String getFCMToken() {
		return getPrefs().getString(FCMTOKEN, "");
	}

	public void setFCMToken(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(FCMTOKEN, value);
		edit.commit();
	}

	public boolean getDefaultShipping() {
		return getPrefs().getBoolean(DEFAULTSHIPPING, false);
	}

	public void setDefaultShipping(boolean value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putBoolean(DEFAULTSHIPPING, value);
		edit.commit();
	}

	public String getHomeSlider() {
		return getPrefs().getString(HOMESLIDER, "");
	}

	public void setHomeSlider(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(HOMESLIDER, value);
		edit.commit();
	}

	public String getHomeCategory() {
		return getPrefs().getString(HOMECATEGORY, "");
	}

	public void setHomeCategory(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(HOMECATEGORY, value);
		edit.commit();
	}

	public String getHomeBrands() {
		return getPrefs().getString(HOMEBRANDS, "");
	}

	public void setHomeBrands(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(HOMEBRANDS, value);
		edit.commit();
	}

	public String getDrawerMenu() {
		return getPrefs().getString(DRAWERMENU, "");
	}

	public void setDrawerMenu(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(DRAWERMENU, value);
		edit.commit();
	}

	public String getTopSeller() {
		return getPrefs().getString(TOPSELLER, "");
	}

	public void setTopSeller(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(TOPSELLER, value);
		edit.commit();
	}

	/**
	 * Last of the cached home sections; like the others it defaults to "".
	 */
	public String getNewTrendy() {
		return getPrefs().getString(NEWTRENDY, "");
	}

	public void setNewTrendy(String value) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString(NEWTRENDY, value);
		edit.commit();
	}

}
