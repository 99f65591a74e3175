/*
 * Holds the signed-in session in memory and mirrors it into a private preferences file. The
 * constructor restores the token, user and collections from JSON, and save writes all three back
 * after each change. signIn posts the credentials, stores the returned token and hands on to
 * getCurrentUser, which loads the user and then its collections, so the caller's callback runs at
 * the end of that chain. Each API reply passes through ApiFutureCallback, so an HTTP error status
 * reaches these callbacks as an exception. The avatar bitmap is fetched on its own and can arrive
 * after the user it belongs to.
 */
package com.quadanor.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the signed-in user, its token and collections (in a private preferences file, so they
 * outlive the process) and reads the settings that the settings screen stores.
 */
public class UserManager {
    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * This file is separate from the default preferences that getSettings reads, so clearing it
     * leaves the user's settings in place.
     */
    private static final String PREFERENCES_FILE = "com.quadanor.api.USER";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "user";
    private static final String KEY_COLLECTIONS = "collections";

    private static final String SIGN_IN_URL = "https://api.renvetia.com/login";
    private static final String USERS_URL = "https://api.renvetia.com/users/";
    private static final String ME_URL = "https://api.renvetia.com/users/me";
    private static final String MY_COLLECTIONS_URL = "https://api.renvetia.com/users/me/collections";

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private User mUser;
    private String mToken;
    private List<Collection> mCollections;
    private Bitmap mUserThumbnail;

