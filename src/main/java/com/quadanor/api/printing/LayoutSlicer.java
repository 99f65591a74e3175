/*
 * Drives server-side slicing of one layout through RenvetiaClient: it sends a start request, then
 * polls the status every 5 seconds until the layout is sliced with a download URI, the server
 * reports errors, or a request fails, and tells every listener at each step. Only one layout is
 * tracked at a time, so start and resume stop any run in progress first. Replies are tagged with
 * the layout id they were requested for and dropped when stale. Polls are posted on a Handler made
 * in the constructor, so it must be built on a thread with a Looper, and the polls run there.
 */
package com.quadanor.api.printing;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Ok;
import com.quadanor.api.printing.model.LayoutSliceStatus;

import java.util.ArrayList;

public class LayoutSlicer {
    private static final String TAG = LayoutSlicer.class.getSimpleName();

    private final RenvetiaClient renvetiaClient;
    private ArrayList<LayoutSlicerListener> listeners;
    private boolean started;
    private int layoutId;
    private LayoutSliceStatus latestStatus;
    /**
     * Bound to the constructing thread's Looper; stop clears its pending polls.
     */
    private Handler checkStatusHandler;

    public LayoutSlicer(RenvetiaClient renvetiaClient) {
        this.renvetiaClient = renvetiaClient;
        this.listeners = new ArrayList<LayoutSlicerListener>();
        this.checkStatusHandler = new Handler();
    }

    public int getLayoutId() {
        return layoutId;
    }

    public boolean isRunning() {
        return started;
    }

    public LayoutSliceStatus getLatestStatus() {
        return latestStatus;
    }

    /**
     * Duplicates are ignored, so each listener is called once per event.
     */
    public void addListener(LayoutSlicerListener listener) {
         if (this.listeners.contains(listener)) {
             return;
         }

        this.listeners.add(listener);
    }

    public void removeListener(LayoutSlicerListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * A run in progress is stopped with a cancel request to the server before the new layout
     * replaces it.
     */
    public void start(int layoutId, final FutureCallback<LayoutSliceStatus> callback) {
        Log.d(TAG, "start()");
        if (started) {
            // stop old one first.
            stop(true);
        }
        this.started = true;
        this.layoutId = layoutId;
        this.startSlicingWithLayoutId(this.layoutId, callback);
    }

    /**
     * The captured layoutId tags the reply so handleSlicingCallback can reject it if another
     * layout has started meanwhile.
     */
    private void startSlicingWithLayoutId(final int layoutId, final FutureCallback<LayoutSliceStatus> callback) {
        renvetiaClient.startLayoutSlicing(layoutId, new FutureCallback<LayoutSliceStatus>() {
            @Override
            public void onCompleted(Exception error, LayoutSliceStatus result) {
                handleSlicingCallback(layoutId, error, result);
                if (callback != null) {
                    // The caller's callback fires even when the reply was stale, after the
                    // internal handling has run.
                    callback.onCompleted(error, result);
                }
            }
        });
    }

    /**
     * Skips the start request and polls the status at once, for a layout whose slicing is already
     * under way.
     */
    public void resumeSlicingWithLayoutId(int layoutId) {
        if (started) {
            // stop old one first.
            stop(true);
        }
        this.started = true;
        this.layoutId = layoutId;
        this.checkSliceStatus();
    }

    /**
     * Does nothing when not started; otherwise clears pending polls and, only when asked, sends a
     * cancel for the current layout.
     */
    public void stop(boolean alsoSendCancelRequest) {
        Log.d(TAG, "stop()");
        if (!started) {
            return;
        }
        started = false;
        this.checkStatusHandler.removeCallbacksAndMessages(null);
        if (alsoSendCancelRequest) {
            cancelSlicing(this.layoutId);
        }
    }

    private void cancelSlicing(int layoutId) {
        renvetiaClient.cancelLayoutSlicing(layoutId, new FutureCallback<Ok>() {
            @Override
            public void onCompleted(Exception e, Ok result) {
                Log.v(TAG, "cancelSlicing complete: " + e + ", " + result);
            }
        });
    }

    /**
     * A reply for a layout other than the current one, or one that lands after stop, is stale and
     * ignored.
     */
    private void handleSlicingCallback(int repliedLayoutId, Exception e, LayoutSliceStatus status) {
        if (!started || repliedLayoutId != layoutId) {
            return;
        }
        // On a failed request status may be null, so latestStatus can become null here.
        latestStatus = status;
        if (e != null) {
            Log.w(TAG, "startSlicing error " + e);
            // Stops before notifying so listeners already see isRunning() false and may start a
            // new run.
            stop(false);
            for (LayoutSlicerListener listener : listeners) {
                listener.onLayoutSliceComplete(e, null);
            }
        } else {
            // Only "sliced" with a download URI counts as done; "sliced" without a URI falls to
            // the error check or keeps polling.
            if (status.status.equals("sliced") && status.getSliceDownloadUri() != null) {
                handleSlicingComplete(status.getSliceDownloadUri());
            } else if (status.errors != null && status.errors.length() > 0) {
                e = new Exception(status.errors);
                Log.w(TAG, "Got error from server: '" + status.errors + "'");
                // Server-side errors also send a cancel for the layout before listeners hear of
                // it.
                stop(true);
                for (LayoutSlicerListener listener : listeners) {
                    listener.onLayoutSliceComplete(e, null);
                }
            } else {
                if (started) {
                    for (LayoutSlicerListener listener : listeners) {
                        listener.onLayoutSliceStatusUpdated(status);
                    }
                    checkStatusHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked because a listener or caller may have stopped the slicer
                            // between posting and running.
                            if (started) {
                                LayoutSlicer.this.checkSliceStatus();
                            }
                        }
                    }, 5 * 1000);
                }
            }
        }
    }

    /**
     * Stops without a cancel request, since slicing already finished, then hands the URI to each
     * listener.
     */
    private void handleSlicingComplete(Uri sliceDownloadUri) {
        stop(false);
        for (LayoutSlicerListener listener : listeners) {
            listener.onLayoutSliceComplete(null, sliceDownloadUri);
        }
    }

    private void checkSliceStatus() {
        // Captures the id now, so the reply is matched against the layout it was asked for, not
        // whatever layoutId holds when it arrives.
        final int checkedLayoutId = layoutId;
        renvetiaClient.getLayoutSliceStatus(layoutId, new FutureCallback<LayoutSliceStatus>() {
            @Override
            public void onCompleted(Exception error, LayoutSliceStatus result) {
                handleSlicingCallback(checkedLayoutId, error, result);
            }
        });
    }

    /**
     * Callbacks come from handleSlicingCallback; onLayoutSliceComplete gets either an error or a
     * slice URI, the other being null.
     */
    public interface LayoutSlicerListener {
        public void onLayoutSliceStatusUpdated(LayoutSliceStatus status);
        public void onLayoutSliceComplete(Exception error, Uri sliceUri);
    }
}
