package com.quadanor.api.printing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.quadanor.api.model.Ok;

/**
 * Manager for slicing on a cloud server
 */
public class SlicerManager {
    private static final String TAG = SlicerManager.class.getSimpleName();
    private String fileToSlice;
    private Context context;

    public SlicerManager(Context context, String fileToSlice) {
        this.context = context;
        this.fileToSlice = fileToSlice;
    }

    /**
     * Construct the JSON string and send it to the cloud slicer
     * @param doRaft true if the slicer should add a raft
     * @param doSupport trues if the slicer should add support
     * @param config the location of the config to be used when slicing
     * @param future the final future to call
     */

    public void doSlicing(boolean doRaft, boolean doSupport, String config, FutureCallback future) {
        // Errors and the sliced URL reach the same listener, so it must accept an Ok on failure
        // and a String on success.

        // build the JSON for posting to the server
        JsonObject json = new JsonObject();
        json.addProperty("url", fileToSlice);
        json.addProperty("config", config);
        // The request body is {"url": fileToSlice, "config": config, "overrides": {"doRaft": true,
        // "doSupport": false}} for a raft-only slice.
        JsonObject overrides = new JsonObject();
        overrides.addProperty("doRaft", doRaft);
        overrides.addProperty("doSupport", doSupport);
        json.add("overrides", overrides);

        Log.d(TAG, "Starting slicing");

        // ask the slicer server to start slicing
        Ion.with(context)
                .load("POST", "http://cloudslicer.example" + "/slices")
                .addHeader("content-type", "application/json")
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject reply) {

                        // A transport or parse error ends the request here with Ok(false); the
                        // original exception is only printed.
                        if (e != null) {
                            Log.e(TAG, "There was an error");
                            e.printStackTrace();
                            future.onCompleted(new Exception("There was error in requesting the slice"), new Ok(false));
                            return;
                        }
                        Log.d(TAG, reply.toString());

                        // A reply with a "url" field hands on that path, with the same host prefix
                        // as the POST; any other reply fails with Ok(false).
                        if (reply.has("url")) {
                            String newUrl = "http://cloudslicer.example" + reply.get("url").getAsString();
                            future.onCompleted(null, newUrl);
                        } else {
                            future.onCompleted(new Exception("There was error in requesting the slice"), new Ok(false));
                        }
                    }
                });
    }

    /**
     * Polls the status URI until the server reports failure or completion, then calls the callback
     * once. A success carries Ok(true, result); every other outcome carries an exception and
     * Ok(false).
     */
    public void checkStatus(String URI, FutureCallback<Ok> future) {
        Ion.with(context)
                .load(URI)
                .addHeader("content-type", "application/json")
                .as(new TypeToken<SlicerProgressStatus>() {})
                .withResponse()
                .setCallback(new FutureCallback<Response<SlicerProgressStatus>>() {
                    @Override
                    public void onCompleted(Exception e, Response<SlicerProgressStatus> slicerProgressStatusResponse) {
                        if (e != null) {
                            e.printStackTrace();
                            future.onCompleted(e, new Ok(false));
                            return;
                        }
                        SlicerProgressStatus status = slicerProgressStatusResponse.getResult();
                        Log.d(TAG, "Status: " + status.toString());

                        // The failed flag is checked first, so it wins over any progress value.
                        if (status.hasSlicingFailed()) {
                            Log.e(TAG, slicerProgressStatusResponse.toString());
                            future.onCompleted(new Exception("Slicing failed"), new Ok(false));
                        } else {
                            // Below 100, a set "completed" flag contradicts the progress and is
                            // treated as an error. Otherwise the method waits and polls again.
                            if (status.getProgressInt() < 100) {
                                if (status.isSlicingComplete()) {
                                    Log.e(TAG, slicerProgressStatusResponse.toString());
                                    future.onCompleted(new Exception("Slicing did not complete"), new Ok(false));
                                } else {
                                    // There is no retry limit. Each round waits 5 seconds, without
                                    // blocking the callback's thread, then issues a new request.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkStatus(URI, future);
                                        }
                                    }, 5000);
                                }
                            } else {
                                // At 100 or more, success also requires the completed flag. Only
                                // then is the result string handed back.
                                if (!status.isSlicingComplete()) {
                                    Log.e(TAG, slicerProgressStatusResponse.toString());
                                    future.onCompleted(new Exception("Slicing did not complete"), new Ok(false));
                                } else {
                                    future.onCompleted(null, new Ok(true, status.getSlicerResult()));
                                }
                            }
                        }
                        Log.d(TAG, slicerProgressStatusResponse.getResult().toString());
                    }
                });
    }

    /**
     * Gson fills this from the status reply. Progress arrives as a string and is parsed on demand.
     */
    class SlicerProgressStatus {

        @SerializedName("completed")
        boolean slicingComplete;
        @SerializedName("failed")
        boolean slicingFailed;
        @SerializedName("result")
        String slicerResult;
        @SerializedName("id")
        String slicerID;
        @SerializedName("progress")
        String progress;

        public boolean isSlicingComplete() {
            return slicingComplete;
        }

        public boolean hasSlicingFailed() {
            return slicingFailed;
        }

        public String getSlicerResult() {
            return slicerResult;
        }

        public String getSlicerID() {
            return slicerID;
        }

        public String getProgress() {
            return progress;
        }

        /**
         * Parses a plain integer string such as "42". A null, empty or decimal value like "42.5"
         * throws NumberFormatException.
         */
        public int getProgressInt() {
            return Integer.parseInt(progress);
        }

        public void setSlicingComplete(boolean slicingComplete) {
            this.slicingComplete = slicingComplete;
        }

        public void setSlicingFailed(boolean slicingFailed) {
            this.slicingFailed = slicingFailed;
        }

        public void setSlicerResult(String slicerResult) {
            this.slicerResult = slicerResult;
        }

        public void setSlicerID(String slicerID) {
            this.slicerID = slicerID;
        }

        /**
         * Stored as text so that getProgressInt parses it back to the same int.
         */
        public void setProgress(int progress) {
            this.progress = String.valueOf(progress);
        }

        @Override
        public String toString() {
            return "IsComplete: " + slicingComplete +", Failed? " + slicingFailed +
                    ", Result: " + slicerResult + ", id: " + slicerID +
                    ", Progress: " + progress;
        }
    }


}
