/*
 * Hosts ImageCropFragment for the image passed in the intent. The Save action asks the fragment to
 * crop and finish the activity, and the home button acts like back.
 */
package com.renvetia.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quadanor.api.model.EditImageHolder;
import com.renvetia.R;
import com.renvetia.fragment.ImageCropFragment;

public class ImageCropActivity extends BaseActivity {

	private ImageCropFragment frag;
	private EditImageHolder imageHolder;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Scale and Crop";
        super.onCreate(savedInstanceState);
        
        getActionBar().setTitle("Scale and Crop");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_image_crop);

        imageHolder = getIntent().getParcelableExtra("com.renvetia.EXTRA_IMAGE");

        // On recreation the platform fragment manager has already restored the crop fragment, so
        // it is only looked up here.
        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the fragment manager has restored the crop fragment already.
        if (savedInstanceState != null) {
            frag = (ImageCropFragment) fragmentManager.findFragmentById(R.id.container);
            return;
        }
        // On first creation the image is handed over as a fragment argument.
        frag = new ImageCropFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.renvetia.EXTRA_IMAGE", imageHolder);
        frag.setArguments(args);

        fragmentManager.beginTransaction()
                .add(R.id.container, frag)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_crop, menu);
		return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
		if (itemId == R.id.action_save) {
			// frag can be null if no fragment is found in the container after recreation; Save
			// then does nothing but is still consumed.
			if (frag != null) {
				frag.cropBitmapAndFinishActivity();
			}
			return true;
		} else if (itemId==android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
