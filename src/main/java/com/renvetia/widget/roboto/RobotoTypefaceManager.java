package com.renvetia.widget.roboto;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Loads the Roboto fonts from assets by number and keeps each one once loaded.
 */
public class RobotoTypefaceManager {

    public static final int ROBOTO_REGULAR = 4;
    public static final int ROBOTO_BOLD = 8;

    private static final SparseArray<Typeface> sTypefaces = new SparseArray<Typeface>();

    public static Typeface obtainTypeface(Context context, int typefaceValue) {
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(typefaceValue);
            if (typeface == null) {
                String name;
                switch (typefaceValue) {
                    case ROBOTO_REGULAR:
                        name = "Roboto-Regular";
                        break;
                    case ROBOTO_BOLD:
                        name = "Roboto-Bold";
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown typeface value " + typefaceValue);
                }
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                        "fonts/" + name + ".ttf");
                sTypefaces.put(typefaceValue, typeface);
            }
            return typeface;
        }
    }
}
