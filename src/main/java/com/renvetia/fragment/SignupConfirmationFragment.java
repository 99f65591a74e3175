/*
 * Final sign-up screen: it shows the new user's name and avatar under a spinning indicator, then
 * runs one chain of server calls. If an avatar is set it is uploaded, then a newsletter
 * subscription is sent if the user opted in; with neither, the screen waits one second. Every path
 * ends in updateFragment, which stops the spinner and finishes the activity with RESULT_OK. The
 * user and the client come from the hosting SignUpActivity, which the casts require.
 */
package com.renvetia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.activity.SignUpActivity;
import com.renvetia.util.AnalyticsManager;

public class SignupConfirmationFragment extends Fragment {
    public static final String TAG = "SignupConfirmationFragment";
    private ImageView avatar;
    private Animation rotateAnimation;

    private User mNewUser;
    private RenvetiaClient mRenvetiaClient;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Both values are read once here, before onCreateView starts the chain that uses them.
        mNewUser = ((SignUpActivity)getActivity()).getNewUser();
        mRenvetiaClient = ((SignUpActivity)getActivity()).getRenvetiaClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View layout = inflater.inflate(R.layout.fragment_signup_confirmation, null);

        TextView usernameTextView = (TextView) layout.findViewById(R.id.username_textView);
        usernameTextView.setText(((SignUpActivity)getActivity()).getNewUser().getName() );
        avatar = (ImageView) layout.findViewById(R.id.avatar);

        if (mNewUser.getAvatarImage() != null) {
            avatar.setImageBitmap(mNewUser.getAvatarImage());
        }
        //animate spinner
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotate);
        layout.findViewById(R.id.progress_loading).startAnimation(rotateAnimation);

        // Only one starting step runs, and the avatar check comes first, so the newsletter call
        // happens after the upload rather than alongside it.
        if ( mNewUser.getAvatarImage() != null) {
            startAvatarUpload();
        } else if (mNewUser.getNewsletter()) {
            setNewsletterStatus();
        } else {
            pauseForOneSecond();
        }

        return layout;
    }



    private void startAvatarUpload() {
        mRenvetiaClient.uploadUserAvatar(mNewUser.getAvatarImage(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject jsonObject) {
                // The exception is not examined, so a failed upload still moves on to the next
                // step.
                if (mNewUser.getNewsletter()) {
                    setNewsletterStatus();
                } else {
                    updateFragment();
                }
            }
        }, null, null);
    }

    private void setNewsletterStatus() {
        mRenvetiaClient.setNewsletter(mNewUser.getEmail(), mNewUser.getFirstName(), mNewUser.getLastName(), new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                    // As with the upload, the outcome is ignored and sign-up completes either way.
                    updateFragment();
            }
        });
    }

    /**
     * Used only when there is nothing to send, so the spinner shows briefly; the Handler is
     * created on the main thread and so posts the callback there.
     */
    private void pauseForOneSecond() {// cosmetic loading
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateFragment();
            }
        }, 1000);
    }

    private void updateFragment() {
        rotateAnimation.cancel();

        // Now come back to the authentication flow, setting result to success
        if (isAdded()) {
            getActivity().setResult(Activity.RESULT_OK);
            AnalyticsManager.logUIEvent("sign up completed");
            getActivity().finish();
        } else {
            AnalyticsManager.logUIEvent("sign up failed");
        }
    }
}
