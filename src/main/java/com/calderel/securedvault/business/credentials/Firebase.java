package com.calderel.securedvault.business.credentials;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's link to Firebase: the backend configuration, the PIN kept for a device and the
 * albums shared with this device. An instance exists once the anonymous sign-in has succeeded,
 * and every answer arrives on the main thread.
 *
 * Nodes: "config" (backend_url, needs_update, version_code, backend_maintainance),
 * "users/<deviceId>/password" (the PIN) and "shared/<deviceId>/<pushed key>" ("owner/album").
 */
public class Firebase {

    private static final String TAG = "Firebase";
    private static final String CONFIG = "config";
    private static final String USERS = "users";
    private static final String PASSWORD = "password";
    private static final String SHARED = "shared";

    private static volatile Firebase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface IAuthResult {
        void onSuccess(Firebase firebase);

        void onFailed();
    }

    public interface IDataChange {
        void onDataChanged(String data);

        void onDataError();
    }

    public interface ISharedAlbums {
        /**
         * @param albums the "owner/album" entries in the order they were stored, or null when
         *               they could not be read.
         */
        void onSharedAlbums(List<String> albums);
    }

    /**
     * Signs in anonymously. On success this becomes the instance returned by getInstance().
     */
    public Firebase(final IAuthResult callback) {
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                instance = Firebase.this;
                callback.onSuccess(Firebase.this);
            } else {
                Crashlytics.log(1, TAG, "Anonymous sign-in failed: " + task.getException());
                callback.onFailed();
            }
        });
    }

    /**
     * @return the signed-in instance, or null before a sign-in has succeeded.
     */
    public static Firebase getInstance() {
        return instance;
    }

    /**
     * Answers the "config" node as a JSON object string, or onDataError when it is missing or
     * can't be read.
     */
    public void getBackendUrl(final IDataChange callback) {
        reference(CONFIG).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Object value = snapshot.getValue();
                if (value instanceof Map) {
                    callback.onDataChanged(new JSONObject((Map<?, ?>) value).toString());
                } else {
                    Crashlytics.log(1, TAG, "Backend config missing");
                    callback.onDataError();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Crashlytics.log(1, TAG, "Backend config read failed: " + error.getMessage());
                callback.onDataError();
            }
        });
    }

    /**
     * Answers the PIN stored for the device, or onDataError when none is stored or the read
     * fails.
     */
    public void getPin(String deviceId, final IDataChange callback) {
        if (TextUtils.isEmpty(deviceId)) {
            Crashlytics.log(1, TAG, "No device id to read the PIN for");
            mainHandler.post(callback::onDataError);
            return;
        }
        reference(USERS).child(deviceId).child(PASSWORD)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        Object pin = snapshot.getValue();
                        if (pin != null && !TextUtils.isEmpty(String.valueOf(pin))) {
                            callback.onDataChanged(String.valueOf(pin));
                        } else {
                            callback.onDataError();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Crashlytics.log(1, TAG, "PIN read failed: " + error.getMessage());
                        callback.onDataError();
                    }
                });
    }

    /**
     * Stores the PIN for the device, replacing any stored before.
     */
    public void storeObject(String deviceId, String password) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(password)) {
            Crashlytics.log(1, TAG, "Device id or PIN missing, nothing stored");
            return;
        }
        reference(USERS).child(deviceId).child(PASSWORD).setValue(password);
    }

    /**
     * Answers the "owner/album" entries shared with this device; an empty list when there are
     * none, null when they can't be read.
     */
    public void getSharedAlbums(final ISharedAlbums callback) {
        DatabaseReference shared = sharedAlbums();
        if (shared == null) {
            mainHandler.post(() -> callback.onSharedAlbums(null));
            return;
        }
        shared.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                List<String> albums = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    if (child.getValue() instanceof String) {
                        albums.add((String) child.getValue());
                    }
                }
                callback.onSharedAlbums(albums);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Crashlytics.log(1, TAG, "Shared albums read failed: " + error.getMessage());
                callback.onSharedAlbums(null);
            }
        });
    }

    /**
     * Adds an "owner/album" entry to this device's shared albums.
     */
    public void storeSharedAlbum(String sharedAlbum) {
        DatabaseReference shared = sharedAlbums();
        if (shared == null || TextUtils.isEmpty(sharedAlbum)) {
            Crashlytics.log(1, TAG, "Shared album not stored: " + sharedAlbum);
            return;
        }
        shared.push().setValue(sharedAlbum);
    }

    /**
     * Removes every copy of an "owner/album" entry from this device's shared albums.
     */
    public void unlinkSharedAlbum(final String sharedAlbum) {
        final DatabaseReference shared = sharedAlbums();
        if (shared == null || TextUtils.isEmpty(sharedAlbum)) {
            Crashlytics.log(1, TAG, "Shared album not unlinked: " + sharedAlbum);
            return;
        }
        shared.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    if (sharedAlbum.equals(child.getValue())) {
                        shared.child(child.getKey()).removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Crashlytics.log(1, TAG, "Shared album unlink failed: " + error.getMessage());
            }
        });
    }

    private static DatabaseReference reference(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /**
     * @return this device's shared albums node, or null when the device has no id yet.
     */
    private static DatabaseReference sharedAlbums() {
        String deviceId = PreferenceUtils.getInstance().getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        return reference(SHARED).child(deviceId);
    }
}
