// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth), written from this
// app's calls: anonymous sign-in, which succeeds unless the host told it to fail.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static int failingSignIns;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The task's listeners run on the main thread, as with the real client. */
    public Task<AuthResult> signInAnonymously() {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        synchronized (FirebaseAuth.class) {
            if (failingSignIns > 0) {
                failingSignIns--;
                source.setException(new Exception("Anonymous sign-in failed"));
                return source.getTask();
            }
        }
        source.setResult(new AuthResult() {
        });
        return source.getTask();
    }

    /** Host-side entry point (tests, start script): the next {@code count} sign-ins fail. */
    public static synchronized void failNextSignIns(int count) {
        failingSignIns = count;
    }

    /** Host-side entry point: back to sign-ins that succeed. */
    public static synchronized void reset() {
        failingSignIns = 0;
    }
}
