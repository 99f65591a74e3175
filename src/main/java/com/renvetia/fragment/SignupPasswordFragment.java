/*
 * Validates a password typed twice and only then moves the sign-up flow on. A TextWatcher shared
 * by both fields swaps a working next button for a disabled copy until both fields hold text.
 * handleNext checks the fields and either flags an error through setErrorTo or stores the password
 * on the activity's shared user. When it stores the password, it replaces the container with the
 * demographic screen. Two flags record which fields are marked as errors, so that typing or
 * focusing can reset the red styling through clearErrors.
 */
package com.renvetia.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.activity.SignUpActivity;

public class SignupPasswordFragment extends Fragment {

   private static final String TAG = SignupPasswordFragment.class.getSimpleName();

   /**
    * Minimum length checked in handleNext, counted on the untrimmed text.
    */
   public static final int PASSWORD_MIN_LENGTH = 8;

   private EditText passwordOneEditText;
   private EditText passwordTwoEditText;
   private Button buttonNext;
   private Button buttonDisabled;

   private User mNewUser;
   /**
    * Set by setErrorTo and cleared together only by clearErrors; they decide whether typing or
    * focus should remove the error styling.
    */
   private boolean passwordOneErrorExists = false;
   private boolean passwordTwoErrorExists = false;

   private View.OnClickListener mOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         switch (v.getId()) {
            case R.id.button_next:
               handleNext();
               break;
         }
      }
   };

   private TextWatcher mTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // Both fields must hold at least one character for the live next button to be shown.
         if (!passwordOneEditText.getText().toString().isEmpty() &&
               passwordOneEditText.getText().toString().length() > 0 &&
               !passwordTwoEditText.getText().toString().isEmpty() &&
               passwordTwoEditText.getText().toString().length() > 0) {
            // When both fields are flagged (after a mismatch, for example) any edit clears the
            // errors. When only one is flagged, the errors are cleared only if that field is the
            // one being edited.
            if (passwordOneErrorExists && passwordTwoErrorExists) {
               clearErrors();
            } else if (passwordOneErrorExists && passwordOneEditText.hasFocus()) {
               // delete error
               clearErrors();
            } else if (passwordTwoErrorExists && passwordTwoEditText.hasFocus()) {
               clearErrors();
            }
            setNextButtonEnabled(true);
         } else {
            // one of the fields has no chars
            if (passwordOneErrorExists || passwordTwoErrorExists) {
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
            case R.id.edittext_password:
               // Focusing a flagged field clears the error styling on both fields.
               if (hasFocus && passwordOneErrorExists) {
                  clearErrors();
               }
               break;

            case R.id.edittext_retype_password:
               if (hasFocus && passwordTwoErrorExists) {
                  clearErrors();
               }
               break;
         }
      }
   };

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_signup_password, null);

      passwordOneEditText = (EditText) view.findViewById(R.id.edittext_password);
      passwordTwoEditText = (EditText) view.findViewById(R.id.edittext_retype_password);
      buttonNext = (Button) view.findViewById(R.id.button_next);
      buttonNext.setOnClickListener(mOnClickListener);
      buttonDisabled = (Button) view.findViewById(R.id.button_disabled);
      // The disabled button never reacts; it only occupies the slot while the real one is hidden.
      buttonDisabled.setEnabled(false);

      mNewUser = ((SignUpActivity) getActivity()).getNewUser();

      passwordOneEditText.addTextChangedListener(mTextWatcher);
      passwordTwoEditText.addTextChangedListener(mTextWatcher);

      passwordOneEditText.setOnFocusChangeListener(mOnFocusChangeListener);
      passwordTwoEditText.setOnFocusChangeListener(mOnFocusChangeListener);

      // Pressing the keyboard's go action submits even while the next button is hidden, so
      // handleNext must still catch empty fields.
      passwordTwoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_GO) {
               handleNext();
               handled = true;
            }
            return handled;
         }
      });

      ((SignUpActivity) getActivity()).showKeyboard();
      // Starts in the disabled state, because both fields are empty when the view is created.
      setNextButtonEnabled(false);

      return view;
   }

   private void handleNext() {
      int errorFlag = -1;

      String passwordFieldOneText = passwordOneEditText.getText().toString();
      String passwordFieldTwoText = passwordTwoEditText.getText().toString();

      // Checks run in order and the first match wins: "abc" and "abd" report a mismatch (204)
      // rather than a short password. Emptiness is judged on trimmed text, so whitespace-only
      // fields count as empty.
      if (passwordFieldOneText.trim().isEmpty() &&
            passwordFieldTwoText.trim().isEmpty()) {
         // no data
         errorFlag = 201;
      } else if (passwordFieldOneText.trim().isEmpty()) {
         // no data first field
         errorFlag = 202;
      } else if (passwordFieldTwoText.trim().isEmpty()) {
         // no data second field
         errorFlag = 203;
      } else if (!passwordFieldOneText.equals(passwordFieldTwoText)) {
         // fields don't match
         errorFlag = 204;
      } else if (passwordFieldOneText.length() < PASSWORD_MIN_LENGTH) {
         // password too short
         errorFlag = 205;
      }

      // -1 means no check failed.
      if (errorFlag != -1) {
         setErrorTo(errorFlag);
      } else {
         updateFragment(passwordFieldOneText);
      }
   }

   private void setErrorTo(int errorFlag) {
      // Each case marks only the fields it concerns and sets their flags. Cases 201 to 203 reuse
      // the minimum-length message, and a mismatch uses its own text.
      switch (errorFlag) {
         case 201:
            passwordOneEditText.setBackgroundResource(R.drawable.signup_password_error);
            passwordTwoEditText.setBackgroundResource(R.drawable.signup_password_error);
            buttonNext.setText(R.string.signup_pass_8_chars);
            buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
            passwordOneErrorExists = true;
            passwordTwoErrorExists = true;
            break;

         case 202:
            passwordOneEditText.setBackgroundResource(R.drawable.signup_password_error);
            buttonNext.setText(R.string.signup_pass_8_chars);
            buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
            passwordOneErrorExists = true;
            break;

         case 203:
            passwordTwoEditText.setBackgroundResource(R.drawable.signup_password_error);
            buttonNext.setText(R.string.signup_pass_8_chars);
            buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
            passwordTwoErrorExists = true;
            break;

         case 204:
            passwordOneEditText.setBackgroundResource(R.drawable.signup_password_error);
            passwordTwoEditText.setBackgroundResource(R.drawable.signup_password_error);
            buttonNext.setText(R.string.signup_password_mismatch);
            buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
            passwordOneErrorExists = true;
            passwordTwoErrorExists = true;
            break;

         case 205:
            passwordOneEditText.setBackgroundResource(R.drawable.signup_password_error);
            passwordTwoEditText.setBackgroundResource(R.drawable.signup_password_error);
            buttonNext.setText(R.string.signup_pass_8_chars);
            buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_red));
            passwordOneErrorExists = true;
            passwordTwoErrorExists = true;
            break;
      }
   }

   /**
    * Resets both fields and both flags even when only one was marked.
    */
   private void clearErrors() {
      // reset views
      passwordOneEditText.setBackgroundResource(R.drawable.signin_password);
      passwordTwoEditText.setBackgroundResource(R.drawable.signin_password);
      buttonNext.setBackgroundColor(getResources().getColor(R.color.renvetia_blue));
      buttonNext.setText(R.string.next);
      // set flag values
      passwordOneErrorExists = false;
      passwordTwoErrorExists = false;
   }

   private void updateFragment(String password) {
      mNewUser.setPassword(password);

      FragmentManager mFragmentManager = getFragmentManager();
      FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
      mFragmentTransaction.replace(R.id.container, new SignupDemographicFragment());
      // Adding to the back stack lets the back key return to this screen.
      mFragmentTransaction.addToBackStack(null);
      mFragmentTransaction.commit();
   }

   /**
    * Shows exactly one of the two buttons at a time.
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
