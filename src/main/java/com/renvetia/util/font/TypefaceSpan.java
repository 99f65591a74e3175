/*
 * Sets one typeface on the paint for both measuring and drawing, so text is laid out and drawn in
 * the same font. Typefaces come from a static cache keyed by font name, which
 * RobotoTypefaceManager also goes through.
 */
package com.renvetia.util.font;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws text in a font from the app's assets, fonts/&lt;name&gt;.ttf. Loaded fonts are cached.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Shared by every span and caller for the life of the process; no code here removes an entry.
     */
    private static final Map<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String fontName) {
        mTypeface = obtainTypeface(context, fontName);
    }

    /**
     * The font fonts/&lt;fontName&gt;.ttf from the app's assets, loaded once and then cached.
     */
    public static Typeface obtainTypeface(Context context, String fontName) {
        // Locking the map makes the lookup and the put one step, so two threads asking for a new
        // font load it only once.
        synchronized (sTypefaceCache) {
            Typeface typeface = sTypefaceCache.get(fontName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                        "fonts/" + fontName + ".ttf");
                sTypefaceCache.put(fontName, typeface);
            }
            return typeface;
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        // Measuring needs the typeface too; otherwise widths would be computed with the paint's
        // earlier font.
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(Paint paint) {
        paint.setTypeface(mTypeface);
    }
}
