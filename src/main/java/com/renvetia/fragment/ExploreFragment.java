/*
 * Hosts four pageable thing lists, one per Section, under a tab strip from a child TabFragment,
 * and keeps the two in step: swiping to a page selects its tab and selecting a tab moves the
 * pager. Each page is a ThingListFragment whose source follows the section's position, and every
 * page shares one listener that opens the tapped thing's detail screen. The section to open comes
 * from saved state or, on first creation, from the arguments, and onSaveInstanceState records the
 * current page under the same key.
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

import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.R;

public class ExploreFragment extends Fragment {
    public static final String TAG = ExploreFragment.class.getSimpleName();

    public static final String KEY_DEFAULT_SECTION = "EXTRA_DEFAULT_SECTION";

    /**
     * Order matters: ordinals are used as both the pager page and the tab index.
     */
    public enum Section {
        NEWEST,
        FEATURED,
        MADE,
        POPULAR
    }

    TabFragment mTabFragment;

    ViewPager mViewPager;
    private ThingListFragment.ThingListListener mThingListListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getActionBar();


        View view = inflater.inflate(R.layout.fragment_explore, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mTabFragment.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mThingListListener = new ThingListFragment.ThingListListener() {
            @Override
            public void onThingClicked(Thing thing) {

                Intent i = new Intent("com.renvetia.action.THING_DETAIL");

                // Copies open by copy id and other things by thing id, both on the same detail
                // action.
                if (thing instanceof ThingCopy) {
                    i.putExtra("com.renvetia.EXTRA_THING_COPY_ID", thing.getId());
                } else {
                    i.putExtra("com.renvetia.EXTRA_THING_ID", thing.getId());
                }

                startActivity(i);

            }
        };

        int defaultSection = 0;

        // Saved state takes precedence over arguments, so a recreated fragment reopens the page
        // last shown; a missing key reads as 0, the first section.
        if (getArguments() != null || savedInstanceState != null) {
            Bundle args = savedInstanceState==null ? getArguments() : savedInstanceState;
            defaultSection = args.getInt(KEY_DEFAULT_SECTION);
        }

        // After recreation the child manager already holds the TabFragment, so it is reused
        // instead of added a second time; only a new one gets the starting tab index.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.tabFragmentHolder);
        if (fragment != null) {
            mTabFragment = (TabFragment) fragment;
        } else {
            mTabFragment = TabFragment.newInstance(getActivity().getResources().getStringArray(R.array.explore_tabs));
            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_TARGET_TAB_INDEX", defaultSection);
            mTabFragment.setArguments(bundle);
                getChildFragmentManager().beginTransaction().add(R.id.tabFragmentHolder, mTabFragment).commit();
        }

        mTabFragment.setTabListener(new TabFragment.TabListener() {
            @Override
            public void onTabSelected(int tabIndex) {
                mViewPager.setCurrentItem(tabIndex);
            }
        });

        // An index outside the enum range leaves the pager on its first page.
        if(defaultSection >=0 && defaultSection<Section.values().length) {
            this.setCurrentSection(Section.values()[defaultSection]);
        }

        return view;
    }

    public void setCurrentSection(Section section) {
        mViewPager.setCurrentItem(section.ordinal());
        mTabFragment.setCurrentTab(section.ordinal());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mViewPager!=null) {
            // Stores the visible page so that onCreateView can select it again after recreation.
            outState.putInt(KEY_DEFAULT_SECTION, mViewPager.getCurrentItem());
        }
    }

    public class FragmentAdapter extends FragmentStatePagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            ((ThingListFragment) fragment).setThingListListener(mThingListListener);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Every section uses the large style; a section without a mapping would fall back to
            // the newest list.
            ThingListFragment.Style style = ThingListFragment.Style.LARGE;
            ThingListFragment.Source source;
            Section section = Section.values()[position];
            source = section == Section.NEWEST ? ThingListFragment.Source.NEWEST :
                    section == Section.POPULAR ? ThingListFragment.Source.POPULAR :
                    section == Section.FEATURED ? ThingListFragment.Source.FEATURED :
                    section == Section.MADE ? ThingListFragment.Source.MADE :
                    ThingListFragment.Source.NEWEST;

            return ThingListFragment.newInstance(
                    source,
                    style,
                    null,
                    0L
            );
        }

        @Override
        public int getCount() {
            return Section.values().length;
        }
    }
}
