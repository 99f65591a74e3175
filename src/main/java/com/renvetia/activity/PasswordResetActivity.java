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
        // This is on the back stack, so the first Back press pops the fragment before the activity
        // is left.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new PasswordResetFragment())
                .addToBackStack(null).commit();
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        setStatusBarColor(R.color.black);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
