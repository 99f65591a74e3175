/*
 * Holds the User that the sign-up step fragments fill in. It also gives them the UserManager, the
 * API client, a SignupHelper and keyboard helpers, all of which each step reaches through this
 * activity. The first step, SignupUsernameFragment, is added only on first creation. handleLogin
 * signs in with the name and password gathered so far and, on success, puts
 * SignupConfirmationFragment in the container.
 */
package com.renvetia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.fragment.SignupConfirmationFragment;
import com.renvetia.fragment.SignupUsernameFragment;
import com.renvetia.util.SignupHelper;
import com.renvetia.widget.Notification;

/**
 * Hosts the sign-up steps, which share one new User: name and email, password, names and avatar,
 * then the confirmation once the account is made and signed in.
 */
public class SignUpActivity extends BaseActivity {

    /**
     * Created fresh with each activity instance and not restored from saved state here, so a
     * recreated activity starts with an empty User.
     */
    private User mNewUser = new User();
    private final SignupHelper mSignupHelper = new SignupHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Sign Up Screen";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        getActionBar().hide();
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SignupUsernameFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown during sign-up.
        return false;
    }

    public User getNewUser() {
        return mNewUser;
    }

    public UserManager getUserManager() {
        return ((RenvetiaApp) getApplication()).getUserManager();
    }

    public RenvetiaClient getRenvetiaClient() {
        return ((RenvetiaApp) getApplication()).getApiClient();
    }

    public SignupHelper getSignupHelper() {
        return mSignupHelper;
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, so calling this while the keyboard is
        // already up hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A photo pick that this activity started after the permission prompt belongs to the step
     * that asked for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to whichever fragment is in the container at that moment, whatever its
        // request code.
        getFragmentManager().findFragmentById(R.id.container).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Signs the new account in, then shows the confirmation step.
     */
    public void handleLogin() {
        getUserManager().signIn(mNewUser.getName(), mNewUser.getPassword(), new FutureCallback<User>() {
            @Override
            public void onCompleted(Exception e, User user) {
                if (e != null) {
                    // A failed sign-in shows the exception as a notification and stays on the
                    // current step.
                    showNotification(new Notification(e));
                    return;
                }
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new SignupConfirmationFragment())
                        .commit();
            }
        });
    }
}
