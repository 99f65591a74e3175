/*
 * Serves both as a user record read by Gson, with snake-case keys mapped through SerializedName,
 * and as the form that the sign-up screens fill through setters. The sign-up fields are transient
 * and also absent from the Parcel steps, so neither JSON nor a parceled copy carries them.
 */
package com.quadanor.api.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the server sends it, and the form object that the sign-up screens fill in.
 */
public class User implements Parcelable {

    private long id;
    private String name;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String location;
    private String bio;
    private String thumbnail;
    @SerializedName("cover_image")
    private ImageHolder coverImage;
    @SerializedName("is_following")
    private boolean following;
    private String email;
    /**
     * transient keeps these out of Gson's JSON in both directions, including the user JSON that
     * UserManager stores in preferences.
     */
    private transient String password;
    private transient boolean newsletter;
    private transient String industry;
    private transient String country;
    /**
     * The avatar picked during sign-up; never sent as JSON.
     */
    private transient Bitmap avatarImage;

    public User() {}

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The server's full name, or the first and last name when it sent none.
     */
    public String getFullName() {
        // An empty full name counts as absent. With full_name missing, a first name set and the
        // last name null, first + " " gives a trailing space that trim removes; with all three
        // missing the result is an empty string, not null.
        if (fullName != null && !fullName.isEmpty()) {
            return fullName;
        }
        String first = firstName != null ? firstName : "";
        String last = lastName != null ? lastName : "";
        return (first + " " + last).trim();
    }

    public String getLocation() {
        return location;
    }

    public String getBio() {
        return bio;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * The avatar URL, the same value as getThumbnail().
     */
    public String getThumbnailURL() {
        return thumbnail;
    }

    public ImageHolder getCoverImage() {
        return coverImage;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Bitmap getAvatarImage() {
        return avatarImage;
    }

    public void setAvatarImage(Bitmap avatarImage) {
        this.avatarImage = avatarImage;
    }

    public boolean getNewsletter() {
        return newsletter;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor.
        out.writeLong(id);
        out.writeString(name);
        out.writeString(fullName);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(location);
        out.writeString(bio);
        out.writeString(thumbnail);
        out.writeParcelable(coverImage, flags);
        // following travels as 1 or 0 and is read back as true for any non-zero value.
        out.writeInt(following ? 1 : 0);
        // email is the last field written; password, newsletter, industry, country and the avatar
        // are not parceled.
        out.writeString(email);
    }

    /**
     * Reads in the same order as writeToParcel; a new field must be added at the same position in
     * both, or every later field shifts.
     */
    protected User(Parcel in) {
        id = in.readLong();
        name = in.readString();
        fullName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        location = in.readString();
        bio = in.readString();
        thumbnail = in.readString();
        // ImageHolder's class loader lets the nested cover image be rebuilt; a null cover reads
        // back as null.
        coverImage = in.readParcelable(ImageHolder.class.getClassLoader());
        following = in.readInt() != 0;
        email = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild a User, for example when a Collection or
     * Thing reads its creator.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
