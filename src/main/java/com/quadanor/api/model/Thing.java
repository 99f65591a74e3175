/*
 * Models a thing as Gson reads it from the API, with SerializedName mapping the snake-case keys,
 * and carries it between screens as a Parcelable. The id, like and collect fields have setters, so
 * they can change after loading while the rest stay as sent. writeToParcel and the protected
 * Parcel constructor follow one field order, which ThingCopy extends by appending its own fields
 * after these.
 */
package com.quadanor.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A printable thing with its creator, featured image, counts and texts.
 */
public class Thing implements Parcelable {

    private long id;
    private String name;
    private String thumbnail;
    @SerializedName("public_url")
    private String publicUrl;
    private User creator;
    private Date added;
    @SerializedName("default_image")
    private ImageHolder imageHolder;
    @SerializedName("like_count")
    private int likeCount;
    @SerializedName("collect_count")
    private int collectCount;
    @SerializedName("is_liked")
    private boolean liked;
    @SerializedName("is_collected")
    private boolean collected;
    private String description;
    @SerializedName("description_html")
    private String descriptionHtml;
    private String instructions;
    @SerializedName("instructions_html")
    private String instructionsHtml;
    private String details;
    private String license;

    public Thing() {}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public User getCreator() {
        return creator;
    }

    public ImageHolder getImageHolder() {
        return imageHolder;
    }

    public Date getAddedDate() {
        return added;
    }

    /**
     * Time since the thing was added, relative to now; an empty string when no time is set.
     */
    public CharSequence getAge(Context ctx) {
        if (added != null) {
            return DateUtils.getRelativeTimeSpanString(ctx, added.getTime(), true);
        } else {
            return "";
        }
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Counts and flags are independent fields: setting liked leaves likeCount as it was, so a
     * caller changes both.
     */
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionAsHtml() {
        return descriptionHtml;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getInstructionsAsHtml() {
        return instructionsHtml;
    }

    public String getThingDetails() {
        return details;
    }

    public String getLicense() {
        return license;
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
        out.writeString(thumbnail);
        out.writeString(publicUrl);
        out.writeParcelable(creator, flags);
        // added may be null; writeSerializable and readSerializable carry that null through.
        out.writeSerializable(added);
        out.writeParcelable(imageHolder, flags);
        out.writeInt(likeCount);
        out.writeInt(collectCount);
        // Each flag travels as the int 1 or 0, and the constructor reads any non-zero value as
        // true.
        out.writeInt(liked ? 1 : 0);
        out.writeInt(collected ? 1 : 0);
        out.writeString(description);
        out.writeString(descriptionHtml);
        out.writeString(instructions);
        out.writeString(instructionsHtml);
        out.writeString(details);
        out.writeString(license);
    }

    /**
     * Protected so that ThingCopy can read these fields first through super(in) and then its own.
     */
    protected Thing(Parcel in) {
        id = in.readLong();
        name = in.readString();
        thumbnail = in.readString();
        publicUrl = in.readString();
        // Class loaders are passed so that the nested User and ImageHolder can be rebuilt from the
        // parcel.
        creator = in.readParcelable(User.class.getClassLoader());
        added = (Date) in.readSerializable();
        imageHolder = in.readParcelable(ImageHolder.class.getClassLoader());
        likeCount = in.readInt();
        collectCount = in.readInt();
        liked = in.readInt() != 0;
        collected = in.readInt() != 0;
        description = in.readString();
        descriptionHtml = in.readString();
        instructions = in.readString();
        instructionsHtml = in.readString();
        details = in.readString();
        license = in.readString();
    }

    /**
     * Builds plain Thing objects; ThingCopy declares its own CREATOR, so a parcel written by a
     * copy is read back through that one.
     */
    public static final Parcelable.Creator<Thing> CREATOR = new Parcelable.Creator<Thing>() {
        public Thing createFromParcel(Parcel in) {
            return new Thing(in);
        }

        public Thing[] newArray(int size) {
            return new Thing[size];
        }
    };
}
