/*
 * Previews and uploads an image for a Thing through the API client's uploadMadeOne. onCreate reads
 * the image URI and the Thing from the launching intent, downsamples the image for the preview
 * card, and fills in the name, the signed-in user as creator and the current time. Tapping share
 * uploads that bitmap while showing a spinner and feeding upload progress to a progress bar. A
 * reply holding an id opens the confirmation screen and finishes with RESULT_OK; on errors the
 * button is enabled again and a notification is shown.
 */
package com.renvetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;
import com.quadanor.api.BitmapUtils;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.widget.Notification;

import java.io.FileNotFoundException;

@Deprecated
public class PostThingActivity extends BaseActivity {

    private static final String TAG = PostThingActivity.class.getSimpleName();

    /**
     * Taken from the launching intent and used without a null check, so callers must supply it.
     */
    private Thing mThing;

    private ImageView mImageView;

    private RenvetiaClient mRenvetiaClient;
    private UserManager mUserManager;
    /**
     * Updated by the upload's progress callback.
     */
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Post Item Screen";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_thing);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        Uri fileUri = intent.getParcelableExtra("com.renvetia.EXTRA_IMAGE_FILE_URI");
        mThing = intent.getParcelableExtra("com.renvetia.EXTRA_THING");

        Bitmap bitmap;

        // If the file can't be opened, the preview stays empty and a null bitmap is later handed
        // to the upload.
        try {
            bitmap = BitmapUtils.downSampleBitmap(this, fileUri);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception " + e);
            showNotification(new Notification(e));
            bitmap = null;
        }

        mImageView = (ImageView) findViewById(R.id.thingImageView);
        mImageView.setImageBitmap(bitmap);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);

        mRenvetiaClient = ((RenvetiaApp) getApplication()).getApiClient();
        mUserManager = ((RenvetiaApp) getApplication()).getUserManager();

        //set the information in the cardview appropriately
        TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setText(mThing.getName());
        TextView creatorTextView = (TextView) findViewById(R.id.designedByTextView);
        creatorTextView.setText("Created by " + mUserManager.getUsername());
        TextView timeTextView = (TextView) findViewById(R.id.timeTextView);
        // The current time relative to now, so the card reads as posted at this moment.
        timeTextView.setText(android.text.format.DateUtils.getRelativeTimeSpanString(System.currentTimeMillis()));

        // bitmap is assigned in two branches, so a final copy is needed for the anonymous listener
        // to capture it.
        final Bitmap uploadBitmap = bitmap;
        findViewById(R.id.thing_share).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled until the callback runs so a second tap can't start another
                        // upload; both callback paths enable it again.
                        findViewById(R.id.thing_share).setClickable(false);
                        findViewById(R.id.progress_uploading_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_uploading).startAnimation(
                                AnimationUtils.loadAnimation(PostThingActivity.this, R.anim.progress_rotate));
                        // The completion callback handles the reply and the progress callback
                        // moves the bar as bytes are reported.
                        mRenvetiaClient.uploadMadeOne(mThing, uploadBitmap,
                                new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        // On failure the spinner is hidden and the error shown,
                                        // leaving the activity open for another try.
                                        if (e != null) {
                                            Log.e(TAG, "Exception: " + e);
                                            findViewById(R.id.thing_share).setClickable(true);
                                            findViewById(R.id.progress_uploading_layout).setVisibility(View.GONE);
                                            showNotification(new Notification(e));
                                            return;
                                        }

                                        findViewById(R.id.thing_share).setClickable(true);
                                        findViewById(R.id.progress_uploading_layout).setVisibility(View.GONE);
                                        mProgressBar.setMax(100);

                                        // Success needs an id in the reply; the Thing is passed on
                                        // so the confirmation screen can build its share text. A
                                        // reply without an id shows the generic upload error
                                        // message.
                                        if ((e == null) && (result.has("id"))) {
                                            final Intent intent = new Intent(PostThingActivity.this,
                                                    PostThingConfirmationActivity.class);
                                            intent.putExtra("com.renvetia.EXTRA_THING", mThing);
                                            startActivity(intent);
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        } else if (e != null) {
                                            showNotification(new Notification(e));
                                        } else {
                                            Exception error = new Exception(getString(R.string.error_upload_message));
                                            showNotification(new Notification(error));
                                        }
                                    }
                                },
                                new ProgressCallback() {
                                    @Override
                                    public void onProgress(long downloaded, long total) {
                                        // The maximum follows the reported total, and both values
                                        // are cast to int. Example: total 2000000 with 500000 sent
                                        // fills a quarter of the bar.
                                        if (mProgressBar.getMax() != total) {
                                            mProgressBar.setMax((int) total);
                                        }
                                        mProgressBar.setProgress((int) downloaded);
                                    }
                                }, null);
                    }
                }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the minimal menu resource.
        getMenuInflater().inflate(R.menu.minimal, menu);
        return true;
    }
}
