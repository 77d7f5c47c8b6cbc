package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics, which no registry here serves: the one call the app makes writes the
 * exception to Android's log instead of reporting it.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
