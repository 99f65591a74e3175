/*
 * ViewPager whose swiping can be switched off and which can claim horizontal drags from its
 * ancestors. Both flags come from XML or setters. With paging off, both touch handlers return
 * false, so events go to children and parents. With exclusive mode on, onTouchEvent tracks the x
 * where a gesture began, and once the finger has moved farther than the touch slop it asks
 * ancestors to stop intercepting.
 */
package com.renvetia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.renvetia.R;

public class CustomViewPager extends ViewPager {
    private final String TAG = CustomViewPager.class.getSimpleName();

    private boolean mPagingEnabled;
    private boolean mExclusiveHorizontalTouches;
    /**
     * NaN marks "no gesture in progress"; it is reset on UP or CANCEL.
     */
    float xOrigin = Float.NaN;
    float yOrigin;
    /**
     * Scaled touch slop in pixels, set by initSlop from each constructor.
     */
    float slop;

    public CustomViewPager(Context context) {
        super(context);

        mPagingEnabled = true;
        mExclusiveHorizontalTouches = false;
        initSlop();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomViewPager);
        // index 1: paging enabled, index 0: exclusive horizontal touches
        mPagingEnabled = styledAttributes.getBoolean(R.styleable.CustomViewPager_pagingEnabled, true);
        // Defaults are paging on and exclusive touches off, the same as the one-argument
        // constructor.
        mExclusiveHorizontalTouches = styledAttributes.getBoolean(R.styleable.CustomViewPager_exclusiveHorizontalTouches, false);

        initSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (this.mPagingEnabled) {
            if (mExclusiveHorizontalTouches) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        xOrigin = e.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Float.compare treats NaN as equal to itself, so this is true exactly
                        // when no DOWN was recorded; the first MOVE then becomes the origin.
                        if (Float.compare(xOrigin, Float.NaN) == 0) xOrigin = e.getX(); // workaround if DOWN action is not sent
                        // Only horizontal distance counts: from x 100 with slop 16, a move to 117
                        // claims the gesture and 116 does not.
                        if (Math.abs(e.getX() - xOrigin) > slop) {
                            requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        xOrigin = Float.NaN;
                        break;
                    default:
                }
            }

            return super.onTouchEvent(e);
        }

        // The event is not consumed, so the pager does not scroll.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (this.mPagingEnabled) {
            return super.onInterceptTouchEvent(e);
        }

        // Never intercepts, leaving all touches to children while paging is off.
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    public void setExclusiveHorizontalTouches(boolean enabled) {
        mExclusiveHorizontalTouches = enabled;
    }

    private void initSlop() {
        slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

}
