/*
 * Robolectric tests of MainActivity's browse flows: the dashboard's featured pager and event feed,
 * the navigation drawer, the explore tabs, and like buttons inside list rows. Tests launch the
 * activity and wait until "Tiny Robot" is visible, which marks the first content as loaded. They
 * then click views and check the fragment in the container, pager positions, the checked drawer
 * row and the intents started. Expected counts such as 9 feed events, or 10 and then 13 after
 * following another user, come from the data the test server holds. The signed-in client changes
 * or reads that data directly.
 */
package com.renvetia.fragment;

import static com.renvetia.testing.Screens.banners;
import static com.renvetia.testing.Screens.items;
import static com.renvetia.testing.Screens.launch;
import static com.renvetia.testing.Screens.onScreen;
import static com.renvetia.testing.Screens.pullDown;
import static com.renvetia.testing.Screens.scrollUp;
import static com.renvetia.testing.Screens.settle;
import static com.renvetia.testing.Server.app;
import static com.renvetia.testing.Server.await;
import static com.renvetia.testing.Server.idleUntil;
import static com.renvetia.testing.Server.thing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Event;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.activity.BaseActivity;
import com.renvetia.activity.MainActivity;
import com.renvetia.host.StartApp;
import com.renvetia.testing.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseFlowTest {

    /**
     * Taken from the app after signing in and used to change server data that the screens later
     * show.
     */
    private RenvetiaClient client;

    @Before
    public void setUp() throws Exception {
        Server.signedIn();
        client = app().getApiClient();
    }

    /**
     * Returns only once the featured item's text is visible anywhere in the window, so dashboard
     * content has arrived.
     */
    private MainActivity main() {
        MainActivity main = launch(MainActivity.class, new Intent());
        idleUntil(() -> StartApp.visibleTexts(main.getWindow().getDecorView()).contains("Tiny Robot"));
        return main;
    }


    @Test
    public void dashboardShowsFeaturedAndFeedAndOpensWhatTheyName() {
        MainActivity main = main();
        // Two featured pages give two dots, and the first is selected on launch.
        ViewGroup dots = (ViewGroup) onScreen(main, R.id.pageDots).get(0);
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());

        // The first featured image opens the detail action with the thing id extra of the featured
        // thing.
        onScreen(main, R.id.thing_image).get(0).performClick();
        Intent featured = shadowOf(main).getNextStartedActivity();
        assertEquals("com.renvetia.action.THING_DETAIL", featured.getAction());
        assertEquals(thing("Tiny Robot").getId(), featured.getLongExtra("com.renvetia.EXTRA_THING_ID", 0));

        ListView feed = (ListView) onScreen(main, R.id.listView).get(0);
        // The dashboard feed for the signed-in user holds 9 events.
        idleUntil(() -> items(feed).getCount() == 9);
        // items() indexes the adapter without header rows, while performItemClick counts headers.
        // Adapter index i is therefore clicked at i plus the header count.
        for (int i = 0; i < items(feed).getCount(); i++) {
            Event event = (Event) items(feed).getItem(i);
            if (event.getType() == Event.Type.LIKE) {
                feed.performItemClick(null, i + feed.getHeaderViewsCount(), 0);
                Intent liked = shadowOf(main).getNextStartedActivity();
                assertEquals("com.renvetia.action.THING_DETAIL", liked.getAction());
                // Like events open the detail by make id, not by thing id.
                assertTrue(liked.hasExtra("com.renvetia.EXTRA_THING_COPY_ID"));
                break;
            }
        }

        onScreen(main, R.id.explore_button).get(0).performClick();
        // Explore is shown by swapping in ExploreFragment, which is found by its TAG.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(ExploreFragment.TAG) != null);
    }

    @Test
    public void dashboardFeedPullsToRefreshAndPages() {
        // Following this user adds their events, so the feed's first page fills to its limit.
        User cy = await((FutureCallback<User> cb) -> client.getUser("cy", cb)).value;
        await((FutureCallback<Ok> cb) -> client.followUser(cy, cb));
        MainActivity main = main();
        ListView feed = (ListView) onScreen(main, R.id.listView).get(0);
        idleUntil(() -> items(feed).getCount() >= 10);
        // The wait accepts 10 or more, but exactly 10 must show, so the first page is capped at
        // 10.
        assertEquals(10, items(feed).getCount());
        // At most ten scrollUp calls, stopping early once all 13 events are loaded by paging.
        for (int i = 0; i < 10 && items(feed).getCount() < 13; i++) {
            scrollUp(feed);
        }
        idleUntil(() -> items(feed).getCount() == 13);

        // Liking a thing through the client creates a new event naming it, which must lead the
        // feed after a refresh.
        Thing vase = thing("Spiral Vase");
        await((FutureCallback<Ok> cb) -> client.likeThing(vase, cb));
        // Back to the top, then one more pull there refreshes.
        for (int i = 0; i < 10 && feed.canScrollVertically(-1); i++) {
            pullDown((ViewGroup) feed.getParent());
        }
        // This pull starts at the top, so it triggers the refresh and does not just scroll.
        pullDown((ViewGroup) feed.getParent());
        // The newest event is at index 0 and names the vase.
        idleUntil(() -> items(feed).getCount() > 0 && ((Event) items(feed).getItem(0)).getMessage().contains("Spiral Vase"));
    }

    private ViewPager pager(MainActivity main) {
        // The first pager on screen, which belongs to whichever fragment is shown.
        return (ViewPager) onScreen(main, R.id.viewPager).get(0);
    }

    private Fragment shown(MainActivity main) {
        // The fragment now in the activity's main container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void drawerRowsOpenWhatTheyMapToAndCheckThatRow() {
        // Built through a controller, not launch(), so newIntent can be delivered to this same
        // instance later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        idleUntil(() -> StartApp.visibleTexts(main.getWindow().getDecorView()).contains("Tiny Robot"));
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The dashboard row, position 2, is checked on start.
        assertEquals(2, drawer.getCheckedItemPosition());
        // Row mapping checked below: 2 is the dashboard, 3 to 6 are explore tabs 0 to 3, 8 to 11
        // are profile tabs 1 to 4, and 0 is profile tab 0. For example, row 9 gives pager item 2.
        // The order ends with 2 then 0, so the profile row is reached from the dashboard.
        for (int position : new int[] {3, 4, 5, 6, 8, 9, 10, 11, 2, 0}) {
            drawer.performItemClick(null, position, 0);
            // An always-true condition only lets the fragment transaction run before the checks.
            idleUntil(() -> true);
            assertEquals(position, drawer.getCheckedItemPosition());
            if (position == 2) {
                assertTrue(shown(main) instanceof DashboardFragment);
                // The featured pages go into the activity's fragment manager; leaving the
                // dashboard while they arrive races its own removal, so let them load first.
                idleUntil(() -> StartApp.visibleTexts(main.getWindow().getDecorView()).contains("Tiny Robot"));
            } else if (position > 2 && position < 7) {
                assertTrue(shown(main) instanceof ExploreFragment);
                assertEquals(position - 3, pager(main).getCurrentItem());
            } else {
                assertTrue(shown(main) instanceof UserDetailFragment);
                // Profile rows map to position minus 7, except row 0, which maps to tab 0.
                assertEquals(position == 0 ? 0 : position - 7, pager(main).getCurrentItem());
            }
        }

        drawer.performItemClick(null, 2, 0);
        idleUntil(() -> StartApp.visibleTexts(main.getWindow().getDecorView()).contains("Tiny Robot"));
        // The profile menu item shows the same fragment as drawer row 0 and moves the check to
        // that row.
        shadowOf(main).clickMenuItem(R.id.action_profile);
        idleUntil(() -> shown(main) instanceof UserDetailFragment);
        assertEquals(0, drawer.getCheckedItemPosition());

        // commit() writes synchronously, so the default explore category is stored before the
        // explore intent is handled.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("PREF_KEY_DEFAULT_EXPLORE_CATEGORY", "2").commit();
        // The shadow records this start without running it. The recorded intent is resolved to
        // MainActivity and then delivered to the existing instance.
        main.startActivity(new Intent("com.renvetia.action.DISPLAY_EXPLORE"));
        Intent explore = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app().getPackageManager().resolveActivity(explore, 0).activityInfo.name);
        controller.newIntent(explore);
        idleUntil(() -> shown(main) instanceof ExploreFragment);
        // Category "2" selects explore pager item 2, and the drawer checks row 3 + 2 = 5.
        assertEquals(2, pager(main).getCurrentItem());
        assertEquals(5, drawer.getCheckedItemPosition());
    }

    @Test
    public void exploreTabsListTheirThingsAndOpenTheDetail() {
        MainActivity main = main();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
        idleUntil(() -> shown(main) instanceof ExploreFragment);
        // For each tab, the first item's name and the list's row count, kept as a string and
        // parsed in the wait.
        String[][] expected = {{"Wall Hook", "5"}, {"Tiny Robot", "2"}, {"Tiny Robot", "2"}, {"Gear Set", "5"}};
        for (int tab = 0; tab < 4; tab++) {
            ((ViewGroup) onScreen(main, R.id.tabLayout).get(0)).getChildAt(tab).performClick();
            // A final copy of the loop index for the lambda.
            final int t = tab;
            settle(pager(main));
            idleUntil(() -> pager(main).getCurrentItem() == t && !onScreen(main, R.id.listView).isEmpty()
                    && items((ListView) onScreen(main, R.id.listView).get(0)).getCount() == Integer.parseInt(expected[t][1]));
            ListView list = (ListView) onScreen(main, R.id.listView).get(0);
            Thing first = (Thing) items(list).getItem(0);
            assertEquals(expected[tab][0], first.getName());
            // Only tab 2 lists makes. A ThingCopy passes the Thing cast because it is a Thing
            // subtype.
            assertEquals(tab == 2, first instanceof ThingCopy);
        }
        // After the loop, tab 3 is showing, so its first item, Gear Set, is opened.
        ListView list = (ListView) onScreen(main, R.id.listView).get(0);
        // Clicks the first real row by skipping header views.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("com.renvetia.action.THING_DETAIL", detail.getAction());
        assertEquals(thing("Gear Set").getId(), detail.getLongExtra("com.renvetia.EXTRA_THING_ID", 0));
    }

    /** The view with this id in the list's row for the thing, scrolled into view. */
    private View inRow(MainActivity main, ListView list, String name, int id) {
        // Finds the adapter index by name, then converts it to a list position by adding the
        // header count. With one header, index 2 is position 3.
        for (int i = 0; i < items(list).getCount(); i++) {
            if (((Thing) items(list).getItem(i)).getName().equals(name)) {
                // Selecting the row makes the list lay it out, so its child view can be found.
                list.setSelection(i + list.getHeaderViewsCount());
                // Several rows show a view with this id, so the one whose list position matches
                // the target row is chosen.
                for (View v : onScreen(main, id)) {
                    if (list.getPositionForView(v) == i + list.getHeaderViewsCount()) {
                        return v;
                    }
                }
            }
        }
        // Reached when no item has the name or its row view is not found. The message carries the
        // name.
        throw new AssertionError(name);
    }

    @Test
    public void likeAndUnlikeFromAListRow() {
        MainActivity main = main();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
        // Waits for explore and for like buttons to exist in its rows.
        idleUntil(() -> shown(main) instanceof ExploreFragment && !onScreen(main, R.id.thing_like).isEmpty());
        ListView list = (ListView) onScreen(main, R.id.listView).get(0);
        List<String> banners = banners(main);
        inRow(main, list, "Hinged Box", R.id.thing_like).performClick();
        // ada designed it: refused before any call.
        idleUntil(() -> banners.stream().anyMatch(b -> b.contains("You can't like your own Thing.")));

        Thing robot = thing("Tiny Robot");
        // The row's like button, located by thing name, not by position.
        View like = inRow(main, list, "Tiny Robot", R.id.thing_like);
        like.performClick();
        idleUntil(() -> banners.contains("You Liked Tiny Robot"));
        assertTrue(await((FutureCallback<Thing> cb) -> client.getThing(robot.getId(), cb)).value.isLiked());
        // Looked up again, not reused, so the click reaches whatever view shows that row now.
        inRow(main, list, "Tiny Robot", R.id.thing_like).performClick();
        idleUntil(() -> banners.contains("You Unliked Tiny Robot"));
        assertFalse(await((FutureCallback<Thing> cb) -> client.getThing(robot.getId(), cb)).value.isLiked());
    }
}
