/*
 * Sets the screen name before the base onCreate, then adds a SettingsFragment through the
 * framework fragment manager, not the support one, only on first creation.
 */
package com.renvetia.activity;

import android.os.Bundle;

import com.renvetia.fragment.SettingsFragment;

/**
 * Hosts the settings screen.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Settings Screen";
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
