/*
 * Runs the vault's main screen: a view pager whose tab set depends on the GSM preference, an
 * options menu that stacks settings screens in a container over the tabs, and an ad banner shown
 * until ads are bought or a grace period applies. The pager adapter records each live page in
 * pages, so page changes can call becomeVisible on the fragment actually shown. While the activity
 * lives it stays bound to the upload service and keeps that service's Messenger. Ad removal runs
 * through Play Billing: removeAds connects, queries the product and launches the flow, and
 * onPurchasesUpdated records and acknowledges the purchase.
 */
package com.calderel.securedvault;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IBaseCallback;
import com.calderel.securedvault.business.service.UploadService;
import com.calderel.securedvault.custom.CustomViewPager;
import com.calderel.securedvault.events.MessageEvent;
import com.calderel.securedvault.events.PhoneEvent;
import com.calderel.securedvault.fragments.BaseFragment;
import com.calderel.securedvault.fragments.FragmentBackupRestore;
import com.calderel.securedvault.fragments.FragmentHideApp;
import com.calderel.securedvault.fragments.FragmentRemoveAds;
import com.calderel.securedvault.fragments.FragmentSettings;
import com.calderel.securedvault.fragments.RemoteFoldersFragment;
import com.calderel.securedvault.fragments.SharedFragment;
import com.calderel.securedvault.photos.local.LocalPhotosFragment;
import com.calderel.securedvault.utils.PreferenceUtils;

import es.dmoral.toasty.Toasty;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The vault itself: tabs for the phone's photos, this device's albums and the albums shared with
 * it, a menu to the settings screens, and the ad banner.
 */
public class MainActivity extends BaseActivity implements PurchasesUpdatedListener {

    /**
     * Created in onCreate and destroyed in onDestroy; showAds, isViewOverlapping and
     * onPurchasesUpdated read or change its visibility.
     */
    private AdView adView;
    /**
     * One slot per tab, filled by instantiateItem; a slot stays null until the pager has built
     * that page.
     */
    private BaseFragment[] pages;
    /**
     * Holds the settings screens and is visible only while the fragment back stack has entries.
     */
    private View container;
    /**
     * Null until removeAds first runs; each call of removeAds replaces it with a new client.
     */
    private BillingClient billingClient;

