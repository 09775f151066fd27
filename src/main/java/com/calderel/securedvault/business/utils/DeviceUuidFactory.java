/*
 * Produces one device UUID per process and stores it in preferences so later runs reuse it. The
 * first constructor call loads the stored id, or else derives a name-based UUID from the Android
 * ID and saves it. If that is not usable, it falls back to the telephony device id or a random
 * UUID. Later calls find the static field already set.
 */
package com.calderel.securedvault.business.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Generate UUID for device id
 */

public class DeviceUuidFactory {

    private static final String TAG = DeviceUuidFactory.class.getSimpleName();
    /**
     * Static and volatile so the double-checked lock below publishes the value to all threads;
     * every instance shares it.
     */
    public volatile static UUID uuid;

    public DeviceUuidFactory(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {

                    String saveUUIDSharedPreference = PreferenceUtils.getInstance().getDeviceId();
                    if (saveUUIDSharedPreference != null) {
                        // A stored value that is not a valid UUID string makes fromString throw
                        // IllegalArgumentException.
                        uuid = UUID.fromString(saveUUIDSharedPreference);
                    } else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        try {
                            // When the Android ID equals this listed value it is not used, and the
                            // telephony id is tried instead.
                            if (!"9774d56d682e549c".equals(androidId)) {
                                // nameUUIDFromBytes gives a version 3 UUID, so the same Android ID
                                // always yields the same UUID.
                                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                // A random UUID stays the same across runs only because it is
                                // saved below.
                                uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            Crashlytics.log(1, TAG, "Cannot get UUID for device: " + e);
                            throw new RuntimeException(e);
                        }
                        // Saved only on the derive path, so the stored id is used on every later
                        // launch.
                        PreferenceUtils.getInstance().setDeviceId(uuid.toString());
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        // Returns the value shared by all instances.
        return uuid;
    }
}
