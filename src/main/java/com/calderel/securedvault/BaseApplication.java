/*
 * Sets up app-wide state when the process starts: the preferences singleton gets the application
 * context and Firebase Analytics is fetched once. It also holds a shared in-memory image cache and
 * an analytics tracker that is created only when first asked for.
 */
package com.calderel.securedvault;

import android.app.Application;
import android.util.LruCache;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calderel.securedvault.utils.PreferenceUtils;

public class BaseApplication extends Application {

    /**
     * Decoded images as Base64 PNG strings, by the hash of their key; sized in characters.
     */
    public static LruCache<String, String> cache = new LruCache<String, String>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, String value) {
            return value.length();
        }
    };
    private static FirebaseAnalytics firebaseAnalytics;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so screens that read PreferenceUtils always find a
        // context already set.
        PreferenceUtils.getInstance().setContext(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    /**
     * Synchronized so two callers can't each build a tracker; every later call returns the first
     * one.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_ANALYTICS_TRACKING_ID");
        }
        return mTracker;
    }
}
