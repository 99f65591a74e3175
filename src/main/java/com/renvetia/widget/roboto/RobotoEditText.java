/*
 * Each of the three standard view constructors calls init, so fields inflated from layouts and
 * fields built in code both get Roboto Regular from the shared font cache.
 */
package com.renvetia.widget.roboto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText drawn in Roboto Regular.
 */
public class RobotoEditText extends EditText {

    public RobotoEditText(Context context) {
        super(context);
        init(context);
    }

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RobotoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor the asset font is not loaded, and the default typeface is shown.
        if (!isInEditMode()) {
            setTypeface(RobotoTypefaceManager.obtainTypeface(context, RobotoTypefaceManager.ROBOTO_REGULAR));
        }
    }
}
