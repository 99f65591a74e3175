/*
 * Lets the user pick one of their own things to edit, from two tabbed pages: designs they created
 * and copies they made. The ViewPager and the TabFragment mirror each other's position, and
 * FragmentAdapter builds one thing list per Section ordinal. A click in either list opens
 * EditThingActivity with the chosen thing and EXTRA_IS_NEW_THING_COPY set to false.
 * ThingCopyChooserActivity's flow passes true instead.
 */
package com.renvetia.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.koushikdutta.async.future.Future;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.fragment.TabFragment;
import com.renvetia.fragment.ThingListFragment;

import java.util.List;

public class ThingEditChooserActivity extends BaseActivity {

    public final static String TAG = ThingEditChooserActivity.class.getSimpleName();
    public final static String EXTRA_DEFAULT_SECTION = "EXTRA_DEFAULT_SECTION";

    /**
     * Ordinals are page and tab indexes: DESIGNS is 0 and MADE is 1.
     */
    public enum Section {DESIGNS, MADE}

    Future<List<Thing>> mFutureLoader;
    ArrayAdapter<Thing> mListAdapter;
    ViewPager mViewPager;
    GridView mGridView;
    TabFragment mTabFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Choose Thing to Edit Screen";
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_thing_edit_chooser);

        mViewPager = (ViewPager)findViewById(R.id.viewPager);
        mViewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            public void onPageSelected(int position) {
                mTabFragment.setCurrentTab(position);
            }

            public void onPageScrollStateChanged(int state) {}
        });

        // Must be assigned before setCurrentSection runs below, because that method drives both
        // views.
        mTabFragment = (TabFragment)getSupportFragmentManager().findFragmentById(R.id.tabFragment);
        mTabFragment.setTabListener(new TabFragment.TabListener() {
            public void onTabSelected(int tabPosition) {
                mViewPager.setCurrentItem(tabPosition);
            }
        });

        // A restored ordinal is used only if it indexes a Section, and a fresh start opens on
        // DESIGNS.
        if (savedInstanceState != null) {
            int defaultSectionOrdinal = savedInstanceState.getInt(EXTRA_DEFAULT_SECTION, 0);
            if (defaultSectionOrdinal >= 0 && defaultSectionOrdinal < Section.values().length) {
                setCurrentSection(Section.values()[defaultSectionOrdinal]);
            }
        } else {
            setCurrentSection(Section.DESIGNS);
        }

    }

    public void setCurrentSection(Section section) {
        mViewPager.setCurrentItem(section.ordinal());
        mTabFragment.setCurrentTab(section.ordinal());
    }

    /**
     * Returns true without inflating anything, so this activity adds no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every fragment returned here gets the listener, including one the FragmentManager
            // restored without calling getItem.
            Object o = super.instantiateItem(container, position);
            if (o instanceof ThingListFragment) {
                ((ThingListFragment)o).setThingListListener(new ThingListFragment.ThingListListener(){
                    @Override
                    public void onThingClicked(Thing thing) {
                        Intent i = new Intent(ThingEditChooserActivity.this, EditThingActivity.class);
                        i.putExtra("com.renvetia.EXTRA_IS_NEW_THING_COPY", false);
                        i.putExtra("com.renvetia.EXTRA_THING", thing);
                        startActivity(i);
                    }
                });
            }
            return o;
        }

        @Override
        public Fragment getItem(int position) {

            ThingListFragment.Style style = ThingListFragment.Style.SMALL;
            // USER_THINGS is the fallback, and MADE switches to USER_COPIES, so position 1 lists
            // the user's copies. Both lists are scoped to "me".
            ThingListFragment.Source source = ThingListFragment.Source.USER_THINGS;
            // position ranges over 0..getCount()-1, and each index maps to the Section with that ordinal.
            Section section = Section.values()[position];

            if (section == Section.DESIGNS) source = ThingListFragment.Source.USER_THINGS;
            else if (section == Section.MADE) source = ThingListFragment.Source.USER_COPIES;

            return ThingListFragment.newInstance(source, style, "me", 0L);
        }

        @Override
        public int getCount() {
            // Two pages, one per Section constant; a new constant would need a branch in getItem.
            return Section.values().length;
        }
    }

}
