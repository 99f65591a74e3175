/*
 * Holds one URL with its type and size labels, and round-trips through a Parcel in the order type,
 * size, url.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One variant of a server image, e.g. type "preview" and size "featured", with its URL.
 */
public class ImageSize implements Parcelable {

    private String type;
    private String size;
    private String url;

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    public String getURL() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(size);
        out.writeString(url);
    }

    /**
     * With no Parcel constructor, the creator fills the fields directly and must read them in the
     * same order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<ImageSize> CREATOR = new Parcelable.Creator<ImageSize>() {
        public ImageSize createFromParcel(Parcel in) {
            ImageSize imageSize = new ImageSize();
            imageSize.type = in.readString();
            imageSize.size = in.readString();
            imageSize.url = in.readString();
            return imageSize;
        }

        public ImageSize[] newArray(int size) {
            return new ImageSize[size];
        }
    };
}
