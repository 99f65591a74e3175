package com.renvetia.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lavenberg.animation.AnimationFactory;
import com.quadanor.api.FileSystemUtils;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.Util;
import com.renvetia.activity.GCM.GCMRegistrationActivity;
import com.renvetia.util.AnalyticsManager;
import com.renvetia.util.font.RobotoRegularTypefaceSpan;
import com.renvetia.widget.Notification;
import com.renvetia.widget.dialog.PhotoOptionsDialog;
import com.renvetia.widget.dialog.SignoutDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseActivity is the base activity holding common UI elements that are totally
 * independent of the actual contents of the activity.
 *
 */
public abstract class BaseActivity extends FragmentActivity  {

    private static final String TAG = "BaseActivity";

    /**
     * Request code for the permission dialog; it lets onRequestPermissionsResult tell camera and
     * storage results from other permission requests, which go to the superclass.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 322;

    public static final String SHOW_ONE_TIME_NOTIFICATION = "show_one_time_notification";
    public static final String ENABLE_PUSH_ON_FIRST_LOGIN = "push_enabled";

    /** Key for the URI of the image selected by the user. */
    public static final String EXTRA_SELECTED_IMAGE_URI = "EXTRA_SELECTED_IMAGE_URI";

    /** Key for the URI the camera app writes its picture to. */
    public static final String EXTRA_CAMERA_OUTPUT_FILE_URI = "EXTRA_CAMERA_OUTPUT_FILE_URI";

    /**
     * Takes boolean indicating whether the mSelectedImageUri is from the camera
     */
    private static final String EXTRA_IMAGE_IS_FROM_CAMERA = "EXTRA_IMAGE_IS_FROM_CAMERA";
    protected Uri mSelectedImageUri;

    protected Uri mCameraOutputFileUri;
    protected boolean mImageIsFromCamera;
    protected Thing mThing;

    protected String mScreenName = "Base Activity";

    private MenuItem mMenuItemSearch;
    private float mNoteAnimationDistance;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * -1 marks that no capture is waiting for a permission result.
     */
    private int lastRequestCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs inside super-class onCreate, so a subclass must set mScreenName in its field
        // initializer or constructor for its own name to be logged here.
        AnalyticsManager.logScreen(mScreenName);

        setTheme(R.style.Theme_Renvetia);

        if (savedInstanceState != null) {
            // Restored here so the capture state is present before onStart. mThing is restored
            // only in onRestoreInstanceState.
            mCameraOutputFileUri = savedInstanceState.getParcelable(EXTRA_CAMERA_OUTPUT_FILE_URI);
            mSelectedImageUri = savedInstanceState.getParcelable(EXTRA_SELECTED_IMAGE_URI);
            mImageIsFromCamera = savedInstanceState.getBoolean(EXTRA_IMAGE_IS_FROM_CAMERA);
        }

        mNoteAnimationDistance = Util.dpToPx(this, 48);

        ActionBar actionBar = getActionBar();
        actionBar.setIcon(R.drawable.ic_actionbar_logo);

