/*
 * Collects the new account's industry and country from two spinners and writes each choice onto
 * the shared user held by the hosting SignUpActivity. The terms link opens in an external browser.
 * The next button builds a JSON body from that user's name, email, password and first and last
 * names, clears stored user data, and sends an asynchronous create request. On success it hands
 * control back to the activity's login step; on failure it shows a notification instead.
 */
package com.renvetia.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

public class SignupMoreInfoFragment extends Fragment {

   private static final String TAG = SignupMoreInfoFragment.class.getSimpleName();

   private TextView tosTextView;
   private ArrayAdapter<CharSequence> industryAdapter;
   private ArrayAdapter<CharSequence> countryAdapter;
   /**
    * Only used as an index lookup for country codes and never attached to a view, so its rows must
    * line up with the country list shown in the country spinner.
    */
   private ArrayAdapter<CharSequence> countryCodeAdapter;

   private UserManager mUserManager;
   private User mNewUser;
   private SignupHelper mSignupHelper;

   private View.OnClickListener mOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         switch (v.getId()) {
            case R.id.button_next:
               handleNext();
               break;
            case R.id.text_tos:
               handleTos("http://www.vendor.example/legal/terms/mobile/");
               break;
         }
      }
   };

   /**
    * One listener serves both spinners and tells them apart by view id.
    */
   private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         // Position 0 counts as no selection, and in that case both industry and country are
         // reset, whichever spinner fired.
         if (position != 0) {
            if (parent.getId() == R.id.spinner_industry) {
               mNewUser.setIndustry(parent.getItemAtPosition(position).toString());
            } else if (parent.getId() == R.id.spinner_country) {
               // Stores the code at the same index rather than the shown name: picking row 3 of
               // the country spinner stores item 3 of the country code array.
               mNewUser.setCountry(countryCodeAdapter.getItem(position).toString());
            }
         } else {
            mNewUser.setIndustry(null);
            mNewUser.setCountry(null);
         }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The casts require this fragment to be hosted by SignUpActivity; any other host throws
      // ClassCastException here.
      mNewUser = ((SignUpActivity) getActivity()).getNewUser();
      mUserManager = ((SignUpActivity) getActivity()).getUserManager();
      mSignupHelper = ((SignUpActivity) getActivity()).getSignupHelper();
      countryCodeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.array_country_codes, 0);
      // Starts with no industry or country, so values from an earlier pass through this screen are
      // not kept.
      mNewUser.setIndustry(null);
      mNewUser.setCountry(null);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_signup_more_info, null);

      tosTextView = (TextView) view.findViewById(R.id.text_tos);
      tosTextView.setOnClickListener(mOnClickListener);

      Spinner industrySpinner = (Spinner) view.findViewById(R.id.spinner_industry);
      Spinner countrySpinner = (Spinner) view.findViewById(R.id.spinner_country);

      industryAdapter = ArrayAdapter.createFromResource(getActivity(),
            R.array.array_industries, android.R.layout.simple_spinner_item);
      industryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      industrySpinner.setAdapter(industryAdapter);

      countryAdapter = ArrayAdapter.createFromResource(getActivity(),
            R.array.array_countries, android.R.layout.simple_spinner_item);
      countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      countrySpinner.setAdapter(countryAdapter);

      industrySpinner.setOnItemSelectedListener(mOnItemSelectedListener);
      countrySpinner.setOnItemSelectedListener(mOnItemSelectedListener);

      // The same click listener handles the next button and the terms text.
      view.findViewById(R.id.button_next).setOnClickListener(mOnClickListener);

      ((SignUpActivity) getActivity()).closeKeyboard(countrySpinner);

      return view;
   }

   private void handleTos(String tosUrl) {
      // If no installed app can handle the view intent, the catch shows a short toast instead of
      // crashing, and the keyboard is only closed when the launch succeeded.
      Uri address = Uri.parse(tosUrl);
      Intent openlink = new Intent(Intent.ACTION_VIEW, address);
      try {
         startActivity(openlink);
         ((SignUpActivity) getActivity()).closeKeyboard(tosTextView);
      } catch (ActivityNotFoundException e) {
         Toast.makeText(getActivity(), getString(R.string.error_no_browser), Toast.LENGTH_SHORT).show();
         e.printStackTrace();
      }
   }

   private void handleNext() {
      JsonObject userObject = new JsonObject();

      // The parameter names come from the helper, so the JSON keys follow whatever the helper
      // defines.
      userObject.addProperty(mSignupHelper.getUsernameParam(), mNewUser.getName());
      userObject.addProperty(mSignupHelper.getEmailParam(), mNewUser.getEmail());
      userObject.addProperty(mSignupHelper.getPasswordParam(), mNewUser.getPassword());
      userObject.addProperty(mSignupHelper.getFirstNameParam(), mNewUser.getFirstName());
      userObject.addProperty(mSignupHelper.getLastNameParam(), mNewUser.getLastName());


      // Stored user data is cleared before the create request is sent.
      mUserManager.deleteUserData();

      // Create user, then call handleLogin
      mUserManager.createNewUser(userObject, mSignupHelper.getHttpResponseErrorHeader(), new FutureCallback<Response<User>>() {
         @Override
         public void onCompleted(Exception e, Response<User> result) {
            // On a failed request it logs, shows the error, and returns without logging in.
            if (e != null) {
               Log.e(TAG, "Exception: " + e);
               // The callback runs after an asynchronous request, by which time the fragment may
               // be detached; getActivity() then returns null, so every use is guarded.
               if (SignupMoreInfoFragment.this.getActivity() != null) {
                  ((BaseActivity) SignupMoreInfoFragment.this.getActivity()).showNotification(new Notification(e));
               }
               return;
            }
            if (SignupMoreInfoFragment.this.getActivity() != null) {
               ((SignUpActivity) SignupMoreInfoFragment.this.getActivity()).handleLogin();
            }
         }
      });
   }
}
