/*
 * Shows a horizontally scrolling row of tab buttons and reports the selected index to a
 * TabListener. Titles come from newInstance, from the tabTitles XML attribute in onInflate, or
 * from saved state, and must be set before onCreateView. onCreateView builds one fixed-width
 * button per title and selects the saved or requested index, or else the first.
 * onSaveInstanceState stores the titles and the selected index so a rebuilt view restores both.
 */
package com.renvetia.fragment;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.renvetia.R;
import com.renvetia.Util;

import java.util.ArrayList;
import java.util.List;

public class TabFragment extends Fragment {
	/**
	 * Keys for the titles array and the selected index, used both in the arguments and in the
	 * saved state.
	 */
	static final String EXTRA_TAB_NAMES = "EXTRA_TAB_NAMES =";
	public static final String TAG = "TabFragment";
    static final String EXTRA_TARGET_TAB_INDEX = "EXTRA_TARGET_TAB_INDEX";

    String[] mTabTitles;
	LinearLayout mTabLayout;
	List<Button> mTabs;
	HorizontalScrollView mTabScrollView;
	
	TabListener mTabListener;
	
	public static TabFragment newInstance(String[] tabTitles) {
		TabFragment fragment = new TabFragment();
		fragment.setTabTitles(tabTitles);
		
		return fragment;
	}
	
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		
		// XML titles arrive as CharSequence and are converted to String, so they can later be
		// saved with putStringArray.
		if(attrs != null) {
			TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.TabFragment);
			try {
				CharSequence[] tabTitles = a.getTextArray(R.styleable.TabFragment_tabTitles);
				if(tabTitles != null) {
                    setTabTitles(tabTitles);
                }
			} finally {
				a.recycle();
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().getActionBar();

		View rootView = inflater.inflate(R.layout.fragment_tabs, null);
	
		// Placeholder titles for the layout editor
		if(rootView.isInEditMode()) {
			setTabTitles(new String[] {"Tab 1", "Tab 2", "Tab 3", "Tab 4", "Tab 5"});
		}
	
		mTabScrollView = (HorizontalScrollView)rootView.findViewById(R.id.tabScrollView);
		mTabLayout = (LinearLayout)rootView.findViewById(R.id.tabLayout);
		// Saved titles replace those given by newInstance or XML.
		if(savedInstanceState != null) {
			mTabTitles = savedInstanceState.getStringArray(EXTRA_TAB_NAMES);
		}

		mTabs = new ArrayList<>(mTabTitles.length);
		
		for(String tabTitle: mTabTitles) {
			Button tabButton = (Button)inflater.inflate(R.layout.button_tab, null);
			
			// Each tab is 120dp wide, converted to pixels for this display.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(Util.dpToPx(getActivity(), 120)), LinearLayout.LayoutParams.WRAP_CONTENT);
			tabButton.setLayoutParams(params);
			
			
			tabButton.setText(tabTitle);
			mTabLayout.addView(tabButton);
			mTabs.add(tabButton);
			
			tabButton.setTag(0);
			
			tabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is the button's position in mTabs, which follows the title order.
					int currentIndex = mTabs.indexOf(v);
					setCurrentTab(currentIndex);
				}
			});
		}
		
		// Saved state takes priority over arguments. getInt returns 0 when the key is absent,
		// which selects the first tab. An index out of range leaves every tab unselected.
		if(getArguments() != null || savedInstanceState != null) {
			Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
			int position = args.getInt(EXTRA_TARGET_TAB_INDEX);
			if(position >= 0 && position < mTabTitles.length) {
				setCurrentTab(position);
			}
		} else {
			mTabs.get(0).setSelected(true);
		}
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArray(EXTRA_TAB_NAMES, mTabTitles);
		
		if(mTabs != null) {
			int tabCount = 0;
			// Only one tab is selected at a time, so at most one index is written.
			for(View button: mTabs) {
				if(button.isSelected()) {
					outState.putInt(EXTRA_TARGET_TAB_INDEX, tabCount);
				}
				
				tabCount++;
			}
		}
	}
	
	/**
	 * Does nothing before onCreateView has built the tabs. The listener is notified even when this
	 * is called during view creation.
	 */
	public void setCurrentTab(int index) {
		if(mTabs == null) {
			return;
		}
		
		View v = mTabs.get(index);
		for(Button button: mTabs) {
			button.setSelected(false);
		}
		
		v.setSelected(true);
		if(mTabListener != null) {
			mTabListener.onTabSelected(index);
		}
		
		// Scrolls so the chosen tab starts one tab-width from the left edge. For example, a tab at
		// x=360 with width 120 scrolls to 240.
		mTabScrollView.smoothScrollTo((int)v.getX() - v.getWidth(), 0);
	}
	
	public String[] getTabTitles() {
		return mTabTitles;
	}
	
	private void setTabTitles(CharSequence[] tabTitles) {
		String[] tabTitleStrings = new String[tabTitles.length];
		int tabIndex = 0;
		for(CharSequence title: tabTitles) {
			tabTitleStrings[tabIndex++] = title.toString();
		}
		
		setTabTitles(tabTitleStrings);
	}
	
	private void setTabTitles(String[] tabTitles) {
		mTabTitles = tabTitles;
	}
	
	public TabListener getTabListener() {
		return mTabListener;
	}
	
	public void setTabListener(TabListener tabListener) {
		mTabListener = tabListener;
	}
	
	
	//
	// tab listener interface
	//
	public interface TabListener {
		public void onTabSelected(int tabIndex);
	}
}
