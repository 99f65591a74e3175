/*
 * Runs the first sign-up step, where the user enters a username and an email and picks the
 * newsletter option. Typing in either field shows the real Next button only while both fields hold
 * text. Pressing Next, or the keyboard's Go action on the email field, runs local checks first. If
 * they pass, it asks the server to create a user and reads any rejection from a response header.
 * With no rejection, the values are copied into the activity's shared user and the password step
 * replaces this screen. Only one error is shown at a time, by tinting the affected field and
 * turning the Next button red with a message, until focus or editing clears it.
 */
package com.renvetia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.activity.BaseActivity;
import com.renvetia.activity.SignUpActivity;
import com.renvetia.util.SignupHelper;
import com.renvetia.widget.Notification;

public class SignupUsernameFragment extends Fragment {
    private static final String TAG = "SignupUsernameFragment";
    private EditText usernameEditText;
    private EditText emailEditText;
    private ImageView checkboxImageView;
    private Button buttonNext;
    private UserManager mUserManager;
    private SignupHelper mSignupHelper;
    private User mNewUser;
    /**
     * Allows only ASCII letters, digits, hyphen and underscore. The * would accept an empty
     * string, but empty input is caught before this pattern is tried.
     */
    private static final String USERNAME_REGEX = "^[-_a-zA-Z0-9]*$";
    private static final String EMAIL_REGEX = "(?i)^[_a-z0-9-]+((\\+)?(\\.)?[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,})$";

    /**
     * Local check result codes. Codes 104 to 107, used with setErrorTo, share the same numbering
     * with the 100 block.
     */
    private static final int USERNAME_VALID_CLIENT_SIDE = 100;
    private static final int USERNAME_EMPTY = 101;
    private static final int USERNAME_TOO_SHORT = 102;
    private static final int USERNAME_INVALID_CHARACTERS = 103;

    private static final int EMAIL_VALID_CLIENT_SIDE = 200;
    private static final int EMAIL_EMPTY = 201;
    private static final int EMAIL_INVALID = 202;

