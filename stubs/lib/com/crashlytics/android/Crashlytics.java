// Stand-in for the Crashlytics crash-report SDK, which is not served: a plain stand-in that
// writes each call to the log and reports nothing.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void setString(String key, String value) {
        Log.v(TAG, key + "=" + value);
    }

    public static void setLong(String key, long value) {
        Log.v(TAG, key + "=" + value);
    }
}
