/*
 * Maps the two constants to asset font names and loads them through TypefaceSpan.obtainTypeface,
 * so each font file is read once per process.
 */
package com.renvetia.widget.roboto;

import android.content.Context;
import android.graphics.Typeface;

import com.renvetia.util.font.TypefaceSpan;

/**
 * Loads the Roboto fonts from assets by number, through the font cache that TypefaceSpan keeps.
 */
public class RobotoTypefaceManager {

    public static final int ROBOTO_REGULAR = 4;
    public static final int ROBOTO_BOLD = 8;

    public static Typeface obtainTypeface(Context context, int typefaceValue) {
        switch (typefaceValue) {
            case ROBOTO_REGULAR:
                return TypefaceSpan.obtainTypeface(context, "Roboto-Regular");
            case ROBOTO_BOLD:
                return TypefaceSpan.obtainTypeface(context, "Roboto-Bold");
            default:
                // Any value besides the two constants fails fast instead of falling back to a
                // default font.
                throw new IllegalArgumentException("Unknown typeface value " + typefaceValue);
        }
    }
}
