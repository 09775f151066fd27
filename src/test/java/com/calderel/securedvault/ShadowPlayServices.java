package com.calderel.securedvault;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Play services: Robolectric has none (SERVICE_INVALID); a run that needs a device
 * with Play services sets SUCCESS. Registered in robolectric.properties.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {
    public static int status = ConnectionResult.SERVICE_INVALID;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
