/*
 * Sends a fire-and-forget POST to a fixed printer-call endpoint. Ion builds the JSON body and
 * headers and runs the request asynchronously. The response is only logged in the callback, so
 * callers get nothing back. A lazily created singleton exists, but callPrinter is static and needs
 * no instance.
 */
package com.quadanor.api.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public final class CurlRequests {

    private static final String TAG = CurlRequests.class.getSimpleName();
    private static final String PRINTER_CALL_URL = "https://reflector.printer-cloud.example/call";

    private static CurlRequests instance;

    private CurlRequests() {}

    public static CurlRequests getInstance() {
        if (instance == null) {
            instance = new CurlRequests();
        }

        return instance;
    }

    public static void callPrinter(final String printerID, String userId, Context context) {
        // A null printer ID sends nothing and only logs a warning.
        if (printerID != null) {
            Log.d(TAG, "Calling reflector with: " + printerID);

            JsonObject json = new JsonObject();
            json.addProperty("printer_id", printerID);

            Ion.with(context)
                    .load("POST", PRINTER_CALL_URL)
                    .addHeader("Authorization", "Bearer: " + userId)
                    .addHeader("Content-Type", "application/json")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        // Runs when the request finishes. The exception argument is not examined,
                        // and the result is only written to the log.
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            Log.d(TAG, "Response received for " + printerID + ": " + result);
                        }
                    });

        } else {
            Log.w(TAG, "Error occured: Serial is null");
        }
    }
}
