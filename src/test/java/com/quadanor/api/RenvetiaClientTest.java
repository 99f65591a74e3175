/*
 * Exercises the API client end to end against the test server, which setUp signs into before each
 * test, so every call runs as ada. Most checks go through await, which turns one callback-taking
 * call into a Result holding either a value or an error. Searches and raw HTTP reads instead
 * record into fields and poll with idleUntil. Many tests change server state (likes, collections,
 * follows, images, layouts, devices) and then read it back with a second request, so they check
 * both the reply and what the server now returns.
 */
package com.quadanor.api;

import static com.renvetia.testing.Server.app;
import static com.renvetia.testing.Server.await;
import static com.renvetia.testing.Server.idleUntil;
import static com.renvetia.testing.Server.thing;
import static com.renvetia.testing.Server.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.quadanor.api.exception.UnauthorizedException;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.EditImageHolder;
import com.quadanor.api.model.Event;
import com.quadanor.api.model.Folder;
import com.quadanor.api.model.ImageHolder;
import com.quadanor.api.model.Layout;
import com.quadanor.api.model.LibraryThing;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.SearchFutureCallback;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.quadanor.api.model.ThingFile;
import com.quadanor.api.model.User;
import com.quadanor.api.printing.LayoutSlicer;
import com.quadanor.api.printing.LayoutSlicerManager;
import com.quadanor.api.printing.SlicerManager;
import com.quadanor.api.printing.model.LayoutSliceStatus;
import com.renvetia.testing.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenvetiaClientTest {

    private RenvetiaClient client;

    /**
     * Signs in first and only then takes the client from the app, so every test starts with a
     * signed-in user.
     */
    @Before
    public void setUp() throws Exception {
        Server.signedIn();
        client = app().getApiClient();
    }

    /** Records what a search hands back: the page and the total count. */
    private static class Found<T> implements SearchFutureCallback<List<T>> {
        final List<T> items = new ArrayList<>();
        /**
         * -1 means no reply yet, and tests wait until it is 0 or more. It is volatile so that a
         * write made on a callback thread is seen by the polling loop.
         */
        volatile int total = -1;

        @Override
        public void onCompleted(Exception e, List<T> result, int numResults) {
            // Items are appended rather than replaced, so each Found serves a single search. The
            // count is written after the items, so once total is set the page is already in items.
            items.addAll(result);
            total = numResults;
        }

        @Override
        public void onCompleted(Exception e, Object result) {
        }
    }

    /**
     * A 4x4 ARGB bitmap is enough to give the upload calls real image data without touching a
     * file.
     */
    private Bitmap bitmap() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void listsPageByPageAndSearchCounts() {
        List<Long> seen = new ArrayList<>();
        // Three pages of at most two each, so five distinct ids means all three pages answered,
        // the last one came back short, and no thing appeared on two pages.
        for (int page = 1; page <= 3; page++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int p = page;
            for (Thing t : await((FutureCallback<List<Thing>> cb) -> client.getNewestThings(p, 2, cb)).value) {
                seen.add(t.getId());
            }
        }
        assertEquals(5, seen.size());
        assertEquals(5, seen.stream().distinct().count());
        assertEquals(2, await((FutureCallback<List<Thing>> cb) -> client.getFeaturedThings(1, 10, cb)).value.size());
        List<ThingCopy> copies = await((FutureCallback<List<ThingCopy>> cb) -> client.getThingCopies(1, 10, cb)).value;
        assertEquals(2, copies.size());
        assertNotNull(copies.get(0).getMaker());
        // Gear Set heads the popular list, so this checks the order and not just the size.
        assertEquals("Gear Set", await((FutureCallback<List<Thing>> cb) -> client.getPopularThings(1, 10, cb)).value.get(0).getName());

        Found<Thing> found = new Found<>();
        // search reports through Found rather than await because it hands back a total count
        // alongside the page. Exactly one thing matches this query.
        client.search("hinged box", 1, 10, found);
        // Waits until the counted callback has run, since total stays -1 until then.
        idleUntil(() -> found.total >= 0);
        assertEquals(1, found.total);
        assertEquals("Hinged Box", found.items.get(0).getName());
    }

    @Test
    public void detailOfThingMakeAndUser() {
        Thing gear = thing("Gear Set");
        Thing detail = await((FutureCallback<Thing> cb) -> client.getThing(gear.getId(), cb)).value;
        assertEquals("ada", detail.getCreator().getName());
        // The large image URL must be absolute, under the image path of the API host.
        assertTrue(detail.getImageHolder().getLargeImageURL().startsWith("https://api.renvetia.com/img/"));
        List<ThingCopy> makes = await((FutureCallback<List<ThingCopy>> cb) -> client.getCopiesByThing(gear.getId(), 1, 10, cb)).value;
        assertEquals(1, makes.size());
        // Fetching the single make by its id checks that the detail call returns the maker and
        // links back to the same thing.
        ThingCopy make = await((FutureCallback<ThingCopy> cb) -> client.getThingCopy(makes.get(0).getId(), cb)).value;
        assertEquals("bob", make.getMaker().getName());
        assertEquals(gear.getId(), make.getThing().getId());
        User bob = await((FutureCallback<User> cb) -> client.getUser("bob", cb)).value;
        assertEquals("Bob Builder", bob.getFullName());
        // bob is already followed by the signed-in user, unlike cy in the follow test.
        assertTrue(bob.isFollowing());
        // An id the server does not know ends in an error whose message carries the 404 status,
        // not in a null value.
        Server.Result<Thing> missing = await(cb -> client.getThing(999999, cb));
        assertTrue(missing.error.getMessage().contains("404"));
    }

    @Test
    public void likeAndUnlikeChangeWhatTheServerReturns() {
        Thing robot = thing("Tiny Robot");
        assertFalse(robot.isLiked());
        // likeThing also updates the Thing passed in: robot was fetched unliked and reads liked as
        // soon as the reply comes, before any refetch.
        Server.Result<Ok> liked = await(cb -> client.likeThing(robot, cb));
        assertTrue(liked.value.isOk());
        assertTrue(robot.isLiked());
        Thing again = await((FutureCallback<Thing> cb) -> client.getThing(robot.getId(), cb)).value;
        assertTrue(again.isLiked());
        // One like from zero gives a count of 1 on the refetched copy.
        assertEquals(1, again.getLikeCount());

        // The unlike is sent with the refetched object rather than robot, and the server state is
        // then checked by another fetch.
        assertTrue(await((FutureCallback<Ok> cb) -> client.dislikeThing(again, cb)).value.isOk());
        assertFalse(await((FutureCallback<Thing> cb) -> client.getThing(robot.getId(), cb)).value.isLiked());

        // Gear Set belongs to ada, the signed-in user, so the like is refused and the server's own
        // message reaches error unchanged.
        Server.Result<Ok> own = await(cb -> client.likeThing(thing("Gear Set"), cb));
        assertEquals("You can't like your own Thing.", own.error.getMessage());
    }

    @Test
    public void collectUncollectAndCreateCollection() {
        Thing vase = thing("Spiral Vase");
        // The default collection id comes from the user manager, and collectThing takes no
        // collection argument, so the thing must land in that default collection.
        long defaultCollection = app().getUserManager().getDefaultCollectionId();
        assertTrue(await((FutureCallback<Ok> cb) -> client.collectThing(vase, cb)).value.isOk());
        assertTrue(vase.isCollected());
        List<Thing> inDefault = await((FutureCallback<List<Thing>> cb) -> client.getThingsByCollection(defaultCollection, 1, 10, cb)).value;
        assertTrue(inDefault.stream().anyMatch(t -> t.getId() == vase.getId()));
        assertTrue(await((FutureCallback<Thing> cb) -> client.getThing(vase.getId(), cb)).value.isCollected());

        assertTrue(await((FutureCallback<Ok> cb) -> client.uncollectThing(vase, cb)).value.isOk());
        assertFalse(await((FutureCallback<Thing> cb) -> client.getThing(vase.getId(), cb)).value.isCollected());

        // The user manager's cached collection list must grow by one after a create, so
        // createCollection updates local state as well as the server.
        int before = app().getUserManager().getUserCollections().size();
        Collection created = await((FutureCallback<Collection> cb) -> client.createCollection("Desk", "Things for my desk", cb)).value;
        assertTrue(created.getId() > 0);
        assertEquals(before + 1, app().getUserManager().getUserCollections().size());
        // Page 1 of "me" includes the new collection and page 2 is empty, so the user's
        // collections fit on one page.
        List<Collection> mine = await((FutureCallback<List<Collection>> cb) -> client.getCollectionsByUser("me", 1, cb)).value;
        assertTrue(mine.stream().anyMatch(c -> c.getName().equals("Desk")));
        assertTrue(await((FutureCallback<List<Collection>> cb) -> client.getCollectionsByUser("me", 2, cb)).value.isEmpty());
        // A name that differs from an existing collection only by case is refused. The local count
        // stays at before + 1, so a failed create leaves the cache alone.
        Server.Result<Collection> duplicate = await(cb -> client.createCollection("desk", "", cb));
        assertNotNull(duplicate.error);
        assertEquals(before + 1, app().getUserManager().getUserCollections().size());
    }

    @Test
    public void followAndUnfollowShowInUserAndEvents() {
        User cy = await((FutureCallback<User> cb) -> client.getUser("cy", cb)).value;
        assertFalse(cy.isFollowing());
        assertTrue(await((FutureCallback<Ok> cb) -> client.followUser(cy, cb)).value.isOk());
        assertTrue(await((FutureCallback<User> cb) -> client.getUser("cy", cb)).value.isFollowing());
        // The newest event is the follow just made. Older events include a make by cy, whose
        // message text puts the name between > and <.
        List<Event> events = await((FutureCallback<List<Event>> cb) -> client.getMyEvents(1, 10, cb)).value;
        assertEquals(Event.Type.FOLLOW, events.get(0).getType());
        assertTrue(events.stream().anyMatch(e -> e.getType() == Event.Type.MAKE && e.getMessage().contains(">cy<")));
        assertTrue(await((FutureCallback<Ok> cb) -> client.unfollowUser(cy, cb)).value.isOk());
        assertFalse(await((FutureCallback<User> cb) -> client.getUser("cy", cb)).value.isFollowing());
    }

    @Test
    public void uploadsMakeImagesAvatarAndCover() throws Exception {
        // Tiny Robot is not ada's thing. A make of it may be uploaded, but adding an image to the
        // thing itself is refused at the end of this test.
        Thing robot = thing("Tiny Robot");
        // uploadMadeOne returns raw JSON, so the new make's id is read from its id field and the
        // make is refetched as a ThingCopy.
        JsonObject made = await((FutureCallback<JsonObject> cb) -> client.uploadMadeOne(robot, bitmap(), cb, null, null)).value;
        long makeId = made.get("id").getAsLong();
        ThingCopy make = await((FutureCallback<ThingCopy> cb) -> client.getThingCopy(makeId, cb)).value;
        assertEquals("ada", make.getMaker().getName());
        assertEquals(robot.getId(), make.getThing().getId());

        // Adding one image to the make gives two, and the upload's own image stays first as the
        // make's main image.
        await((FutureCallback<JsonObject> cb) -> client.uploadThingImage(make, bitmap(), cb, null, null));
        List<ImageHolder> images = await((FutureCallback<List<ImageHolder>> cb) -> client.getThingImages(make, cb)).value;
        assertEquals(2, images.size());
        assertEquals(make.getImageHolder().getId(), images.get(0).getId());

        // Avatar and cover uploads take no target object because they apply to the signed-in user,
        // whose profile then carries both.
        await((FutureCallback<JsonObject> cb) -> client.uploadUserAvatar(bitmap(), cb, null, null));
        await((FutureCallback<JsonObject> cb) -> client.uploadUserCover(bitmap(), cb, null, null));
        User me = await((FutureCallback<User> cb) -> client.getUser("me", cb)).value;
        assertNotNull(me.getThumbnail());
        assertNotNull(me.getCoverImage());

        // Adding an image to someone else's thing yields an error whose message carries the 403
        // status.
        Server.Result<JsonObject> notMine = await(cb -> client.uploadThingImage(robot, bitmap(), cb, null, null));
        assertTrue(notMine.error.getMessage().contains("403"));
    }

    @Test
    public void editsImagesDescriptionAndProfile() {
        Thing gear = thing("Gear Set");
        // The reply's id is the new image's id, and the new image comes second, after the existing
        // one.
        JsonObject added = await((FutureCallback<JsonObject> cb) -> client.uploadThingImage(gear, bitmap(), cb, null, null)).value;
        List<ImageHolder> images = await((FutureCallback<List<ImageHolder>> cb) -> client.getThingImages(gear.getId(), cb)).value;
        assertEquals(2, images.size());
        EditImageHolder second = new EditImageHolder(images.get(1));
        assertEquals(added.get("id").getAsLong(), second.getId());
        // Index 0 with the flag true moves the image to the front and makes it the thing's main
        // image, as the two reads after it check.
        assertTrue(await((FutureCallback<Ok> cb) -> client.updateThingImage(gear, second, 0, true, cb)).value.isOk());
        images = await((FutureCallback<List<ImageHolder>> cb) -> client.getThingImages(gear.getId(), cb)).value;
        assertEquals(second.getId(), images.get(0).getId());
        assertEquals(second.getId(), await((FutureCallback<Thing> cb) -> client.getThing(gear.getId(), cb)).value.getImageHolder().getId());
        // After the move the old first image sits at index 1, and deleting it leaves only the new
        // one.
        EditImageHolder first = new EditImageHolder(images.get(1));
        assertTrue(await((FutureCallback<Ok> cb) -> client.deleteThingImage(gear, first, cb)).value.isOk());
        assertEquals(1, await((FutureCallback<List<ImageHolder>> cb) -> client.getThingImages(gear.getId(), cb)).value.size());

        // The reply is ignored, and the new description is checked by refetching the thing.
        await((FutureCallback<JsonObject> cb) -> client.thingUpdate(gear, "Now with a clutch.", cb));
        assertEquals("Now with a clutch.", await((FutureCallback<Thing> cb) -> client.getThing(gear.getId(), cb)).value.getDescription());

        // The arguments are first name, last name, location and bio. Null for the last name keeps
        // ada's Lovelace, giving Augusta Lovelace. The user manager then holds the new location
        // and bio.
        User updated = await((FutureCallback<User> cb) -> client.profileUpdate("Augusta", null, "Paris", "Counts.", cb)).value;
        assertEquals("Augusta Lovelace", updated.getFullName());
        assertEquals("Paris", app().getUserManager().getLocation());
        assertEquals("Counts.", app().getUserManager().getBio());
    }

    @Test
    public void signUpErrorsAndNewsletter() {
        UserManager userManager = app().getUserManager();
        // Each row holds a username, an email, a password and a word the x-error header must
        // contain. bob's username and bob's email are both taken, and every row has an empty
        // password.
        String[][] cases = {
                {"bob", "new@example.com", "", "username"},
                {"newbie", "bob@example.com", "", "email"},
                {"newbie", "new@example.com", "", "password"},
        };
        for (String[] c : cases) {
            JsonObject body = new JsonObject();
            body.addProperty("username", c[0]);
            body.addProperty("email", c[1]);
            body.addProperty("password", c[2]);
            // createNewUser is given the header name to read errors from and hands back the raw
            // response, so failures arrive as a header on the value, not as error.
            Response<User> reply = await((FutureCallback<Response<User>> cb) -> userManager.createNewUser(body, "x-error", cb)).value;
            assertTrue(reply.getHeaders().getHeaders().get("x-error").contains(c[3]));
        }
        JsonObject body = new JsonObject();
        body.addProperty("username", "newbie");
        body.addProperty("email", "new@example.com");
        body.addProperty("password", "long-enough");
        Response<User> created = await((FutureCallback<Response<User>> cb) -> userManager.createNewUser(body, "x-error", cb)).value;
        // A successful create has no x-error header and carries the new user as its result.
        assertNull(created.getHeaders().getHeaders().get("x-error"));
        assertEquals("newbie", created.getResult().getName());
        // signIn then makes newbie the user that the user manager reports.
        signIn("newbie", "long-enough");
        assertEquals("newbie", userManager.getUsername());

        // setNewsletter answers with the text "true" or "false". The server stores the first and
        // last names joined by a space, keyed by email. A malformed address yields "false" rather
        // than an error.
        assertEquals("true", await((FutureCallback<String> cb) -> client.setNewsletter("new@example.com", "New", "Bie", cb)).value);
        assertEquals("New Bie", Server.server.newsletterSubscribers().get("new@example.com"));
        assertEquals("false", await((FutureCallback<String> cb) -> client.setNewsletter("not-an-email", "a", "b", cb)).value);
    }

    @Test
    public void unknownTokenIsRefusedAndSignsOut() throws Exception {
        Thing gear = thing("Gear Set");
        Server.reset(); // the server forgets every token; the app still holds its user
        Server.signIn("ada", "ada-secret-1");
        // Resetting again after the fresh sign-in leaves the app holding a token the server no
        // longer knows.
        Server.server.reset();
        Server.Result<Thing> refused = await(cb -> client.getThing(gear.getId(), cb));
        // A refused token surfaces as UnauthorizedException. The client also clears the stored
        // user and starts SignInActivity from the app context.
        assertTrue(refused.error instanceof UnauthorizedException);
        assertNull(app().getUserManager().getUser());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.renvetia.activity.SignInActivity", next.getComponent().getClassName());
    }

    @Test
    public void libraryFoldersAndFiles() {
        List<Folder> roots = await((FutureCallback<List<Folder>> cb) -> client.getRootFolders(cb)).value;
        assertEquals(1, roots.size());
        String folderId = roots.get(0).getId();
        assertEquals("Library", await((FutureCallback<Folder> cb) -> client.getFolderById(folderId, cb)).value.getName());
        // A null sort lists by name, so Tiny Robot precedes Wall Hook. Sorting by last_activity
        // puts Wall Hook first.
        List<LibraryThing> byName = await((FutureCallback<List<LibraryThing>> cb) -> client.getLibraryThingsByFolder(folderId, null, 1, 10, cb)).value;
        assertEquals("Tiny Robot", byName.get(0).getName());
        assertEquals("Wall Hook", byName.get(1).getName());
        List<LibraryThing> byActivity = await((FutureCallback<List<LibraryThing>> cb) -> client.getLibraryThingsByFolder(folderId, "last_activity", 1, 10, cb)).value;
        assertEquals("Wall Hook", byActivity.get(0).getName());

        Found<LibraryThing> found = new Found<>();
        // Uses the same Found pattern as search, and exactly one library thing matches hook.
        client.searchLibrary("hook", 1, 10, found);
        idleUntil(() -> found.total >= 0);
        assertEquals(1, found.items.size());

        List<ThingFile> files = await((FutureCallback<List<ThingFile>> cb) -> client.getFilesForThing(thing("Gear Set"), cb)).value;
        assertEquals("gear_set.stl", files.get(0).getName());
        assertTrue(files.get(0).getFileUrl().startsWith("https://api.renvetia.com/img/"));
        // A Thing built locally with an id the server lacks gives a null file list in the
        // callback.
        Thing missing = new Thing();
        missing.setId(424242);
        assertNull(await((FutureCallback<List<ThingFile>> cb) -> client.getFilesForThing(missing, cb)).value);
    }

    @Test
    public void layoutsAndSlicing() throws Exception {
        Thing gear = thing("Gear Set");
        ThingFile file = await((FutureCallback<List<ThingFile>> cb) -> client.getFilesForThing(gear, cb)).value.get(0);
        Layout layout = await((FutureCallback<Layout> cb) -> client.createLayoutForFile(file, true, false, 7, cb)).value;
        assertNotNull(layout);
        assertEquals(1, await((FutureCallback<List<Layout>> cb) -> client.getLayoutsForThing(gear, null, cb)).value.size());
        // A new layout has status new and no slice to download yet.
        assertEquals("new", await((FutureCallback<Layout> cb) -> client.getLayout(layout.getId(), cb)).value.getStatus());
        assertNotNull(await((FutureCallback<Layout> cb) -> client.getLayout(424242, cb)).error);
        assertNull(await((FutureCallback<Uri> cb) -> client.getSliceDownloadUriForLayout(layout, cb)).value);

        // reset drops the shared manager, so getInstance builds one bound to this app and client.
        LayoutSlicerManager.reset();
        LayoutSlicerManager manager = LayoutSlicerManager.getInstance(app(), client);
        // An array holder lets the listener lambda write the result file, and the test waits until
        // it is set.
        final File[] sliced = {null};
        manager.setListener((error, layoutFile) -> sliced[0] = layoutFile);
        // Starting returns the status right away as slicing, and the finished file arrives later
        // through the listener.
        Server.Result<LayoutSliceStatus> started = await(cb -> manager.startSlicingWithLayoutId((int) layout.getId(), cb));
        assertEquals("slicing", started.value.getStatus());
        // Advances the main looper's clock by six seconds so that delayed status checks run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        idleUntil(() -> sliced[0] != null);
        String slice = new String(Files.readAllBytes(sliced[0].toPath()));
        // The slice text reflects the layout's settings, with raft written as 1.
        assertTrue(slice.contains("raft = 1"));
        assertTrue(manager.isSlicerAvailable());
        assertNotNull(await((FutureCallback<Uri> cb) -> client.getSliceDownloadUriForLayout(layout, cb)).value);
        // Completion shows on the server too: a download URI now exists and the status is
        // Layout.COMPLETE.
        assertEquals(Layout.COMPLETE, await((FutureCallback<Layout> cb) -> client.getLayout(layout.getId(), cb)).value.getStatus());

        // Cancelling a completed layout puts its slice status back to new.
        assertTrue(await((FutureCallback<Ok> cb) -> client.cancelLayoutSlicing((int) layout.getId(), cb)).value.isOk());
        assertEquals("new", await((FutureCallback<LayoutSliceStatus> cb) -> client.getLayoutSliceStatus((int) layout.getId(), cb)).value.getStatus());

        // A failed slice is not resumed later, and a slice that lands with no listener frees the slicer.
        manager.setListener(null);
        manager.startSlicingWithLayoutId(424242, null);
        idleUntil(manager::isSlicerAvailable);
        // The prefs file named after LayoutSlicer keeps the id of a slice to resume. After the
        // failed id it reads 0, not the default -1, so the key was written but names no layout.
        assertEquals(0, app().getSharedPreferences(LayoutSlicer.class.getCanonicalName(), 0).getInt("PREFS_LAYOUT_ID_KEY", -1));
        manager.startSlicingWithLayoutId((int) layout.getId(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        idleUntil(manager::isSlicerAvailable);
    }

    @Test
    public void cloudSlicerSlicesAServedFileAndFailsAnyOther() throws Exception {
        ThingFile file = await((FutureCallback<List<ThingFile>> cb) -> client.getFilesForThing(thing("Gear Set"), cb)).value.get(0);
        // SlicerManager works on a file URL rather than a layout, here the served URL of
        // gear_set.stl.
        SlicerManager slicer = new SlicerManager(app(), file.getFileUrl());
        // doSlicing replies with a job id typed as Object, which is cast to String for
        // checkStatus.
        Server.Result<Object> started = await(cb -> slicer.doSlicing(true, false, "standard", cb));
        Server.Result<Ok> done = await(cb -> slicer.checkStatus((String) started.value, cb));
        assertNull(done.error);
        assertTrue(done.value.isOk());
        // The result is a URL, read with the helper below and sent with no scheme text before the
        // token.
        String slice = get(done.value.getResult(), "");
        // The two booleans passed to doSlicing show up in the slice as doRaft and doSupport.
        assertTrue(slice.contains("doRaft = true") && slice.contains("doSupport = false"));

        // This URL points at a file the server does not serve. Starting succeeds, but the status
        // check fails with Slicing failed.
        SlicerManager unknown = new SlicerManager(app(), "https://api.renvetia.com/img/999999.png");
        Server.Result<Object> failing = await(cb -> unknown.doSlicing(false, false, "standard", cb));
        assertEquals("Slicing failed", await((FutureCallback<Ok> cb) -> unknown.checkStatus((String) failing.value, cb)).error.getMessage());
        // A null quality argument fails at the start.
        assertNotNull(await(cb -> slicer.doSlicing(true, false, null, cb)).error);
    }

    @Test
    public void deviceRegistrationAndReflector() {
        final List<Ok> replies = new ArrayList<>();
        // The check compares the reflector's printer list with the device-registration list and
        // reports to this callback once.
        client.checkRegisteredDevices((e, ok) -> replies.add(ok));
        // One reply, once the reflector has been read.
        idleUntil(() -> !replies.isEmpty());
        assertTrue(replies.get(0).isOk());
        // The reflector's printer that device reg lacks was deauthorized there.
        idleUntil(() -> !get("https://reflector.vendor.example/printers", "Bearer: ").contains("SN-STRAY"));
        // A printer present in both lists stays on the reflector.
        assertTrue(get("https://reflector.vendor.example/printers", "Bearer: ").contains("SN-ADA-1"));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());
        // SN-NEW is unknown to device registration, while SN-ADA-1 is already there, so only the
        // first broadcast should add an entry.
        for (String serial : new String[] {"SN-NEW", "SN-ADA-1"}) {
            Intent register = new Intent("com.quadanor.api.usermanager.BROADCAST_DEVICE_REGISTER");
            register.putExtra("serial_number", serial);
            register.putExtra("printer_name", "Desk Printer");
            register.putExtra("printer_type", "mini");
            broadcasts.sendBroadcast(register);
        }
        // The device-registration list is per user, addressed by the signed-in user's id.
        String devices = "https://devicereg.vendor.example/users/" + app().getUserManager().getUser().getId() + "/devices";
        idleUntil(() -> get(devices, "Bearer ").contains("SN-NEW"));
        String list = get(devices, "Bearer ");
        // SN-ADA-1 was registered already, so it kept its name and was not registered again.
        assertEquals(1, list.split("Desk Printer", -1).length - 1);
        // Counts matches by splitting. A limit of -1 keeps trailing empty parts, so a string with
        // one match splits into two parts even when the match ends it, and parts minus one is the
        // count.
        assertEquals(1, list.split("SN-ADA-1", -1).length - 1);

        Intent unregister = new Intent("com.quadanor.api.usermanager.BROADCAST_DEVICE_UNREGISTER");
        unregister.putExtra("serial_number", "SN-NEW");
        broadcasts.sendBroadcast(unregister);
        idleUntil(() -> !get(devices, "Bearer ").contains("SN-NEW"));
        // There is still one reply, so the register and unregister broadcasts did not call the
        // checkRegisteredDevices callback again.
        assertEquals(1, replies.size());
    }

    /**
     * Sends a plain GET through Ion with the signed-in token after the given prefix, because the
     * two services above take different Authorization prefixes. Idles the looper until the body
     * arrives.
     */
    private String get(String url, String authorization) {
        final String[] body = {null};
        com.koushikdutta.ion.Ion.with(app())
                .load(url)
                .addHeader("Authorization", authorization + app().getUserManager().getOAuthToken())
                .asString()
                .setCallback((e, r) -> body[0] = r);
        idleUntil(() -> body[0] != null);
        return body[0];
    }
}
