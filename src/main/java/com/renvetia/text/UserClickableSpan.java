/*
 * Same pattern as the thing span but keyed by username: tapping opens the user detail screen, and
 * the text draws bold in the app's blue.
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

public class UserClickableSpan extends ClickableSpan {
    private Context mContext;
    private String  mUsername;
    private Typeface mTypeface;

    public UserClickableSpan(Context context, String userName) {
        mContext  = context;
        mUsername = userName;

        mTypeface = RobotoTypefaceManager.obtainTypeface(context, RobotoTypefaceManager.ROBOTO_BOLD);
    }

    @Override
    public void onClick(View widget) {
        Intent i = new Intent("com.renvetia.action.USER_DETAIL");
        // The user screen gets the name string, not a numeric id.
        i.putExtra("com.renvetia.EXTRA_USERNAME", mUsername);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is needed because the stored context may not be an Activity.
        mContext.startActivity(i);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if(mTypeface != null) {
            ds.setTypeface(mTypeface);
        }

        // The color is read from resources on each redraw; no underline is drawn because the base
        // method is not called.
        ds.setColor(mContext.getResources().getColor(R.color.renvetia_blue));
    }

}
