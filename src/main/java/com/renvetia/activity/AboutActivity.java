/*
 * Sets the screen name before the base onCreate runs, shows an up arrow, and adds an AboutFragment
 * under its TAG only on first creation, so a restore keeps the existing fragment.
 */
package com.renvetia.activity;

import android.os.Bundle;

import com.renvetia.fragment.AboutFragment;

/**
 * Hosts the about screen with its outside links.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "About Screen";
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AboutFragment(), AboutFragment.TAG).commit();
        }
    }
}
