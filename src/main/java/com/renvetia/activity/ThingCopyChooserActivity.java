/*
 * Lets the user pick a Thing to photograph as a new copy. It offers three tabbed pages: the user's
 * collections, their history and their favorites. A ViewPager and a TabFragment mirror each
 * other's position, and FragmentAdapter builds one list fragment per Section ordinal and attaches
 * click listeners to it. Clicking a thing stores it in mThing and calls tryCapturingImage(2001).
 * Clicking a collection opens ThingListActivity for result 3000, and the thing it returns takes
 * the same route. A successful 2001 result then opens EditThingActivity with mThing and
 * mSelectedImageUri.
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
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.fragment.CollectionListFragment;
import com.renvetia.fragment.TabFragment;
import com.renvetia.fragment.ThingListFragment;

import java.io.File;
import java.util.List;

public class ThingCopyChooserActivity extends BaseActivity {

    public final static String TAG = ThingCopyChooserActivity.class.getSimpleName();
    public final static String EXTRA_DEFAULT_SECTION = "EXTRA_DEFAULT_SECTION";

    /**
     * Declaration order matters: each constant's ordinal is its page and tab index, so COLLECTION
     * is 0, HISTORY 1 and FAVORITES 2.
     */
    public enum Section {COLLECTION, HISTORY, FAVORITES }

    Future<List<Thing>> mFutureLoader;
    ArrayAdapter<Thing> mListAdapter;
    ViewPager mViewPager;
    GridView mGridView;
    TabFragment mTabFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Add Thing Screen";
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_thing_copy_chooser);

        mViewPager = (ViewPager)findViewById(R.id.viewPager);
        mViewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        // Selecting a page moves the tab strip, and the tab listener below does the reverse, so
        // the two stay aligned whichever one the user touches.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            public void onPageSelected(int position) {
                mTabFragment.setCurrentTab(position);
            }

            public void onPageScrollStateChanged(int state) {}
        });

        // mTabFragment must be assigned before setCurrentSection runs below, because that method
        // drives both the pager and the tabs.
        mTabFragment = (TabFragment)getSupportFragmentManager().findFragmentById(R.id.tabFragment);
        mTabFragment.setTabListener(new TabFragment.TabListener() {
            public void onTabSelected(int tabPosition) {
                mViewPager.setCurrentItem(tabPosition);
            }
        });

        // A restored ordinal is applied only if it indexes a Section, and getInt yields 0 when the
        // key is absent. A fresh start opens on FAVORITES, page 2.
        if (savedInstanceState != null) {
            int defaultSectionOrdinal = savedInstanceState.getInt(EXTRA_DEFAULT_SECTION, 0);
            if (defaultSectionOrdinal >= 0 && defaultSectionOrdinal < Section.values().length) {
                setCurrentSection(Section.values()[defaultSectionOrdinal]);
            }
        } else {
            setCurrentSection(Section.FAVORITES);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2001 is the one passed to tryCapturingImage, both after a thing click and
        // after a 3000 result.
        if (requestCode == 2001) {
            if (resultCode == RESULT_OK) {
                // locateImageUri runs before mSelectedImageUri is put into the intent. mThing must
                // already hold the thing chosen before the capture started.
                locateImageUri(data);

                Intent i = new Intent(this, EditThingActivity.class);
                i.putExtra("com.renvetia.EXTRA_IS_NEW_THING_COPY", true);
                i.putExtra("com.renvetia.EXTRA_THING", mThing);
                i.putExtra("com.renvetia.EXTRA_IMAGE_FILE_URI", mSelectedImageUri);
                startActivity(i);
            } else {
                // On cancel or failure, the file made for the camera is deleted unless the user
                // keeps photos in the gallery. Picked images are never deleted here.
                if (!((RenvetiaApp)getApplication()).getUserManager().isSaveToGalleryEnabled() && mCameraOutputFileUri != null){
                    File fdelete = new File(mCameraOutputFileUri.getPath());
                    fdelete.delete();
                }
            }
        } else if (requestCode == 3000 && resultCode == RESULT_OK){
            // A thing chosen from a collection's list comes back as a parcelable extra and then
            // follows the same path as a direct click. A cancelled 3000 result falls through to
            // the superclass.
            mThing = data.getParcelableExtra("com.renvetia.EXTRA_THING");
            tryCapturingImage(2001);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Needs both mViewPager and mTabFragment to be assigned; the Section's ordinal is the index
     * they share.
     */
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

        /**
         * Listeners are attached here rather than in getItem because super.instantiateItem can
         * return a fragment the FragmentManager already holds without calling getItem. This way
         * every returned fragment gets a listener bound to this activity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object o = super.instantiateItem(container, position);
            if (o instanceof ThingListFragment) {
               ((ThingListFragment)o).setThingListListener(new ThingListFragment.ThingListListener() {
                   @Override
                   public void onThingClicked(Thing thing) {
                       mThing = thing;
                       tryCapturingImage(2001);
                   }
               });
            } else if (o instanceof CollectionListFragment){
                ((CollectionListFragment)o).setCollectionListListener(new CollectionListFragment.CollectionListListener() {
                    @Override
                    public void onCollectionClicked(Collection collection) {
                        // The collection's things open in ThingListActivity in small style, and
                        // the chosen thing returns through request code 3000.
                        Intent intent = new Intent(ThingCopyChooserActivity.this, ThingListActivity.class);
                        intent.putExtra("EXTRA_SOURCE", ThingListFragment.Source.USER_COLLECTION.ordinal());
                        intent.putExtra("EXTRA_STYLE", ThingListFragment.Style.SMALL.ordinal());
                        intent.putExtra("EXTRA_COLLECTION_ID_FOR_SOURCE", collection.getId());
                        startActivityForResult(intent, 3000);
                    }
                });
            }
            return o;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            ThingListFragment.Style style = ThingListFragment.Style.SMALL;

            // position ranges over 0..getCount()-1, and each index maps to the Section with that ordinal.
            Section section = Section.values()[position];

            // COLLECTION gets a list of the user's own collections. The other sections get a thing
            // list whose source starts as MY_FAVORITES and switches to MY_HISTORY for HISTORY, so
            // position 1 yields MY_HISTORY and position 2 yields MY_FAVORITES.
            if (section == Section.COLLECTION) {
                return CollectionListFragment.newInstance(CollectionListFragment.Source.USER_COLLECTIONS, CollectionListFragment.Style.SMALL, "me");
            } else {
                ThingListFragment.Source source = ThingListFragment.Source.MY_FAVORITES;
                if (section == Section.FAVORITES) source = ThingListFragment.Source.MY_FAVORITES;
                else if (section == Section.HISTORY) source = ThingListFragment.Source.MY_HISTORY;

                fragment = ThingListFragment.newInstance(source, style, null, 0L);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // One page per Section constant, so adding a constant adds a page that getItem must
            // handle.
            return Section.values().length;
        }
    }

}
