package com.renvetia;

import android.app.Application;

import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.UserManager;

/**
 * The application: holds the one UserManager and the one RenvetiaClient that every screen uses.
 */
public class RenvetiaApp extends Application {

    private UserManager mUserManager;
    private RenvetiaClient mApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mUserManager = new UserManager(this);
        mApiClient = new RenvetiaClient(this, mUserManager);
    }

    public RenvetiaClient getApiClient() {
        return mApiClient;
    }

    public UserManager getUserManager() {
        return mUserManager;
    }
}
