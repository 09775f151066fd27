/*
 * Starts the splash screen as a launcher would and checks where it leads under different backend
 * answers: a normal start, a PIN restored from Firebase, no network, a failed sign-in,
 * maintenance, a required update, an unreadable config and missing Play services. Failures are
 * forced through FirebaseAuth.failNextSignIns and FirebaseDatabase.setFailReads, and the config
 * node is written with Host.config before launch. Where the start goes through,
 * Host.follow(splash) is checked to be a LoginActivity.
 */
package com.calderel.securedvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;

import com.calderel.securedvault.utils.PreferenceUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, and the PIN restored on a first launch. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private SplashActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertTrue(splash.findViewById(android.R.id.content) != null);
        return splash;
    }

    private String deviceId() {
        // A name-based UUID built from the bytes of a fixed string; the tests expect the app's
        // device id to equal it, because the backend folder and the Firebase PIN path are keyed by
        // it.
        return UUID.nameUUIDFromBytes("4a7f2c9e1b3d5f60".getBytes()).toString();
    }

    /**
     * Any dialog ends the wait, and it is then cast to the support AlertDialog.
     */
    private AlertDialog waitForDialog() {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(android.app.Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        Host.waitFor(() -> true);
    }

    @Test
    public void launcherStartStoresBackendCreatesRootAndOpensLogin() throws Exception {
        Host.setUp(true);
        SplashActivity splash = launch();
        Host.waitFor(splash::isFinishing);
        assertTrue(Host.follow(splash) instanceof LoginActivity);
        assertEquals(Host.backendUrl, PreferenceUtils.getInstance().getBackendUrl());
        // The device folder under the backend root is polled, since it may appear only after the
        // activity is finishing.
        Host.waitFor(() -> new File(Host.backendRoot, deviceId()).isDirectory());
    }

    @Test
    public void firstLaunchRestoresFirebasePinButNeverOverwritesLocalOne() throws Exception {
        Host.setUp(true);
        // A PIN placed under this device's users entry before the first launch is copied into the
        // local preferences, and the old-password toast is shown.
        FirebaseDatabase.getInstance().getReference("users/" + deviceId() + "/password").setValue("4321");
        Host.waitFor(launch()::isFinishing);
        assertEquals("4321", PreferenceUtils.getInstance().getPassword());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.old_password), ShadowToast.getTextOfLatestToast());

        // Once a local PIN exists, a later launch keeps it even though Firebase still holds 4321.
        PreferenceUtils.getInstance().setPassword("1111");
        Host.waitFor(launch()::isFinishing);
        assertEquals("1111", PreferenceUtils.getInstance().getPassword());
    }

    @Test
    public void noNetworkWarnsAndCloses() throws Exception {
        Host.setUp(true);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the activity is already finishing when setup returns, with no
        // wait needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(launch().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enable_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInFailureWarnsAndCloses() throws Exception {
        Host.setUp(true);
        // One failed sign-in makes the splash screen finish with a toast and start nothing.
        FirebaseAuth.failNextSignIns(1);
        SplashActivity splash = launch();
        Host.waitFor(splash::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.firebase_connection_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void maintenanceOffersOnlyExit() throws Exception {
        Host.setUp(true);
        // With the maintenance config the dialog hides its positive button and offers only exit,
        // and no backend URL is stored.
        FirebaseDatabase.getInstance().getReference("config").setValue(Host.config(true, 97, true));
        SplashActivity splash = launch();
        AlertDialog dialog = waitForDialog();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertNull(PreferenceUtils.getInstance().getBackendUrl());
    }

    @Test
    public void updateAboveVersion96OpensStoreOrCloses() throws Exception {
        Host.setUp(true);
        // Version 97 asks for an update: the positive button opens the store page for the app's
        // package, and the negative button on the dialog shown next finishes the splash screen.
        FirebaseDatabase.getInstance().getReference("config").setValue(Host.config(true, 97, false));
        SplashActivity splash = launch();
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.calderel.securedvault", shadowOf(splash).getNextStartedActivity().getDataString());
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());

        // version 96 needs no update
        FirebaseDatabase.getInstance().getReference("config").setValue(Host.config(true, 96, false));
        SplashActivity current = launch();
        Host.waitFor(current::isFinishing);
        assertTrue(Host.follow(current) instanceof LoginActivity);
    }

    @Test
    public void unreadableConfigStillOpensLogin() throws Exception {
        Host.setUp(true);
        PreferenceUtils.getInstance().setPassword("1234");
        // With reads failing and a local PIN set, the start still reaches login but stores no
        // backend URL.
        FirebaseDatabase.setFailReads(true);
        SplashActivity splash = launch();
        Host.waitFor(splash::isFinishing);
        assertTrue(Host.follow(splash) instanceof LoginActivity);
        assertNull(PreferenceUtils.getInstance().getBackendUrl());
    }

    @Test
    public void missingPlayServicesContinueWithoutOrShowTheirDialog() throws Exception {
        Host.setUp(false);
        SplashActivity splash = launch();
        // Without Play services a toast and a choice dialog appear; the positive button carries on
        // with the GSM preference off and opens login.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_play_services), ShadowToast.getTextOfLatestToast());
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(splash::isFinishing);
        assertFalse(PreferenceUtils.getInstance().isUsingGSM());
        assertTrue(Host.follow(splash) instanceof LoginActivity);

        Activity other = launch();
        AlertDialog choice = waitForDialog();
        // The negative button on the choice shows a second, different dialog, and the splash
        // screen finishes once that one is dismissed.
        click(choice, DialogInterface.BUTTON_NEGATIVE);
        android.app.Dialog playDialog = ShadowDialog.getLatestDialog();
        assertTrue(playDialog != choice && playDialog.isShowing());
        playDialog.dismiss();
        Host.waitFor(other::isFinishing);
    }
}