    /**
     * Keeps the upload service's Messenger in mMessenger while bound and sets it back to null on
     * disconnect, so it is null whenever the service is not connected.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Album sharing needs play services, so without them the shared tab is left out
        final int[] titles = PreferenceUtils.getInstance().isUsingGSM()
                ? new int[]{R.string.tab_photos, R.string.tab_albums, R.string.tab_shared}
                : new int[]{R.string.tab_photos, R.string.tab_albums};
        // Sized from titles, so its indexes match pager positions and getCount.
        pages = new BaseFragment[titles.length];
        final CustomViewPager pager = findViewById(R.id.viewpager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 2 falls through to default and gives the shared tab, which the pager
                // asks for only when titles has three entries.
                switch (position) {
                    case 0:
                        return new LocalPhotosFragment();
                    case 1:
                        return new RemoteFoldersFragment();
                    default:
                        return new SharedFragment();
                }
            }

            @Override
            public Object instantiateItem(ViewGroup group, int position) {
                // Stores whatever fragment the superclass returns. After a recreation this can be
                // one the fragment manager restored instead of a new one from getItem, so pages
                // always points at the fragment on screen.
                pages[position] = (BaseFragment) super.instantiateItem(group, position);
                return pages[position];
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Tells the newly selected page it is showing; the page must already have been
                // instantiated, which the pager does before selecting it.
                pages[position].becomeVisible();
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // Deferred until after the first layout, when the pager has instantiated its current page;
        // called directly here, that slot of pages would still be null. onPageSelected is not
        // fired for the starting page, so this call covers it.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pages[pager.getCurrentItem()].becomeVisible();
            }
        });

        // The settings screens cover the tabs while they are on the back stack
        container = findViewById(R.id.container);
        // Back stack changes from showFragment or the back key show or hide the container.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showContainer();
            }
        });
        // Sets the starting state, because the listener only fires on later changes.
        showContainer();

        adView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);
        // First decision on the banner; onResume repeats it each time the screen returns.
        showAds();

        // BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds it.
        bindService(new Intent(this, UploadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reward or a purchase made on another screen takes the banner away
        showAds();
    }

    private void showAds() {
        // The banner is shown and loaded only when ads are neither bought nor in their grace
        // period; either flag alone hides it.
        if (!PreferenceUtils.getInstance().isAdsPurchased() && !PreferenceUtils.getInstance().isAdsGracePeriod()) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd();
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    private void showContainer() {
        container.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Tells whether the view overlaps the ad banner as it is shown now.
     */
    public boolean isViewOverlapping(View view) {
        // A hidden banner can't overlap anything, and a null view never does.
        if (view == null || adView.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] viewLocation = new int[2];
        int[] adLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        adView.getLocationOnScreen(adLocation);
        // Both rectangles are in screen coordinates. Example: a view at (0, 1800) of 100x100 and a
        // banner at (0, 1850) of 1080x150 share the band from 1850 to 1900, so they overlap.
        Rect viewRect = new Rect(viewLocation[0], viewLocation[1], viewLocation[0] + view.getWidth(), viewLocation[1] + view.getHeight());
        Rect adRect = new Rect(adLocation[0], adLocation[1], adLocation[0] + adView.getWidth(), adLocation[1] + adView.getHeight());
        // Rect.intersects needs a strict overlap, so a view whose bottom edge only touches the
        // banner's top edge gives false.
        return Rect.intersects(viewRect, adRect);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                showFragment(new FragmentSettings(), FragmentSettings.TAG);
                return true;
            case R.id.action_hide_app:
                showFragment(new FragmentHideApp(), FragmentHideApp.TAG);
                return true;
            case R.id.action_backup:
                showFragment(new FragmentBackupRestore(), FragmentBackupRestore.TAG);
                return true;
            case R.id.action_remove_ads:
                showFragment(new FragmentRemoveAds(), FragmentRemoveAds.TAG);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * replace swaps out any settings screen already in the container, and the back stack entry
     * lets back return to the previous one, finally emptying the stack and hiding the container.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag)
                .addToBackStack(tag).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty array means the request was cancelled; only the first result is looked at.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The codes are the ones ScanBarcode and FragmentHideApp ask with
        if (requestCode == 109) {
            EventBus.getDefault().post(new MessageEvent());
        } else if (requestCode == 119) {
            EventBus.getDefault().post(new PhoneEvent());
        }
    }

    public void deleteFolder(String name) {
        // The device id is the root and name the album; a successful delete does nothing here, and
        // only a false result shows the connection error.
        CloudFactory.getInstance().deleteFolder(PreferenceUtils.getInstance().getDeviceId(), name, new IBaseCallback() {
            @Override
            public void onSuccess(boolean result) {
                if (!result) {
                    showErrorMainThread(MainActivity.this, getResources().getString(R.string.unable_connect));
                }
            }
        });
    }

    /**
     * Buys the lifetime ad removal through Play Billing.
     */
    public void removeAds() {
        // A new client on each call, with this activity as its purchase listener; Play Billing
        // requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showErrorMainThread(MainActivity.this, getResources().getString(R.string.purchase_unavailable));
                    return;
                }
                // Asks for exactly one in-app product, the one named by
                // PreferenceUtils.REMOVE_ADS.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                        .setSkusList(Collections.singletonList(PreferenceUtils.REMOVE_ADS)).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult result, List<SkuDetails> skuDetails) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetails == null || skuDetails.isEmpty()) {
                            showErrorMainThread(MainActivity.this, getResources().getString(R.string.purchase_unavailable));
                            return;
                        }
                        // The first detail is the only one expected, since a single product was
                        // asked for; the outcome of the flow arrives in onPurchasesUpdated.
                        billingClient.launchBillingFlow(MainActivity.this,
                                BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0)).build());
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Toasty.warning(MainActivity.this, getResources().getString(R.string.purchase_unavailable), Toast.LENGTH_SHORT, true).show();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed purchase flow ends here and leaves the ads as they were.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Only a completed purchase of the ad removal counts; a pending one leaves the banner
            // in place.
            if (purchase.getSkus().contains(PreferenceUtils.REMOVE_ADS)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                PreferenceUtils.getInstance().setAdsPurchased();
                adView.setVisibility(View.GONE);
                // Play refunds a purchase that is not acknowledged
                if (!purchase.isAcknowledged() && billingClient != null) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding matches the bind in onCreate; the billing connection and the banner are also
        // released before super.onDestroy.
        unbindService(connection);
        if (billingClient != null) {
            billingClient.endConnection();
        }
        adView.destroy();
        super.onDestroy();
    }
}
