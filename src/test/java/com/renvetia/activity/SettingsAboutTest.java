/*
 * Robolectric tests of the settings and about screens for a signed-in user. openSettings reaches
 * SettingsActivity through the settings menu item of a ThingListActivity. tapPreference finds a
 * preference's row in the fragment's list and clicks it, and choose also picks an entry in the
 * dialog that opens. Results are checked through UserManager, the shared preferences file,
 * preference summaries and the intents the screens start.
 */
package com.renvetia.activity;

import static com.renvetia.testing.Screens.launch;
import static com.renvetia.testing.Screens.latestDialog;
import static com.renvetia.testing.Screens.tap;
import static com.renvetia.testing.Screens.type;
import static com.renvetia.testing.Server.app;
import static com.renvetia.testing.Server.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.quadanor.api.UserManager;
import com.renvetia.R;
import com.renvetia.activity.GCM.GCMRegistrationActivity;
import com.renvetia.testing.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    /**
     * The user manager and the preferences file are read after each tap to see what a setting
     * stored.
     */
    private UserManager userManager;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Server.signedIn();
        userManager = app().getUserManager();
        // This is the preferences file that the push switch's value is read from.
        prefs = app().getSharedPreferences("com.renvetia.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
    }

    private SettingsActivity openSettings() {
        ThingListActivity any = launch(ThingListActivity.class, new Intent());
        shadowOf(any).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(any).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return launch(SettingsActivity.class, intent);
    }

    private PreferenceFragment settings(Activity activity) {
        // The preference fragment is hosted directly in the activity's content container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private void tapPreference(Activity activity, String key) {
        // Rows are matched by identity against the preference object rather than by title. A key
        // with no visible row throws an AssertionError naming that key.
        PreferenceFragment fragment = settings(activity);
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, 0);
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * item is the zero-based entry in the list dialog the preference opens.
     */
    private void choose(Activity activity, String key, int item) {
        tapPreference(activity, key);
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getListView().performItemClick(null, item, 0);
        idleUntil(() -> true);
    }

    @Test
    public void defaultExploreCategoryAndCollectionAreReadBack() {
        SettingsActivity activity = openSettings();
        // Choosing entry 3 stores 3 as the default category, and the summary shows its label.
        choose(activity, "PREF_KEY_DEFAULT_EXPLORE_CATEGORY", 3);
        assertEquals(3, userManager.getDefaultExploreCategory());
        assertEquals("POPULAR", String.valueOf(settings(activity).findPreference("PREF_KEY_DEFAULT_EXPLORE_CATEGORY").getSummary()));

        ListPreference collections = (ListPreference) settings(activity).findPreference("PREF_KEY_DEFAULT_COLLECTION");
        // The two entries are the signed-in user's collections. Choosing entry 1 stores the id of
        // the second collection and shows its name as the summary.
        assertEquals(2, collections.getEntries().length);
        choose(activity, "PREF_KEY_DEFAULT_COLLECTION", 1);
        assertEquals(userManager.getUserCollections().get(1).getId(), userManager.getDefaultCollectionId());
        assertEquals("To Print", String.valueOf(collections.getSummary()));

        // Saving to the gallery starts off, and one tap on the switch turns it on.
        assertFalse(userManager.isSaveToGalleryEnabled());
        tapPreference(activity, "PREF_KEY_SAVE_TO_GALLERY");
        assertTrue(userManager.isSaveToGalleryEnabled());
    }

    @Test
    public void pushSwitchIsOffUntilFirstEnabledAndRegistrationHonoursIt() throws Exception {
        SettingsActivity before = openSettings();
        // The push switch stays disabled until the one-time notification has been shown.
        assertFalse(settings(before).findPreference("pref_key_push_notification").isEnabled());

        before.showOneTimeNotification(false); // what signing in does the first time
        // Settings are reopened so the switch is built again after the change. It must then be
        // enabled and checked.
        SettingsActivity activity = openSettings();
        SwitchPreference push = (SwitchPreference) settings(activity).findPreference("pref_key_push_notification");
        assertTrue(push.isEnabled());
        assertTrue(push.isChecked());
        tapPreference(activity, "pref_key_push_notification");
        assertFalse(push.isChecked());
        // The default passed is true, so only a stored false passes this check.
        assertFalse(prefs.getBoolean("pref_key_push_notification", true));

        activity.registerDeviceWithGcm();
        // A short sleep and then an idle pass give the registration a chance to finish. With push
        // switched off, no registration id may be stored.
        Thread.sleep(200);
        idleUntil(() -> true);
        assertFalse(prefs.contains(GCMRegistrationActivity.PROPERTY_REG_ID));
    }

    @Test
    public void feedbackGoesToAnEmailChooserAndRateToTheStore() {
        SettingsActivity activity = openSettings();
        tapPreference(activity, "pref_key_feedback");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity feedback = launch(FeedbackActivity.class, intent);
        // The form text goes into a send intent inside an email chooser, addressed to the feedback
        // address. Cancelling the chooser finishes the feedback screen.
        type(feedback, R.id.feedback_form, "Great app");
        tap(feedback, R.id.send_feedback_button);
        ShadowActivity.IntentForResult chooser = shadowOf(feedback).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Great app", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("feedback@app.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(feedback).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(feedback.isFinishing());

        tapPreference(activity, "pref_key_rate");
        // Rating opens the store's details page for the app's package.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.renvetia", rate.getDataString());
    }

    @Test
    public void aboutLinksOpenTheirPages() {
        ThingListActivity any = launch(ThingListActivity.class, new Intent());
        shadowOf(any).clickMenuItem(R.id.action_about);
        AboutActivity about = launch(AboutActivity.class, shadowOf(any).getNextStartedActivity());
        // Each button must start a web view intent. Collecting the links in a set and comparing
        // its size to the six buttons proves no two buttons open the same page.
        int[] buttons = {R.id.facebookButton, R.id.twitterButton, R.id.instagramButton, R.id.blogButton, R.id.tosButton, R.id.privacyPolicyButton};
        java.util.Set<String> pages = new java.util.HashSet<>();
        for (int button : buttons) {
            tap(about, button);
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("http"));
            pages.add(view.getDataString());
        }
        assertEquals(buttons.length, pages.size());
    }
}
