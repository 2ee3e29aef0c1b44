package com.lansano.emax;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * App-wide flags that ask screens to reload, and small shared helpers.
 */
public class Constant {

    /** Set after a profile, address, login or order change; screens reload in onResume. */
    public static boolean isProfileUpdate = false;
    /** Set when the thank-you screen opens the top-seller list, so its back goes Home. */
    public static boolean isThankYouTopSeller = false;
    /** Set when a push arrives; Home then goes on to My orders. */
    public static boolean isNotification = false;
    /** Tag of the requests queued on the application's request queue. */
    public static String tag_json_obj = "json_obj_req";

    /** True when the text is a well-formed e-mail address. */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /** Hides the soft keyboard of the view that has the focus. */
    public static void hide_keyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
