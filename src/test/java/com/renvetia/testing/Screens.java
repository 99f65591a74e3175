package com.renvetia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.renvetia.testing.Server.app;
import static org.junit.Assert.assertEquals;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helpers for driving screens as a person would.
 */
public class Screens {

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Server.idleUntil(() -> true);
    }

    /** Waits for the activity to start another and returns the intent it used. */
    public static Intent nextStarted(Activity activity) {
        final Intent[] next = {null};
        Server.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the intent names, through its whole start-up. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // A copy, since starting names the activity in the intent, and a result is matched to
        // the intent as it was sent.
        T activity = Robolectric.buildActivity(type, intent == null ? null : new Intent(intent)).setup().get();
        Server.idleUntil(() -> true);
        return activity;
    }

    public static Dialog latestDialog() {
        Server.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The views with this id that are on screen now, in layout order, after a layout pass. */
    public static List<View> onScreen(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        collect(root, id, found, root.getWidth());
        return found;
    }

    private static void collect(View view, int id, List<View> found, int screenWidth) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getId() == id && view.isShown() && at[0] < screenWidth && at[0] + Math.max(view.getWidth(), 1) > 0) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found, screenWidth);
            }
        }
    }

    /** The list's own items, without its header and footer rows. */
    public static ListAdapter items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** A finger pulling the view down from its top. */
    public static void pullDown(View view) {
        drag(view, 5, 505);
    }

    /** A finger pushing the view's content up from its bottom, as to scroll a list on. */
    public static void scrollUp(View view) {
        drag(view, view.getHeight() - 5, 5);
    }

    private static void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, fromY, 0));
        int step = fromY < toY ? 40 : -40;
        for (int y = fromY + step; step > 0 ? y <= toY : y >= toY; y += step) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 20, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, toY, 0));
        Server.idleUntil(() -> true);
    }

    /** Lets a pager's scroll to its current page finish, as its drawing would. */
    public static void settle(ViewPager pager) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        pager.computeScroll();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * Records the lines of every banner the activity shows from now on. A banner stays a few
     * seconds, which the looper's moving clock can pass in one step, so it is caught as it comes.
     */
    public static List<String> banners(Activity activity) {
        final List<String> lines = new ArrayList<>();
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        android.widget.TextView line1 = child.findViewById(com.renvetia.R.id.textView1);
                        android.widget.TextView line2 = child.findViewById(com.renvetia.R.id.textView2);
                        if (line1 != null) {
                            lines.add(line1.getText() + (line2.getVisibility() == View.VISIBLE ? " " + line2.getText() : ""));
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        return lines;
    }

    private static int photos;

    /** A photo as a gallery app hands it back: a picked image file. */
    public static Intent picked() throws Exception {
        BufferedImage image = new BufferedImage(40 + photos, 30, BufferedImage.TYPE_INT_RGB);
        File file = new File(app().getCacheDir(), "photo" + (photos++) + ".png");
        ImageIO.write(image, "png", file);
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Answers the runtime permission prompt that BaseActivity shows, with a yes. */
    public static void grantPermissions(Activity activity) {
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
    }

    /** Picks a photo through the chooser the activity (or one of its fragments) opened. */
    public static void pickPhoto(Activity activity) throws Exception {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked());
        Server.idleUntil(() -> true);
    }
}
