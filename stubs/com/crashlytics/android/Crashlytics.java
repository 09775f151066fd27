// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), written from this app's calls:
// log(priority, tag, msg) only, written to the Android log instead of a crash report.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }
}
