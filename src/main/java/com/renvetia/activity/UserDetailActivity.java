/*
 * Sets the screen name before the base onCreate and, on first creation only, adds a
 * UserDetailFragment with the intent's extras as its arguments, so whatever the caller put in the
 * intent reaches the fragment.
 */
package com.renvetia.activity;

import android.os.Bundle;

import com.renvetia.fragment.UserDetailFragment;

/**
 * Shows a user's profile and lists; handles com.renvetia.action.USER_DETAIL.
 */
public class UserDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "User Detail Screen";
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            UserDetailFragment fragment = UserDetailFragment.newInstance();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, UserDetailFragment.TAG).commit();
        }
    }
}
