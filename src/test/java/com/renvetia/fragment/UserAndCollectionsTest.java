/*
 * Robolectric tests of user profile screens and collection flows. They cover following, profile
 * tabs, the own profile's edit link and empty-made footer, opening a collection, pull-to-refresh,
 * the error banner for an unknown user, and moving a collected thing through the collect banner.
 * user() resolves the USER_DETAIL action and waits for the username view. showTab switches tabs
 * and waits for a list with an exact row count, so every call states how many rows that tab must
 * load. Results are checked on the server through the signed-in client.
 */
package com.renvetia.fragment;

import static com.renvetia.testing.Screens.banners;
import static com.renvetia.testing.Screens.items;
import static com.renvetia.testing.Screens.launch;
import static com.renvetia.testing.Screens.onScreen;
import static com.renvetia.testing.Screens.pullDown;
import static com.renvetia.testing.Screens.settle;
import static com.renvetia.testing.Screens.tap;
import static com.renvetia.testing.Server.app;
import static com.renvetia.testing.Server.await;
import static com.renvetia.testing.Server.idleUntil;
import static com.renvetia.testing.Server.thing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.activity.ChangeThingCollectionActivity;
import com.renvetia.activity.ProfileEditActivity;
import com.renvetia.activity.ThingListActivity;
import com.renvetia.activity.UserDetailActivity;
import com.renvetia.testing.Server;
import com.renvetia.widget.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserAndCollectionsTest {

    /**
     * Read after signing in in setUp and used to seed likes and to check follows and collection
     * contents.
     */
    private RenvetiaClient client;

    @Before
    public void setUp() throws Exception {
        Server.signedIn();
        client = app().getApiClient();
    }

    /**
     * Resolves the action first, so the intent filter is tested. It returns once the username view
     * exists.
     */
    private UserDetailActivity user(String name) {
        Intent intent = new Intent("com.renvetia.action.USER_DETAIL");
        intent.putExtra("com.renvetia.EXTRA_USERNAME", name);
        assertEquals(UserDetailActivity.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        UserDetailActivity activity = launch(UserDetailActivity.class, intent);
        idleUntil(() -> !onScreen(activity, R.id.usernameTextView).isEmpty());
        return activity;
    }

    /**
     * count is exact, and 0 is allowed for empty tabs. A list that never reaches the count makes
     * the wait never succeed.
     */
    private ListView showTab(Activity activity, int tab, int count) {
        ((ViewGroup) onScreen(activity, R.id.tabLayout).get(0)).getChildAt(tab).performClick();
        ViewPager pager = (ViewPager) onScreen(activity, R.id.viewPager).get(0);
        idleUntil(() -> pager.getCurrentItem() == tab);
        settle(pager);
        idleUntil(() -> !onScreen(activity, R.id.listView).isEmpty()
                && items((ListView) onScreen(activity, R.id.listView).get(0)).getCount() == count);
        return (ListView) onScreen(activity, R.id.listView).get(0);
    }

    /**
     * Rows hold either Things or Collections. Any other item type fails the cast.
     */
    private String name(ListView list, int i) {
        Object item = items(list).getItem(i);
        return item instanceof Thing ? ((Thing) item).getName() : ((Collection) item).getName();
    }

    @Test
    public void anotherUsersProfileFollowsAndUnfollows() {
        UserDetailActivity bob = user("bob");
        assertEquals("BOB BUILDER", ((TextView) onScreen(bob, R.id.nameTextView).get(0)).getText().toString());
        Button follow = (Button) onScreen(bob, R.id.followButton).get(0);
        // This user is already followed when the test starts.
        assertEquals("FOLLOWING", follow.getText().toString());
        follow.performClick();
        idleUntil(() -> follow.getText().toString().equals("FOLLOW"));
        // The server confirms the unfollow, not just the button text.
        assertFalse(await((FutureCallback<com.quadanor.api.model.User> cb) -> client.getUser("bob", cb)).value.isFollowing());
        // Following again leaves the follow state as the test found it.
        follow.performClick();
        idleUntil(() -> follow.getText().toString().equals("FOLLOWING"));

        // Tab 1 has two things, the second named Tiny Robot. Tab 2 holds one collection, tab 3 one
        // item and tab 4 one item.
        assertEquals("Tiny Robot", name(showTab(bob, 1, 2), 1));
        assertEquals("Gadgets", name(showTab(bob, 2, 1), 0));
        showTab(bob, 3, 1);
        assertEquals("Gear Set", name(showTab(bob, 4, 1), 0));
    }

    @Test
    public void ownProfileShowsTheNameEditsAndListsCollections() {
        // "me" opens the signed-in user's own profile. The username view shows the real username,
        // not the literal "me".
        UserDetailActivity me = user("me");
        assertEquals("ada", ((TextView) onScreen(me, R.id.usernameTextView).get(0)).getText().toString());
        tap(me, R.id.settingsImageView);
        Intent edit = shadowOf(me).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), app().getPackageManager().resolveActivity(edit, 0).activityInfo.name);

        // The made tab is empty, so a footer with a prompt appears in its place.
        ListView made = showTab(me, 3, 0);
        idleUntil(() -> made.getFooterViewsCount() == 1 && made.findViewById(R.id.subtitleTextView) != null);
        assertTrue(((TextView) made.findViewById(R.id.subtitleTextView)).getText().toString().startsWith("Make something you downloaded"));

        ListView collections = showTab(me, 2, 2);
        // The spacer row is clicked first. Had it started an activity, that intent would be
        // returned below instead of the collection's.
        collections.performItemClick(null, collections.getCount() - 1, 0); // the spacer below the list
        // Row 1 is the Favorites collection, as the title checked below shows.
        collections.performItemClick(null, 1, 0);
        Intent open = shadowOf(me).getNextStartedActivity();
        assertEquals(ThingListActivity.class.getName(), open.getComponent().getClassName());
        // The recorded intent is not run by Robolectric, so it is launched by hand.
        ThingListActivity favorites = launch(ThingListActivity.class, open);
        assertEquals("Favorites", String.valueOf(favorites.getActionBar().getTitle()));
        idleUntil(() -> !onScreen(favorites, R.id.listView).isEmpty() && items((ListView) onScreen(favorites, R.id.listView).get(0)).getCount() == 1);
        ListView list = (ListView) onScreen(favorites, R.id.listView).get(0);
        assertEquals("Tiny Robot", name(list, 0));
        // No header offset here, so position 0 is the first thing.
        list.performItemClick(null, 0, 0);
        assertEquals("com.renvetia.action.THING_DETAIL", shadowOf(favorites).getNextStartedActivity().getAction());
    }

    @Test
    public void listsRefreshOnPullAndShowAnErrorBanner() {
        UserDetailActivity me = user("me");
        // The likes tab starts empty.
        ListView likes = showTab(me, 4, 0);
        Thing hook = thing("Wall Hook");
        // Liked through the client, so only a refresh can show it.
        await((FutureCallback<Ok> cb) -> client.likeThing(hook, cb));
        pullDown((ViewGroup) likes.getParent());
        // Likes lists things only: ada's liked make stays out.
        idleUntil(() -> items(likes).getCount() > 0 && name(likes, 0).equals("Wall Hook"));
        // Exactly one row, so nothing besides the new like was added.
        assertEquals(1, items(likes).getCount());

        // An unknown username. No wait follows, because the loaded views never appear.
        UserDetailActivity nobody = launch(UserDetailActivity.class,
                new Intent("com.renvetia.action.USER_DETAIL").putExtra("com.renvetia.EXTRA_USERNAME", "nobody"));
        // Banners are captured before the tab click so the failure banner is collected.
        List<String> banners = banners(nobody);
        ((ViewGroup) onScreen(nobody, R.id.tabLayout).get(0)).getChildAt(1).performClick();
        // The banner from the failed load contains the HTTP status 404.
        idleUntil(() -> banners.stream().anyMatch(b -> b.contains("404")));
    }

    @Test
    public void aCollectBannerMovesTheThingToAnotherOrANewCollection() {
        Thing thing = thing("Tiny Robot");
        UserDetailActivity me = user("me");
        List<String> banners = banners(me);
        // A COLLECT-style notification for the thing, shown directly on the activity.
        me.showNotification(new Notification(null, new Ok(true), thing, Notification.Style.COLLECT));
        assertEquals("Item added to your default collection! Tap here to add to a different collection.", banners.get(0));
        ((android.view.View) me.findViewById(R.id.textView1).getParent().getParent()).performClick();
        // Started for result. The same intent is launched twice below.
        Intent change = shadowOf(me).getNextStartedActivityForResult().intent;
        ChangeThingCollectionActivity activity = launch(ChangeThingCollectionActivity.class, change);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        idleUntil(() -> items(list).getCount() == 2);
        // With one header row, position 2 is adapter item 1, the collection taken as toPrint
        // below.
        list.performItemClick(null, 2, 0); // "To Print"
        // Choosing a collection finishes the activity.
        idleUntil(activity::isFinishing);
        long favorites = app().getUserManager().getDefaultCollectionId();
        long toPrint = ((Collection) items(list).getItem(1)).getId();
        // The thing has left the default collection and is now in the chosen one.
        assertTrue(await((FutureCallback<List<Thing>> cb) -> client.getThingsByCollection(favorites, 1, 10, cb)).value.isEmpty());
        assertEquals(thing.getId(), await((FutureCallback<List<Thing>> cb) -> client.getThingsByCollection(toPrint, 1, 10, cb)).value.get(0).getId());

        ChangeThingCollectionActivity again = launch(ChangeThingCollectionActivity.class, change);
        idleUntil(() -> again.findViewById(R.id.nameEditText) != null);
        ((EditText) again.findViewById(R.id.nameEditText)).setText("Robots");
        // Saving a new name creates the collection and moves the thing into it.
        tap(again, R.id.saveButton);
        idleUntil(again::isFinishing);
        // The new collection is appended as the third of the user's collections.
        Collection robots = app().getUserManager().getUserCollections().get(2);
        assertEquals("Robots", robots.getName());
        assertEquals(thing.getId(), await((FutureCallback<List<Thing>> cb) -> client.getThingsByCollection(robots.getId(), 1, 10, cb)).value.get(0).getId());
    }
}
