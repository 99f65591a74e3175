/*
 * Reads the list's source, style, username and collection from the intent. On first creation it
 * builds a ThingListFragment; after a restore it finds that fragment again by tag. It sets the
 * fragment's click listener on every creation.
 */
package com.renvetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.quadanor.api.model.Collection;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.fragment.ThingListFragment;

/**
 * One list of things, e.g. a collection's. Started for a result, a tap returns the thing;
 * otherwise it opens the thing's detail.
 */
public class ThingListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Thing List Screen";
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // A parcelled collection overrides this id and also sets the action bar title, with its
        // name parsed as HTML.
        long collectionId = intent.getLongExtra(ThingListFragment.EXTRA_COLLECTION_ID_FOR_SOURCE, 0);
        Collection collection = intent.getParcelableExtra("EXTRA_COLLECTION");
        if (collection != null) {
            collectionId = collection.getId();
            getActionBar().setTitle(Html.fromHtml(collection.getName()));
        }

        ThingListFragment fragment;
        if (savedInstanceState == null) {
            // The source and style extras are enum ordinals; a missing extra gives 0, which
            // selects the first constant.
            fragment = ThingListFragment.newInstance(
                    ThingListFragment.Source.values()[intent.getIntExtra(ThingListFragment.EXTRA_SOURCE, 0)],
                    ThingListFragment.Style.values()[intent.getIntExtra(ThingListFragment.EXTRA_STYLE, 0)],
                    intent.getStringExtra(ThingListFragment.EXTRA_USERNAME_FOR_SOURCE), collectionId);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, ThingListFragment.TAG).commit();
        } else {
            fragment = (ThingListFragment) getSupportFragmentManager().findFragmentByTag(ThingListFragment.TAG);
        }
        fragment.setThingListListener(new ThingListFragment.ThingListListener() {
            @Override
            public void onThingClicked(Thing thing) {
                // getCallingActivity is non-null only when the list was started for a result, so
                // only then does the tapped thing go back to the caller and the list close.
                if (getCallingActivity() != null) {
                    Intent result = new Intent();
                    result.putExtra("com.renvetia.EXTRA_THING", thing);
                    setResult(RESULT_OK, result);
                    finish();
                    return;
                }
                Intent detail = new Intent("com.renvetia.action.THING_DETAIL");
                // A ThingCopy sends its id under its own extra key, so the detail screen can tell
                // a copy's id from a thing's.
                if (thing instanceof ThingCopy) {
                    detail.putExtra("com.renvetia.EXTRA_THING_COPY_ID", thing.getId());
                } else {
                    detail.putExtra("com.renvetia.EXTRA_THING_ID", thing.getId());
                }
                startActivity(detail);
            }
        });
    }
}
