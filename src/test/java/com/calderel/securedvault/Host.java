package com.calderel.securedvault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.credentials.Firebase;
import com.calderel.securedvault.business.service.UploadService;
import com.calderel.securedvault.business.utils.DeviceUuidFactory;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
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
        // Each run gets a backend of its own
        stopBackend();
        backendRoot = Files.createTempDirectory("backend").toFile();
        backend = new PhpBackend(backendRoot);
        backendUrl = backend.start();
        // A new process on a device: the cloud is made again from the stored backend
        java.lang.reflect.Field cloud = CloudFactory.class.getDeclaredField("instance");
        cloud.setAccessible(true);
        cloud.set(null, null);
        java.lang.reflect.Field firebase = Firebase.class.getDeclaredField("instance");
        firebase.setAccessible(true);
        firebase.set(null, null);
        BaseApplication.cache.evictAll();
        ShadowPlayServices.status = playServices ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_INVALID;
        FirebaseAuth.reset();
        FirebaseDatabase.reset();
        FirebaseDatabase.getInstance().getReference("config").setValue(config(false, 96, false));
        DeviceUuidFactory.uuid = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "4a7f2c9e1b3d5f60");
    }

    /** The backend goes down. */
    public static void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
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

    /** The device's media provider ("media"): images with _id, _data and date_added. */
    public static class MediaStore extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        public boolean onCreate() {
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)");
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, selection, args, null, null, order);
        }

        public Uri insert(Uri uri, ContentValues values) {
            // an image saved through the provider gets a file of its own
            ContentValues row = new ContentValues();
            row.put("_data", values.containsKey("_data") ? values.getAsString("_data")
                    : new File(getContext().getCacheDir(), "media" + System.nanoTime() + ".jpg").getPath());
            row.put("date_added", values.getAsLong("date_added"));
            return ContentUris.withAppendedId(uri, db.insert("images", null, row));
        }

        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("images", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try (Cursor row = db.query("images", new String[]{"_data"}, "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
                row.moveToFirst();
                return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }
    }

    public static void provideMediaStore() {
        Robolectric.buildContentProvider(MediaStore.class).create("media");
    }

    /**
     * Writes a 400x300 JPEG of one colour, as a phone's camera would, and reads it back here:
     * Robolectric's native graphics abort the JVM when their first file decode runs on a
     * background thread, as the app's decodes do.
     */
    public static File photo(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BitmapFactory.decodeFile(file.getPath());
        return file;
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
