// Stand-in for the Flurry analytics SDK, which is not served in a form that fits these calls:
// a plain stand-in that writes each call to the log and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.v(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.v(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.v(TAG, eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.v(TAG, eventId + " " + parameters);
    }
}
