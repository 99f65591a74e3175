/*
 * Hosts EditThingImagesFragment either to update an existing thing or to post a copy of it; an
 * intent flag picks which, and that choice sets the screen name and the title. On first creation
 * the flag, the thing and an optional image file URI are forwarded to the fragment as arguments.
 * Image deletion and activity results are routed to that fragment, found by its tag.
 */
package com.renvetia.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.quadanor.api.model.EditImageHolder;
import com.renvetia.R;
import com.renvetia.fragment.EditThingImagesFragment;

public class EditThingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        boolean isNewThingCopy = intent.getBooleanExtra("com.renvetia.EXTRA_IS_NEW_THING_COPY", false);
        // Set before super.onCreate, which logs the screen name.
        mScreenName = isNewThingCopy ? "Post a Made One Screen" : "Update a Thing Screen";
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_thing);

        ActionBar actionBar = getActionBar();
        if (isNewThingCopy) {
            actionBar.setTitle("Post a Made One");
        } else {
            actionBar.setTitle("Update a Thing");
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment, so a new one is only added
        // on first creation to avoid a duplicate.
        if (savedInstanceState == null) {
            EditThingImagesFragment editFrag = new EditThingImagesFragment();

            Bundle args = new Bundle();
            args.putBoolean("com.renvetia.EXTRA_IS_NEW_THING_COPY", isNewThingCopy);
            args.putParcelable("com.renvetia.EXTRA_THING",
                    intent.getParcelableExtra("com.renvetia.EXTRA_THING"));
            args.putParcelable("com.renvetia.EXTRA_IMAGE_FILE_URI",
                    intent.getParcelableExtra("com.renvetia.EXTRA_IMAGE_FILE_URI"));

            editFrag.setArguments(args);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_edit_thing, editFrag, EditThingImagesFragment.TAG);
            ft.commit();
        }
    }

    /**
     * Requires the fragment to be attached under its tag; otherwise the lookup returns null and
     * the call fails.
     */
    public void deleteImage(EditImageHolder imageHolder) {
        FragmentManager fm = getSupportFragmentManager();
        EditThingImagesFragment editFrag = (EditThingImagesFragment)
                fm.findFragmentByTag(EditThingImagesFragment.TAG);
        editFrag.addImageToDelete(imageHolder);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A crop result with RESULT_OK carries the edited image back into the fragment. A crop
        // result with any other code falls through to super.
        if (requestCode == 4001 && resultCode == RESULT_OK) {
            EditImageHolder image = intent.getParcelableExtra("com.renvetia.EXTRA_IMAGE");
            FragmentManager fm = getSupportFragmentManager();
            EditThingImagesFragment editFrag = (EditThingImagesFragment)
                    fm.findFragmentByTag(EditThingImagesFragment.TAG);
            editFrag.updateCroppedImage(image);
        } else if (requestCode == 4000) {
            // A photo pick that this activity started after the permission prompt belongs to the
            // fragment that asked for it.
            getSupportFragmentManager().findFragmentByTag(EditThingImagesFragment.TAG)
                    .onActivityResult(requestCode, resultCode, intent);
        } else super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the menu empty.
        return true;
    }

}
