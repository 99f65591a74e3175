package com.renvetia;

import android.content.Context;

/**
 * Small helpers shared by the screens.
 */
public class Util {

    /**
     * Converts density-independent pixels to whole pixels for the context's screen.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
