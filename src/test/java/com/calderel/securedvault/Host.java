package com.calderel.securedvault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.service.UploadService;
import com.calderel.securedvault.business.utils.DeviceUuidFactory;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import phpbackend.PhpBackend;

/**
 * What a device and the app's servers give the app, set up under Robolectric: the backend
 * stand-in (one per JVM), the Firebase stand-in's config pointing at it, ANDROID_ID, Play
 * services and the bound UploadService.
 */
public class Host {
    public static File backendRoot;
    public static PhpBackend backend;
    public static String backendUrl;

    public static void setUp(boolean playServices) throws Exception {
        if (backend == null) {
            backendRoot = Files.createTempDirectory("backend").toFile();
            backend = new PhpBackend(backendRoot);
            backendUrl = backend.start();
        }
        // A new process on a device: the cloud is made again from the stored backend
        java.lang.reflect.Field cloud = CloudFactory.class.getDeclaredField("instance");
        cloud.setAccessible(true);
        cloud.set(null, null);
        ShadowPlayServices.status = playServices ? 0 : 9;
        FirebaseAuth.reset();
        FirebaseDatabase.reset();
        FirebaseDatabase.getInstance().getReference("config").setValue(config(false, 96, false));
        DeviceUuidFactory.uuid = null;
        // No Google services run on this host: binding to them fails as on such a device
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "4a7f2c9e1b3d5f60");
    }

    /** The backend goes down; the next setUp starts a new one. */
    public static void stopBackend() {
        backend.stop();
        backend = null;
    }

    public static Map<String, Object> config(boolean needsUpdate, int versionCode, boolean maintenance) {
        Map<String, Object> config = new HashMap<>();
        config.put("backend_url", backendUrl);
        config.put("needs_update", needsUpdate);
        config.put("version_code", versionCode);
        config.put("backend_maintainance", maintenance);
        return config;
    }

    /** A device that has been through the splash: backend known, device id and PIN set. */
    public static void unlockedDevice(String pin) {
        PreferenceUtils.getInstance().setBackendUrl(backendUrl);
        PreferenceUtils.getInstance().setPassword(pin);
        com.calderel.securedvault.utils.Utils.getUUID(RuntimeEnvironment.getApplication());
    }

    /** Binds UploadService as the device would when MainActivity asks for it. */
    public static void provideUploadService() {
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(
                        new ComponentName(RuntimeEnvironment.getApplication(), UploadService.class),
                        service.get().onBind(new Intent()));
    }

    /** Runs the main looper until the condition holds, while the network and workers answer. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the activity the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
