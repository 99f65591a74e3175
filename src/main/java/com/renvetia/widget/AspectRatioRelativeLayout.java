/*
 * RelativeLayout whose height follows its width through an aspect ratio (width divided by height)
 * read from XML.
 */
package com.renvetia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvetia.R;

public class AspectRatioRelativeLayout extends RelativeLayout {
    /**
     * Zero, the default, means no ratio, so measuring behaves like a plain RelativeLayout. The
     * one-argument constructor leaves it at zero.
     */
    float mAspectRatio = 0;

    public AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioRelativeLayout);
        // A missing aspectRatio attribute yields 0.
        mAspectRatio = typedArr.getFloat(R.styleable.AspectRatioRelativeLayout_aspectRatio, 0);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioRelativeLayout);
        mAspectRatio = typedArr.getFloat(R.styleable.AspectRatioRelativeLayout_aspectRatio, 0);
    }

    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the measured width over the ratio, forced EXACTLY: width 300 with ratio 1.5
        // gives 200. It is computed before the ratio is checked but only used when the ratio is
        // positive.
        int calculatedHeight = View.MeasureSpec.makeMeasureSpec(Math.round(View.MeasureSpec.getSize(widthMeasureSpec) / mAspectRatio), View.MeasureSpec.EXACTLY);

        if (mAspectRatio > 0) {
            super.onMeasure(widthMeasureSpec, calculatedHeight);
        } else {
            // Otherwise the parent's height spec is passed through unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