    /**
     * With nothing stored, each lookup gives null and Gson turns a null string into a null object,
     * so the token, user and collections all start null.
     */
    public UserManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        mToken = mPrefs.getString(KEY_TOKEN, null);
        mUser = gson.fromJson(mPrefs.getString(KEY_USER, null), User.class);
        // The TypeToken carries the generic element type, which List.class alone cannot, so Gson
        // builds Collection elements.
        mCollections = gson.fromJson(mPrefs.getString(KEY_COLLECTIONS, null), new TypeToken<List<Collection>>() {}.getType());
        // Starts an asynchronous fetch; getUserThumbnail returns null until it completes.
        loadUserThumbnail();
    }

    /**
     * Null while nobody is signed in.
     */
    public User getUser() {
        return mUser;
    }

    public String getUsername() {
        return mUser == null ? null : mUser.getName();
    }

    public String getOAuthToken() {
        return mToken;
    }

    /**
     * The whole Authorization header value that the API calls send.
     */
    public String getBearerString() {
        return "Bearer: " + mToken;
    }

    public String getFirstName() {
        return mUser == null ? null : mUser.getFirstName();
    }

    public String getLastName() {
        return mUser == null ? null : mUser.getLastName();
    }

    public String getLocation() {
        return mUser == null ? null : mUser.getLocation();
    }

    public String getBio() {
        return mUser == null ? null : mUser.getBio();
    }

    public Bitmap getUserThumbnail() {
        return mUserThumbnail;
    }

    public String getUserCoverUrl() {
        if (mUser == null || mUser.getCoverImage() == null) {
            return null;
        }
        return mUser.getCoverImage().getLargeImageURL();
    }

    public List<Collection> getUserCollections() {
        return mCollections;
    }

    /**
     * Creates the list on first use, appends without checking for duplicates and persists at once.
     */
    public void insertUserCollection(Collection collection) {
        if (mCollections == null) {
            mCollections = new ArrayList<Collection>();
        }
        mCollections.add(collection);
        save();
    }

    /**
     * The collection chosen in the settings, else the user's first collection, else 0.
     */
    public long getDefaultCollectionId() {
        // The settings keep the id as a string, so "42" becomes 42.
        String chosen = getSettings().getString("PREF_KEY_DEFAULT_COLLECTION", null);
        if (chosen != null) {
            return Long.parseLong(chosen);
        }
        // A missing or empty list falls through to 0.
        if (mCollections != null && !mCollections.isEmpty()) {
            return mCollections.get(0).getId();
        }
        return 0;
    }

    /**
     * The explore tab chosen in the settings, as the ordinal of ExploreFragment's sections.
     */
    public int getDefaultExploreCategory() {
        // With no choice stored, the default "0" yields 0.
        return Integer.parseInt(getSettings().getString("PREF_KEY_DEFAULT_EXPLORE_CATEGORY", "0"));
    }

    public boolean isSaveToGalleryEnabled() {
        return getSettings().getBoolean("PREF_KEY_SAVE_TO_GALLERY", false);
    }

    private SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void updateUser(User user) {
        mUser = user;
        save();
        loadUserThumbnail();
    }

    /**
     * Forgets the user, token and collections.
     */
    public void deleteUserData() {
        mUser = null;
        mToken = null;
        mCollections = null;
        mUserThumbnail = null;
        // Clearing the file removes all three keys together; apply writes to disk in the
        // background, while reads from this SharedPreferences see the change at once.
        mPrefs.edit().clear().apply();
    }

    /**
     * Signs in with a name and password: the token, then the user and its collections are fetched
     * and kept before the callback gets the user.
     */
    public void signIn(String username, String password, final FutureCallback<User> callback) {
        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        json.addProperty("password", password);
        // The name and password go in a JSON body, and the reply must carry the access_token field
        // read below.
        Ion.with(mContext)
                .load("POST", SIGN_IN_URL)
                .setJsonObjectBody(json)
                .asJsonObject()
                .withResponse()
                .setCallback(new ApiFutureCallback<JsonObject>(mContext) {
                    @Override
                    public void onComplete(Exception e, JsonObject result, HeadersResponse headers) {
                        if (e != null) {
                            callback.onCompleted(e, null);
                            return;
                        }
                        // The token is saved before the user is fetched, because getCurrentUser
                        // builds its Authorization header from mToken.
                        mToken = result.get("access_token").getAsString();
                        save();
                        // The caller's callback is passed on, so it fires after the user and
                        // collections requests rather than here.
                        getCurrentUser(callback);
                    }
                });
    }

    /**
     * Refreshes the signed-in user and its collections from the server.
     */
    public void getCurrentUser(final FutureCallback<User> callback) {
        // It needs a stored token, and a 401 reply makes ApiFutureCallback sign the user out.
        Ion.with(mContext)
                .load(ME_URL)
                .addHeader("Authorization", getBearerString())
                .as(User.class)
                .withResponse()
                .setCallback(new ApiFutureCallback<User>(mContext) {
                    @Override
                    public void onComplete(Exception e, final User user, HeadersResponse headers) {
                        if (e != null) {
                            callback.onCompleted(e, null);
                            return;
                        }
                        // The user is stored before the collections request, so a failure there
                        // still leaves the new user saved and its thumbnail loading.
                        updateUser(user);
                        Ion.with(mContext)
                                .load(MY_COLLECTIONS_URL)
                                .addHeader("Authorization", getBearerString())
                                .addQuery("per_page", "500")
                                .as(new TypeToken<List<Collection>>() {})
                                .withResponse()
                                .setCallback(new ApiFutureCallback<List<Collection>>(mContext) {
                                    @Override
                                    public void onComplete(Exception e, List<Collection> collections, HeadersResponse headers) {
                                        // A failed collections request keeps the previous list,
                                        // and the callback still gets the user together with that
                                        // request's error, so a non-null error here does not mean
                                        // the user is missing.
                                        if (collections != null) {
                                            mCollections = collections;
                                            save();
                                        }
                                        callback.onCompleted(e, user);
                                    }
                                });
                    }
                });
    }

    /**
     * Posts a sign-up. The response goes to the callback as it is: a problem is named in the
     * header errorHeaderName.
     */
    public void createNewUser(JsonObject body, String errorHeaderName, FutureCallback<Response<User>> callback) {
        // No Authorization header is sent, and the plain callback does not turn status codes into
        // exceptions, so the caller must inspect the Response itself.
        Ion.with(mContext)
                .load("POST", USERS_URL)
                .setJsonObjectBody(body)
                .as(User.class)
                .withResponse()
                .setCallback(callback);
    }

    private void loadUserThumbnail() {
        // A user without a thumbnail URL clears any earlier bitmap at once.
        if (mUser == null || mUser.getThumbnail() == null) {
            mUserThumbnail = null;
            return;
        }
        Ion.with(mContext)
                .load(mUser.getThumbnail())
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap bitmap) {
                        // A failed load keeps whatever bitmap was held before, which may belong to
                        // the previous user.
                        if (bitmap != null) {
                            mUserThumbnail = bitmap;
                        }
                    }
                });
    }

    /**
     * Writes all three fields in one edit so they are stored together; a null token removes its
     * key, and a null user or list is written as JSON null, which the constructor reads back as
     * null.
     */
    private void save() {
        Gson gson = new Gson();
        mPrefs.edit()
                .putString(KEY_TOKEN, mToken)
                .putString(KEY_USER, gson.toJson(mUser))
                .putString(KEY_COLLECTIONS, gson.toJson(mCollections))
                .apply();
    }
}
