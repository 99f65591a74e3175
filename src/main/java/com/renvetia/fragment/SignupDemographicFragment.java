/*
 * Collects the sign-up user's first and last names and an optional avatar photo, validates the
 * names, then submits the whole account to the server through the user manager. A text watcher
 * shows either the live Next button or a disabled copy, depending on whether both fields hold
 * text. Pressing Next or the keyboard's Go checks the names; a short name turns one field and the
 * button red, and error flags track this until focus or editing clears it. Success hands off to
 * the activity's login, while a server-reported problem shows a toast. The fragment must be hosted
 * by SignUpActivity.
 */
package com.renvetia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.quadanor.api.BitmapUtils;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.activity.BaseActivity;
import com.renvetia.activity.SignUpActivity;
import com.renvetia.util.SignupHelper;
import com.renvetia.widget.Notification;

import java.io.FileNotFoundException;

public class SignupDemographicFragment extends Fragment {
    private static final String TAG = SignupUsernameFragment.class.getSimpleName();
    /**
     * Each flag is true while its field shows error styling; setErrorTo sets them and clearErrors
     * resets both.
     */
    private boolean firstNameErrorExists = false;
    private boolean lastNameErrorExists = false;

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    /**
     * buttonNext and buttonDisabled are shown one at a time by setNextButtonEnabled; the disabled
     * copy never handles clicks.
     */
    private Button buttonNext;
    private Button buttonDisabled;

    private ImageView avatar;
    private TextView tosTextView;

    private User mNewUser;
    private SignupHelper mSignupHelper;
    private UserManager mUserManager;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        mNewUser = ((SignUpActivity)getActivity()).getNewUser();

        mUserManager = ((SignUpActivity)getActivity()).getUserManager();
        mSignupHelper = ((SignUpActivity)getActivity()).getSignupHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View layout = inflater.inflate(R.layout.fragment_signup_demographic, null);

        // set up edittext
        firstNameEditText = (EditText) layout.findViewById(R.id.edittext_fname);
        lastNameEditText = (EditText) layout.findViewById(R.id.edittext_lname);

        // set up buttons
        buttonNext = (Button) layout.findViewById(R.id.button_next);
        buttonNext.setOnClickListener(mOnClickListener);
        buttonDisabled = (Button) layout.findViewById(R.id.button_disabled);
        buttonDisabled.setEnabled(false);

        // set up text changed listener
        firstNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        lastNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        firstNameEditText.addTextChangedListener(mTextWatcher);
        lastNameEditText.addTextChangedListener(mTextWatcher);
        firstNameEditText.setOnFocusChangeListener(mOnFocusChangeListener);
        lastNameEditText.setOnFocusChangeListener(mOnFocusChangeListener);
        tosTextView = (TextView) layout.findViewById(R.id.text_tos);
        tosTextView.setOnClickListener(mOnClickListener);
        layout.findViewById(R.id.description).setOnClickListener(mOnClickListener);

