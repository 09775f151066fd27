package com.calderel.securedvault;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric (which uses a Test-prefixed application when there is one): no Google
 * services run on this host, so binding to them fails as on such a device, from the first moment.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(this).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        super.onCreate();
    }
}
