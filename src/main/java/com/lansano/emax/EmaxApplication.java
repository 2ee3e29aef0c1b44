package com.lansano.emax;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lansano.emax.notification.NotificationClickHandler;
import com.onesignal.OneSignal;

/**
 * The application: readies the preferences, registers the push click handler and keeps one
 * Volley queue for the requests that go through it.
 */
public class EmaxApplication extends Application {

    public static final String TAG = EmaxApplication.class.getSimpleName();

    private static EmaxApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        PreferencesServices.init(getApplicationContext());
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationClickHandler(this))
                .init();
    }

    public static synchronized EmaxApplication getInstance() {
        return mInstance;
    }

    /** The queue is made on first use. */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
}
