/*
 * Makes a run of text, tied to one thing id, open that thing's detail screen when tapped and draw
 * in bold dark gray.
 */
package com.renvetia.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.renvetia.R;
import com.renvetia.widget.roboto.RobotoTypefaceManager;

public class ThingClickableSpan extends ClickableSpan {
    private Context mContext;
    private String  mThingName;
    private long    mThingId;
    private Typeface mTypeface;

    public ThingClickableSpan(Context context, String thingName, long id) {
        mContext   = context;
        mThingName = thingName;
        mThingId   = id;

        // The bold typeface is looked up once here rather than on every redraw; it may come back
        // null, which updateDrawState handles.
        mTypeface = RobotoTypefaceManager.obtainTypeface(context, RobotoTypefaceManager.ROBOTO_BOLD);
    }

    @Override
    public void onClick(View widget) {
        Intent i = new Intent("com.renvetia.action.THING_DETAIL");
        i.putExtra("com.renvetia.EXTRA_THING_ID", mThingId);
        // NEW_TASK lets startActivity work when mContext is not an Activity, such as an
        // application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // With no typeface the paint keeps its current face. Super is not called, so
        // ClickableSpan's default link color and underline are not applied.
        if(mTypeface != null) {
            ds.setTypeface(mTypeface);
        }

        ds.setColor(mContext.getResources().getColor(R.color.renvetia_event_dark_gray));
    }

}
