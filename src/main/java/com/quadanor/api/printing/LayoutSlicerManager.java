/*
 * Keeps at most one LayoutSlicer per process behind a lazily created singleton, and remembers the
 * layout id of a running slice in SharedPreferences so that a new instance resumes it.
 * startSlicingWithLayoutId creates the slicer and registers this manager as its listener.
 * onLayoutSliceComplete then either fails through handleException or downloads the result with Ion
 * before telling the LayoutSlicerManagerListener. Every ending path (cancel, failure, finished
 * download) drops the slicer and calls saveState, which then stores 0 so nothing is resumed on the
 * next start.
 */
package com.quadanor.api.printing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.printing.model.LayoutSliceStatus;

import java.io.File;

/**
 * Only one LayoutSlicer can exist at a given time.  This service manager wraps a LayoutSlicer
 * so subscribers can subscribe to one service and generically manage UI on if the slicer is 
 * being used and if it's "available"
 *
 */
public class LayoutSlicerManager implements LayoutSlicer.LayoutSlicerListener {

    private static final String TAG = LayoutSlicerManager.class.getSimpleName();
    /**
     * Named after LayoutSlicer rather than this class, so the preferences file is keyed to the
     * slicer type.
     */
    private static final String PREFS_NAME = LayoutSlicer.class.getCanonicalName();

    private static final String PREFS_LAYOUT_ID_KEY = "PREFS_LAYOUT_ID_KEY";

    /**
     * Holds the single instance; only the first getInstance call's context and client are used
     * until reset() clears it.
     */
    private static LayoutSlicerManager mInstance = null;

    private LayoutSlicer layoutSlicer;
    private final RenvetiaClient renvetiaClient;
    private final Context context;

	private LayoutSlicerManagerListener listener;

    private LayoutSlicerManager(Context context, RenvetiaClient renvetiaClient) {
        this.context = context;
        this.renvetiaClient = renvetiaClient;

        // Runs during construction, so the first getInstance call may already create a slicer that
        // resumes a stored layout.
        restoreState(); //will restore running slicers
    }

    /**
     * Later calls ignore their arguments and return the existing instance; after reset() the next
     * call builds a fresh one with the new arguments.
     */
    public static LayoutSlicerManager getInstance(Context context, RenvetiaClient renvetiaClient) {
        if (mInstance == null) {
            mInstance = new LayoutSlicerManager(context, renvetiaClient);
        }
        return mInstance;
    }

    /**
     * This wipes out and stops the current instance.  Use with caution
     */
    public static void reset() {
        // Stops the slicer and stores id 0 before the instance is dropped, so a new instance does
        // not resume it.
        if (mInstance != null) {
            mInstance.cancel();
        }

        mInstance = null;
    }

    /**
     * Running only means a slicer object is held; the slicer's own state is not consulted.
     */
    public boolean isSlicerRunning() {
        return !isSlicerAvailable();
    }

    public boolean isSlicerAvailable() {
        return layoutSlicer == null;
    }

    public void cancel() {
        if (layoutSlicer != null) {
        	// Passes true here, while the failure path in handleException passes false.
        	layoutSlicer.stop(true);
        }
        layoutSlicer = null;
        saveState();
    }

    /**
     * Starts the slicing progress with the particular layoutId, if no slicer is currently running.
     * @param layoutId
     * @return true if started, false otherwise
     */
    public boolean startSlicingWithLayoutId(int layoutId, FutureCallback<LayoutSliceStatus> statusCallback) {

        // Refuses while a slicer is held; the caller gets false and the status callback is not
        // passed to any slicer.
        if (!isSlicerAvailable()) {
            return false;
        }
        
        layoutSlicer = new LayoutSlicer(renvetiaClient);
        layoutSlicer.addListener(this);
        layoutSlicer.start(layoutId, statusCallback);

        // Saved after start so that, if the slicer already reports running, its id survives a
        // process restart.
        saveState();

        return true;
    }
    
    public LayoutSlicer getLayoutSlicer() {
    	return layoutSlicer;
    }

    ///
    /// Persistence of slicer
    ///
    private void restoreState() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 is the default for "nothing stored"; a stored 42 resumes layout 42, while 0 or a
        // negative value starts nothing.
        int layoutId = prefs.getInt(PREFS_LAYOUT_ID_KEY, 0);
        if (layoutId > 0) {
        	layoutSlicer = new LayoutSlicer(renvetiaClient);
        	layoutSlicer.addListener(this);
        	layoutSlicer.resumeSlicingWithLayoutId(layoutId);
        }
    }

    private void saveState() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the id only while a held slicer reports running, otherwise 0, which restoreState
        // treats as empty.
        int layoutIdToSave = (getLayoutSlicer() != null && getLayoutSlicer().isRunning()) ?
        		getLayoutSlicer().getLayoutId() : 0;
        editor.putInt(PREFS_LAYOUT_ID_KEY, layoutIdToSave);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
    
    ///
    /// Failure handling
    ///
    private void handleException(Exception e) {
    	// The listener hears of the error, with a null file, before the slicer is stopped and
    	// cleared.
    	if (listener != null) {
    		listener.onLayoutSlicerComplete(e, null);
    	}
    	
    	if (layoutSlicer != null) {
    		layoutSlicer.stop(false);
    	}
    	layoutSlicer = null;
    	saveState();
    }
    
    ///
    /// LayoutSlicerListener impl
    ///
    public interface LayoutSlicerManagerListener {
    	public void onLayoutSlicerComplete(Exception error, File layoutFile);
    }

	@Override
	public void onLayoutSliceComplete(Exception e, Uri layoutUri) {
		Log.v(TAG, "onLayoutSliceComplete: " + e + ", " + layoutUri);
		
		// A slicing error skips the download entirely.
		if (e != null) {
			handleException(e);
			return;
		}

		// download the sliced layout into the app's files directory
		File layoutFile = new File(context.getFilesDir(), layoutUri.getLastPathSegment());
		// The local file takes the URI's last path segment, so a result at ".../x/abc.zip" becomes
		// files/abc.zip and a later result with the same segment overwrites it.
		Ion.with(context)
				.load(layoutUri.toString())
				.write(layoutFile)
				.setCallback(new FutureCallback<File>() {
					@Override
					public void onCompleted(Exception e, File file) {
						Log.i(TAG, "e: " + e + ", " + file);
						
						if (e != null) {
							handleException(e);
							return;
						}
						
						// A null file without an exception is still treated as a failure.
						if (file == null) {
							handleException(new Exception("No file downloaded."));
							return;
						}
						
						if (listener != null) {
							listener.onLayoutSlicerComplete(null, file);
						}
						// Cleared only after the listener has the file, then persisted as 0 so a
						// restart does not resume a finished slice.
						layoutSlicer = null;
						saveState();
					}
				});
	}
	
	public void setListener(LayoutSlicerManagerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onLayoutSliceStatusUpdated(LayoutSliceStatus status) {
		// Progress updates are only logged here and are not passed on to the manager's listener.
		Log.v(TAG, "onLayoutSliceStatusUpdated: " + status);
	}
}
