/*
 * Shows one Thing or ThingCopy in a ViewPager of up to five pages (description, instructions,
 * comments, makes, license), kept in step with a TabFragment. The item comes from saved state, or
 * is fetched through the app's API client by thing id or by copy id. The pager adapter is set only
 * once mThing holds a result, because every page reads mThing from its arguments. A copy opened
 * from a notification is replaced by its parent thing and opens on the makes page. A copy opened
 * any other way shows a single page with the tabs hidden.
 */
package com.renvetia.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.fragment.InstructionsFragment;
import com.renvetia.fragment.TabFragment;
import com.renvetia.fragment.ThingDescriptionFragment;
import com.renvetia.fragment.ThingListFragment;
import com.renvetia.widget.Notification;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ThingDetailActivity extends BaseActivity {

    private static final String TAG = ThingDetailActivity.class.getSimpleName();
    public enum Section {DETAILS, INSTRUCTIONS, COMMENTS, MAKES, LICENSE}
    public static final String EXTRA_DEFAULT_SECTION = "com.renvetia.EXTRA_DEFAULT_SECTION";

    private ViewPager mViewPager;

    TabFragment mTabFragment;
    Thing mThing;
    private View mLoadingView;
    /**
     * Must equal Section.MAKES.ordinal(). getItem routes this position to getMakesFragment, and
     * notification launches open on it.
     */
    private static final int MAKES_TAB_INDEX = 3;
    /**
     * The page index to select at start. It stays 0 unless saved state or a notification launch
     * sets it.
     */
    private int defaultSectionNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Thing Screen";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thing_detail);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.thing_loading_title));

        mTabFragment = (TabFragment)getSupportFragmentManager().findFragmentById(R.id.tabFragment);
        mLoadingView = findViewById(R.id.footerLoading);
        // The footer spinner keeps rotating until a load callback hides mLoadingView; on a restore
        // it is hidden at once.
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
        View loadingIndicator = mLoadingView.findViewById(R.id.progress_loading);
        loadingIndicator.startAnimation(rotation);
        mViewPager = (ViewPager)findViewById(R.id.viewPager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                mTabFragment.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        defaultSectionNumber = 0;

        // On a restore, the Thing saved by onSaveInstanceState is reused with no network call.
        // Without it, or without a name to title the screen with, the activity finishes.
        if (savedInstanceState != null) {
            mThing = savedInstanceState.getParcelable("com.renvetia.EXTRA_THING");
            if (mThing == null || mThing.getName() == null) {
                Crashlytics.log(Log.WARN, TAG, "thing from savedInstanceState is null, finishing...");
                finish();
                return;
            }

            // A copy gets only one page (see getCount), so the tab strip is hidden.
            if (mThing instanceof ThingCopy){
                mTabFragment.getView().setVisibility(View.GONE);
            }
            mLoadingView.setVisibility(View.GONE);

            getActionBar().setTitle(mThing.getName());
            mViewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
            // getInt returns 0 when the key is absent.
            defaultSectionNumber = savedInstanceState.getInt(EXTRA_DEFAULT_SECTION);
        } else {
            // Check intent extras for thingId
            Intent intent = getIntent();
            // 0 means no thing id was passed, which sends control to one of the copy-id branches.
            long thingId = intent.getLongExtra("com.renvetia.EXTRA_THING_ID", 0);

            // Load thing with id, or the thing copy otherwise
            if (thingId != 0) {
                ((RenvetiaApp) getApplication()).getApiClient().getThing(thingId, new FutureCallback<Thing>(){
                    // Runs when the fetch ends. An error shows a Notification, and a result
                    // becomes mThing and installs the adapter. A null result with no error only
                    // hides the spinner and leaves the pager without pages.
                    public void onCompleted(Exception e, Thing result) {
                        mLoadingView.setVisibility(View.GONE);
                        if (e != null) {
                            Log.e(TAG, "Exception: " + e);
                            showNotification(new Notification(e));
                        } else {
                            if (result != null) {
                                mThing = result;
                                getActionBar().setTitle(mThing.getName());
                                mViewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
                            }
                        }
                    }
                });
            } else {
                final long thingCopyId = intent.getLongExtra("com.renvetia.EXTRA_THING_COPY_ID", 0);
                // A notification launch carries a copy id but shows that copy's parent thing, so
                // all five pages exist. The pager moves to the makes page after the adapter is
                // set.
                if (intent.hasExtra("notification_intent")) {
                    defaultSectionNumber = MAKES_TAB_INDEX;
                    ((RenvetiaApp)getApplication()).getApiClient().getThingCopy(thingCopyId, new FutureCallback<ThingCopy>() {
                        @Override
                        public void onCompleted(Exception e, ThingCopy result) {
                            mLoadingView.setVisibility(View.GONE);
                            if (e != null) {
                                Log.e(TAG, "Exception: " + e);
                                showNotification(new Notification(e));
                            } else {
                                if (result != null) {
                                    Crashlytics.log(Log.WARN, TAG, "Thing is: "+result.getThing().getName());
                                    mThing = result.getThing();
                                    getActionBar().setTitle(mThing.getName());
                                    mViewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
                                    // This must follow setAdapter, since before it the pager has
                                    // no pages to select.
                                    mViewPager.setCurrentItem(defaultSectionNumber);
                                } else {
                                    Crashlytics.log(Log.WARN, TAG, "Thingcopy from notification is null");
                                    finish();
                                }
                            }
                        }
                    });
                } else {
                    // Hidden up front because the result will be a ThingCopy, which gets a single
                    // page.
                    mTabFragment.getView().setVisibility(View.GONE);
                    ((RenvetiaApp)getApplication()).getApiClient().getThingCopy(thingCopyId, new FutureCallback<ThingCopy>() {
                        @Override
                        public void onCompleted(Exception e, ThingCopy result) {
                            mLoadingView.setVisibility(View.GONE);
                            if (e != null) {
                                Log.e(TAG, "Exception: " + e);
                                showNotification(new Notification(e));
                            } else {
                                if (result != null) {
                                    // The copy itself becomes mThing, so getCount returns 1.
                                    mThing = result;
                                    getActionBar().setTitle(mThing.getName());
                                    mViewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
                                } else {
                                    Crashlytics.log(Log.WARN, TAG, "Thingcopy is null");
                                    finish();
                                }
                            }
                        }
                    });
                }
            }
        }

        // Select default tab
        if (defaultSectionNumber >= 0 && defaultSectionNumber < Section.values().length) {
            // This runs right after the fetch starts, not when it ends. On a notification launch
            // the tab strip can therefore show the makes tab before the pager has any pages.
            mTabFragment.setCurrentTab(defaultSectionNumber);
        }

        // Tab clicks move the pager, while page swipes move the tabs through the listener set
        // above.
        mTabFragment.setTabListener(new TabFragment.TabListener() {
            public void onTabSelected(int tabPosition) {
                mViewPager.setCurrentItem(tabPosition);
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown item under the key onCreate reads back, which lets a restore skip the
        // fetch. If mThing is null here, the restore finishes the activity.
        outState.putParcelable("com.renvetia.EXTRA_THING", mThing);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle args = new Bundle();

            // Every page gets the same Thing in its arguments, which is why the adapter may be
            // created only once mThing is set.
            args.putParcelable("com.renvetia.EXTRA_THING", mThing);

            if (position == 0) {
                fragment = new ThingDescriptionFragment();
            } else if (position == 1) {
                fragment = new InstructionsFragment();
            } else if (position == 2) {
                fragment = new CommentsFragment();
            } else if (position == MAKES_TAB_INDEX) {
                // The makes page returns early because getMakesFragment sets its own arguments.
                return getMakesFragment(args);
            } else {
                // Position 4, and any higher index, gets the license page.
                fragment = new LicenseFragment();
            }
            fragment.setArguments(args);
            return fragment;
        }

        private ThingListFragment getMakesFragment(Bundle args) {
            ThingListFragment fragment;
            // Copies are listed only for a thing with a positive id; otherwise the list is built
            // with the ERROR source.
            if (mThing != null && mThing.getId() > 0) {
                fragment = ThingListFragment.newInstance(ThingListFragment.Source.THING_COPIES, ThingListFragment.Style.LARGE, mThing.getId());
                fragment.setThingListListener(new ThingListFragment.ThingListListener() {
                    public void onThingClicked(Thing thing) {
                        // The click reopens a detail screen through an implicit action. It passes
                        // a copy id or a thing id, so onCreate picks the matching fetch branch.
                        Intent intent = new Intent("com.renvetia.action.THING_DETAIL");
                        if (thing instanceof ThingCopy) {
                            intent.putExtra("com.renvetia.EXTRA_THING_COPY_ID", thing.getId());
                        } else {
                            intent.putExtra("com.renvetia.EXTRA_THING_ID", thing.getId());
                        }
                        startActivity(intent);
                    }
                });
                fragment.setArguments(args);
            } else {
                fragment = ThingListFragment.newInstance(ThingListFragment.Source.ERROR, ThingListFragment.Style.LARGE, 0L);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The support Fragment keeps its restored state in the private field
            // mSavedFragmentState. When that Bundle has no class loader, reflection gives it this
            // one so Parcelable values such as the Thing can be unmarshalled. If the field cannot
            // be read, a warning is logged and the fragment is returned unchanged.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            try {
                Field f = Fragment.class.getDeclaredField("mSavedFragmentState");
                f.setAccessible(true);
                Bundle b = (Bundle) f.get(fragment);
                if ((b != null) && (b.getClassLoader() == null)) {
                    b.setClassLoader(Fragment.class.getClassLoader());
                }
            } catch (Exception e) {
                Log.w("CustomFragmentState", "Could not get mSavedFragmentState field: " + e);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // A copy shows only position 0, the description page.
            if (mThing instanceof ThingCopy) {
                return 1;
            }
            return Section.values().length;
        }
    }

    /**
     * Renders the thing's license text as HTML, or a fixed no-license string when the license is
     * null or empty.
     */
    public static class LicenseFragment extends Fragment {

        private static final String TAG = ThingDetailActivity.TAG+"$LicenseFragment";
        private Thing mThing;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            if (getArguments() != null) {
                // Reads the Thing the adapter stored under this key.
                mThing = (Thing) getArguments().get("com.renvetia.EXTRA_THING");
            }

            View view = inflater.inflate(R.layout.fragment_thing_license, null);

            if (mThing.getLicense() != null && mThing.getLicense().length() != 0) {
                ((TextView) view.findViewById(R.id.descriptionTextView)).setText(Html.fromHtml(mThing.getLicense()));
            } else {
                ((TextView) view.findViewById(R.id.descriptionTextView)).setText(getActivity().getString(R.string.thing_no_license));
            }

            return view;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Loads the web comments page for the thing or copy in a WebView and sends the user's bearer
     * string in an Authorization header.
     */
    public static class CommentsFragment extends Fragment {

        private static final String TAG = ThingDetailActivity.TAG+"$CommentsFragment";
        private Thing mThing;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            if (getArguments() != null) {
                mThing = (Thing) getArguments().get("com.renvetia.EXTRA_THING");
            }

            View view = inflater.inflate(R.layout.fragment_thing_comments, null);
            final WebView webView = (WebView)view.findViewById(R.id.webView);
            Map<String, String> headers = new HashMap<String, String>();

            // The header is sent with the loadUrl call below. Only the header names are logged,
            // not the token.
            headers.put("Authorization", ((RenvetiaApp) getActivity().getApplication()).getUserManager().getBearerString());
            Log.i(TAG, "headers: "+headers.keySet());

            WebChromeClient webChromeClient = new WebChromeClient();

            webView.getSettings().setJavaScriptEnabled(true);

            // Setting a WebViewClient keeps link navigation inside the WebView; the only addition
            // here is logging load errors.
            WebViewClient webViewClient = new WebViewClient(){

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.e(TAG, description);
                }
            };

            // The path depends on the type. A copy with id 42 gives /make:42/comments?webview and
            // a thing with id 42 gives /thing:42/comments?webview, both appended to the site base.
            String url = "https://www.renvetia.com";
            if (mThing instanceof ThingCopy) {
                url += "/make:";
            }else {
                url += "/thing:";
            }
            url += mThing.getId();

            url += "/comments?webview";

            webView.setWebChromeClient(webChromeClient);
            webView.setWebViewClient(webViewClient);
            webView.loadUrl(url,headers);
            return view;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }
    }
}
