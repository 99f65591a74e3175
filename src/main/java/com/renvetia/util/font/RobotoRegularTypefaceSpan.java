/*
 * Span that applies the typeface named Roboto-Regular through the TypefaceSpan base.
 */
package com.renvetia.util.font;

import android.content.Context;

public class RobotoRegularTypefaceSpan extends TypefaceSpan {
    public RobotoRegularTypefaceSpan(Context context) {
        super(context, "Roboto-Regular");
    }
}
