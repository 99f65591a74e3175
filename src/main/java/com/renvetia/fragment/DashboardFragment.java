/*
 * Shows a dashboard made of a child event list plus a header view that holds a swipeable pager of
 * featured things, a row of page-indicator dots and an explore button. onCreateView builds the
 * header first, because its fields are used by the later load, then attaches or reuses the list
 * fragment and starts fetching featured things. When the list reports a refresh, the pager and
 * dots are cleared and the fetch runs again. The header is only built here, and callers reach it
 * through getListViewHeader.
 */
package com.renvetia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.Util;
import com.renvetia.activity.BaseActivity;
import com.renvetia.util.AnalyticsManager;
import com.renvetia.widget.CustomViewPager;
import com.renvetia.widget.Notification;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends Fragment {

	public static final String TAG = DashboardFragment.class.getSimpleName();
	private RenvetiaClient mRenvetiaClient;
	
	private View mListViewHeader;
	private CustomViewPager mViewPager;
	private ViewGroup mPageDotHolder;
	private DashboardPagerAdapter mDashboardFeaturedAdapter;
	private Future<Response<List<Thing>>> mFutureLoader;
	
	public View getListViewHeader() { return mListViewHeader; }

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRenvetiaClient = ((RenvetiaApp)getActivity().getApplication()).getApiClient();
		
		View root = inflater.inflate(R.layout.fragment_dashboard, null);
		
		// Must run before loadListViewHeaderData, since it assigns mPageDotHolder, mViewPager and
		// the adapter, which that method and the refresh listener dereference.
		mListViewHeader = createListViewHeader(inflater);
		
		FragmentManager mgr = getChildFragmentManager();
        EventListFragment eventListFrag = (EventListFragment) mgr.findFragmentById(R.id.container);
        
        // On recreation the child manager may already hold the list fragment, so it is reused
        // instead of being added a second time.
        if (eventListFrag == null) {
        	eventListFrag = new EventListFragment();
        	mgr.beginTransaction().add(R.id.container, eventListFrag).commit();
        }
        // Set on every call, so a reused list fragment also gets a listener bound to this fragment
        // instance.
        eventListFrag.setEventListListener(new EventListFragment.EventListListener() {
			
			@Override public void onThingClicked(Thing thing) { }
			
			@Override
			public void onRefreshStarted() {
				// Setting the adapter to null and back makes the pager drop its current pages, so
				// the emptied list shows at once rather than after the reload finishes.
				mDashboardFeaturedAdapter.setThings(null);
				mViewPager.setAdapter(null);
				mViewPager.setAdapter(mDashboardFeaturedAdapter);
				loadListViewHeaderData();
			}
		});
		
        loadListViewHeaderData();
		return root;
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}

	private void loadListViewHeaderData() {
        final FragmentActivity activity = getActivity();
        // Each dot is a 6dp square with 3dp margins on both sides, so it takes 12dp of width; five
        // featured things give a 60dp row.
        final int left = Util.dpToPx(activity, 3);
        final int width = Util.dpToPx(activity, 6);
        
        // Clears the dots from any earlier load so the count matches the list that is about to
        // arrive.
        mPageDotHolder.removeAllViews();
        FutureCallback<List<Thing>> callback = new FutureCallback<List<Thing>>() {
            @Override
            public void onCompleted(Exception e, List<Thing> things) {
                // The response can arrive after the fragment is detached; with no activity, the
                // result is dropped and no views are touched.
                if (getActivity() == null) return;
                if (e != null) {
                    Log.e(TAG, "Exception: " + e);
                    if (getActivity() != null)
                        ((BaseActivity)getActivity()).showNotification(new Notification(e));
                    return;
                }
                
                // A null list leaves the pager and dots as they were, which is empty after a
                // refresh.
                if (null != things) {
                	// Attach featured items to dashboard header
                	mDashboardFeaturedAdapter.setThings(things);
                	// One LayoutParams instance is shared by every dot, since all of them get the
                	// same size and margins.
                	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                	params.setMargins(left, 0, left, 0);
                	for(int i = 0; i < things.size(); i++) {
                		FragmentActivity c = getActivity();
                        ImageView dot = new ImageView(c);
                        dot.setImageResource(R.drawable.page_circle);
                        dot.setLayoutParams(params);
                        // Only the first dot starts selected, which matches the pager showing page
                        // 0.
                        if(i == 0) dot.setSelected(true);
                        mPageDotHolder.addView(dot);
                	}
                }
            }
        };
        
        mFutureLoader = mRenvetiaClient.getFeaturedThings(0, 10, callback);
    }
	
	private View createListViewHeader(LayoutInflater inflater) {
		View header = inflater.inflate(R.layout.row_dashboard_header, null);
		header.findViewById(R.id.explore_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AnalyticsManager.logUIEvent("explore");
				ExploreFragment fragment = new ExploreFragment();
				FragmentManager fm = getFragmentManager();
				
				// Swaps whatever fragment sits in R.id.fragment_container of the parent manager
				// for the explore screen, tagged so it can be found later; no back stack entry is
				// added.
				Fragment dash = fm.findFragmentById(R.id.fragment_container);
				FragmentTransaction tx = fm.beginTransaction().remove(dash)
						.add(R.id.fragment_container, fragment, ExploreFragment.TAG);
				tx.commit();
			}
		});
		
		mPageDotHolder = (ViewGroup)header.findViewById(R.id.pageDots);
		mDashboardFeaturedAdapter = new DashboardPagerAdapter(getChildFragmentManager());
		mViewPager = (CustomViewPager)header.findViewById(R.id.featured_pager);
		mViewPager.setAdapter(mDashboardFeaturedAdapter);
		// Keeps one page on each side of the current one alive for smoother swipes.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// Index of the dot currently marked selected. The bound check below covers the case
			// where the dots were rebuilt with fewer children, for example cleared by a refresh.
			int mLastPage = 0;
			
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override public void onPageScrollStateChanged(int state) { }
			
			@Override
			public void onPageSelected(int position) {
				if (mLastPage < mPageDotHolder.getChildCount())
					mPageDotHolder.getChildAt(mLastPage).setSelected(false);
				
				// Relies on there being one dot per pager page, as loadListViewHeaderData creates
				// them.
				mPageDotHolder.getChildAt(position).setSelected(true);
				mLastPage = position;
			}
		});
		return header;
	}
	
	/**
	 * Reads a Thing from its arguments and shows its title, its creator and, when an image holder
	 * exists, its large image loaded through Ion. Tapping the image starts the thing detail action
	 * with the thing's id.
	 */
	public static class DashboardPagerFragment extends Fragment {
		private Thing mThing;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.page_dashboard_thing, container, false);
			mThing = getArguments().getParcelable("com.renvetia.EXTRA_THING");
			TextView title = (TextView)root.findViewById(R.id.thing_title);
			title.setText(mThing.getName());
			ImageView thumb = (ImageView)root.findViewById(R.id.thing_image);
			if (null != mThing.getImageHolder()) {
				Ion.with(thumb).load(mThing.getImageHolder().getLargeImageURL());
			}
			thumb.setOnClickListener(new View.OnClickListener() { // Go to thing detail view
				
				@Override
				public void onClick(View v) {
					AnalyticsManager.logUIEvent("featured");
					Intent intent = new Intent("com.renvetia.action.THING_DETAIL");
			    	intent.putExtra("com.renvetia.EXTRA_THING_ID", mThing.getId());
			    	startActivity(intent);
				}
			});
			TextView creator = (TextView)root.findViewById(R.id.thing_creator);
			creator.setText(getResources().getString(R.string.dashboard_creator, mThing.getCreator().getName()));
			return root;
		} 
	}
	
	/**
	 * Creates a fresh page fragment for each position and passes it the Thing at that index as a
	 * parcelable argument. getCount returns 0 for a null list, so setThings(null) empties the
	 * pager. The constructor starts with an empty list so the pager can be attached before any
	 * data arrives.
	 */
	private static class DashboardPagerAdapter extends FragmentStatePagerAdapter {
	    
	    private List<Thing> things;
	    
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new DashboardPagerFragment();
	        Bundle args = new Bundle();
	        args.putParcelable("com.renvetia.EXTRA_THING", things.get(position));
	        fragment.setArguments(args);
	        return fragment;
		}
    
	    @Override
        public int getCount() {
            return (things != null ? things.size() : 0);
        }
	    
	    public void setThings(List<Thing> things) {
            this.things = things;
            notifyDataSetChanged();
        }
	    
	    public DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
            things = new ArrayList<Thing>();
        }
	}
}
