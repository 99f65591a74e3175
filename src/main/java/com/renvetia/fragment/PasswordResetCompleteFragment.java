/*
 * Shows the password-reset confirmation screen, whose button finishes the hosting activity.
 */
package com.renvetia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvetia.R;

public class PasswordResetCompleteFragment extends Fragment {

    private static final String TAG = PasswordResetCompleteFragment.class.getSimpleName();

    public PasswordResetCompleteFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_password_reset_complete, null);
        View signInButton = view.findViewById(R.id.button_back_to_login);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity returns to whatever screen lies beneath it in the back
                // stack.
                getActivity().finish();
            }
        });

        return view;
    }
}
