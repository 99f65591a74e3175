/*
 * Holds a server image id with its list of available sizes, and finds URLs for particular
 * renditions by scanning that list. Gson fills the list from the sizes key. The class also
 * round-trips through a Parcel as the id followed by the typed list.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ImageHolder implements Parcelable {

    protected long id;
    @SerializedName("sizes")
    protected List<ImageSize> imageSizes = new ArrayList<ImageSize>();

    public ImageHolder() {}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<ImageSize> getImageSizes() {
        return imageSizes;
    }

    public void setImageSizes(List<ImageSize> imageSizes) {
        this.imageSizes = imageSizes;
    }

    /**
     * Returns the first entry whose type is preview and whose size is featured, or null if none
     * matches.
     */
    public String getLargeImageURL() {
        String largeImageURL = null;
        for (ImageSize size : imageSizes) {
            if (size.getType().equals("preview") && size.getSize().equals("featured")) {
                largeImageURL = size.getURL();
                break;
            }
        }
        return largeImageURL;
    }

    /**
     * Same scan for the thumb type at large size; null if absent.
     */
    public String getLargeThumbImageURL() {
        String largeImageURL = null;
        for (ImageSize size : imageSizes) {
            if (size.getType().equals("thumb") && size.getSize().equals("large")) {
                largeImageURL = size.getURL();
                break;
            }
        }
        return largeImageURL;
    }

    public String toString() {
        return "id: " + this.id + " at " + this.getLargeImageURL();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeLong(id);
        out.writeTypedList(imageSizes);
    }

    public static Parcelable.Creator<ImageHolder> CREATOR = new Parcelable.Creator<ImageHolder>() {
        public ImageHolder createFromParcel(Parcel in) {
            return new ImageHolder(in);
        }

        public ImageHolder[] newArray(int size) {
            return new ImageHolder[size];
        }
    };

    /**
     * Must read in the order writeToParcel writes: the id, then the sizes into the pre-made list.
     */
    private ImageHolder(Parcel in) {
        id = in.readLong();
        in.readTypedList(imageSizes, ImageSize.CREATOR);
    }
}
