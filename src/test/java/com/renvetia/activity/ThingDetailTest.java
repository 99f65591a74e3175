/*
 * Robolectric tests that drive ThingDetailActivity through intents the package manager resolves,
 * then check what the screen shows and which intents it starts. Each test signs in through Server
 * in setUp. It seeds or reads server data with the shared client, opens the screen with open(),
 * and waits with idleUntil for each asynchronous load before asserting. showTab moves the detail's
 * pager and settles it, so the selected page's views exist before onScreen looks them up. Changes
 * made through the UI, such as likes and collection membership, are read back through the client,
 * so the tests check server state as well as views.
 */
package com.renvetia.activity;

import static com.renvetia.testing.Screens.banners;
import static com.renvetia.testing.Screens.items;
import static com.renvetia.testing.Screens.latestDialog;
import static com.renvetia.testing.Screens.onScreen;
import static com.renvetia.testing.Screens.settle;
import static com.renvetia.testing.Server.app;
import static com.renvetia.testing.Server.await;
import static com.renvetia.testing.Server.idleUntil;
import static com.renvetia.testing.Server.thing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.R;
import com.renvetia.host.StartApp;
import com.renvetia.testing.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThingDetailTest {

    /**
     * Set again in every setUp from the app after signing in. Tests use it to seed data and to
     * read server state without going through the screen.
     */
    private RenvetiaClient client;

    @Before
    public void setUp() throws Exception {
        Server.signedIn();
        client = app().getApiClient();
    }

    /**
     * One helper covers both entry points, because the extra key is either the thing id key or the
     * make id key. It returns only after the action bar title equals the expected title and the
     * like text view is on screen, so callers see loaded data.
     */
    private ActivityController<ThingDetailActivity> open(String extra, long id, String title) {
        Intent intent = new Intent("com.renvetia.action.THING_DETAIL");
        intent.putExtra(extra, id);
        // Proves the action string is mapped to ThingDetailActivity before the activity is built
        // with that same intent. If nothing resolves, this line throws instead of asserting.
        assertEquals(ThingDetailActivity.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setup() runs create, start, post-create, resume and visible, so the activity is fully on
        // screen when the wait below begins.
        ActivityController<ThingDetailActivity> controller = Robolectric.buildActivity(ThingDetailActivity.class, intent).setup();
        // The title goes through String.valueOf, so a null title becomes "null" and fails the
        // condition instead of throwing.
        idleUntil(() -> title.equals(String.valueOf(controller.get().getActionBar().getTitle()))
                && !onScreen(controller.get(), R.id.thing_like_text).isEmpty());
        return controller;
    }

    /**
     * tab is a zero-based index into the children of the tab layout. The pager's current item and
     * a settled pager are both awaited, so the views of the new page are laid out before callers
     * query them.
     */
    private void showTab(ThingDetailActivity detail, int tab) {
        ((ViewGroup) onScreen(detail, R.id.tabLayout).get(0)).getChildAt(tab).performClick();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewPager);
        idleUntil(() -> pager.getCurrentItem() == tab);
        settle(pager);
    }

    @Test
    public void detailShowsImagesInstructionsCommentsMakesAndLicense() {
        Thing gear = thing("Gear Set");
        // Adds one more image to the thing. After this upload the detail shows two image pages and
        // hands two URLs to the gallery, as the checks below expect.
        await((FutureCallback<JsonObject> cb) -> client.uploadThingImage(gear, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), cb, null, null));
        ActivityController<ThingDetailActivity> controller = open("com.renvetia.EXTRA_THING_ID", gear.getId(), "Gear Set");
        ThingDetailActivity detail = controller.get();
        // Two page dots is the signal that the image pager holds both images.
        idleUntil(() -> ((ViewGroup) onScreen(detail, R.id.pageDots).get(0)).getChildCount() == 2);
        // No printing app package is installed in this test, and the print button stays hidden.
        // The next test installs one.
        assertEquals(View.GONE, detail.findViewById(R.id.print_button).getVisibility());

        // Clicking the first image starts GalleryActivity with every image URL and the index of
        // the clicked image. Here that is 2 URLs and index 0.
        onScreen(detail, R.id.imageView).get(0).performClick();
        Intent gallery = shadowOf(detail).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, gallery.getStringArrayListExtra("com.renvetia.EXTRA_GALLERY_URLS").size());
        assertEquals(0, gallery.getIntExtra("com.renvetia.EXTRA_GALLERY_INDEX", -1));

        // Tab indices as checked below: 1 is instructions, 2 is comments, 3 is makes and 4 is
        // license.
        showTab(detail, 1);
        WebView instructions = (WebView) onScreen(detail, R.id.instructionsTextView).get(0);
        // The instructions page is loaded as HTML data, so the text is found in the last
        // loadDataWithBaseURL call, not in a URL.
        assertTrue(shadowOf(instructions).getLastLoadDataWithBaseURL().data.contains("Print Gear Set at 0.2 mm."));
        showTab(detail, 2);
        WebView comments = (WebView) onScreen(detail, R.id.webView).get(0);
        // Comments load from a web URL built from the thing id. The stored OAuth token is sent as
        // an Authorization header with the "Bearer: " prefix.
        assertEquals("https://www.renvetia.com/thing:" + gear.getId() + "/comments?webview", comments.getUrl());
        assertEquals("Bearer: " + app().getUserManager().getOAuthToken(),
                shadowOf(comments).getLastAdditionalHttpHeaders().get("Authorization"));
        showTab(detail, 3);
        // The makes page may not exist yet, so the list's presence is checked before it is cast. A
        // count of exactly 1 then waits for the load to finish.
        idleUntil(() -> !onScreen(detail, R.id.listView).isEmpty() && items((ListView) onScreen(detail, R.id.listView).get(0)).getCount() == 1);
        ThingCopy make = (ThingCopy) items((ListView) onScreen(detail, R.id.listView).get(0)).getItem(0);
        assertEquals("bob", make.getMaker().getName());
        showTab(detail, 4);
        assertEquals("Creative Commons - Attribution", ((TextView) onScreen(detail, R.id.descriptionTextView).get(0)).getText().toString());

        // A rotation keeps the makes of this thing.
        controller.recreate();
        // recreate() makes a new activity instance, so detail now refers to the old one and every
        // later lookup uses rotated.
        ThingDetailActivity rotated = controller.get();
        showTab(rotated, 3);
        // The wait stops at any count above zero. The assert below then requires exactly 1, so
        // makes loaded twice after the rotation would fail.
        idleUntil(() -> !onScreen(rotated, R.id.listView).isEmpty() && items((ListView) onScreen(rotated, R.id.listView).get(0)).getCount() > 0);
        assertEquals("bob", ((ThingCopy) items((ListView) onScreen(rotated, R.id.listView).get(0)).getItem(0)).getMaker().getName());
        assertEquals(1, items((ListView) onScreen(rotated, R.id.listView).get(0)).getCount());

        // Leaving the screen saves every page's state.
        controller.pause().saveInstanceState(new Bundle()).stop();
    }

    @Test
    public void printIsOfferedOnlyWithThePrintingAppAndCarriesTheThing() {
        // Seeded thing with the same name and title as in the first test.
        Thing gear = thing("Gear Set");
        // A bare PackageInfo with only this package name is enough to register the printing app
        // with the shadow package manager.
        PackageInfo printing = new PackageInfo();
        printing.packageName = "com.quadanor.mobile";
        shadowOf(app().getPackageManager()).installPackage(printing);
        ThingDetailActivity detail = open("com.renvetia.EXTRA_THING_ID", gear.getId(), "Gear Set").get();
        View print = onScreen(detail, R.id.print_button).get(0);
        // The button is taken from the screen and clicked. Compare the first test, where it is
        // GONE without this package.
        print.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.quadanor.action.ACTION_PRINT", intent.getAction());
        assertEquals("quadanor/thing", intent.getType());
        // The thing travels as a Parcelable extra, so the name check shows the whole object
        // arrives, not only an id.
        assertEquals("Gear Set", ((Thing) intent.getParcelableExtra("com.quadanor.EXTRA_THING")).getName());
    }

    @Test
    public void likeCollectAndShareFromTheDetail() {
        Thing robot = thing("Tiny Robot");
        ThingDetailActivity detail = open("com.renvetia.EXTRA_THING_ID", robot.getId(), "Tiny Robot").get();
        // The list is taken before any click and then polled by later waits, so it must collect
        // banners as they appear.
        List<String> banners = banners(detail);
        onScreen(detail, R.id.thing_like).get(0).performClick();
        idleUntil(() -> banners.contains("You Liked Tiny Robot"));
        // The like button's selected state is the on-screen mark of a like. The client read below
        // confirms the server agrees.
        assertTrue(onScreen(detail, R.id.thing_like).get(0).isSelected());
        assertTrue(await((FutureCallback<Thing> cb) -> client.getThing(robot.getId(), cb)).value.isLiked());
        onScreen(detail, R.id.thing_like).get(0).performClick();
        // Unliking is awaited through the selected state, not a banner, before the server is
        // checked.
        idleUntil(() -> !onScreen(detail, R.id.thing_like).get(0).isSelected());
        assertFalse(await((FutureCallback<Thing> cb) -> client.getThing(robot.getId(), cb)).value.isLiked());

        onScreen(detail, R.id.thing_collection).get(0).performClick();
        AlertDialog collect = (AlertDialog) latestDialog();
        // The collect dialog starts with the user's two existing collections.
        assertEquals(2, collect.getListView().getAdapter().getCount());
        // This button opens a second dialog for a new collection. latestDialog() returns that one,
        // while collect stays open and is used again below.
        collect.findViewById(R.id.button).performClick();
        AlertDialog create = (AlertDialog) latestDialog();
        ((EditText) create.findViewById(R.id.nameEditText)).setText(" favorites ");
        create.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A condition that is already true only gives queued work a chance to run before the toast
        // is read.
        idleUntil(() -> true);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Collection already exists!"));
        assertEquals(2, app().getUserManager().getUserCollections().size());

        collect.findViewById(R.id.button).performClick();
        AlertDialog createDesk = (AlertDialog) latestDialog();
        ((EditText) createDesk.findViewById(R.id.nameEditText)).setText("Desk");
        createDesk.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The new collection appears as a third row in the collect dialog, which is still open.
        idleUntil(() -> collect.getListView().getAdapter().getCount() == 3);
        // Position 2 is the new row, so the thing is added to Desk.
        collect.getListView().performItemClick(null, 2, 0);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().equals("Added Tiny Robot to Desk"));
        // get(2) relies on the user manager listing collections in the same order, with Desk
        // appended third.
        long desk = app().getUserManager().getUserCollections().get(2).getId();
        assertEquals(robot.getId(), await((FutureCallback<List<Thing>> cb) -> client.getThingsByCollection(desk, 1, 10, cb)).value.get(0).getId());

        onScreen(detail, R.id.thing_share).get(0).performClick();
        // Sharing goes through a chooser, so the real ACTION_SEND intent is wrapped in the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is "Check out " plus the thing name, a colon and the thing URL built from
        // its id.
        assertEquals("Check out Tiny Robot: https://www.renvetia.com/thing:" + robot.getId(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMakeOpensByItsIdAndSharesItsThing() {
        Thing gear = thing("Gear Set");
        // The first make of the thing, taken from page 1 with a page size of 10.
        ThingCopy make = await((FutureCallback<List<ThingCopy>> cb) -> client.getCopiesByThing(gear.getId(), 1, 10, cb)).value.get(0);
        // Opened by the make's id, yet the title to wait for is the parent thing's name.
        ThingDetailActivity detail = open("com.renvetia.EXTRA_THING_COPY_ID", make.getId(), "Gear Set").get();
        // When opened from a make, the tab area is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.tabFragment).getVisibility());
        onScreen(detail, R.id.thing_share).get(0).performClick();
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared URL uses the parent thing's id, not the make's id.
        assertEquals("Check out Gear Set: https://www.renvetia.com/thing:" + gear.getId(), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