        // LG devices on 4.1.2 get the plain title instead of the custom font span.
        if (Build.VERSION.RELEASE != null && Build.VERSION.RELEASE.startsWith("4.1.2") &&
                Build.BRAND != null && Build.BRAND.toLowerCase().equals("lge")) {
            actionBar.setTitle(getTitle());
        } else {
            SpannableString spannableTitle = new SpannableString(getTitle());
            spannableTitle.setSpan(new RobotoRegularTypefaceSpan(this), 0, spannableTitle.length(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setTitle(spannableTitle);
        }

        // change status bar color (API 21+ only)
        setStatusBarColor(R.color.renvetia_status_bar);

        // The editor is created once here and reused for the lifetime of the activity.
        prefs = getApplicationContext().getSharedPreferences("com.renvetia.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Disable Flurry's automatic capture of uncaught exceptions.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        // Sessions are opened in onStart and closed in onStop, so each visible period of an
        // activity is one session.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    protected void setStatusBarColor(int colorResId) {

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            // On API 21+ the window must draw the system bar backgrounds and must not be
            // translucent for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(colorResId));
        }
    }

    /**
     * Shows an in-app notification banner that slides in from the top,
     * stays for a few seconds and slides out again. Tapping it dismisses it.
     */
    public void showNotification(final Notification note) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View notificationView = inflater.inflate(R.layout.view_notification, null);

        ImageView avatar = (ImageView) notificationView.findViewById(R.id.personImageView);
        TextView line1 = (TextView) notificationView.findViewById(R.id.textView1);
        TextView line2 = (TextView) notificationView.findViewById(R.id.textView2);

        line1.setText(note.getLine1());
        if (note.getLine2() == null || note.getLine2().length() == 0) {
            line2.setVisibility(View.GONE);
        } else {
            line2.setText(note.getLine2());
        }

        if (note.getStyle() == Notification.Style.ERROR) {
            avatar.setVisibility(View.GONE);
            notificationView.setBackgroundColor(0xFFCC0000);
        } else if (note.getStyle() == Notification.Style.COLLECT
                || note.getStyle() == Notification.Style.UNCOLLECT) {
            avatar.setVisibility(View.GONE);
            notificationView.setBackgroundColor(0xFF292929);
        } else if (note.getStyle() == Notification.Style.CHANGE_COLLECTION
                || note.getStyle() == Notification.Style.CREATE_COLLECTION) {
            avatar.setVisibility(View.GONE);
            notificationView.setBackgroundColor(0xFF292929);
        } else if (note.getStyle() == Notification.Style.MESSAGE) {
            avatar.setVisibility(View.GONE);
            notificationView.setBackgroundColor(0xFF292929);
        } else {
            // Get users thumbnail here
            Bitmap bitmap = ((RenvetiaApp) getApplication()).getUserManager().getUserThumbnail();
            avatar.setImageBitmap(bitmap);
            notificationView.setBackgroundColor(0xFF292929);
        }

        addContentView(notificationView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Slide-in starts 48 dp above its resting spot (converted to pixels in onCreate) and drops
        // into place over 300 ms.
        ObjectAnimator slideIn = AnimationFactory.translateY(notificationView, -mNoteAnimationDistance, 0);
        slideIn.setDuration(300);

        // A translation from 0 to 0 moves nothing, so this 5000 ms animator only holds the banner
        // in view; with the 300 ms slide-in, the slide-out starts about 5.3 s after the banner
        // appears.
        ObjectAnimator slideOut = AnimationFactory.translateY(notificationView, 0, 0);
        slideOut.setDuration(5000);

        AnimatorSet set = new AnimatorSet();
        set.play(slideIn).before(slideOut);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Built here rather than chained in the set so the slide-out only starts after the
                // hold; it moves the banner back up by the same distance it came in.
                ObjectAnimator slideOut = AnimationFactory.translateY(notificationView, 0, -mNoteAnimationDistance);
                slideOut.setDuration(300);
                slideOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Detach the banner once it has slid out
                        if (notificationView.getParent() != null) {
                            ((ViewGroup) notificationView.getParent()).removeView(notificationView);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                slideOut.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        set.start();

        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (note.getStyle() == Notification.Style.COLLECT) {
                    Intent intent = new Intent(BaseActivity.this, ChangeThingCollectionActivity.class);
                    intent.putExtra("com.renvetia.EXTRA_THING", note.getThing());
                    // Request code 3000 is the result code that ChangeThingCollectionActivity
                    // replies to; only COLLECT banners open it, and every style is dismissed on
                    // tap.
                    startActivityForResult(intent, 3000);
                }

                // A tap can come while the AnimatorSet is still running, so the set's own
                // slide-out may run later too. The getParent() check in both end listeners makes
                // the second removal a no-op.
                ObjectAnimator slideOut = AnimationFactory.translateY(view, 0, -mNoteAnimationDistance);
                slideOut.setDuration(300);
                slideOut.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Detach the banner once it has slid out
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                slideOut.start();
            }
        });
    }


    /**
     * Stores whether the one-time notification should be shown and, the first
     * time this runs, switches push notifications on.
     */
    protected void showOneTimeNotification(Boolean enable) {

        // Same preferences file as the one opened in onCreate, so both see the same values.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.renvetia.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(SHOW_ONE_TIME_NOTIFICATION, enable).apply();

        // Only done once: turn on the push notification setting
        if (prefs.getBoolean(ENABLE_PUSH_ON_FIRST_LOGIN, true)) {
            editor.putBoolean("pref_key_push_notification", true).apply();
            editor.putBoolean("enable_in_settings", true).apply();
            editor.putBoolean(ENABLE_PUSH_ON_FIRST_LOGIN, false).apply();
        }
    }

    /**
     * Registers the device with the GCM server.
     */
    protected void registerDeviceWithGcm() {
        new GCMRegistrationActivity(getApplicationContext(), ((RenvetiaApp) getApplication()).getUserManager())
                .handleRegistration();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mSelectedImageUri != null) {
            outState.putParcelable(EXTRA_SELECTED_IMAGE_URI, mSelectedImageUri);
        }

        if (mCameraOutputFileUri != null) {
            outState.putParcelable(EXTRA_CAMERA_OUTPUT_FILE_URI, mCameraOutputFileUri);
        }

        // Saved unconditionally; an absent key reads back as false in onCreate.
        outState.putBoolean(EXTRA_IMAGE_IS_FROM_CAMERA, mImageIsFromCamera);

        if (mThing != null)
            outState.putParcelable("com.renvetia.EXTRA_THING", mThing);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Each value is overwritten only if it was saved, so a null field is not stored and a
        // restore never clears a value set since onCreate.
        if (savedInstanceState.containsKey(EXTRA_SELECTED_IMAGE_URI))
            mSelectedImageUri = savedInstanceState.getParcelable(EXTRA_SELECTED_IMAGE_URI);

        if (savedInstanceState.containsKey(EXTRA_CAMERA_OUTPUT_FILE_URI))
            mCameraOutputFileUri = savedInstanceState.getParcelable(EXTRA_CAMERA_OUTPUT_FILE_URI);

        if (savedInstanceState.containsKey("com.renvetia.EXTRA_THING"))
            mThing = savedInstanceState.getParcelable("com.renvetia.EXTRA_THING");
    }

    /**
     * This method checks the camera permissions for devices running Marshmallow and higher.
     * @param requestCode Request code identifying the requested Intent.
     * @param saveToGallery Whether the photo has to be saved to the gallery.
     * @return True if all permissions are granted.
     */
    private boolean checkCameraPermissions(final int requestCode, final boolean saveToGallery) {

        // There's no need to check permissions for devices running anything below Marshmallow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        // Check for external storage permissions if a photo has to be saved  to the gallery.
        // This property is set from the user settings.
        boolean storagePermissionsGranted = !saveToGallery
                || (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // Check for camera usage permissions.
        boolean cameraPermissionGranted = (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);

        // lastRequestCode is set on both paths: cleared when the capture can proceed now, kept
        // when a request is needed, so onRequestPermissionsResult can resume the same capture.
        boolean allPermissionsGranted = storagePermissionsGranted && cameraPermissionGranted;
        if (allPermissionsGranted) {
            lastRequestCode = -1;
        } else {
            // Save the last request code to continue after all permissions have been granted.
            lastRequestCode = requestCode;
            requestCameraPermissions(storagePermissionsGranted, cameraPermissionGranted);
        }

        // This returns true only if all permissions have already been granted.
        return allPermissionsGranted;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermissions(final boolean storagePermissionsGranted,
                                          final boolean cameraPermissionGranted) {

        // All permissions correctly granted - no need to go on.
        if (storagePermissionsGranted && cameraPermissionGranted)
            return;

        // Show notification if the user has to grant rights which were previously denied.
        if (!storagePermissionsGranted
                && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showNotification(new Notification(
                    getString(R.string.error_permission_external_storage)));
        } else if (!cameraPermissionGranted
                && shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

            showNotification(new Notification(
                    getString(R.string.error_permission_camera)));
        }

        // Only the permissions still missing are requested, so the result array holds one or
        // two entries.
        ArrayList<String> permissionList = new ArrayList<>(2);
        if (!storagePermissionsGranted)
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!cameraPermissionGranted)
            permissionList.add(Manifest.permission.CAMERA);

        String[] permissions = new String[permissionList.size()];
        permissionList.toArray(permissions);

        requestPermissions(permissions, CAMERA_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (areAllPermissionsGranted(grantResults)) {

            // -1 means no capture is pending, for example after the permissions were already
            // granted when checkCameraPermissions ran.
            if (lastRequestCode != -1)
                tryCapturingImage(lastRequestCode);
        }
    }

    /**
     * Checks whether the given grantResults array represents an approved request to use
     * the camera and the external storage.
     * @param grantResults Grant results from onRequestPermissionsResult
     * @return True if all permissions have been granted.
     */
    protected boolean areAllPermissionsGranted(int[] grantResults) {

        // An empty array, as delivered when the permission dialog is interrupted, counts as
        // granted; tryCapturingImage re-checks the real permissions, so nothing starts without
        // them.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a chooser Intent for picking an image from the gallery, with the
     * available camera apps added as initial options when a camera output
     * URI could be created.
     * @param requestCode Request code identifying the Intent.
     * @return The chooser Intent, or null if the required permissions are not granted yet.
     */
    @Nullable
    public Intent getImageCaptureIntent(int requestCode) {

        boolean saveToGallery = ((RenvetiaApp) getApplication()).getUserManager().isSaveToGalleryEnabled();

        // Also return if the result is false, because the actions to request the
        // required permissions are handled inside checkCameraPermissions.
        if (!checkCameraPermissions(requestCode, saveToGallery))
            return null;

        // Assigned before the chooser is shown because the camera app writes its picture here and
        // returns no URI; locateImageUri reads it back when the result arrives.
        mCameraOutputFileUri = getCameraOutputUri(saveToGallery);

        Intent captureChooserIntent = Intent.createChooser(createGalleryIntent(),
                getString(R.string.open_image_chooser_title));
        // Without an output URI the camera entries are left out and the chooser offers only the
        // gallery pickers.
        if (mCameraOutputFileUri != null) {
            List<Intent> cameraIntentList = createCameraIntents(mCameraOutputFileUri);
            captureChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntentList.toArray(
                    new Parcelable[] {}));
        }

        return captureChooserIntent;
    }

    /**
     * Starts the image capture chooser if the required permissions are granted.
     * @param requestCode Request code identifying the Intent.
     */
    protected void tryCapturingImage(int requestCode) {
        Intent intent = getImageCaptureIntent(requestCode);
        if (intent != null)
            startActivityForResult(intent, requestCode);
    }

    /**
     * This method assumes the required camera permissions have already been checked.
     * @param saveToPublicPictures Whether the picture goes to the public gallery.
     * @return URI for the camera output file, or null if it could not be created.
     */
    private Uri getCameraOutputUri(boolean saveToPublicPictures) {

        // A null album name is passed when the picture is not saved to the public gallery.
        String albumName = saveToPublicPictures ? getString(R.string.app_name) : null;
        try {
            return FileSystemUtils.getImageUri(this, saveToPublicPictures, albumName);
        } catch (Exception e) {
            // Any failure to create the file is reported as a banner and turned into a null
            // return.
            showNotification(new Notification(e));
        }

        return null;
    }

    private Intent createGalleryIntent() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        return photoPickerIntent;
    }

    private List<Intent> createCameraIntents(Uri cameraOutputUri) {
        List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(
                captureIntent, 0);

        for (ResolveInfo res : listCam) {
            // One explicit Intent per camera activity makes each app a separate chooser entry.
            // Each carries EXTRA_OUTPUT so the picture lands at the same URI whichever app is
            // chosen. The list is empty when no camera app is installed.
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName,
                    res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            cameraIntents.add(intent);
        }

        return cameraIntents;
    }

    public Uri locateImageUri(Intent data) {

        // A null Intent or null data is taken as a camera result, since the camera wrote to
        // mCameraOutputFileUri instead of returning data.
        if (data == null || data.getData() == null) {
            // No data returned: the image was written to mCameraOutputFileUri by the camera.
            mImageIsFromCamera = true;
        } else {
            String action = data.getAction();
            if (action == null) {
                mImageIsFromCamera = false;
            } else {
                mImageIsFromCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }
        }

        // If action is ACTION_IMAGE_CAPTURE, then the image is on disk
        // and we can get the URI that points to it from mCameraOutputFileUri
        if (mImageIsFromCamera) {
            // If mCameraOutputFileUri was never set or was already consumed, this yields null.
            mSelectedImageUri = mCameraOutputFileUri;
        } else {
            mSelectedImageUri = (data == null) ? null : data.getData();
        }

        // Once we've used the URI to point to the image,
        // we clear it so we won't erroneously attempt to refer to it again.
        mCameraOutputFileUri = null;

        return mSelectedImageUri;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mMenuItemSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) mMenuItemSearch.getActionView();
        // The font tag colours the hint white.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getString(R.string.search_hint) + "</font>"));

        // Formats the Search Hint Widget.
        try {
            // getIdentifier returns 0 when the platform has no search_plate view, and the lookup
            // then yields null. The resulting exception is caught, so the hint keeps the default
            // background.
            int searchPlateId = getResources().getIdentifier("android:id/search_plate", null, null);
            View searchPlate = searchView.findViewById(searchPlateId);
            ((ViewGroup) searchPlate).setBackgroundResource(R.drawable.textfield_search_light);

        } catch (Exception e) {
            // The search plate may be missing; keep the default background.
        }


        // Ties the SearchView to this activity's searchable configuration so submitted queries go
        // through the search manager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    public boolean onSearchRequested() {
        // open search widget
        return super.onSearchRequested();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_search:
                // search
                AnalyticsManager.logUIEvent("search");
                break;
            case R.id.action_camera:
                AnalyticsManager.logUIEvent("photo options");

                // Displays options
                PhotoOptionsDialog optionsDialog = new PhotoOptionsDialog();
                optionsDialog.show(getSupportFragmentManager(), "PhotoOptionsDialog");
                return true;
            case R.id.action_about:
                AnalyticsManager.logUIEvent("about");
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.action_settings:
                AnalyticsManager.logUIEvent("settings");
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_profile:
                AnalyticsManager.logUIEvent("my profile");

                Intent intent = new Intent("com.renvetia.action.USER_DETAIL");
                // "me" is the username value sent to the user detail screen for the signed-in
                // user's own profile.
                intent.putExtra("com.renvetia.EXTRA_USERNAME", "me");
                startActivity(intent);
                return true;
            case R.id.action_edit_profile:
                startActivity(new Intent("com.renvetia.action.ACTION_PROFILE_EDIT"));
                return true;
            case R.id.action_signout:
                AnalyticsManager.logUIEvent("signout");

                SignoutDialog dialog = new SignoutDialog();
                dialog.show(getSupportFragmentManager(), SignoutDialog.TAG);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only from the search case.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The steps are platform fragments, whose back stack support-v4 does not pop.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }

        // Logged after super.onBackPressed, so it is recorded even when going back finishes the
        // activity.
        AnalyticsManager.logScreen("dismiss " + mScreenName);
    }
}
