/*
 * Hosts the home screen: one fragment container plus a navigation drawer whose rows lead to the
 * dashboard, the explore sections or the user detail sections. onCreate shows the dashboard on a
 * fresh start and may show a one-time dialog. onResume rebuilds the drawer adapter, profile header
 * and drawer toggle each time, so the toggle that onConfigurationChanged and onOptionsItemSelected
 * use is always the one from the latest resume. Drawer clicks and the profile menu item both go
 * through displayUserDetailFragment, which reuses a shown UserDetailFragment or swaps one in. An
 * explore intent delivered to a running instance opens the explore fragment on the user's default
 * category.
 */
package com.renvetia.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.quadanor.api.UserManager;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.fragment.DashboardFragment;
import com.renvetia.fragment.ExploreFragment;
import com.renvetia.fragment.UserDetailFragment;
import com.renvetia.util.AnalyticsManager;
import com.renvetia.widget.SectionedListAdapter;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    private DrawerLayout mDrawerLayout;
    /**
     * Created in setupDrawerNavigation on each resume and null until the first onResume.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Recreated on each resume; the click handler converts list positions to section and row with
     * its indexPathForPosition.
     */
    private NavigationAdapter mDrawerListAdapter;
    /**
     * Position 0 is the profile header view, so adapter positions are list positions minus one.
     */
    private ListView mDrawerList;

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the explore action is handled here and any other intent goes to the base class. The
        // explore fragment goes on the back stack, so Back returns to the fragment it replaced.
        String action = intent.getAction();
        if ("com.renvetia.action.DISPLAY_EXPLORE".equals(action)) {
            ExploreFragment exploreFragment = new ExploreFragment();
            Bundle exploreArgs = new Bundle();
            // The same category value is used both as the explore section argument and, below, for
            // the drawer row to check: the explore rows start at list position 3.
            exploreArgs.putInt("EXTRA_DEFAULT_SECTION",
                    ((RenvetiaApp) getApplication()).getUserManager().getDefaultExploreCategory());
            exploreFragment.setArguments(exploreArgs);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, exploreFragment, ExploreFragment.TAG)
                    .addToBackStack("EXPLORE_FROM_DASHBOARD").commit();
            // Example: default category 1 checks list position 4.
            mDrawerList.setItemChecked(((RenvetiaApp) getApplication()).getUserManager()
                    .getDefaultExploreCategory() + 3, true);
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Home Screen";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // The action bar is used without a null check, so the theme must provide one.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.ic_actionbar_logo);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // Only on a fresh start; after recreation the fragment manager restores the fragment that
        // was shown, and adding the dashboard here would replace it.
        if (savedInstanceState == null) {
            Fragment dashboardFragment = new DashboardFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, dashboardFragment, DashboardFragment.TAG)
                    .commit();
        }
        // Runs on every creation, recreation included; the stored flag limits the dialog to a
        // single showing.
        checkToShowOneTimeNotification();
    }

    private void checkToShowOneTimeNotification() {
        // The flag reads as true while unset, so only the first run shows the dialog; after that
        // the flag and the push notification preference are both stored as false in the private
        // preferences file.
        Context context = getApplicationContext();
        SharedPreferences oneTimePreferences =
                context.getSharedPreferences("com.renvetia.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor oneTimePreferencesEditor = oneTimePreferences.edit();
        if (oneTimePreferences.getBoolean(SHOW_ONE_TIME_NOTIFICATION, true)) {
            // The dialog is shown before the writes, which use apply and so are saved in the
            // background.
            createOneTimeDialog().show();
            oneTimePreferencesEditor.putBoolean(SHOW_ONE_TIME_NOTIFICATION, false).apply();
            oneTimePreferencesEditor.putBoolean("pref_key_push_notification", false).apply();
        }
    }

    private Dialog createOneTimeDialog() {
        // The only button has no listener, so tapping it just dismisses the dialog.
        return new AlertDialog.Builder(this).setTitle(R.string.one_time_signout_title)
                .setMessage(R.string.one_time_signout_body)
                .setNegativeButton(R.string.alert_ok, null)
                .create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run before syncState because it creates the toggle that syncState uses; it also
        // replaces the adapter and listeners and resets the checked row on every resume.
        setupDrawerNavigation();
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle refresh its drawer indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button tap that opens or closes the drawer, so only other
        // items reach the switch.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_profile:
                displayProfile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void displayProfile() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // Reuses a shown user detail fragment, otherwise swaps one in opened on the profile
        // section.
        displayUserDetailFragment(fragmentManager, fragment,
                UserDetailFragment.Section.PROFILE);

        // The profile header is list position 0.
        mDrawerList.setItemChecked(0, true);
    }

    private void displayUserDetailFragment(FragmentManager fragmentManager,
            Fragment fragment, UserDetailFragment.Section selectedSection) {
        // A shown user detail fragment just switches section. Otherwise the current fragment is
        // removed and a new one is added with the section ordinal as its default section argument,
        // without using the back stack.
        if (fragment instanceof UserDetailFragment) {
            ((UserDetailFragment) fragment).setCurrentSection(selectedSection);
        } else {
            Fragment profileFragment = UserDetailFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt("EXTRA_DEFAULT_SECTION", selectedSection.ordinal());

            profileFragment.setArguments(args);
            fragmentManager.beginTransaction()
                    .remove(fragment)
                    .add(R.id.fragment_container, profileFragment,
                            UserDetailFragment.TAG)
                    .commit();
        }
    }

    private void setupDrawerNavigation() {
        // The header views stay on the list between calls, so only the first call adds the header
        // below.
        mDrawerListAdapter = new NavigationAdapter(this);
        UserManager userManager = ((RenvetiaApp) getApplication()).getUserManager();

        ImageView navBackgroundImageView;
        ImageView navPersonImageView;
        TextView navNameTextView;

        // The header is added before setAdapter further down. Later calls find the same header
        // views through the activity's view tree.
        if (mDrawerList.getHeaderViewsCount() == 0) {
            View header = getLayoutInflater().inflate(R.layout.side_menu_profile_header, null);
            navBackgroundImageView = (ImageView) header.findViewById(R.id.navBackgroundImageView);
            navPersonImageView = (ImageView) header.findViewById(R.id.navPersonImageView);
            navNameTextView = (TextView) header.findViewById(R.id.navNameTextView);
            mDrawerList.addHeaderView(header);
        } else {
            // Already added header layout, get ids from view
            navBackgroundImageView = (ImageView) findViewById(R.id.navBackgroundImageView);
            navPersonImageView = (ImageView) findViewById(R.id.navPersonImageView);
            navNameTextView = (TextView) findViewById(R.id.navNameTextView);
        }

        // Thumbnail and name are refreshed on every resume.
        navPersonImageView.setImageBitmap(userManager.getUserThumbnail());
        navNameTextView.setText(userManager.getUsername());
        // With a cover URL, Ion loads it asynchronously with the default cover as placeholder;
        // without one the default cover drawable is shown directly.
        if (userManager.getUserCoverUrl() != null) {
            Ion.with(navBackgroundImageView)
                    .placeholder(R.drawable.bg_profile_cover_photo)
                    .load(userManager.getUserCoverUrl());
        } else {
            navBackgroundImageView.setImageResource(R.drawable.bg_profile_cover_photo);
        }

        mDrawerList.setAdapter(mDrawerListAdapter);

        // A new toggle is made and set as the drawer listener on each resume; opening the drawer
        // also logs a menu UI event.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_navigation_drawer,
                R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                AnalyticsManager.logUIEvent("menu");
            }
        };
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List position 0 is the header view, which lies outside the adapter.
                if (position == 0) { // My Profile header is clicked
                    AnalyticsManager.logUIEvent("my profile");
                    displayProfile();
                    mDrawerList.setItemChecked(0, true);
                    mDrawerLayout.closeDrawers();
                    return;
                }

                Log.v(TAG, "position " + position + " clicked, old selection: "
                        + mDrawerList.getSelectedItemPosition());

                // The header is subtracted to get the adapter position, which is then split into
                // section and row. Example: list position 3 becomes adapter position 2; as section
                // 0 row 2 it picks the first ExploreFragment section.
                SectionedListAdapter.IndexPath indexPath = mDrawerListAdapter.indexPathForPosition(position - 1);
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

                if (indexPath.section == 0) {
                    // In section 0, row 1 is the dashboard, and from row 2 on the row minus 2
                    // indexes the explore sections. The dashboard replaces whatever is shown,
                    // without the back stack.
                    if (indexPath.row == 1) { //Dashboard row is selected
                        AnalyticsManager.logUIEvent("home");
                        Fragment dashboardFragment = new DashboardFragment();
                        fragmentManager.beginTransaction()
                                .replace(R.id.fragment_container, dashboardFragment, DashboardFragment.TAG)
                                .commit();
                    } else {
                        AnalyticsManager.logUIEvent("explore");
                        ExploreFragment.Section selectedSection = ExploreFragment.Section.values()[indexPath.row - 2];
                        // A shown explore fragment just switches section; otherwise the current
                        // fragment is removed and a new one is added with the section ordinal as
                        // argument.
                        if (fragment instanceof ExploreFragment) {
                            ((ExploreFragment) fragment).setCurrentSection(selectedSection);
                        } else {
                            ExploreFragment exploreFragment = new ExploreFragment();
                            Bundle args = new Bundle();
                            args.putInt("EXTRA_DEFAULT_SECTION", selectedSection.ordinal());
                            exploreFragment.setArguments(args);
                            fragmentManager.beginTransaction()
                                    .remove(fragment)
                                    .add(R.id.fragment_container,
                                            exploreFragment, ExploreFragment.TAG)
                                    .commit();
                        }
                    }
                    mDrawerLayout.closeDrawers();
                } else {
                    // In the other section the row indexes UserDetailFragment.Section directly.
                    UserDetailFragment.Section selectedSection = UserDetailFragment.Section.values()[indexPath.row];
                    displayUserDetailFragment(fragmentManager, fragment, selectedSection);
                    mDrawerLayout.closeDrawers();
                }
            }
        });

        // Every setup checks list position 2 (adapter position 1), whatever fragment is shown.
        mDrawerList.setItemChecked(2, true);
    }

    /* Adapter for the navigation drawer with the Explore and My Renvetia sections */
    private class NavigationAdapter extends SectionedListAdapter {

        /**
         * Section header rows use the header layout and each section's items come from its own
         * SectionAdapter. Explore is added first as section 0 and the personal list second as
         * section 1, which is the order the click handler assumes.
         */
        public NavigationAdapter(Context context) {
            super(context, R.layout.side_menu_header, R.id.textView);

            ArrayAdapter explore = new SectionAdapter<String>(context, R.layout.side_menu_row, R.id.textView);
            // Five rows: the dashboard row first, then four explore entries.
            explore.addAll(
                    getString(R.string.nav_dashboard),
                    getString(R.string.nav_newest),
                    getString(R.string.nav_featured),
                    getString(R.string.nav_made),
                    getString(R.string.nav_popular));

            ArrayAdapter myThiniverse = new SectionAdapter<String>(context, R.layout.side_menu_row, R.id.textView);
            // Four rows, whose order must match UserDetailFragment.Section because the click
            // handler indexes that enum by row.
            myThiniverse.addAll(getString(R.string.nav_mydesigns),
                    getString(R.string.nav_mycollections),
                    getString(R.string.nav_mymade),
                    getString(R.string.nav_mylikes));

            addSection(getString(R.string.nav_header_explore), explore);
            addSection(getString(R.string.nav_header_mythiniverse), myThiniverse);
        }

        class SectionAdapter<T> extends ArrayAdapter {
            SectionAdapter(Context context, int resource, int textViewResourceId) {
                super(context, resource, textViewResourceId);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                View divider = v.findViewById(R.id.divider);
                // Rows without a divider view are returned unchanged. Otherwise the divider is
                // hidden when the row from indexPathForPosition(position) equals this adapter's
                // last index and shown in every other case, which resets recycled views either
                // way.
                if (divider != null) {
                    IndexPath indexPath = indexPathForPosition(position);
                    if (indexPath.row == getCount() - 1) {
                        divider.setVisibility(View.INVISIBLE);
                    } else {
                        divider.setVisibility(View.VISIBLE);
                    }
                }

                return v;
            }
        }
    }
}
