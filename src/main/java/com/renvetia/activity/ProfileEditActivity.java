/*
 * Runs the edit-profile screen: fills first name, last name, location and bio from the
 * application's user manager, sends them to the API client on save, and uploads an avatar or cover
 * image once a picture comes back through onActivityResult. The location button starts a
 * GeoLocateThread that registers GPS and network listeners on its own looper, while a two-thread
 * scheduled executor polls it each second from five seconds on and gives up at fifteen. When a fix
 * shows up, a GeoLocationRunnable reverse-geocodes it on the executor and posts the address to
 * mResetLocationButtonHandler, which updates the views on the activity's thread. onPause stops the
 * listener thread and the executor, so a lookup never outlives the visible screen.
 */
package com.renvetia.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;
import com.quadanor.api.BitmapUtils;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.util.AnalyticsManager;
import com.renvetia.widget.Notification;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ProfileEditActivity extends BaseActivity {

    /**
     * Tag for the upload-failure log lines.
     */
    private static final String TAG = ProfileEditActivity.class.getSimpleName();
    /**
     * Carries a geocoded Address in its data bundle; the handler restores the button and fills the
     * location field from it.
     */
    private static final int MESSAGE_RESET_LOC_BUTTON = 1;
    /**
     * Sent with no data on timeout, geocoder absence, an empty result or an I/O failure; the
     * handler shows an error and restores the button.
     */
    private static final int MESSAGE_NO_LOC_FOUND = 2;
    /**
     * Bundle key under which GeoLocationRunnable stores the first Address it gets back.
     */
    private static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
    private RenvetiaClient mRenvetiaClient;
    private Animation mRotateAnimation;
    private View mSave, mCancel, mGeoLocation, mGeoProgress, mProgressLayout, mProgress;
    private ProgressBar mProgressBar;
    private EditText mEditFirstName, mEditLastName, mEditLocation, mEditBio;
    /**
     * Stays null until the first location click, which is why onPause checks it.
     */
    private GeoLocateThread mGeoLocateThread = null;
    /**
     * Repeating poll future; both the poll and the timeout cancel it and mTimeoutFuture, so
     * whichever finishes first stops the other.
     */
    private Future mFindLocation;
    private Future mTimeoutFuture;
    /**
     * A new executor is built on each location click and shut down in onPause.
     */
    private ScheduledThreadPoolExecutor executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already present while the base class's
        // onCreate runs.
        mScreenName = "Edit Profile Screen";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        mRenvetiaClient = ((RenvetiaApp) getApplication()).getApiClient();
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setIcon(R.drawable.ic_actionbar_logo);
        mSave = findViewById(R.id.profile_save);
        mSave.setOnClickListener(mOnClickListener);
        mCancel = findViewById(R.id.profile_cancel);
        mCancel.setOnClickListener(mOnClickListener);
        mGeoLocation = findViewById(R.id.profile_geolocation);
        mGeoLocation.setOnClickListener(mOnClickListener);
        mGeoProgress = findViewById(R.id.profile_geo_progress);
        mEditLocation = (EditText)findViewById(R.id.profile_location);
        // Fields start from the stored profile, so saving an untouched form resends the current
        // values.
        mEditLocation.setText(((RenvetiaApp) getApplication()).getUserManager().getLocation());
        // Shared by geolocationStarted, which starts it, and geolocationStopped, which detaches
        // it.
        mRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
        mEditFirstName = (EditText)findViewById(R.id.profile_first_name);
        mEditFirstName.setText(((RenvetiaApp) getApplication()).getUserManager().getFirstName());
        mEditLastName = (EditText)findViewById(R.id.profile_last_name);
        mEditLastName.setText(((RenvetiaApp) getApplication()).getUserManager().getLastName());
        mEditBio = (EditText)findViewById(R.id.profile_bio);
        mEditBio.setText(((RenvetiaApp) getApplication()).getUserManager().getBio());
        // The loading overlay appears only while saveProfile's request is in flight; its title is
        // set once here.
        mProgressLayout = findViewById(R.id.progress_loading_layout);
        mProgress = findViewById(R.id.progress_loading);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        TextView title = (TextView) findViewById(R.id.progress_loading_title);
        title.setText(getString(R.string.progress_dialog_save_profile));
        findViewById(R.id.profile_avatar).setOnClickListener(mOnClickListener);
        findViewById(R.id.profile_cover).setOnClickListener(mOnClickListener);
        // request code 1001 picks an avatar, 1002 a cover image
        if (getIntent().hasExtra("com.renvetia.EXTRA_SHOW_CHOOSER")) {
            // hasExtra is checked first, so the 1001 default applies only when the extra exists
            // but does not hold an int.
            tryCapturingImage(getIntent().getIntExtra("com.renvetia.EXTRA_SHOW_CHOOSER", 1001));
        }
    }

    @Override
    protected void onPause() {
        // Quits the listener looper and removes both listeners so no location updates arrive after
        // the screen is hidden.
        if (mGeoLocateThread != null) {
            mGeoLocateThread.shutdownListeners();
        }
        // shutdownNow drops the pending timeout and poll and interrupts a running geocode, so no
        // late message starts a lookup or reports a failure.
        if (executor != null) {
            executor.shutdownNow();
        }
        // Runs even when no lookup was started, which leaves the button enabled and the spinner
        // hidden.
        geolocationStopped();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.minimal, menu);
        return true;
    }

    @Override
    @SuppressWarnings("all")
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only RESULT_OK results with the two picker request codes are handled here; cancelled
        // picks and other codes go to the superclass.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            onChooseAvatarComplete(imageReturnedIntent);
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            onChooseCoverComplete(imageReturnedIntent);
        } else {
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
    }

    /**
     * Sends the four field texts as they stand, empty strings included; on success the returned
     * User is not read and the screen stays open.
     */
    private void saveProfile() {
        AnalyticsManager.logUIEvent("save profile");
        // Hides the keyboard before the overlay appears so the overlay is not left partly covered.
        closeKeyboard();
        mProgressLayout.setVisibility(View.VISIBLE);
        mRenvetiaClient.profileUpdate(
                mEditFirstName.getText().toString(),
                mEditLastName.getText().toString(),
                mEditLocation.getText().toString(),
                mEditBio.getText().toString(),
                new FutureCallback<User>() {
                    @Override
                    public void onCompleted(Exception e, User result) {
                        // Hidden before the error check so the overlay goes away on both success
                        // and failure.
                        mProgressLayout.setVisibility(View.GONE);
                        if (e != null) {
                            showNotification(new Notification(e));
                        }
                    }
                });
    }

    /**
     * Timeline: the listener thread starts at 0 s, polls run at 5, 6, 7 s and so on, and the
     * timeout fires at 15 s. For example, a network fix at 7.3 s is seen by the 8 s poll, which
     * cancels both futures and queues the geocode right away.
     */
    private void findLocation() {
        AnalyticsManager.logUIEvent("locate");
        geolocationStarted();
        // Two threads let the geocode, the poll and the timeout run without waiting behind one
        // another.
        executor = new ScheduledThreadPoolExecutor(2);
        // Kept for the Geocoder that the poll builds once a fix arrives.
        final Context context = this;
        // Start a new scheduled runnable on the second thread that
        // repeatedly checks for a valid location. Then it cancels
        // the timeout future and queues up another future to actually
        // query the geocoder service.
        Runnable check = new Runnable() {
            @Override
            public void run() {
                // Reads fields that the listeners write on the GeoLocateThread looper.
                if (mGeoLocateThread.hasLocation()) {
                    // Cancelling the timeout stops a later no-location message; cancelling its own
                    // future keeps the poll from queuing a second geocode.
                    mTimeoutFuture.cancel(true);
                    mFindLocation.cancel(true);
                    mGeoLocateThread.shutdownListeners();
                    Location loc = mGeoLocateThread.getLocation();
                    // Zero delay runs the blocking geocoder call on an executor thread right away
                    // instead of on the activity's thread.
                    executor.schedule(new GeoLocationRunnable(context, loc.getLatitude(), loc.getLongitude()), 0, TimeUnit.MILLISECONDS);
                }
            }
        };
        // If this task runs it means the location cycle has reached its timeout
        // so we cancel both mFindLocation and mTimeoutFuture and send a
        // message to reset the button and location data.
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // The timeout cancels its own running future and the poll, so no geocode starts
                // after the failure is reported.
                mTimeoutFuture.cancel(true);
                mFindLocation.cancel(true);
                mGeoLocateThread.shutdownListeners();
                // Sent through the handler because views may be touched only from the activity's
                // thread.
                mResetLocationButtonHandler.sendEmptyMessage(MESSAGE_NO_LOC_FOUND);
            }
        };
        // start the LocationListeners on their own thread
        mGeoLocateThread = new GeoLocateThread(this);
        // The thread registers its listeners from its own run method, so callbacks arrive on its
        // looper and not on the activity's thread.
        mGeoLocateThread.start();
        // schedule the timeout message as a future so it can be cancelled on task
        // completion or error
        mTimeoutFuture = executor.schedule(timeout, 15, TimeUnit.SECONDS);
        // periodically check for location so we can then do a more expensive
        // query with the geocoder service
        mFindLocation = executor.scheduleWithFixedDelay(check, 5, 1, TimeUnit.SECONDS);
    }

    private void geolocationStarted() {
        // Disabling the button keeps a second click from starting another thread and executor
        // while one lookup is running.
        mGeoLocation.setEnabled(false);
        mGeoProgress.setVisibility(View.VISIBLE);
        mGeoProgress.startAnimation(mRotateAnimation);
        // The field is cleared so an old value is not shown while the new one is found.
        mEditLocation.setText("");
    }

    private void geolocationStopped() {
        // Detaching the animation stops the rotation before the view is hidden.
        mGeoProgress.setAnimation(null);
        mGeoLocation.setEnabled(true);
        mGeoProgress.setVisibility(View.INVISIBLE);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each click is routed by view id; cancel closes the screen without saving.
            switch (view.getId()) {
                case R.id.profile_avatar:
                    AnalyticsManager.logUIEvent("edit avatar");
                    tryCapturingImage(1001);
                    break;
                case R.id.profile_cancel:
                    finish();
                    break;
                case R.id.profile_cover:
                    AnalyticsManager.logUIEvent("edit cover");
                    tryCapturingImage(1002);
                    break;
                case R.id.profile_geolocation:
                    findLocation();
                    break;
                case R.id.profile_save:
                    saveProfile();
                    break;
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * worker threads reach the views through it.
     */
    private Handler mResetLocationButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_RESET_LOC_BUTTON) {
                geolocationStopped();
                Bundle b = msg.getData();
                // composeAddress joins the address lines into the single string shown in the
                // location field.
                if (b != null) {
                    Address address = b.getParcelable(EXTRA_ADDRESS);
                    if (address != null) {
                        mEditLocation.setText(composeAddress(address));
                    }
                }
            } else if (msg.what == MESSAGE_NO_LOC_FOUND) {
                showNotification(new Notification(new Exception(getString(R.string.error_location_not_found))));
                geolocationStopped();
            }
        }
    };

    /**
     * Finishes on any message whatever its what value; the upload callbacks post to it with a
     * one-second delay after refreshing the current user.
     */
    private Handler mFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };

    /**
     * Runnable that looks up an address for the given coordinates with the
     * {@link android.location.Geocoder} service and reports the result to
     * the location button handler.
     */
    private class GeoLocationRunnable implements Runnable {

        private Geocoder mGeocoder;
        private double mLat, mLng;

        public GeoLocationRunnable(Context context, double lat, double lng) {
            // Built with the default locale, so address lines come back in the device's language.
            mGeocoder = new Geocoder(context, Locale.getDefault());
            mLat = lat;
            mLng = lng;
        }

        @Override
        public void run() {
            try {
                // Without a geocoder backend, isPresent is false and the lookup reports no
                // location.
                if (Geocoder.isPresent()) {
                    // Asks for at most one result; only the first entry is ever sent on.
                    List<Address> addresses = mGeocoder.getFromLocation(mLat, mLng, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Message message = mResetLocationButtonHandler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putParcelable(EXTRA_ADDRESS, addresses.get(0));
                        message.what = MESSAGE_RESET_LOC_BUTTON;
                        message.setData(b);
                        mResetLocationButtonHandler.sendMessage(message);
                    } else {
                        mResetLocationButtonHandler.sendEmptyMessage(MESSAGE_NO_LOC_FOUND);
                    }
                } else {
                    mResetLocationButtonHandler.sendEmptyMessage(MESSAGE_NO_LOC_FOUND);
                }
            } catch (IOException e) {
                // An I/O failure is reported as no location found.
                e.printStackTrace();
                mResetLocationButtonHandler.sendEmptyMessage(MESSAGE_NO_LOC_FOUND);
            }
        }
    }

    /**
     * Runs on its own thread and installs GPS and Network location listeners
     * to get a {@link android.location.Location} object.
     */
    private static class GeoLocateThread extends Thread {

        /**
         * The thread keeps only the LocationManager taken from the context, not the context
         * itself.
         */
        private LocationManager mLocationManager;
        private LocationListener gpsLocationListener;
        private LocationListener networkLocationListener;
        /**
         * Fine comes from GPS and coarse from the network provider; each is written by its
         * listener and read by the poll on an executor thread.
         */
        private Location mFineLocation, mCoarseLocation;
        /**
         * Set inside the synchronized block, so shutdownListeners either finds it and quits the
         * loop, or sets stopped before registration happens.
         */
        private Looper looper;
        /**
         * Set by shutdownListeners; run checks it under the same lock and skips registration if
         * shutdown came first.
         */
        private boolean stopped;

        public GeoLocateThread(Context context) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            networkLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mCoarseLocation = location;
                    // Each listener removes itself after its first fix, leaving at most one
                    // reading per provider.
                    mLocationManager.removeUpdates(this);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            gpsLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mFineLocation = location;
                    mLocationManager.removeUpdates(this);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }

        @Override
        public void run() {
            // The location manager delivers listener callbacks on the looper of the thread that
            // registers them, so this thread prepares its own looper before requesting updates and
            // then loops until shutdownListeners quits it.
            // Listeners shut down before this point are never registered.
            Looper.prepare();
            // Holding the lock over the stopped check and registration keeps shutdownListeners
            // from running between them.
            synchronized (this) {
                if (stopped) {
                    return;
                }
                // Zero minimum time and distance ask for updates as soon as the provider has any.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
                looper = Looper.myLooper();
            }
            // Blocks until shutdownListeners calls quit, after which run returns and the thread
            // ends.
            Looper.loop();
        }

        public boolean hasLocation() {
            // Either provider's fix is enough to end the polling.
            return mFineLocation != null || mCoarseLocation != null;
        }

        /**
         * Shares run's lock; it may be called by the poll, the timeout and onPause, and repeat
         * calls do no harm.
         */
        public synchronized void shutdownListeners() {
            stopped = true;
            if (looper != null) {
                looper.quit();
            }
            if (networkLocationListener != null) {
                mLocationManager.removeUpdates(networkLocationListener);
            }
            if (gpsLocationListener != null) {
                mLocationManager.removeUpdates(gpsLocationListener);
            }
        }

        public Location getLocation() {
            // GPS is preferred; the network fix is used only when GPS has none, and the result is
            // null when neither has arrived.
            return mFineLocation != null ? mFineLocation : mCoarseLocation;
        }
    }

    private String composeAddress(Address address) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 1) {
                sb.append(',');
            }
            String line = address.getAddressLine(i);
            if (line != null) sb.append(line);
        }
        return sb.toString();
    }

    private void closeKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The first-name field's window token names the whole window, so the keyboard is hidden
        // whichever field has focus.
        keyboard.hideSoftInputFromWindow(mEditFirstName.getWindowToken(), 0);
    }

    /**
     * Resolves the picked image's Uri, downsamples it, blocks more avatar clicks, shows the upload
     * overlay and starts the upload; progress drives mProgressBar and completion restores the
     * views.
     */
    @SuppressWarnings("all")
    private void onChooseAvatarComplete(Intent imageReturnedIntent) {
        Uri selectedImage = locateImageUri(imageReturnedIntent);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapUtils.downSampleBitmap(this, selectedImage);
        } catch (FileNotFoundException e) {
            // A missing file ends the method before any view changes, so nothing needs restoring.
            showNotification(new Notification(new Exception("Error Image file not found.")));
            e.printStackTrace();
            return;
        }
        // Blocks further avatar clicks so a second upload cannot start while this one runs.
        findViewById(R.id.profile_avatar).setClickable(false);
        findViewById(R.id.progress_uploading_layout).setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
        findViewById(R.id.progress_uploading).startAnimation(animation);
        mRenvetiaClient.uploadUserAvatar(
                bitmap,
                new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The button and the overlay come back whether or not the upload worked.
                        findViewById(R.id.profile_avatar).setClickable(true);
                        findViewById(R.id.progress_uploading_layout).setVisibility(View.GONE);
                        if (e != null) {
                            Log.e(TAG, "Exception: " + e);
                            showNotification(new Notification(e));
                        } else {
                            // The bar's maximum goes back to 100 after onProgress has resized it
                            // to the upload total.
                            mProgressBar.setMax(100);
                            if (e == null && result.has("id")) {
                                ((RenvetiaApp) getApplication()).getUserManager().getCurrentUser(new FutureCallback<User>() {
                                    @Override
                                    public void onCompleted(Exception e, User result) {
                                        // The screen closes one second after the user refresh
                                        // completes, whether or not that refresh failed.
                                        mFinishHandler.sendEmptyMessageDelayed(MESSAGE_RESET_LOC_BUTTON, 1000);
                                    }
                                });
                            } else if (e != null) {
                                showNotification(new Notification(e));
                            } else {
                                // A reply with no "id" field is reported as a generic upload error
                                // and the screen stays open.
                                showNotification(new Notification(new Exception(getString(R.string.error_upload_message))));
                            }
                        }
                    }
                },
                new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // The maximum follows the reported total, so 125000 of 250000 fills half
                        // the bar.
                        if (mProgressBar.getMax() != (int) total) {
                            mProgressBar.setMax((int) total);
                        }
                        mProgressBar.setProgress((int)downloaded);
                    }
                }, null);
    }

    /**
     * Same flow as onChooseAvatarComplete, using the cover view and uploadUserCover.
     */
    @SuppressWarnings("all")
    private void onChooseCoverComplete(Intent imageReturnedIntent) {
        Uri selectedImage = locateImageUri(imageReturnedIntent);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapUtils.downSampleBitmap(this, selectedImage);
        } catch (FileNotFoundException e) {
            showNotification(new Notification(new Exception("Error Image file not found.")));
            e.printStackTrace();
            return;
        }
        // Blocks further cover clicks so a second upload cannot start while this one runs.
        findViewById(R.id.profile_cover).setClickable(false);
        findViewById(R.id.progress_uploading_layout).setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
        findViewById(R.id.progress_uploading).startAnimation(animation);
        mRenvetiaClient.uploadUserCover(
                bitmap,
                new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The button and the overlay come back whether or not the upload worked.
                        findViewById(R.id.profile_cover).setClickable(true);
                        findViewById(R.id.progress_uploading_layout).setVisibility(View.GONE);
                        if (e != null) {
                            Log.e(TAG, "Exception: " + e);
                            showNotification(new Notification(e));
                        } else {
                            mProgressBar.setMax(100);
                            if (e == null && result.has("id")) {
                                ((RenvetiaApp) getApplication()).getUserManager().getCurrentUser(new FutureCallback<User>() {
                                    @Override
                                    public void onCompleted(Exception e, User result) {
                                        // The screen closes one second after the user refresh
                                        // completes, whether or not that refresh failed.
                                        mFinishHandler.sendEmptyMessageDelayed(MESSAGE_RESET_LOC_BUTTON, 1000);
                                    }
                                });
                            } else if (e != null) {
                                showNotification(new Notification(e));
                            } else {
                                // A reply with no "id" field is reported as a generic upload error
                                // and the screen stays open.
                                showNotification(new Notification(new Exception(getString(R.string.error_upload_message))));
                            }
                        }
                    }
                },
                new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // The maximum follows the reported total, so 125000 of 250000 fills half
                        // the bar.
                        if (mProgressBar.getMax() != (int) total) {
                            mProgressBar.setMax((int) total);
                        }
                        mProgressBar.setProgress((int) downloaded);
                    }
                }, null);
    }
}
