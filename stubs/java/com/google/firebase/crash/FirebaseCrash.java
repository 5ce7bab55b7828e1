// Stand-in for Firebase Crash Reporting (not served): reports and logs go to the Android log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    public static void report(Throwable t) {
        Log.e("FirebaseCrash", "report", t);
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