        // Go on the last name field runs the same validation as the Next button; returning false
        // for other actions leaves them to default handling.
        lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    handleNext();
                    return true;
                }
                return false;
            }
        });

        avatar = (ImageView) layout.findViewById(R.id.logo);
        avatar.setOnClickListener(mOnClickListener);

        // Both fields start empty, so the disabled button is shown first.
        setNextButtonEnabled(false);
        ((SignUpActivity)getActivity()).showKeyboard();
        return layout;
    }



    private void handleNext() {

        String firstName = firstNameEditText.getText().toString();
        String lastName = lastNameEditText.getText().toString();

        // check for valid names, display error if need be
        int errorTo = -1;
        // Length counts every character, so a name of two spaces passes.
        if (firstName.length() < 2) {
            errorTo = 301;
        } else  if (lastName.length() < 2) {
            errorTo = 302;
        }

        if (errorTo != -1) {
            setErrorTo(errorTo);
        } else {
            // names validated
            mNewUser.setFirstName(firstName);
            mNewUser.setLastName(lastName);
            updateFragment();
        }
    }

    /**
     * Codes 301 and 302 are used only within this class and select which field and message turn
     * red.
     */
    private void setErrorTo(int errorCode) {
        switch (errorCode) {
            case 301:
                firstNameEditText.setBackgroundResource(R.drawable.signup_username_error);
                buttonNext.setText(R.string.signup_first_name_short);
                buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
                firstNameErrorExists = true;
                break;
            case 302:
                lastNameEditText.setBackgroundResource(R.drawable.signup_username_error);
                buttonNext.setText(R.string.signup_last_name_short);
                buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
                lastNameErrorExists = true;
                break;
            default:
                // no errors, do nothing
                break;
        }
    }

    /**
     * Restores both fields and the button whichever one was in error, so the single red state is
     * fully undone.
     */
    private void clearErrors() {
        firstNameEditText.setBackgroundResource(R.drawable.signin_username);
        lastNameEditText.setBackgroundResource(R.drawable.signin_username);
        buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_blue));
        buttonNext.setText(R.string.next);
        firstNameErrorExists = false;
        lastNameErrorExists = false;
    }

    /**
     * handleFinish only starts an asynchronous request, so the keyboard closes at once without
     * waiting for the result.
     */
    private void updateFragment() {
        handleFinish();


        ((SignUpActivity)getActivity()).closeKeyboard(lastNameEditText);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_next:
                    handleNext();
                    break;

                case R.id.text_tos:
                    handleTos("http://www.company.example/legal/terms/mobile/");
                    break;

                // Tapping the description or the avatar image both start a photo pick.
                case R.id.description:
                case R.id.logo:
                    handleImageCaptureRequest();
                    break;
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // One watcher serves both fields, so it re-checks both whatever changed. If both hold
            // text, errors clear only when the field in error has focus, so typing in the other
            // field keeps the red state; if either is empty, any error clears and the disabled
            // button returns.
            if(!firstNameEditText.getText().toString().isEmpty() && firstNameEditText.getText().toString().length() > 0
                    && !lastNameEditText.getText().toString().isEmpty() && lastNameEditText.getText().toString().length() > 0) {
                //both name fields are not empty, enable Next Button
                if (( firstNameErrorExists && firstNameEditText.hasFocus() ) || (lastNameErrorExists && lastNameEditText.hasFocus()) ) {
                    clearErrors();
                }
                setNextButtonEnabled(true);
            } else {
                if (firstNameErrorExists || lastNameErrorExists) {
                    clearErrors();
                }
                setNextButtonEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.edittext_fname:
                    // Moving focus into the field in error clears all error styling, ready for a
                    // new attempt.
                    if (hasFocus && firstNameErrorExists) {
                        clearErrors();
                    }
                    break;

                case R.id.edittext_lname:
                    if (hasFocus && lastNameErrorExists) {
                        clearErrors();
                    }
                    break;
            }
        }
    };

    private void handleFinish() {
        // Keys come from SignupHelper and values from the user fields, including the names set in
        // handleNext just before this call.
        JsonObject userJson = new JsonObject();
        userJson.addProperty(mSignupHelper.getUsernameParam(), mNewUser.getName());
        userJson.addProperty(mSignupHelper.getEmailParam(), mNewUser.getEmail());
        userJson.addProperty(mSignupHelper.getPasswordParam(), mNewUser.getPassword());
        userJson.addProperty(mSignupHelper.getFirstNameParam(), mNewUser.getFirstName());
        userJson.addProperty(mSignupHelper.getLastNameParam(), mNewUser.getLastName());

        // Stored user data is wiped before the request is made, so this happens whether or not
        // sign-up succeeds.
        mUserManager.deleteUserData();
        mUserManager.createNewUser(userJson, mSignupHelper.getHttpResponseErrorHeader(), new FutureCallback<Response<User>>() {
            @Override
            public void onCompleted(Exception e, Response<User> userUserResponse) {
                // On a request failure, the error is logged and shown only if the fragment is
                // still attached; returning early skips reading a response that may be absent.
                if (e != null) {
                    Log.e(TAG, "Exception: " + e);

                    if (getActivity() != null) {
                        ((BaseActivity)getActivity()).showNotification(new Notification(e));
                    }
                    return;
                }
                // The outcome needs the screen, which is gone once the fragment is detached.
                if (getActivity() == null) {
                    return;
                }
                // Success needs both a parsed user and no error header named by SignupHelper; a
                // result that carries that header still takes the toast branch.
                if (userUserResponse.getResult() != null && userUserResponse.getHeaders().getHeaders().get(mSignupHelper.getHttpResponseErrorHeader()) == null) {
                    // user signed up OK, lets login!
                    ((SignUpActivity)getActivity()).handleLogin();
                } else {
                    userUserResponse.getHeaders().getHeaders().get(mSignupHelper.getHttpResponseErrorHeader());
                    // the server has notified us of a problem during signup, inform user and resubmit w/ new username
                    Toast.makeText(getActivity(), R.string.resubmit_signup, Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    private void handleImageCaptureRequest() {

        // Request code 1001 links this intent to the check in onActivityResult; a null intent from
        // the activity means nothing starts.
        Intent captureIntent = ((SignUpActivity)getActivity()).getImageCaptureIntent(1001);
        if (captureIntent != null) {
            startActivityForResult(captureIntent, 1001);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes and cancelled picks are passed to the superclass.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            Uri imagePath = ((SignUpActivity)getActivity()).locateImageUri(data);
            Bitmap avatarBitmap = null;
            try {
                // The picked image is loaded downsampled; a missing file shows a notification and
                // returns, leaving the current avatar unchanged.
                avatarBitmap = BitmapUtils.downSampleBitmap(getActivity(), imagePath);
            } catch (FileNotFoundException fne) {
                ((SignUpActivity)getActivity()).showNotification(new Notification(new Exception("Error Image file not found.")));
                fne.printStackTrace();
                return;
            }

            // A null bitmap keeps the previous avatar. Otherwise the bitmap is shown and stored on
            // the user, where an avatar upload step would find it.
            if(avatarBitmap != null) {
                avatar.invalidate();
                avatar.setImageBitmap(avatarBitmap);
                mNewUser.setAvatarImage(avatarBitmap);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleTos(String TOSUrl) {

        Uri webpage = Uri.parse(TOSUrl);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, webpage);
        // The keyboard is closed only when a browser opened; with no browser, a toast explains why
        // nothing happened.
        try {
            startActivity(browserIntent);
            ((SignUpActivity)getActivity()).closeKeyboard(tosTextView);

        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), getString(R.string.error_no_browser), Toast.LENGTH_SHORT).show();
            anfe.printStackTrace();
        }
    }

    /**
     * Shows exactly one of the two buttons by making the other GONE.
     */
    private void setNextButtonEnabled(boolean enabled) {
        if (enabled) {
            buttonNext.setVisibility(View.VISIBLE);
            buttonDisabled.setVisibility(View.GONE);
        } else {
            buttonNext.setVisibility(View.GONE);
            buttonDisabled.setVisibility(View.VISIBLE);
        }
    }
}
