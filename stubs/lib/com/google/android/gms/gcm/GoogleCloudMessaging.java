// Stand-in for Google Cloud Messaging, the push service, which can't be had here: a plain
// stand-in that hands out a new registration id for this app and sender and delivers nothing.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        return mContext.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
    }
}
