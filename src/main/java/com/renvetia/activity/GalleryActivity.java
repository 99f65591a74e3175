/*
 * Shows image URLs full screen in a swipeable pager, with a row of dots marking the current page.
 * The URL list and the start index come from saved state after recreation, otherwise from the
 * intent; without a list the activity finishes at once. Selecting a page moves the selected dot,
 * and the cancel view closes the activity.
 */
package com.renvetia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvetia.R;
import com.renvetia.Util;

import java.util.ArrayList;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

public class GalleryActivity extends Activity {

    private int mIndex;
    private List<String> mUrls;
    private ViewGroup pageDotHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        if (savedInstanceState != null) {
            mUrls = savedInstanceState.getStringArrayList("com.renvetia.EXTRA_GALLERY_URLS");
            mIndex = savedInstanceState.getInt("com.renvetia.EXTRA_GALLERY_INDEX", 0);
        } else {
            mUrls = getIntent().getStringArrayListExtra("com.renvetia.EXTRA_GALLERY_URLS");
            mIndex = getIntent().getIntExtra("com.renvetia.EXTRA_GALLERY_INDEX", 0);
        }

        if (mUrls == null) {
            finish();
            return;
        }

        pageDotHolder = (ViewGroup) findViewById(R.id.pageDots);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        UrlPagerAdapter adapter = new UrlPagerAdapter(this, mUrls);
        GalleryViewPager pager = (GalleryViewPager) findViewById(R.id.viewer);
        // Keeps up to three pages on each side of the current one loaded.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);
        pager.setCurrentItem(mIndex, false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The dot at the start index is selected initially
            int mLastPage = mIndex;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            // Deselects the previous page's dot, selects the new one and remembers it for the next
            // change.
            @Override
            public void onPageSelected(int page) {
                if (page < pageDotHolder.getChildCount()) {
                    pageDotHolder.getChildAt(mLastPage).setSelected(false);
                }
                pageDotHolder.getChildAt(page).setSelected(true);
                mLastPage = page;
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Builds one 6dp dot per URL with 3dp side margins; the dot at the start index begins
        // selected, matching the listener's first mLastPage.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dpToPx(this, 6),
                Util.dpToPx(this, 6));
        params.setMargins(Util.dpToPx(this, 3), 0, Util.dpToPx(this, 3), 0);

        ImageView pageView;
        for(int i = 0; i < mUrls.size(); i++) {
            pageView = new ImageView(this);
            pageView.setImageResource(R.drawable.page_circle);
            pageView.setLayoutParams(params);
            if (i == mIndex) pageView.setSelected(true);
            pageDotHolder.addView(pageView);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast relies on the list read in onCreate being an ArrayList; URLs and index go under
        // the same keys onCreate reads.
        outState.putStringArrayList("com.renvetia.EXTRA_GALLERY_URLS", (ArrayList<String>) mUrls);
        outState.putInt("com.renvetia.EXTRA_GALLERY_INDEX", mIndex);
    }
}
