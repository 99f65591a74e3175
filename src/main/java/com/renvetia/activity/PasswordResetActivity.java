/*
 * Shows the password reset screen: it reuses the sign-up layout, fills its container with a
 * PasswordResetFragment, hides the action bar and sets a black status bar.
 */
package com.renvetia.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;

import com.renvetia.R;
import com.renvetia.fragment.PasswordResetFragment;

public class PasswordResetActivity extends SignInActivity {
    private static final String TAG = "PasswordResetActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        // The first page is not on the back stack, so Back on it leaves the activity.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new PasswordResetFragment())
                .commit();
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        setStatusBarColor(R.color.black);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
}
