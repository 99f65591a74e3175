/*
 * Loads one user's profile from the API client and fills a header with name, location, bio, avatar
 * and cover image. The view starts with a spinning loading footer and hidden content. retrieveUser
 * fetches the user on creation and again on every resume; its callback stores the result in mUser
 * and calls updateView. updateView shows an edit-profile button when the loaded name matches the
 * logged-in user. Otherwise it shows a follow button whose clicks call follow or unfollow and
 * redraw the button from the user's following flag. Callbacks check getActivity() before touching
 * the activity, since they can arrive after the fragment is detached.
 */
package com.renvetia.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.activity.BaseActivity;
import com.renvetia.util.AnalyticsManager;
import com.renvetia.widget.Notification;

import java.util.List;

public class UserProfileFragment extends Fragment {

    public static final String TAG = "UserProfileFragment";
    static final String IMAGE_PAGE_KEY = "IMAGE_PAGE_KEY";

    private RenvetiaClient mRenvetiaClient;

    private User mUser;
    private View mLoadingView;
    private View mContentView;
    private ImageView personImageView;
    private ImageView backgroundImageView;
    private TextView nameTextView;
    private TextView usernameTextView;
    private TextView locationTextView;
    private TextView descriptionTextView;
    private String mUsername;

    private Button followingButton;
    private Button editProfileButton;

    /**
     * Stores the username under the same key that UserDetailFragment reads for its own user.
     */
    public static UserProfileFragment newInstance(String username) {
        UserProfileFragment f = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putString("com.renvetia.EXTRA_USERNAME", username);
        f.setArguments(args);
        return f;
    }

    private Future<List<Thing>> mFutureLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRenvetiaClient = ((RenvetiaApp)getActivity().getApplication()).getApiClient();
        setHasOptionsMenu(true);
        // getArguments() is not checked for null here, so the fragment must be made through
        // newInstance or otherwise given arguments.
        mUsername = getArguments().getString("com.renvetia.EXTRA_USERNAME");
        View view = inflater.inflate(R.layout.fragment_user_profile, null);

        personImageView = (ImageView)view.findViewById(R.id.personImageView);
        backgroundImageView = (ImageView)view.findViewById(R.id.backgroundImageView);
        nameTextView = (TextView)view.findViewById(R.id.nameTextView);
        usernameTextView = (TextView)view.findViewById(R.id.usernameTextView);
        locationTextView = (TextView)view.findViewById(R.id.locationTextView);
        descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
        followingButton = (Button)view.findViewById(R.id.followButton);
        editProfileButton = (Button)view.findViewById(R.id.settingsImageView);

        mLoadingView = view.findViewById(R.id.footerLoading);
        // The rotate animation is started on the progress view itself, so it spins while the
        // loading footer is shown.
        mLoadingView.findViewById(R.id.progress_loading).startAnimation(AnimationUtils
                .loadAnimation(getActivity(), R.anim.progress_rotate));
        mContentView = view.findViewById(R.id.content);

