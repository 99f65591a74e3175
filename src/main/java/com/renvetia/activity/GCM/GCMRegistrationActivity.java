/*
 * Asks Google Cloud Messaging for a registration id on a background thread and saves it in the
 * app's private preferences under PROPERTY_REG_ID. handleRegistration returns at once when the
 * UserManager holds no user or the push preference is off. A preference that was never set counts
 * as on.
 */
package com.renvetia.activity.GCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quadanor.api.UserManager;

import java.io.IOException;

/**
 * Registers this device for push messages while the push setting is on, and keeps the
 * registration id it gets. Not an Activity, despite its name.
 */
public class GCMRegistrationActivity {
    private static final String TAG = GCMRegistrationActivity.class.getSimpleName();

    public static final String PROPERTY_REG_ID = "gcm_registration_id";
    private static final String SENDER_ID = "renvetia";

    private final Context mContext;
    private final UserManager mUserManager;

    public GCMRegistrationActivity(Context context, UserManager userManager) {
        mContext = context;
        mUserManager = userManager;
    }

    public void handleRegistration() {
        final SharedPreferences prefs = mContext.getSharedPreferences("com.renvetia.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
        if (mUserManager.getUser() == null || !prefs.getBoolean("pref_key_push_notification", true)) {
            return;
        }
        // register blocks on the network, so it runs off the calling thread. A failure is only
        // logged, and the put is never reached, so any id stored earlier stays in place.
        new Thread() {
            @Override
            public void run() {
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID);
                    // apply writes the id in the background and does not report a failure.
                    prefs.edit().putString(PROPERTY_REG_ID, registrationId).apply();
                } catch (IOException e) {
                    Log.e(TAG, "Push registration failed: " + e);
                }
            }
        }.start();
    }
}
