/*
 * A collection record as the API returns it, filled by Gson through the field names, with
 * SerializedName mapping the snake-case keys. It also travels between screens as a Parcelable,
 * whose write and read steps follow one fixed field order.
 */
package com.quadanor.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A user's named collection of things, with up to four thumbnails.
 */
public class Collection implements Parcelable {

    private long id;
    private String name;
    private String description;
    private int count;
    private User creator;
    private String thumbnail;
    @SerializedName("thumbnail_1")
    private String thumbnail1;
    @SerializedName("thumbnail_2")
    private String thumbnail2;
    @SerializedName("thumbnail_3")
    private String thumbnail3;
    private Date added;

    public Collection() {}

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getCount() {
        return count;
    }

    public User getCreator() {
        return creator;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getThumbnail1() {
        return thumbnail1;
    }

    public String getThumbnail2() {
        return thumbnail2;
    }

    public String getThumbnail3() {
        return thumbnail3;
    }

    /**
     * Time since the collection was added, relative to now; an empty string when no time is set.
     */
    public CharSequence getAge(Context ctx) {
        // With abbreviation on, getRelativeTimeSpanString gives a short phrase measured back from
        // the current time, such as "3 days ago".
        if (added != null) {
            return DateUtils.getRelativeTimeSpanString(ctx, added.getTime(), true);
        } else {
            return "";
        }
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
        out.writeString(description);
        out.writeInt(count);
        // The creator is written as a nested Parcelable, so User must stay parcelable; a null
        // creator is written and read back as null.
        out.writeParcelable(creator, flags);
        out.writeString(thumbnail);
        out.writeString(thumbnail1);
        out.writeString(thumbnail2);
        out.writeString(thumbnail3);
        // The date goes in as a Serializable and is cast back to Date on reading; a null date
        // reads back as null, which getAge turns into an empty string.
        out.writeSerializable(added);
    }

    protected Collection(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        count = in.readInt();
        // Passing User's class loader lets the parcel instantiate the nested User.
        creator = in.readParcelable(User.class.getClassLoader());
        thumbnail = in.readString();
        thumbnail1 = in.readString();
        thumbnail2 = in.readString();
        thumbnail3 = in.readString();
        added = (Date) in.readSerializable();
    }

    /**
     * Android looks up this static field by name to rebuild a Collection, for example from an
     * Intent extra; newArray serves typed arrays.
     */
    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
        public Collection createFromParcel(Parcel in) {
            return new Collection(in);
        }

        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };
}
