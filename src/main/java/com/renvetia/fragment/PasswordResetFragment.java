/*
 * Shows the password reset info screen; pressing its reset button replaces the activity's
 * container view with the completion fragment, and adds that swap to the back stack so Back
 * returns to this screen.
 */
package com.renvetia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvetia.R;

public class PasswordResetFragment extends Fragment {
    private static final String TAG = "PasswordResetFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View layout = inflater.inflate(R.layout.fragment_password_reset_info, null);

        View button = layout.findViewById(R.id.button_reset);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                getFragmentManager().beginTransaction().replace(R.id.container,
                        new PasswordResetCompleteFragment()).addToBackStack(null).commit();
            }
        });

        return layout;
    }
}
