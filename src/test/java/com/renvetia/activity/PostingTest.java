/*
 * Robolectric tests that walk the posting and profile screens from start to finish against the
 * fake server in the testing Server helper. Each test launches an activity and takes the intent it
 * starts next. It launches that intent as the next screen and hands results back with
 * receiveResult, because nothing routes them between activities here. At the end it reads what the
 * server stored through the API client. The private helpers build DragEvents by reflection and
 * push them into the photo strip and the images widget. This mimics a finger reordering, featuring
 * or deleting photos without real touch input. setUp signs in before every test, so each flow
 * starts with a session.
 */
package com.renvetia.activity;

import static com.renvetia.testing.Screens.grantPermissions;
import static com.renvetia.testing.Screens.items;
import static com.renvetia.testing.Screens.launch;
import static com.renvetia.testing.Screens.latestDialog;
import static com.renvetia.testing.Screens.onScreen;
import static com.renvetia.testing.Screens.pickPhoto;
import static com.renvetia.testing.Screens.picked;
import static com.renvetia.testing.Screens.settle;
import static com.renvetia.testing.Screens.tap;
import static com.renvetia.testing.Server.app;
import static com.renvetia.testing.Server.await;
import static com.renvetia.testing.Server.idleUntil;
import static com.renvetia.testing.Server.thing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.EditImageHolder;
import com.quadanor.api.model.ImageHolder;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.testing.FixedGeocoder;
import com.renvetia.testing.Server;
import com.renvetia.widget.EditThingImagesWidget;
import com.renvetia.widget.EditThingScrollViewContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    /**
     * API client of the signed-in app, used only to read back what the screens stored.
     */
    private RenvetiaClient client;

    @Before
    public void setUp() throws Exception {
        // Signing in comes first so the client fetched next belongs to the app's signed-in state.
        Server.signedIn();
        client = app().getApiClient();
    }

    /**
     * DragEvent has no public way to set these values, so an event is taken from the static obtain
     * method and its private action, x and clip description are written directly. The clip label
     * carries the dragged photo's tag or drag-and-drop id, the only value here that names which
     * photo moves.
     */
    private static DragEvent drag(int action, float x, String label) {
        DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mX", x);
        ReflectionHelpers.setField(event, "mClipDescription", new ClipDescription(label, new String[] {"text/plain"}));
        return event;
    }

    private static View.OnDragListener dragListener(View view) {
        // View keeps the listener set through setOnDragListener inside its private listener-info
        // object and offers no getter, so both fields are read by reflection.
        Object info = ReflectionHelpers.getField(view, "mListenerInfo");
        return ReflectionHelpers.getField(info, "mOnDragListener");
    }

    /** Long-press drags the strip's last photo to the front, as a finger would. */
    private static void moveLastToFront(EditThingScrollViewContainer strip) {
        // The sequence is started, location, ended. Started and ended are sent at x 0. Only the
        // location event is placed, one pixel inside the first child's left edge, so the point
        // falls within the first photo rather than on its border.
        View last = strip.getChildAt(strip.getChildCount() - 1);
        String label = last.getTag().toString();
        strip.onDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, label));
        View first = strip.getChildAt(0);
        strip.onDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, first.getLeft() + 1, label));
        strip.onDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 0, label));
    }

    /** Drags the photo out of the strip onto the featured image. */
    private static void feature(EditThingImagesWidget widget, EditThingScrollViewContainer strip, EditImageHolder photo) {
        // The strip's own listener first sees the photo leave the strip. Only then is the drop
        // sent to the widget, which mirrors the order a real drag produces.
        dragListener(strip).onDrag(strip, drag(DragEvent.ACTION_DRAG_EXITED, 0, photo.getDragAndDropId()));
        widget.onDragEvent(drag(DragEvent.ACTION_DROP, 0, photo.getDragAndDropId()));
    }

    /** Drags the photo out of the whole widget and lets go: the delete prompt. */
    private static void dragOut(EditThingImagesWidget widget, EditThingScrollViewContainer strip, EditImageHolder photo) {
        // The widget sees the photo leave the whole area. The strip then sees the drag end with no
        // drop, which is the case the tests expect to raise the delete confirmation.
        widget.onDragEvent(drag(DragEvent.ACTION_DRAG_EXITED, 0, photo.getDragAndDropId()));
        dragListener(strip).onDrag(strip, drag(DragEvent.ACTION_DRAG_ENDED, 0, photo.getDragAndDropId()));
    }


    @Test
    public void cameraItemOffersPostingAMadeOneOrUpdatingAThing() {
        MainActivity main = launch(MainActivity.class, new Intent());
        // Runs the camera menu item once per dialog option. Option 0 must start
        // ThingCopyChooserActivity, and option 1 must start ThingEditChooserActivity.
        for (int option = 0; option < 2; option++) {
            shadowOf(main).clickMenuItem(R.id.action_camera);
            AlertDialog dialog = (AlertDialog) latestDialog();
            dialog.getListView().performItemClick(null, option, 0);
            idleUntil(() -> true);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(option == 0 ? ThingCopyChooserActivity.class.getName() : ThingEditChooserActivity.class.getName(),
                    next.getComponent().getClassName());
        }
    }

    @Test
    public void postAMadeCopyWithOrderedFeaturedCroppedPhotos() throws Exception {
        // The full copy flow: pick a favourite thing and clear the camera permission. Capture a
        // photo and add three more. Crop one, reorder, feature, delete one and post. Then check
        // the server and the share intent.
        ThingCopyChooserActivity chooser = launch(ThingCopyChooserActivity.class, new Intent());
        ((ViewGroup) onScreen(chooser, R.id.tabLayout).get(0)).getChildAt(0).performClick();
        ViewPager pager = (ViewPager) chooser.findViewById(R.id.viewPager);
        // Waits for the first tab's page and for its list of two entries before clicking, since
        // the pager and list fill in asynchronously.
        idleUntil(() -> pager.getCurrentItem() == 0);
        settle(pager);
        idleUntil(() -> !onScreen(chooser, R.id.listView).isEmpty() && items((ListView) onScreen(chooser, R.id.listView).get(0)).getCount() == 2);
        ((ListView) onScreen(chooser, R.id.listView).get(0)).performItemClick(null, 1, 0); // Favorites
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        ThingListActivity favorites = launch(ThingListActivity.class, pick.intent);
        // The list was started for a result but launched by hand, so the caller is set explicitly.
        // After that, its finish records a result code and intent that can be passed back to the
        // chooser.
        shadowOf(favorites).setCallingActivity(chooser.getComponentName());
        idleUntil(() -> !onScreen(favorites, R.id.listView).isEmpty() && items((ListView) onScreen(favorites, R.id.listView).get(0)).getCount() == 1);
        ((ListView) onScreen(favorites, R.id.listView).get(0)).performItemClick(null, 0, 0);
        assertTrue(favorites.isFinishing());
        shadowOf(chooser).receiveResult(pick.intent, shadowOf(favorites).getResultCode(), shadowOf(favorites).getResultIntent());

        // No camera permission yet: BaseActivity asks, and the capture goes on once it is given.
        assertEquals(Manifest.permission.CAMERA, shadowOf(chooser).getLastRequestedPermission().requestedPermissions[0]);
        // Denied once, the next try shows why and asks again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Under Robolectric the permission request is itself an activity for result. It is
        // answered with a denial in the platform's permission-result extras. Together with the
        // rationale flag set above, this sends the next attempt down the explain-and-ask-again
        // path.
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED}));
        // Retries the capture directly after the denial. grantPermissions then grants the new
        // request, and pickPhoto supplies the image the capture returns.
        chooser.tryCapturingImage(2001);
        grantPermissions(chooser);
        pickPhoto(chooser);
        Intent edit = shadowOf(chooser).getNextStartedActivity();
        // The editor intent must mark a new copy and carry the thing picked from favourites.
        assertTrue(edit.getBooleanExtra("com.renvetia.EXTRA_IS_NEW_THING_COPY", false));
        assertEquals("Tiny Robot", ((Thing) edit.getParcelableExtra("com.renvetia.EXTRA_THING")).getName());

        EditThingActivity editor = launch(EditThingActivity.class, edit);
        EditThingImagesWidget widget = (EditThingImagesWidget) editor.findViewById(R.id.widget_edit_thing_images);
        EditThingScrollViewContainer strip = (EditThingScrollViewContainer) editor.findViewById(R.id.edit_thing_scrollview_container);
        for (int i = 0; i < 3; i++) {
            tap(editor, R.id.edit_thing_add_photo);
            pickPhoto(editor);
        }
        // One captured photo plus three added ones gives four holders.
        assertEquals(4, widget.getImageHolders().size());

        // Crop the first one.
        EditImageHolder cropped = widget.getImageHolders().get(0);
        // Tapping a photo in the strip asks for a crop. The intent is resolved through the package
        // manager to prove it reaches ImageCropActivity.
        strip.getChildAt(0).performClick();
        ShadowActivity.IntentForResult cropRequest = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), app().getPackageManager().resolveActivity(cropRequest.intent, 0).activityInfo.name);
        ImageCropActivity crop = launch(ImageCropActivity.class, cropRequest.intent);
        // A photo not cropped yet fills the frame.
        ImageView frame = (ImageView) crop.findViewById(R.id.imageview);
        // The drawable's bounds are mapped through the image matrix into view coordinates. The
        // shown area must cover the whole frame within one pixel of rounding, and a width above 0
        // proves the view was laid out.
        RectF shown = new RectF(frame.getDrawable().getBounds());
        frame.getImageMatrix().mapRect(shown);
        assertTrue(frame.getWidth() > 0 && shown.width() >= frame.getWidth() - 1 && shown.height() >= frame.getHeight() - 1);
        shadowOf(crop).clickMenuItem(R.id.action_save);
        idleUntil(crop::isFinishing);
        shadowOf(editor).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // After the crop result is handed back, the first holder carries a cropped Uri.
        assertNotNull(widget.getImageHolders().get(0).getCroppedUri());

        // Reorder and feature: the last photo to the front, the cropped one, now second, featured.
        EditImageHolder last = widget.getImageHolders().get(3);
        // With holders A (cropped), B, C and D, moving D to the front gives D, A, B, C. That puts
        // the cropped A at index 1, which is then featured.
        moveLastToFront(strip);
        assertEquals(last.getDragAndDropId(), widget.getImageHolders().get(0).getDragAndDropId());
        EditImageHolder featured = widget.getImageHolders().get(1);
        assertEquals(cropped.getDragAndDropId(), featured.getDragAndDropId());
        feature(widget, strip, featured);

        // Delete the last one: drag it out, confirm. The featured one stays featured.
        EditImageHolder unwanted = widget.getImageHolders().get(3);
        dragOut(widget, strip, unwanted);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> widget.getImageHolders().size() == 3);
        // A new layout size, as when the keyboard shows, keeps the strip as it is.
        widget.layout(widget.getLeft(), widget.getTop(), widget.getRight(), widget.getBottom() - 1);
        assertEquals(3, widget.getImageHolders().size());
        assertEquals(last.getDragAndDropId(), widget.getImageHolders().get(0).getDragAndDropId());

        ((EditText) editor.findViewById(R.id.widget_edit_thing_edittext)).setText("Printed in PETG.");
        tap(editor, R.id.widget_order_images_upload);
        // Uploading finishes the editor, and the confirmation screen's intent carries the posted
        // copy.
        idleUntil(editor::isFinishing);
        Intent confirmation = shadowOf(editor).getNextStartedActivity();
        ThingCopy posted = confirmation.getParcelableExtra("com.renvetia.EXTRA_THING");

        // await turns the callback-based client calls into blocking values, so the test reads the
        // copy just as the server stored it.
        ThingCopy make = await((FutureCallback<ThingCopy> cb) -> client.getThingCopy(posted.getId(), cb)).value;
        assertEquals("ada", make.getMaker().getName());
        assertEquals("Tiny Robot", make.getThing().getName());
        assertEquals("Printed in PETG.", make.getDescription());
        List<ImageHolder> images = await((FutureCallback<List<ImageHolder>> cb) -> client.getThingImages(make, cb)).value;
        assertEquals(3, images.size());
        // Three images remain, and the featured one is stored second, matching A's place in D, A,
        // B.
        assertEquals(images.get(1).getId(), make.getImageHolder().getId());

        PostThingConfirmationActivity done = launch(PostThingConfirmationActivity.class, confirmation);
        tap(done, R.id.shareButton);
        // Sharing starts a chooser that wraps the real send intent. Its text must end with the web
        // link built from the copy's id.
        Intent send = shadowOf(done).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.renvetia.com/make:" + make.getId()));
        tap(done, R.id.continueButton);
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedCopyCreationUploadsNothingElse() throws Exception {
        // A thing id the fake server is not expected to hold, so creating the copy fails.
        Thing missing = new Thing();
        missing.setId(999999);
        Intent edit = new Intent(app(), EditThingActivity.class)
                .putExtra("com.renvetia.EXTRA_IS_NEW_THING_COPY", true)
                .putExtra("com.renvetia.EXTRA_THING", missing)
                .putExtra("com.renvetia.EXTRA_IMAGE_FILE_URI", picked().getData());
        // Camera access is granted up front, so this flow meets no permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        EditThingActivity editor = launch(EditThingActivity.class, edit);
        tap(editor, R.id.edit_thing_add_photo);
        pickPhoto(editor);
        tap(editor, R.id.widget_order_images_upload);
        // The editor is known to be done once the upload progress hides. It must stay open, and
        // the listed thing still has just one image on the server.
        idleUntil(() -> editor.findViewById(R.id.progress_uploading_layout).getVisibility() == View.GONE);
        assertFalse(editor.isFinishing());
        assertEquals(1, await((FutureCallback<List<ImageHolder>> cb) -> client.getThingImages(thing("Tiny Robot"), cb)).value.size());
    }

    @Test
    public void updateAThingsPhotosAndDescription() throws Exception {
        ThingEditChooserActivity chooser = launch(ThingEditChooserActivity.class, new Intent());
        idleUntil(() -> !onScreen(chooser, R.id.listView).isEmpty() && items((ListView) onScreen(chooser, R.id.listView).get(0)).getCount() == 2);
        ListView designs = (ListView) onScreen(chooser, R.id.listView).get(0);
        // List positions passed to performItemClick count header rows, so the header count is
        // added to the adapter index of the thing being edited.
        for (int i = 0; i < items(designs).getCount(); i++) {
            if (((Thing) items(designs).getItem(i)).getName().equals("Gear Set")) {
                designs.performItemClick(null, i + designs.getHeaderViewsCount(), 0);
            }
        }
        Intent edit = shadowOf(chooser).getNextStartedActivity();
        // The default is true, so a missing extra also fails. An update must say explicitly that
        // it is not a new copy.
        assertFalse(edit.getBooleanExtra("com.renvetia.EXTRA_IS_NEW_THING_COPY", true));
        EditThingActivity editor = launch(EditThingActivity.class, edit);
        EditThingImagesWidget widget = (EditThingImagesWidget) editor.findViewById(R.id.widget_edit_thing_images);
        EditThingScrollViewContainer strip = (EditThingScrollViewContainer) editor.findViewById(R.id.edit_thing_scrollview_container);
        // The existing photo and description load from the server, so the test waits for the
        // single holder first.
        idleUntil(() -> widget.getImageHolders().size() == 1);
        assertEquals("Interlocking gears.", ((EditText) editor.findViewById(R.id.widget_edit_thing_edittext)).getText().toString());
        long oldImage = widget.getImageHolders().get(0).getId();

        // The first pick meets the permission prompt and comes back to the photo strip.
        tap(editor, R.id.edit_thing_add_photo);
        grantPermissions(editor);
        pickPhoto(editor);
        idleUntil(() -> widget.getImageHolders().size() == 2);
        tap(editor, R.id.edit_thing_add_photo);
        pickPhoto(editor);
        // Holders are old, new1, new2. Deleting index 2 and moving the last to the front gives
        // new1, old, and the old photo at index 1 is featured.
        dragOut(widget, strip, widget.getImageHolders().get(2));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> widget.getImageHolders().size() == 2);
        moveLastToFront(strip);
        List<EditImageHolder> order = widget.getImageHolders();
        feature(widget, strip, order.get(1));
        ((EditText) editor.findViewById(R.id.widget_edit_thing_edittext)).setText("Now with a clutch.");
        tap(editor, R.id.widget_order_images_upload);
        idleUntil(editor::isFinishing);

        Thing gear = await((FutureCallback<Thing> cb) -> client.getThing(thing("Gear Set").getId(), cb)).value;
        assertEquals("Now with a clutch.", gear.getDescription());
        List<ImageHolder> images = await((FutureCallback<List<ImageHolder>> cb) -> client.getThingImages(gear, cb)).value;
        assertEquals(2, images.size());
        // None of the stored images has the old id, so even the photo kept from before comes back
        // under a new id.
        assertFalse(images.stream().anyMatch(i -> i.getId() == oldImage));
        // Stored in the strip's order.
        assertEquals(order.get(0).getId(), images.get(0).getId());
        assertEquals(images.get(1).getId(), gear.getImageHolder().getId());
    }

    @Test
    public void editProfileSavesNamesLocationBioAndImages() throws Exception {
        UserDetailActivity profile = launch(UserDetailActivity.class, new Intent());
        shadowOf(profile).clickMenuItem(R.id.action_edit_profile);
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), app().getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        ProfileEditActivity editor = launch(ProfileEditActivity.class, edit);
        assertEquals("Ada", ((EditText) editor.findViewById(R.id.profile_first_name)).getText().toString());

        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "221B Baker Street");
        address.setAddressLine(1, "London");
        address.setAddressLine(2, "United Kingdom");
        FixedGeocoder.addresses.clear();
        FixedGeocoder.addresses.add(address);
        // Location access is granted in the device settings; the screen asks for none.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5238);
        here.setLongitude(-0.1586);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A geocoder that can't be reached frees the button for another try.
        FixedGeocoder.failure = new IOException("offline");
        tap(editor, R.id.profile_geolocation);
        idleUntil(() -> {
            shadowOf(locationManager).simulateLocation(here);
            return editor.findViewById(R.id.profile_geolocation).isEnabled();
        });
        FixedGeocoder.failure = null;
        tap(editor, R.id.profile_geolocation);
        idleUntil(() -> {
            shadowOf(locationManager).simulateLocation(here);
            return ((EditText) editor.findViewById(R.id.profile_location)).getText().length() > 0;
        });
        assertEquals("London,United Kingdom", ((EditText) editor.findViewById(R.id.profile_location)).getText().toString());

        ((EditText) editor.findViewById(R.id.profile_first_name)).setText("Augusta");
        ((EditText) editor.findViewById(R.id.profile_bio)).setText("Counts.");
        tap(editor, R.id.profile_save);
        // The test waits for both the loading view to hide and the local user record to change, so
        // the server read below sees the saved profile.
        idleUntil(() -> editor.findViewById(R.id.progress_loading_layout).getVisibility() == View.GONE
                && "Augusta".equals(app().getUserManager().getFirstName()));
        User saved = await((FutureCallback<User> cb) -> client.getUser("ada", cb)).value;
        // The server's full name joins the new first name with the unchanged surname.
        assertEquals("Augusta Lovelace", saved.getFullName());
        assertEquals("London,United Kingdom", saved.getLocation());
        assertEquals("Counts.", saved.getBio());

        String oldAvatar = saved.getThumbnail();
        tap(editor, R.id.profile_avatar);
        grantPermissions(editor);
        pickPhoto(editor);
        idleUntil(editor::isFinishing);
        // The avatar upload finishes the editor, and the local user's thumbnail must be set and
        // differ from the one before.
        assertTrue(app().getUserManager().getUser().getThumbnail() != null
                && !app().getUserManager().getUser().getThumbnail().equals(oldAvatar));

        // A fresh editor launched with the chooser extra goes straight to picking a cover. The
        // cover view is not clickable while the upload runs, and it becomes clickable again with
        // the progress hidden once the screen finishes.
        ProfileEditActivity cover = launch(ProfileEditActivity.class, new Intent(edit).putExtra("com.renvetia.EXTRA_SHOW_CHOOSER", 1002));
        pickPhoto(cover);
        assertFalse(cover.findViewById(R.id.profile_cover).isClickable());
        idleUntil(cover::isFinishing);
        assertTrue(cover.findViewById(R.id.profile_cover).isClickable());
        assertEquals(View.GONE, cover.findViewById(R.id.progress_uploading_layout).getVisibility());
        assertNotNull(app().getUserManager().getUserCoverUrl());

        // A failed upload gives the controls back too.
        ProfileEditActivity failing = launch(ProfileEditActivity.class, new Intent(edit).putExtra("com.renvetia.EXTRA_SHOW_CHOOSER", 1002));
        Server.server.reset(); // the server forgets the token: the upload is refused
        pickPhoto(failing);
        // Even when the upload is refused, the progress hides and the cover is clickable again.
        idleUntil(() -> failing.findViewById(R.id.progress_uploading_layout).getVisibility() == View.GONE);
        assertTrue(failing.findViewById(R.id.profile_cover).isClickable());
    }

    @Test
    public void cancellingTheCameraDeletesOnlyItsEmptyFile() throws Exception {
        // Liking this thing gives the favourites list exactly one entry.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        await((FutureCallback<Ok> cb) -> client.likeThing(thing("Wall Hook"), cb));
        File pictures = app().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        ThingCopyChooserActivity chooser = launch(ThingCopyChooserActivity.class, new Intent());
        idleUntil(() -> !onScreen(chooser, R.id.listView).isEmpty() && items((ListView) onScreen(chooser, R.id.listView).get(0)).getCount() == 1);
        ListView favorites = (ListView) onScreen(chooser, R.id.listView).get(0);
        favorites.performItemClick(null, favorites.getHeaderViewsCount(), 0);
        // The first pick creates one file in the app's pictures folder and moves on to the editor.
        pickPhoto(chooser); // a picked photo goes on to the editor
        assertNotNull(shadowOf(chooser).getNextStartedActivity());

        favorites.performItemClick(null, favorites.getHeaderViewsCount(), 0);
        ShadowActivity.IntentForResult camera = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(2, pictures.listFiles().length); // the first file, and the one for this capture
        // Cancelling the second capture removes only that capture's file. The count falls from 2
        // to 1, and the file of the first pick stays.
        shadowOf(chooser).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, pictures.listFiles().length);
    }
}