    /**
     * Records which field currently shows an error, so the focus and text listeners know when
     * clearErrors is needed.
     */
    private boolean usernameErrorExists = false;
    private boolean emailErrorExists = false;
    /**
     * Shown instead of buttonNext while input is incomplete. It is a separate view kept disabled,
     * not the same button toggled.
     */
    private Button buttonDisabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a SignUpActivity. mNewUser is the activity's object, so values written
        // here reach later sign-up steps.
        mNewUser = ((SignUpActivity) getActivity()).getNewUser();
        mUserManager = ((SignUpActivity) getActivity()).getUserManager();
        mSignupHelper = ((SignUpActivity) getActivity()).getSignupHelper();
        // The newsletter option defaults to on each time this fragment is created.
        mNewUser.setNewsletter(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_signup_username, null);
        //get usernameEditText
        usernameEditText = (EditText) view.findViewById(R.id.edittext_username);
        emailEditText = (EditText) view.findViewById(R.id.edittext_email);
        checkboxImageView = (ImageView) view.findViewById(R.id.checkBox);
        buttonNext = (Button) view.findViewById(R.id.button_next);
        buttonNext.setOnClickListener(mOnClickListener);
        buttonDisabled = (Button) view.findViewById(R.id.button_disabled);
        buttonDisabled.setEnabled(false);
        usernameEditText.addTextChangedListener(mTextWatcher);
        emailEditText.addTextChangedListener(mTextWatcher);
        usernameEditText.setOnFocusChangeListener(mOnFocusChangeListener);
        emailEditText.setOnFocusChangeListener(mOnFocusChangeListener);
        usernameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Go on the email keyboard submits like the Next button, even while the button is hidden.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    handleNext();
                    handled = true;
                }
                return handled;
            }
        });




        // Checkbox taps go through the same click listener as Next and are told apart by view id.
        view.findViewById(R.id.checkBox).setOnClickListener(mOnClickListener);
        // Both fields start empty, so the disabled placeholder is shown first.
        setNextButtonEnabled(false);
        setCheckbox();

        ((SignUpActivity)getActivity()).showKeyboard();
        return view;
    }

    /**
     * Routes clicks by view id. Any id other than the checkbox and Next is ignored.
     */
    public View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.checkBox:
                    handleCheckBox();
                    break;
                case R.id.button_next:
                    handleNext();
                    break;
            }
        }
    };
    /**
     * Shared by both fields, so onTextChanged re-reads both fields rather than using the changed
     * text.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // If either field is empty, any error is cleared and Next is hidden. Once both have
            // text, an error is cleared only when the focused field is the one in error, and Next
            // is shown.
            if (usernameEditText.getText().toString().isEmpty() || usernameEditText.getText().toString().length() <= 0 ||
                    emailEditText.getText().toString().isEmpty() || emailEditText.getText().toString().length() <= 0) {
                if (usernameErrorExists || emailErrorExists) {
                    clearErrors();
                }
                setNextButtonEnabled(false);
            } else {
                if ((usernameErrorExists && usernameEditText.hasFocus()) || (emailErrorExists && emailEditText.hasFocus())) {
                    clearErrors();
                }
                setNextButtonEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Server validation runs only when both local checks pass. Otherwise a single local error is
     * shown and no request is sent.
     */
    private void handleNext() {
        String username = usernameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        int clientSideUsernameValidationResult = clientSideUsernameValidation(username);
        int clientSideEmailValidationResult = clientSideEmailValidation(email);
        if (clientSideUsernameValidationResult == USERNAME_VALID_CLIENT_SIDE && clientSideEmailValidationResult == EMAIL_VALID_CLIENT_SIDE) {
            serverSideValidation(username, email);
        } else {
            handleClientSideErrors(clientSideUsernameValidationResult, clientSideEmailValidationResult);
        }
    }

    /**
     * Checks run in order and the first failure wins. "   " is empty after trimming. "ab" is too
     * short. " ab" is three characters untrimmed, so it passes the length check and then fails the
     * pattern as invalid characters.
     */
    private int clientSideUsernameValidation(String username) {
        if (username.trim().isEmpty()) {
            return USERNAME_EMPTY;
        } else if (username.length() < 3) {
            return USERNAME_TOO_SHORT;
        } else if (!username.matches(USERNAME_REGEX)) {
            return USERNAME_INVALID_CHARACTERS;
        }
        return USERNAME_VALID_CLIENT_SIDE;
    }

    /**
     * Blank input is reported as empty, not invalid. Anything else must match EMAIL_REGEX.
     */
    private int clientSideEmailValidation(String email) {
        if (email.trim().isEmpty()) {
            return EMAIL_EMPTY;
        } else if (!email.matches(EMAIL_REGEX)) {
            return EMAIL_INVALID;
        }
        return EMAIL_VALID_CLIENT_SIDE;
    }

    /**
     * Picks one error to show. Both fields empty gives the combined message. Otherwise username
     * problems come before email ones, and an empty username alone is reported as too short.
     * Called from handleNext, at least one check has failed, so some branch always sets a non-zero
     * id.
     */
    public void handleClientSideErrors(int clientSideUsernameValidationResult, int clientSideEmailValidationResult) {
        int errorId = 0;
        if (clientSideUsernameValidationResult == USERNAME_EMPTY && clientSideEmailValidationResult == EMAIL_EMPTY) {
            errorId = USERNAME_EMPTY;
        } else if (clientSideUsernameValidationResult == USERNAME_EMPTY || clientSideUsernameValidationResult == USERNAME_TOO_SHORT) {
            errorId = USERNAME_TOO_SHORT;
        } else if (clientSideUsernameValidationResult == USERNAME_INVALID_CHARACTERS) {
            errorId = USERNAME_INVALID_CHARACTERS;
        } else if (clientSideEmailValidationResult == EMAIL_EMPTY) {
            errorId = 104;
        } else if (clientSideEmailValidationResult == EMAIL_INVALID) {
            errorId = 105;
        }
        setErrorTo(errorId);
    }

    /**
     * Sends only the username and email. Password and names are sent as empty strings, so the
     * server can report conflicts before the later steps collect them.
     */
    private void serverSideValidation(String username, String email) {
        JsonObject newUser = new JsonObject();
        newUser.addProperty(mSignupHelper.getUsernameParam(), username);
        newUser.addProperty(mSignupHelper.getEmailParam(), email);
        newUser.addProperty(mSignupHelper.getPasswordParam(), "");
        newUser.addProperty(mSignupHelper.getFirstNameParam(), "");
        newUser.addProperty(mSignupHelper.getLastNameParam(), "");

        // Runs before the request is made.
        mUserManager.deleteUserData();
        mUserManager.createNewUser(newUser, mSignupHelper.getHttpResponseErrorHeader(), new FutureCallback<Response<User>>() {

            @Override
            public void onCompleted(Exception e, Response<User> result) {
                // A transport failure shows a notification if the fragment is still attached and
                // leaves the form unchanged.
                if (e != null) {
                    Log.e(TAG, "Exception: " + e);
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).showNotification(new Notification(e));
                    }
                    return;

                }
                // The outcome needs the screen, which is gone once the fragment is detached.
                if (getActivity() == null) {
                    return;
                }
                // The server's verdict is read from a response header named by mSignupHelper, not
                // from the body.
                String errorMessageToEvaluate = result.getHeaders().getHeaders().get(mSignupHelper.getHttpResponseErrorHeader());
                handleServerSideErrors(errorMessageToEvaluate);
            }
        });
    }

    /**
     * An email conflict is checked before a username conflict, so when both apply only the email
     * error is shown. A null or unrecognised header value lets the flow move on to the next step.
     */
    private void handleServerSideErrors(String errorMessageToEvaluate) {
        int serverErrorId = -1;
        if (mSignupHelper.hasEmailError(errorMessageToEvaluate)) {
            serverErrorId = 106;
        } else if (mSignupHelper.hasUsernameError(errorMessageToEvaluate)) {
            serverErrorId = 107;
        }
        if (serverErrorId != -1) {
            setErrorTo(serverErrorId);
        } else {
            updateFragment();
        }
    }

    /**
     * Each case tints the failing field, sets the Next text and turns it red, then sets the
     * matching flag. An id with no case, such as 0, changes nothing.
     */
    private void setErrorTo(int errorId) {
        switch (errorId) {
            case USERNAME_EMPTY:
                usernameEditText.setBackgroundResource(R.drawable.signup_username_error);
                emailEditText.setBackgroundResource(R.drawable.signup_password_error);
                // This combined case tints both fields but sets only the username flag.
                buttonNext.setText(R.string.signup_invalid_username_and_error);
                buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
                usernameErrorExists = true;
                break;
            case USERNAME_TOO_SHORT:
                usernameEditText.setBackgroundResource(R.drawable.signup_username_error);
                buttonNext.setText(R.string.signup_username_short);
                buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
                usernameErrorExists = true;
                break;
            case USERNAME_INVALID_CHARACTERS:
                usernameEditText.setBackgroundResource(R.drawable.signup_username_error);
                buttonNext.setText(R.string.signup_username_invalid_chars);
                buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
                usernameErrorExists = true;
                break;
            case 104:
                emailEditText.setBackgroundResource(R.drawable.signup_password_error);
                buttonNext.setText(R.string.signup_email_empty);
                buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
                emailErrorExists = true;
                break;
            case 105:
                emailEditText.setBackgroundResource(R.drawable.signup_password_error);
                buttonNext.setText(R.string.signup_email_invalid);
                buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
                emailErrorExists = true;
                break;
            case 106:
                emailEditText.setBackgroundResource(R.drawable.signup_password_error);
                buttonNext.setText(R.string.signup_email_in_use);
                buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
                // An email already in use also opens a dialog offering to go to login.
                createEmailExistsDialog().show();
                emailErrorExists = true;
                break;
            case 107:
                usernameEditText.setBackgroundResource(R.drawable.signup_username_error);
                buttonNext.setText(R.string.signup_username_in_use);
                buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
                usernameErrorExists = true;
                break;
        }
    }

    /**
     * Login closes the keyboard, returns the trimmed email as EXTRA_TEXT with RESULT_OK to
     * whatever started the activity, and finishes it. Cancel only closes the dialog and leaves the
     * error shown.
     */
    private Dialog createEmailExistsDialog() {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.signup_email_exists)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((SignUpActivity)getActivity()).closeKeyboard(usernameEditText);
                        Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_TEXT, emailEditText.getText().toString().trim());
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.profile_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    /**
     * Resets both fields, both flags and the Next button, whichever error was showing.
     */
    private void clearErrors() {
        usernameEditText.setBackgroundResource(R.drawable.signin_username);
        emailEditText.setBackgroundResource(R.drawable.signin_password);
        buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_blue));
        buttonNext.setText(R.string.next);
        usernameErrorExists = false;
        emailErrorExists = false;
    }

    /**
     * Copies the fields into the shared user and only then swaps in the password step. The back
     * stack entry lets Back return to this screen.
     */
    private void updateFragment() {
        mNewUser.setName(usernameEditText.getText().toString());
        mNewUser.setEmail(emailEditText.getText().toString());
        //replace the username fragment with password fragment
        getFragmentManager().beginTransaction().replace(R.id.container, new SignupPasswordFragment())
                .addToBackStack(null).commit();
    }

    /**
     * Draws the checkbox from the user's current flag, so the image matches the model when the
     * view is rebuilt.
     */
    private void setCheckbox() {
        if (mNewUser.getNewsletter()) {
            checkboxImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox_checked));
        } else {
            checkboxImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox_unchecked));
        }
    }

    /**
     * Flips the newsletter flag on the shared user and redraws the checkbox to match.
     */
    public void handleCheckBox() {
        if (mNewUser.getNewsletter()) {
            mNewUser.setNewsletter(false);
            checkboxImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox_unchecked));
        } else {
            mNewUser.setNewsletter(true);
            checkboxImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox_checked));
        }
    }

    /**
     * Swaps visibility between buttonNext and the disabled placeholder instead of enabling or
     * disabling one button.
     */
    private void setNextButtonEnabled(boolean on) {
        if (on) {
            buttonNext.setVisibility(View.VISIBLE);
            buttonDisabled.setVisibility(View.GONE);
        } else {
            buttonNext.setVisibility(View.GONE);
            buttonDisabled.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gaining focus on the field that holds an error clears all error styling. Losing focus does
     * nothing.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.edittext_username:
                    if (hasFocus && usernameErrorExists) {
                        clearErrors();
                    }
                    break;
                case R.id.edittext_email:
                    if (hasFocus && emailErrorExists) {
                        clearErrors();
                    }
                    break;
            }
        }
    };


}
