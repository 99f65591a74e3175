/*
 * With a user already held by the UserManager, the activity goes straight to MainActivity and
 * finishes without a layout. Otherwise it shows the form. Tapping sign in hides the last error and
 * calls UserManager.signIn. A failure shows a fixed error text. Success shows a one-time
 * notification, registers for push and opens MainActivity. Sign-up runs for a result, and that
 * result either fills in the name or counts as a finished sign-in.
 */
package com.renvetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;

/**
 * The launcher: signs a user in by name and password, and offers sign-up and password reset.
 * A signed-in user goes straight on to MainActivity.
 */
public class SignInActivity extends BaseActivity {

    /**
     * Only a result for this request code is handled here; every other result goes to the base
     * class.
     */
    private static final int REQUEST_SIGN_UP = 5000;

    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private TextView mErrorTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mScreenName = "Sign In Screen";
        super.onCreate(savedInstanceState);
        getActionBar().hide();

        // Returns before setContentView, so the view fields stay null while the activity finishes.
        if (getUserManager().getUser() != null) {
            openMainActivity();
            return;
        }

        setContentView(R.layout.activity_sign_in);
        mUsernameEditText = (EditText) findViewById(R.id.signin_username);
        mPasswordEditText = (EditText) findViewById(R.id.signin_password);
        mErrorTextView = (TextView) findViewById(R.id.signin_error);

        findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SignInActivity.this, SignUpActivity.class), REQUEST_SIGN_UP);
            }
        });
        findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignInActivity.this, PasswordResetActivity.class));
            }
        });
    }

    private UserManager getUserManager() {
        return ((RenvetiaApp) getApplication()).getUserManager();
    }

    private void signIn() {
        mErrorTextView.setVisibility(View.GONE);
        // The name is trimmed but the password is sent as typed, so leading or trailing spaces in
        // it count.
        getUserManager().signIn(mUsernameEditText.getText().toString().trim(),
                mPasswordEditText.getText().toString(), new FutureCallback<User>() {
                    @Override
                    public void onCompleted(Exception e, User user) {
                        // Every exception gives the same error text; the exception itself is not
                        // shown.
                        if (e != null) {
                            mErrorTextView.setText(R.string.signin_error);
                            mErrorTextView.setVisibility(View.VISIBLE);
                            return;
                        }
                        onSignedIn();
                    }
                });
    }

    /**
     * Both a form sign-in and a finished sign-up end here, so both paths notify, register and move
     * on the same way.
     */
    private void onSignedIn() {
        showOneTimeNotification(false);
        registerDeviceWithGcm();
        openMainActivity();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the sign-in screen from the back stack, so back from MainActivity does
        // not return to it.
        finish();
    }

    /**
     * A finished sign-up has signed the new user in. One that found the email in use returns it
     * in EXTRA_TEXT, to sign in with.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGN_UP && resultCode == RESULT_OK) {
            // An EXTRA_TEXT result wins over a signed-in user. The password field gets focus, so
            // only the password is left to type.
            if (data != null && data.hasExtra(Intent.EXTRA_TEXT)) {
                mUsernameEditText.setText(data.getStringExtra(Intent.EXTRA_TEXT));
                mPasswordEditText.requestFocus();
            } else if (getUserManager().getUser() != null) {
                onSignedIn();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
