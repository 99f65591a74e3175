/*
 * Shows one user's profile and lists as swipeable pages, with a tab strip kept in step with the
 * pager. onCreateView picks the user (arguments, else the logged-in user) and a starting section
 * (saved state, else arguments, else 0). It then builds the pager adapter and creates or reuses
 * the tab child fragment. Page swipes move the selected tab and tab taps move the pager, so both
 * use the same Section ordinal as their index. The adapter builds one child fragment per section
 * for that user and attaches click listeners that open thing details or a collection's thing list.
 */
package com.renvetia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.activity.ThingListActivity;

public class UserDetailFragment extends Fragment {

    public static final String TAG = "UserDetailFragment";

    /**
     * Each ordinal is a pager position, a tab index and the int read as the default section, so
     * reordering the values changes which page a stored or passed index opens.
     */
    public enum Section {
        PROFILE, DESIGNS, COLLECTIONS, MADE, LIKES;
    }

    /**
     * Bundle key for the starting section's ordinal, read from saved state or from the arguments.
     */
    public static final String KEY_DEFAULT_SECTION = "EXTRA_DEFAULT_SECTION";

    private RenvetiaClient mRenvetiaClient;

    ViewPager mViewPager;
    TabFragment mTabFragment;
    private String mUsername;

    public static UserDetailFragment newInstance() {
        return new UserDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRenvetiaClient = ((RenvetiaApp)getActivity().getApplication()).getApiClient();

        getActivity().getActionBar();

        View view = inflater.inflate(R.layout.fragment_user_detail, container, false);

        // Set up the ViewPager, attaching the adapter.
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
        // Keeps one page on each side of the current one alive, so neighbouring lists are not
        // rebuilt on every swipe.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip in step when the user swipes between pages.
                mTabFragment.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        String username = ((RenvetiaApp)getActivity().getApplication()).getUserManager().getUsername();
        // An EXTRA_USERNAME argument wins; with no arguments or no such key, the logged-in user's
        // name is used.
        mUsername = getArguments() != null
                ? getArguments().getString("com.renvetia.EXTRA_USERNAME", username)
                : username;

        // Bundle.getInt yields 0 for a missing key, so with no saved or passed section the PROFILE
        // page opens.
        int defaultTab = 0;
        if (savedInstanceState != null) {
            defaultTab = savedInstanceState.getInt(KEY_DEFAULT_SECTION);
        } else if (getArguments() != null) {
            Bundle args = getArguments();
            if (args != null) {
                defaultTab = getArguments().getInt(KEY_DEFAULT_SECTION);
            }
        }

        // After recreation the child fragment manager already holds the tab fragment, so it is
        // reused instead of adding a second one; the target-tab argument is set only on a newly
        // made one.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.tabFragmentHolder);
        if (fragment != null) {
            mTabFragment = (TabFragment) fragment;
        } else {
            mTabFragment = TabFragment.newInstance(getActivity().getResources().getStringArray(R.array.user_tabs));
            Bundle args = new Bundle();
            args.putInt("EXTRA_TARGET_TAB_INDEX", defaultTab);
            mTabFragment.setArguments(args);

            getChildFragmentManager().beginTransaction().add(R.id.tabFragmentHolder, mTabFragment).commit();
        }
        mTabFragment.setTabListener(new TabFragment.TabListener() {
            @Override
            public void onTabSelected(int position) {
                // Tab taps move the pager, whose page change then calls back into setCurrentTab.
                mViewPager.setCurrentItem(position);
            }
        });

        // Out-of-range values are ignored and the pager stays on its first page; for example 7,
        // with five sections, changes nothing.
        if (defaultTab >= 0 && defaultTab < Section.values().length) {
            setCurrentSection(Section.values()[defaultTab]);
        }

        return view;
    }

    /**
     * Needs onCreateView to have run, since both views are set there; it moves pager and tabs to
     * the same ordinal.
     */
    public void setCurrentSection(Section s) {
        mViewPager.setCurrentItem(s.ordinal());
        mTabFragment.setCurrentTab(s.ordinal());
    }

    /**
     * Creates one fragment per Section. FragmentStatePagerAdapter can restore page fragments from
     * state without calling getItem, so listeners are attached in instantiateItem instead.
     */
    public class FragmentAdapter extends FragmentStatePagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        private final ThingListFragment.ThingListListener mThingListListener = new ThingListFragment.ThingListListener() {
            @Override
            public void onThingClicked(Thing thing) {
                // Copies and things go to the same detail action but under different extras, so
                // the receiver can tell which kind of id it got.
                Intent intent = new Intent("com.renvetia.action.THING_DETAIL");

                if (thing instanceof ThingCopy) {
                    intent.putExtra("com.renvetia.EXTRA_THING_COPY_ID", thing.getId());
                } else {
                    intent.putExtra("com.renvetia.EXTRA_THING_ID", thing.getId());
                }

                startActivity(intent);
            }
        };

        private final CollectionListFragment.CollectionListListener mCollectionListListener = new CollectionListFragment.CollectionListListener() {
            @Override
            public void onCollectionClicked(Collection collection) {
                Intent intent = new Intent(getActivity(), ThingListActivity.class);
                intent.putExtra("EXTRA_COLLECTION", collection);
                intent.putExtra("EXTRA_USERNAME_FOR_SOURCE", mUsername);
                // Source and style travel as enum ordinals, so the receiving list must decode them
                // with the same enum order.
                intent.putExtra("EXTRA_SOURCE", ThingListFragment.Source.USER_COLLECTION.ordinal());
                intent.putExtra("EXTRA_STYLE", ThingListFragment.Style.LARGE.ordinal());
                startActivity(intent);
            }
        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns an existing fragment or a new one from getItem; either way
            // the listener is set here, so restored pages also react to clicks.
            Object o = super.instantiateItem(container, position);
            if (o instanceof ThingListFragment) {
                ((ThingListFragment)o).setThingListListener(mThingListListener);
            } else if (o instanceof CollectionListFragment) {
                ((CollectionListFragment)o).setCollectionListListener(mCollectionListListener);
            }
            return o;
        }

        @Override
        public Fragment getItem(int position) {
            // Position maps straight to a Section. MADE has no branch of its own and falls to the
            // last case, so position 3 lists the user's copies while position 4 (LIKES) lists
            // favourites.
            Section currentSection = Section.values()[position];
            if (currentSection == Section.PROFILE) {
                return UserProfileFragment.newInstance(mUsername);
            } else if (currentSection == Section.DESIGNS) {
                return ThingListFragment.newInstance(ThingListFragment.Source.USER_THINGS, ThingListFragment.Style.LARGE, mUsername, 0L);
            } else if (currentSection == Section.COLLECTIONS) {
                return CollectionListFragment.newInstance(CollectionListFragment.Source.USER_COLLECTIONS, CollectionListFragment.Style.LARGE, mUsername);
            } else if (currentSection == Section.LIKES) {
                return ThingListFragment.newInstance(ThingListFragment.Source.USER_FAVORITES, ThingListFragment.Style.LARGE, mUsername, 0L);
            } else {
                return ThingListFragment.newInstance(ThingListFragment.Source.USER_COPIES, ThingListFragment.Style.LARGE, mUsername, 0L);
            }
        }

        @Override
        public int getCount() {
            return Section.values().length;
        }
    }

}
