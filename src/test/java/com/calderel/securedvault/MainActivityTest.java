/*
 * Opens the unlocked main screen in Robolectric and checks its tabs, banner and upload service. It
 * then drives each menu screen through onOptionsItemSelected: the backup key, hiding the launcher
 * icon, removing ads and the settings. open prepares the Host fixture with PIN 1234 and a Play
 * services choice before building the activity, and it keeps both the activity and its controller
 * in fields; menu finds the screen it showed by its fragment tag. The last test calls the
 * notification builders and the call-state check directly, with no activity.
 */
package com.calderel.securedvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.calderel.securedvault.business.utils.DeviceUuidFactory;
import com.calderel.securedvault.fragments.FragmentBackupRestore;
import com.calderel.securedvault.fragments.FragmentHideApp;
import com.calderel.securedvault.fragments.FragmentRemoveAds;
import com.calderel.securedvault.fragments.FragmentSettings;
import com.calderel.securedvault.receiver.OutgoingCallReceiver;
import com.calderel.securedvault.utils.NotificationHelper;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.wooplr.spotlight.SpotlightView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its menu screens and the helpers nothing calls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;
    /**
     * Kept so the settings test can see that controller.get() has moved to a new activity after a
     * theme change.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /**
     * The GSM preference is set to the same flag as the Play services status, and the upload
     * service is provided before the activity is built.
     */
    private MainActivity open(boolean playServices) throws Exception {
        Host.setUp(playServices);
        Host.unlockedDevice("1234");
        PreferenceUtils.getInstance().setUseGSM(playServices);
        Host.provideUploadService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.waitFor(() -> true);
        return main;
    }

    /**
     * The menu item is built from the id alone and passed straight to onOptionsItemSelected; the
     * fragment is looked up by tag, and the assert fails if that screen is not visible.
     */
    private Fragment menu(int item, String tag) {
        main.onOptionsItemSelected(new RoboMenuItem(item));
        Host.waitFor(() -> true);
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(fragment.isVisible());
        return fragment;
    }

    @Test
    public void mainScreenHasTabsMenuBannerAndUploadService() throws Exception {
        open(true);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // With Play services the pager has three tabs; the same screen, opened without them at the
        // end of this test, has two.
        assertEquals(3, pager.getAdapter().getCount());
        // BaseActivity.mMessenger is a static field, so the check reads it from the class after
        // the screen has opened.
        assertNotNull(BaseActivity.mMessenger);
        assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.banner_container)).getVisibility());
        assertTrue(((android.view.ViewGroup) main.findViewById(R.id.banner_container)).getChildAt(0).isShown());

        // the albums tab is told it became visible: its spotlight hint shows
        pager.setCurrentItem(1);
        // Moving to tab 1 makes the spotlight hint appear, so the loop polls hint until it finds
        // one.
        Host.waitFor(() -> hint() != null);

        // The menu container stays hidden until a menu screen is shown, and back hides it again.
        assertFalse(main.findViewById(R.id.container).isShown());
        menu(R.id.action_settings, FragmentSettings.TAG);
        assertTrue(main.findViewById(R.id.container).isShown());
        main.onBackPressed();
        Host.waitFor(() -> true);
        assertFalse(main.findViewById(R.id.container).isShown());

        // open is called a second time in the same test, rebuilding the fixture without Play
        // services.
        assertEquals(2, open(false).<ViewPager>findViewById(R.id.viewpager).getAdapter().getCount());
    }

    /**
     * Only direct children of the window's decor view are searched; it returns null until a
     * SpotlightView has been added there, which keeps the waitFor above polling.
     */
    private View hint() {
        android.view.ViewGroup decor = (android.view.ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SpotlightView) {
                return decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void backupKeyShowsEmailsAndRestoresOnlyAUuid() throws Exception {
        open(false);
        View view = menu(R.id.action_backup, FragmentBackupRestore.TAG).getView();
        // The key shown is the device id itself, and the email button starts a chooser whose
        // wrapped intent is a SENDTO carrying that id in its text.
        assertEquals(PreferenceUtils.getInstance().getDeviceId(), ((TextView) view.findViewById(R.id.text_uid)).getText().toString());
        view.findViewById(R.id.email_button).performClick();
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(PreferenceUtils.getInstance().getDeviceId()));

        EditText key = view.findViewById(R.id.text_edit_restore);
        // Both bad keys get the same "Invalid key" error: one is too short, and the other has the
        // shape of a UUID but letters that are not hex digits. Neither one ends the activity.
        for (String bad : new String[]{"short", "zzzzzzzz-zzzz-zzzz-zzzz-zzzzzzzzzzzz"}) {
            key.setText(bad);
            view.findViewById(R.id.restore_button).performClick();
            assertEquals("Invalid key", key.getError().toString());
        }
        assertFalse(main.isFinishing());
        // A well-formed UUID is accepted; it becomes both the stored device id and
        // DeviceUuidFactory.uuid, and the activity finishes.
        String restored = "0b0e8a52-38f1-4a44-9c0d-1f2e3d4c5b6a";
        key.setText(restored);
        view.findViewById(R.id.restore_button).performClick();
        assertEquals(restored, PreferenceUtils.getInstance().getDeviceId());
        assertEquals(restored, DeviceUuidFactory.uuid.toString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void hideAppAsksPermissionThenHidesAndDial5555Opens() throws Exception {
        open(false);
        // The first tap, made without the outgoing-call permission, leaves the switch off and
        // requests the permission with code 119.
        Switch hide = menu(R.id.action_hide_app, FragmentHideApp.TAG).getView().findViewById(R.id.switch_hide);
        hide.performClick();
        assertFalse(hide.isChecked());
        assertEquals(119, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS);
        // The result is delivered by hand after granting; it disables the SplashActivity launcher
        // component and turns the switch on.
        main.onRequestPermissionsResult(119, new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS}, new int[]{PackageManager.PERMISSION_GRANTED});
        ComponentName launcher = new ComponentName(main, SplashActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, main.getPackageManager().getComponentEnabledSetting(launcher));
        assertTrue(hide.isChecked());

        // Dialing 5555 while the app is hidden starts LoginActivity from the application context.
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5555");
        main.sendOrderedBroadcast(call, null);
        Host.waitFor(() -> true);
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the permission request screen was started too
        }
        // The second tap re-enables the launcher component, and after that the same call starts
        // nothing.
        hide.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, main.getPackageManager().getComponentEnabledSetting(launcher));
        main.sendOrderedBroadcast(call, null);
        Host.waitFor(() -> true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void rewardGivesAWeekWithoutAdsAndLifetimePurchaseStaysUnpaid() throws Exception {
        open(false);
        FragmentRemoveAds removeAds = (FragmentRemoveAds) menu(R.id.action_remove_ads, FragmentRemoveAds.TAG);
        // Tapping the lifetime purchase only shows the purchase-unavailable toast and leaves the
        // purchased flag false.
        removeAds.getView().findViewById(R.id.ads_lifetime).performClick();
        Host.waitFor(() -> main.getString(R.string.purchase_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PreferenceUtils.getInstance().isAdsPurchased());

        // The rewarded-video callbacks arrive in the order started, rewarded, closed; afterwards
        // the grace period is set and the activity finishes.
        removeAds.onRewardedVideoStarted();
        removeAds.onRewarded(null);
        removeAds.onRewardedVideoAdClosed();
        assertTrue(PreferenceUtils.getInstance().isAdsGracePeriod());
        assertTrue(main.isFinishing());
        // A main screen built after the reward hides the banner's child view.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, ((android.view.ViewGroup) next.findViewById(R.id.banner_container)).getChildAt(0).getVisibility());

        // only the store's answer for this product marks the ads as bought
        String json = "{\"productId\":\"" + PreferenceUtils.REMOVE_ADS + "\",\"purchaseState\":0,\"purchaseToken\":\"t\"}";
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // json.replace swaps the product id for "other", so this first update carries a purchase
        // of a different product and must leave the flag false.
        next.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json.replace(PreferenceUtils.REMOVE_ADS, "other"), "")));
        assertFalse(PreferenceUtils.getInstance().isAdsPurchased());
        next.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, "")));
        assertTrue(PreferenceUtils.getInstance().isAdsPurchased());
    }

    @Test
    public void settingsClearTheCacheAndRecreateInTheChosenTheme() throws Exception {
        open(false);
        // Seeding one entry lets the size check below prove that the clear switch emptied the
        // cache.
        BaseApplication.cache.put("key", "cached");
        View view = menu(R.id.action_settings, FragmentSettings.TAG).getView();
        view.findViewById(R.id.switch_clear).performClick();
        Host.waitFor(() -> main.getString(R.string.cache_clear).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, BaseApplication.cache.size());

        // Green is theme 3. After the tap the controller holds a new activity, and that one's
        // navigation bar is green dark.
        view.findViewById(R.id.themeGreen).performClick();
        Host.waitFor(() -> true);
        assertEquals(3, PreferenceUtils.getInstance().getTheme());
        assertTrue(controller.get() != main);
        assertEquals(main.getColor(R.color.green_dark), controller.get().getWindow().getNavigationBarColor());
    }

    @Test
    public void notificationsAndCallStateWorkWhenCalled() throws Exception {
        Host.setUp(false);
        // The builders are called directly on the application context; the test checks each
        // notification's first action title, and checks that the rating one opens LoginActivity.
        Notification feedback = NotificationHelper.buildFeedbackNotification(RuntimeEnvironment.getApplication()).build();
        assertEquals("Feedback", feedback.actions[0].title);
        Notification rating = NotificationHelper.buildRatingNotification(RuntimeEnvironment.getApplication()).build();
        assertEquals("Rate", rating.actions[0].title);
        assertEquals(LoginActivity.class.getName(), shadowOf(rating.contentIntent).getSavedIntent().getComponent().getClassName());

        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // isCallActive follows the AudioManager mode: false in the default mode, true once
        // MODE_IN_CALL is set.
        assertFalse(OutgoingCallReceiver.isCallActive(RuntimeEnvironment.getApplication()));
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertTrue(OutgoingCallReceiver.isCallActive(RuntimeEnvironment.getApplication()));
    }
}
