/*
 * Builds the settings screen from the preferences XML and fills the default collection list from
 * the collections the app's user manager holds. It also wires the feedback, rating and push
 * notification items. The push switch is enabled only when a flag in a separate private
 * preferences file is set, and its value is mirrored into that file. While the fragment is
 * resumed, it listens to the preference screen's own store so that the list summaries follow the
 * selected entry.
 */
package com.renvetia.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.Html;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quadanor.api.model.Collection;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.activity.FeedbackActivity;

import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SettingsFragment";
    /**
     * The private file opened in onCreate, which is not the store the preference screen writes to;
     * the editor below is shared by onCreate and the push switch listener.
     */
    private SharedPreferences sharedPreferences;
    private Context mContext;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mContext = getActivity();
        addPreferencesFromResource(R.xml.preferences);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Settings");


        ListPreference defaultCollectionList = (ListPreference) findPreference("PREF_KEY_DEFAULT_COLLECTION");

        // May be null; the null branch below gives the list no entries instead of filling it.
        List<Collection> userCollections = ((RenvetiaApp)getActivity().getApplication()).getUserManager().getUserCollections();

        Preference feedbackPref = findPreference("pref_key_feedback");
        Preference ratingPref = findPreference("pref_key_rate");

        SwitchPreference pushNotificationPreference = (SwitchPreference)
                findPreference("pref_key_push_notification");

        Context context = getActivity().getApplicationContext();

        sharedPreferences = context.getSharedPreferences("com.renvetia.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // The flag defaults to false, so the switch stays disabled until something has written the
        // flag as true.
        if (sharedPreferences.getBoolean("enable_in_settings", false)) {
            pushNotificationPreference.setEnabled(true);
        } else {
            pushNotificationPreference.setEnabled(false);
        }
        // A stored value is restored only onto an enabled switch, and it defaults to on when none
        // was stored.
        if (pushNotificationPreference.isEnabled()) {
            pushNotificationPreference.setChecked(sharedPreferences.getBoolean("pref_key_push_notification", true));
        }
        Boolean batteryChargingPref = sharedPreferences.getBoolean("pref_key_push_notification", true);

        // Writing back the value just read, with a default of true, makes sure the key exists in
        // the private file; for example, a first visit stores true.
        editor.putBoolean("pref_key_push_notification", batteryChargingPref).apply();

        if (userCollections != null) {
            try {
                // Both arrays have the list's size and are indexed in step by keyValue, so entry i
                // and value i describe the same collection.
                CharSequence[] entries = new CharSequence[userCollections.size()];
                CharSequence[] entryValues = new CharSequence[userCollections.size()];
                int keyValue = 0;

                for (Collection collection: userCollections) {
                    // Names go through Html.fromHtml so that markup or entities in them render as
                    // text, while ids become strings by concatenation, e.g. 42 becomes "42".
                    entries[keyValue] = Html.fromHtml(collection.getName());
                    entryValues[keyValue] = collection.getId() + "";
                    keyValue++;
                }

                defaultCollectionList.setEntries(entries);
                defaultCollectionList.setEntryValues(entryValues);
            } catch (Exception e) {
                // If any step fails, setEntries is not reached and the list keeps the entries
                // defined in the XML.
                Crashlytics.log(Log.ERROR, TAG, "Error retrieving user collections." );
            }
        } else {
            Crashlytics.log(Log.ERROR, TAG, "User collections are null" );
            CharSequence[] entries = {};
            CharSequence[] entryValues = {};
            defaultCollectionList.setEntries(entries);
            defaultCollectionList.setEntryValues(entryValues);
        }

        // getEntry gives the label whose value matches the stored id, or null when none matches,
        // which leaves the summary blank.
        defaultCollectionList.setSummary(defaultCollectionList.getEntry());

        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent feedbackIntent = new Intent(mContext, FeedbackActivity.class);
                startActivity(feedbackIntent);
                return true;
            }
        });

        ratingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=com.renvetia"));
                startActivity(marketIntent);
                return true;
            }
        });


        pushNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A change listener runs before the new state is applied, so isChecked still holds
                // the old state and negating it gives the new one; returning true lets the switch
                // accept the change.
                boolean newPushNotificationSetting = !((SwitchPreference)preference).isChecked();

                editor.putBoolean("pref_key_push_notification", newPushNotificationSetting).apply();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here and removal in onPause keep summary updates to the time the screen is
        // resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Copies the chosen entry's label into the summary of whichever list changed, matching
        // what onCreate did at load time.
        if (key.equals("PREF_KEY_DEFAULT_EXPLORE_CATEGORY")) {
            ListPreference defaultCategoryPref = (ListPreference) findPreference(key);
            defaultCategoryPref.setSummary(defaultCategoryPref.getEntry());
        } else if (key.equals("PREF_KEY_DEFAULT_COLLECTION")) {
            ListPreference defaultCollectionPref = (ListPreference) findPreference(key);
            defaultCollectionPref.setSummary(defaultCollectionPref.getEntry());
        } else if (key.equals("PREF_KEY_DEFAULT_COLLECTION")) {
            ListPreference defaultCollectionPref = (ListPreference) findPreference(key);
            defaultCollectionPref.setSummary(defaultCollectionPref.getEntry());
        }
    }
}
