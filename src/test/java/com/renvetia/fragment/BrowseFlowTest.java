package com.renvetia.fragment;

import static com.renvetia.testing.Screens.items;
import static com.renvetia.testing.Screens.launch;
import static com.renvetia.testing.Screens.onScreen;
import static com.renvetia.testing.Screens.pullDown;
import static com.renvetia.testing.Screens.scrollUp;
import static com.renvetia.testing.Server.app;
import static com.renvetia.testing.Server.await;
import static com.renvetia.testing.Server.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Event;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.activity.BaseActivity;
import com.renvetia.activity.MainActivity;
import com.renvetia.host.StartApp;
import com.renvetia.testing.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseFlowTest {

    private RenvetiaClient client;

    @Before
    public void setUp() throws Exception {
        Server.reset();
        Server.signIn("ada", "ada-secret-1");
        client = app().getApiClient();
        app().getSharedPreferences("com.renvetia.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE).edit()
                .putBoolean(BaseActivity.SHOW_ONE_TIME_NOTIFICATION, false).commit();
    }

    private MainActivity main() {
        MainActivity main = launch(MainActivity.class, new Intent());
        idleUntil(() -> StartApp.visibleTexts(main.getWindow().getDecorView()).contains("Tiny Robot"));
        return main;
    }

    private Thing thing(String name) {
        for (Thing t : await((FutureCallback<List<Thing>> cb) -> client.getNewestThings(1, 50, cb)).value) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void dashboardShowsFeaturedAndFeedAndOpensWhatTheyName() {
        MainActivity main = main();
        ViewGroup dots = (ViewGroup) onScreen(main, R.id.pageDots).get(0);
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());

        onScreen(main, R.id.thing_image).get(0).performClick();
        Intent featured = shadowOf(main).getNextStartedActivity();
        assertEquals("com.renvetia.action.THING_DETAIL", featured.getAction());
        assertEquals(thing("Tiny Robot").getId(), featured.getLongExtra("com.renvetia.EXTRA_THING_ID", 0));

        ListView feed = (ListView) onScreen(main, R.id.listView).get(0);
        idleUntil(() -> items(feed).getCount() == 9);
        for (int i = 0; i < items(feed).getCount(); i++) {
            Event event = (Event) items(feed).getItem(i);
            if (event.getType() == Event.Type.LIKE) {
                feed.performItemClick(null, i + feed.getHeaderViewsCount(), 0);
                Intent liked = shadowOf(main).getNextStartedActivity();
                assertEquals("com.renvetia.action.THING_DETAIL", liked.getAction());
                assertTrue(liked.hasExtra("com.renvetia.EXTRA_THING_COPY_ID"));
                break;
            }
        }

        onScreen(main, R.id.explore_button).get(0).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(ExploreFragment.TAG) != null);
    }

    @Test
    public void dashboardFeedPullsToRefreshAndPages() {
        User cy = await((FutureCallback<User> cb) -> client.getUser("cy", cb)).value;
        await((FutureCallback<Ok> cb) -> client.followUser(cy, cb));
        MainActivity main = main();
        ListView feed = (ListView) onScreen(main, R.id.listView).get(0);
        idleUntil(() -> items(feed).getCount() >= 10);
        assertEquals(10, items(feed).getCount());
        for (int i = 0; i < 10 && items(feed).getCount() < 13; i++) {
            scrollUp(feed);
        }
        idleUntil(() -> items(feed).getCount() == 13);

        Thing vase = thing("Spiral Vase");
        await((FutureCallback<Ok> cb) -> client.likeThing(vase, cb));
        // Back to the top, then one more pull there refreshes.
        for (int i = 0; i < 10 && feed.canScrollVertically(-1); i++) {
            pullDown((ViewGroup) feed.getParent());
        }
        pullDown((ViewGroup) feed.getParent());
        idleUntil(() -> items(feed).getCount() > 0 && ((Event) items(feed).getItem(0)).getMessage().contains("Spiral Vase"));
    }
}
