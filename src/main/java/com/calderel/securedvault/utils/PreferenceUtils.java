/*
 * Lazily created singleton around one private SharedPreferences file that holds the password,
 * device id, hide-app flag, ad state, backend URL and theme. setContext must run before any getter
 * or setter, because sharedPref stays null until then. Writes use apply, so they reach memory at
 * once and disk in the background. Two deprecated methods copy values from an activity's own
 * preferences file into the shared one.
 */
package com.calderel.securedvault.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class PreferenceUtils {
    private static final String APP_PREF = "app_pref";
    public static final String REMOVE_ADS = "remove_ads";
    private static final String PASSWORD = "password";
    private static final String DEVICE_ID = "device_id";
    private static final String CREDENTIALS_REMINDER = "credentials_reminder";
    private static final String HIDE_APP = "hide_app";
    private static final String USE_GSM = "use_GSM";
    private static final String BACKEND_URL = "backend_url";
    private static final String EXPIRE_ADS = "expire_ads";
    private static final String THEME_ID = "theme_id";

    private static PreferenceUtils instance;
    private SharedPreferences sharedPref;

    private PreferenceUtils() {}

    /**
     * Unsynchronized check-then-create: there is a single instance only if the first calls do not
     * run concurrently.
     */
    public static PreferenceUtils getInstance() {
        if (instance == null) {
            instance = new PreferenceUtils();
        }

        return instance;
    }

    /**
     * Each call swaps in the preferences for the given context. Within one app the name app_pref
     * always resolves to the same file, so the data seen does not change.
     */
    public void setContext(Context context) {
        sharedPref = context.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
    }

    @Deprecated
    public void updateOldPinIfExists(Activity activity) {
        // Activity.getPreferences reads a file named after that activity's class, so only values
        // saved from that same activity are found.
        SharedPreferences oldPref = activity.getPreferences(Context.MODE_PRIVATE);
        // Copies only when the old file has the key. The old entry is left in place, so repeated
        // calls rewrite the same value.
        if (oldPref.contains(PASSWORD)) {
            sharedPref.edit().putString(PASSWORD, oldPref.getString(PASSWORD, null)).apply();
        }
    }

    @Deprecated
    public void updateAdsPurchased(Activity activity) {
        SharedPreferences oldPref = activity.getPreferences(Context.MODE_PRIVATE);
        if (oldPref.contains(REMOVE_ADS)) {
            sharedPref.edit().putString(REMOVE_ADS, oldPref.getString(REMOVE_ADS, null)).apply();
        }
    }

    public void setAdsPurchased() {
        sharedPref.edit().putBoolean(REMOVE_ADS, true).apply();
    }

    public boolean isAdsPurchased() {
        return sharedPref.getBoolean(REMOVE_ADS, false);
    }

    /**
     * Checks only that the key is present. setPassword(null) removes the key, because putString
     * with null acts as remove, and this then returns false.
     */
    public boolean passwordExists() {
        return sharedPref.contains(PASSWORD);
    }

    public void setBackendUrl(String url) {
        sharedPref.edit().putString(BACKEND_URL, url).apply();
    }

    public String getBackendUrl() {
        return sharedPref.getString(BACKEND_URL, null);
    }

    public void setPassword(String password) {
        sharedPref.edit().putString(PASSWORD, password).apply();
    }

    /**
     * Null when no password has ever been stored.
     */
    public String getPassword() {
        return sharedPref.getString(PASSWORD, null);
    }

    public void setDeviceId(String uuid) {
        sharedPref.edit().putString(DEVICE_ID, uuid).apply();
    }

    /**
     * Null until setDeviceId has been called.
     */
    public String getDeviceId() {
        return sharedPref.getString(DEVICE_ID, null);
    }

    public void setCredentialSeen() {
        sharedPref.edit().putBoolean(CREDENTIALS_REMINDER, true).apply();
    }

    public boolean isCredentialSeen() {
        return sharedPref.getBoolean(CREDENTIALS_REMINDER, false);
    }

    public void setAppHide(boolean shouldHide) {
        sharedPref.edit().putBoolean(HIDE_APP, shouldHide).apply();
    }

    /**
     * False by default. OutgoingCallReceiver checks it before intercepting a dialed number.
     */
    public boolean isAppHide() {
        return sharedPref.getBoolean(HIDE_APP, false);
    }

    public void setUseGSM(boolean shouldUse) {
        sharedPref.edit().putBoolean(USE_GSM, shouldUse).apply();
    }

    public boolean isUsingGSM() {
        return sharedPref.getBoolean(USE_GSM, false);
    }

    /**
     * True while the stored expiry is later than now. With nothing stored the default 0 makes it
     * false; after a refresh at time T it stays true until T + 604,800,000 ms.
     */
    public boolean isAdsGracePeriod() {
        Long now = System.currentTimeMillis();
        return sharedPref.getLong(EXPIRE_ADS, 0) > now;
    }

    public void refreshAdGracePeriod() {
        // Seven days is 7 × 86,400,000 = 604,800,000 ms. Each refresh restarts the window from now
        // instead of extending the old end.
        Long gracePeriod = TimeUnit.DAYS.toMillis(7);
        Long now = System.currentTimeMillis();
        sharedPref.edit().putLong(EXPIRE_ADS, now + gracePeriod ).apply();
    }

    public void setTheme(int theme) {
        sharedPref.edit().putInt(THEME_ID, theme).apply();
    }

    public int getTheme() {
        return sharedPref.getInt(THEME_ID, 4);
    }
}
