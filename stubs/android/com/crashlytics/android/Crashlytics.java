// Stand-in for Crashlytics (no registry serves it; a crash-report service): writes what it gets to
// android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "exception", throwable);
    }

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
