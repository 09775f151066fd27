// Stand-in for the Firebase Realtime Database client's DatabaseReference
// (com.google.firebase.database.DatabaseReference), written from this app's calls. Writes apply
// to the in-process tree at once; their tasks and the single-value reads answer on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private static long lastPushTime;
    private static int pushCount;

    private final List<String> path;

    DatabaseReference(List<String> path) {
        for (String key : path) {
            checkKey(key);
        }
        this.path = path;
    }

    static void checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]/\\x00-\\x1f\\x7f].*")) {
            throw new DatabaseException("Invalid Firebase Database key: " + key);
        }
    }

    /** The last key of the path, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.getInstance().getReference(pathString).path);
        return new DatabaseReference(childPath);
    }

    /** A child with a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        int count;
        synchronized (DatabaseReference.class) {
            if (now <= lastPushTime) {
                now = lastPushTime;
                count = ++pushCount;
            } else {
                lastPushTime = now;
                count = pushCount = 0;
            }
        }
        return child(String.format("-N%013d%06d", now, count));
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, value);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (FirebaseDatabase.readsFail()) {
                    listener.onCancelled(new DatabaseError(DatabaseError.PERMISSION_DENIED,
                            "Permission denied"));
                } else {
                    listener.onDataChange(new DataSnapshot(getKey(), FirebaseDatabase.read(path)));
                }
            }
        });
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
