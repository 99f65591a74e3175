/*
 * Confirms a posted Thing and offers two actions. Share sends plain text with the Thing's name and
 * page address through a chooser, and continue returns to MainActivity. Each tap is logged through
 * AnalyticsManager.
 */
package com.renvetia.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.R;
import com.renvetia.util.AnalyticsManager;

public class PostThingConfirmationActivity extends BaseActivity {

    private static final String TAG = PostThingConfirmationActivity.class.getSimpleName();
    private Thing mThing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Confirmation Screen";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_thing_confirmation);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Thing Posted!");

        findViewById(R.id.shareButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsManager.logUIEvent("share");
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        Intent currentIntent = getIntent();
                        // The thing is read from the launching intent on each click. The share
                        // text joins its name with the thing or make page address built from its
                        // id.
                        mThing = currentIntent.getParcelableExtra("com.renvetia.EXTRA_THING");
                        // The format string gets the name first, then the address. Example: a
                        // ThingCopy with id 42 gets an address ending in make:42, and any other
                        // Thing one ending in thing:42.
                        intent.putExtra(Intent.EXTRA_TEXT, String.format(getResources()
                                        .getString(R.string.share_message_made_one),
                                mThing.getName(), (mThing instanceof ThingCopy ? "https://www.renvetia.com/make:"
                                        : "https://www.renvetia.com/thing:") + mThing.getId()));
                        intent.setType("text/plain");

                        // The chooser asks which app receives the text, under a title taken from
                        // resources.
                        startActivity(Intent.createChooser(intent,
                                getResources().getString(R.string.share_chooser_title)));
                    }
                }
        );

        findViewById(R.id.continueButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logs a screen event named as a dismissal of this screen.
                        AnalyticsManager.logScreen("dismiss " + mScreenName);
                        final Intent intent = new Intent(PostThingConfirmationActivity.this,
                                MainActivity.class);
                        // With CLEAR_TOP, if MainActivity is already in the task, the activities
                        // above it, this one included, are closed.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }

        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Same minimal menu as the post screen.
        getMenuInflater().inflate(R.menu.minimal, menu);
        return true;
    }
}
