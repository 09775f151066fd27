/*
 * Drives the PIN screen in Robolectric by clicking its keypad buttons by view id and reading its
 * two text fields, then checks toasts, stored preferences, the backend folder and Firebase. Each
 * test starts by calling Host.setUp, passing true when the run needs Play services. The login
 * field holds the activity that press, text and expectMain act on, so open or the theme test must
 * set it before those helpers are used.
 */
package com.calderel.securedvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calderel.securedvault.business.credentials.Firebase;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Setting the PIN, unlocking, and the themes. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    private void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The clicks run in the given order, and one waitFor pass with an always-true condition
     * follows the last click, before the caller's asserts.
     */
    private void press(int... ids) {
        for (int id : ids) {
            login.findViewById(id).performClick();
        }
        Host.waitFor(() -> true);
    }

    private String text(int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    /**
     * Waits until some activity start is queued, then takes it off the queue, so a later check
     * sees only newer starts, and asserts that it is MainActivity.
     */
    private void expectMain() {
        Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingThePinChecksTheFormThenStoresItEverywhere() throws Exception {
        Host.setUp(true);
        PreferenceUtils.getInstance().setUseGSM(true);
        PreferenceUtils.getInstance().setBackendUrl(Host.backendUrl);
        // A Firebase is built before the screen opens, and the last check reads the stored PIN
        // back through Firebase.getInstance().
        new Firebase(new Firebase.IAuthResult() {
            public void onSuccess(Firebase firebase) {
            }

            public void onFailed() {
            }
        });
        open();
        // Submitting with both fields empty only shows the empty-password toast.
        press(R.id.button10);
        assertEquals(login.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());

        // Trace: 1, 2, 3, 9 gives 1239, button12 removes the 9, and 4 then gives 1234, as the next
        // line checks.
        press(R.id.button1, R.id.button2, R.id.button3, R.id.button9, R.id.button12, R.id.button4);
        assertEquals("1234", text(R.id.editText1));
        login.findViewById(R.id.editText2).requestFocus();
        // With the second field focused, the keys type there instead; button11 appends 0, giving
        // 1230, which differs from 1234.
        press(R.id.button1, R.id.button2, R.id.button3, R.id.button11);
        assertEquals("1230", text(R.id.editText2));
        press(R.id.button10);
        assertEquals(login.getString(R.string.password_match), ShadowToast.getTextOfLatestToast());

        // button12 drops the 0 and 4 makes 1234 in both fields, yet with the privacy box unticked
        // the submit stops at a toast and no password is saved.
        press(R.id.button12, R.id.button4, R.id.button10);
        assertEquals(login.getString(R.string.agree_privacy), ShadowToast.getTextOfLatestToast());
        assertTrue(!PreferenceUtils.getInstance().passwordExists());

        ((CheckBox) login.findViewById(R.id.thermsCheckbox)).setChecked(true);
        // Only now does submit go through: MainActivity opens, the PIN is saved locally, a folder
        // named by the device id appears under the backend root, and Firebase holds the same PIN.
        press(R.id.button10);
        expectMain();
        assertEquals("1234", PreferenceUtils.getInstance().getPassword());
        String deviceId = PreferenceUtils.getInstance().getDeviceId();
        assertTrue(new File(Host.backendRoot, deviceId).isDirectory());
        AtomicReference<String> stored = new AtomicReference<>();
        // getPin is asked again on each check until its callback has filled stored; onDataError
        // leaves it null, so the wait goes on.
        Host.waitFor(() -> {
            Firebase.getInstance().getPin(deviceId, new Firebase.IDataChange() {
                public void onDataChanged(String data) {
                    stored.set(data);
                }

                public void onDataError() {
                }
            });
            return stored.get() != null;
        });
        assertEquals("1234", stored.get());
    }

    @Test
    public void typingTheStoredPinUnlocks() throws Exception {
        Host.setUp(false);
        // The stored PIN is 2468. After three of its four digits no activity has started, and the
        // fourth digit opens MainActivity with no submit press.
        Host.unlockedDevice("2468");
        open();
        press(R.id.button2, R.id.button4, R.id.button6);
        Host.waitFor(() -> true);
        assertNull(shadowOf(login).peekNextStartedActivity());
        press(R.id.button8);
        expectMain();
    }

    @Test
    public void chosenThemeIsAppliedToEveryScreen() throws Exception {
        Host.setUp(false);
        PreferenceUtils.getInstance().setBackendUrl(Host.backendUrl);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        // The red theme button stores theme 1, and only an activity built after that is checked
        // for the red dark navigation bar.
        press(R.id.themeRedL);
        assertEquals(1, PreferenceUtils.getInstance().getTheme());
        LoginActivity red = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(red.getColor(R.color.red_dark), red.getWindow().getNavigationBarColor());

        // Theme 5 is set directly, and a main screen built after it uses violet dark for its
        // navigation bar.
        PreferenceUtils.getInstance().setTheme(5);
        Host.unlockedDevice("1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertEquals(main.getColor(R.color.violet_dark), main.getWindow().getNavigationBarColor());
        // the NoActionbar variant: the toolbar is the action bar
        assertTrue(main.getSupportActionBar().isShowing());
    }
}