        // Content stays hidden until updateView runs after a successful load.
        mLoadingView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);

        retrieveUser();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume fetches the user again, so the first display sends two requests, one from
        // onCreateView and one here, and each successful reply renders the view again.
        retrieveUser();
    }

    public void retrieveUser() {
        mRenvetiaClient.getUser(mUsername, new FutureCallback<User>() {
            @Override
            public void onCompleted(Exception e, User user) {
                // On failure the loading footer stays visible and the content stays hidden, since
                // the callback returns before changing either.
                if (e != null) {
                    Log.e(TAG, "Exception: " + e);
                    if (getActivity() != null) {
                        ((BaseActivity)getActivity()).showNotification(new Notification(e));
                    }
                    return;
                }

                mLoadingView.setVisibility(View.GONE);

                // A null user with no exception hides the spinner but leaves the content hidden,
                // showing only an error notification.
                if (user == null) {
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).showNotification(new Notification(new Exception("Could not load profile.")));
                    }
                } else {
                    mUser = user;

                    // updateView calls getName().toLowerCase(), so a missing name is replaced with
                    // the requested username, or the logged-in username for "me".
                    if (mUser.getName() == null && getActivity() != null) {
                        mUser.setName("me".equals(mUsername) ? ((RenvetiaApp) getActivity().getApplication()).getUserManager().getUsername() : mUsername);
                    }

                    // updateView uses getActivity() for Ion and the user manager, so it runs only
                    // while the fragment is attached.
                    if (getActivity() != null) {
                        updateView();
                    }
                }
            }
        });
    }

    public void updateView() {
        // Guards calls made before any user has loaded.
        if (mUser == null) return;

        mLoadingView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        // getFullName() must be non-null, as it is upper-cased directly.
        nameTextView.setText(mUser.getFullName().toUpperCase());
        usernameTextView.setText(mUser.getName());
        locationTextView.setText(mUser.getLocation());
        // A null bio and an empty bio both show the placeholder text.
        if (mUser.getBio() == null || mUser.getBio().isEmpty()) {
            descriptionTextView.setText("No bio provided.");
        } else {
            descriptionTextView.setText(mUser.getBio());
        }

        // The avatar is fetched as a bitmap and set only when one arrives; on error the image view
        // keeps what it already showed.
        Ion.with(getActivity())
                .load(mUser.getThumbnail())
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        if (bitmap != null) {
                            personImageView.setImageBitmap(bitmap);
                        }
                    }
                });

        // With a cover image, Ion shows the default cover as a placeholder while the large image
        // loads; without one the default is set directly.
        if (mUser.getCoverImage() != null) {
            Ion.with(backgroundImageView)
                    .placeholder(R.drawable.bg_profile_cover_photo)
                    .load(mUser.getCoverImage().getLargeImageURL());
        } else {
            backgroundImageView.setImageResource(R.drawable.bg_profile_cover_photo);
        }

        // The own profile is detected by comparing the name with the stored username, ignoring
        // case. The hidden button is INVISIBLE rather than GONE, so it keeps its layout space.
        if (mUser.getName().equalsIgnoreCase(((RenvetiaApp) getActivity().getApplication()).getUserManager().getUsername())) {
            followingButton.setVisibility(View.INVISIBLE);
            editProfileButton.setText(R.string.edit_profile);
            editProfileButton.setVisibility(View.VISIBLE);
            editProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsManager.logUIEvent("edit profile");
                    Intent intent = new Intent("com.renvetia.action.ACTION_PROFILE_EDIT");
                    startActivity(intent);
                }
            });
        } else {
            followingButton.setVisibility(View.VISIBLE);
            editProfileButton.setVisibility(View.INVISIBLE);
            // Activated state, label and background all follow isFollowing(): a green drawable
            // when following, a flat colour otherwise. The same three steps repeat in both click
            // callbacks.
            followingButton.setActivated(mUser.isFollowing());
            followingButton.setText(mUser.isFollowing() ? "FOLLOWING" : "FOLLOW");

            if (mUser.isFollowing()) {
                followingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_green));
            } else {
                followingButton.setBackgroundColor(0xFF999999);
            }

            followingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current flag picks the call: a followed user gets unfollowUser, any
                    // other gets followUser.
                    if (mUser.isFollowing()) {
                        AnalyticsManager.logUIEvent("unfollow");
                        mRenvetiaClient.unfollowUser(mUser, new FutureCallback<Ok>() {
                            @Override
                            public void onCompleted(Exception e, Ok ok) {
                                // A transport error returns early and leaves the button as it was.
                                if (e != null) {
                                    Log.e(TAG, "Exception: " + e);
                                    if (getActivity() != null) {
                                        ((BaseActivity)getActivity()).showNotification(new Notification(e));
                                    }
                                    return;
                                }

                                // A reply that is not ok shows an error notification, but the
                                // button is still redrawn below.
                                if (!ok.isOk() && getActivity() != null) {
                                    ((BaseActivity) getActivity()).showNotification(new Notification(null, ok, null, Notification.Style.ERROR));
                                }

                                // The button is redrawn from mUser.isFollowing(); nothing in this
                                // class sets that flag, so it shows whatever state the user object
                                // holds after the call.
                                followingButton.setActivated(mUser.isFollowing());
                                followingButton.setText(mUser.isFollowing() ? "FOLLOWING" : "FOLLOW");

                                if (mUser.isFollowing()) {
                                    // The button's own resources still work if the fragment has
                                    // detached, where the fragment's getResources() would throw.
                                    followingButton.setBackgroundDrawable(followingButton.getResources().getDrawable(R.drawable.button_green));
                                } else {
                                    followingButton.setBackgroundColor(0xFF999999);
                                }
                            }
                        });
                    } else {
                        AnalyticsManager.logUIEvent("follow");
                        mRenvetiaClient.followUser(mUser, new FutureCallback<Ok>() {
                            @Override
                            public void onCompleted(Exception e, Ok ok) {
                                // As in the unfollow branch, an error returns early and leaves the
                                // button unchanged.
                                if (e != null) {
                                    Log.e(TAG, "Exception: " + e);
                                    if (getActivity() != null) {
                                        ((BaseActivity)getActivity()).showNotification(new Notification(e));
                                    }
                                    return;
                                }

                                if (!ok.isOk() && getActivity() != null) {
                                    ((BaseActivity) getActivity()).showNotification(new Notification(null, ok, null, Notification.Style.ERROR));
                                }

                                // Same redraw as the unfollow branch, driven only by the user
                                // object's following flag.
                                followingButton.setActivated(mUser.isFollowing());
                                followingButton.setText(mUser.isFollowing() ? "FOLLOWING" : "FOLLOW");

                                if (mUser.isFollowing()) {
                                    followingButton.setBackgroundDrawable(followingButton.getResources().getDrawable(R.drawable.button_green));
                                } else {
                                    followingButton.setBackgroundColor(0xFF999999);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

}
