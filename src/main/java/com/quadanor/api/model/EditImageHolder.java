/*
 * Wraps an image for editing. On top of the server id and size list it keeps a local as-shot Uri,
 * an optional cropped Uri with its crop matrix, a featured flag and a stable key for drag and
 * drop. Display and upload pick the best available source in the order cropped, then as-shot, with
 * display also falling back to the remote thumbnail. The object round-trips through a Parcel, and
 * the writer and the Parcel constructor must keep the same field order.
 */
package com.quadanor.api.model;

import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class EditImageHolder extends ImageHolder implements Parcelable {
    private static final String TAG = EditImageHolder.class.getSimpleName();

    // holds the as-shot Uri (not cropped/rotated etc)
    private Uri mUri;
    private String mDragAndDropId;
    private boolean mIsFeatured;

    //crop info
    private Uri mCroppedUri;
    private Matrix mCroppedMatrix =new Matrix();

    public EditImageHolder() {
        super();
    }

    /**
     * Shares h's size list rather than copying it. The drag key is generated lazily later.
     */
    public EditImageHolder(ImageHolder h) {
        this.id = h.getId();
        this.imageSizes = h.getImageSizes();
    }

    /**
     * A positive server id gives a stable key such as ID_42. Unsaved images get NEW_ plus the
     * current time in milliseconds.
     */
    private void generateDragAndDropId() {
        if (this.id > 0) {
            mDragAndDropId = "ID_" + this.id;
        }
        else {
            mDragAndDropId = "NEW_" + System.currentTimeMillis();
        }
    }
    /**
     * The key is generated once and cached. It is also parcelled, so it stays the same across
     * calls and across parcel round trips.
     */
    public String getDragAndDropId() {
        if (mDragAndDropId == null) {
            generateDragAndDropId();
        }
        return mDragAndDropId;
    }

    public String getImageForDisplay() {
        if (mCroppedUri != null) {
            return mCroppedUri.toString();
        } else if (mUri != null) {
            return mUri.toString();
        } else if (getLargeThumbImageURL() != null){
            return getLargeThumbImageURL();
        } else {
            Log.d(TAG, "returning NULL");
            return null;
        }
    }

    /**
     * Unlike getImageForDisplay, this never falls back to the remote thumbnail, so an image that
     * exists only on the server gives null.
     */
    public Uri getUploadUri() {
        if (mCroppedUri != null) {
            return mCroppedUri;
        } else if (mUri != null) {
            return mUri;
        }
        return null;
    }

    public boolean isFeatured() {
        return mIsFeatured;
    }

    public void setFeatured(boolean featured) {
        this.mIsFeatured = featured;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        this.mUri = uri;
    }

    public Matrix getCroppedMatrix() { return mCroppedMatrix; }

    public void setCroppedMatrix(Matrix matrix) {
        this.mCroppedMatrix = matrix;
    }

    public Uri getCroppedUri() {
        return mCroppedUri;
    }

    public void setCroppedUri(Uri croppedUri) {
        this.mCroppedUri = croppedUri;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);
        out.writeTypedList(imageSizes);
        out.writeParcelable(mUri, flags);
        out.writeString(mDragAndDropId);
        out.writeInt(mIsFeatured ? 1 : 0);
        out.writeParcelable(mCroppedUri, flags);
        // A Matrix is 3x3, so its nine values are written as a flat array.
        float[] matrix = new float[9];
        mCroppedMatrix.getValues(matrix);
        out.writeFloatArray(matrix);
    }

    public static Parcelable.Creator<EditImageHolder> CREATOR = new Parcelable.Creator<EditImageHolder>() {
        public EditImageHolder createFromParcel(Parcel in) {
            return new EditImageHolder(in);
        }

        public EditImageHolder[] newArray(int size) {
            return new EditImageHolder[size];
        }
    };

    /**
     * The implicit super() runs ImageHolder's field initializer, so imageSizes is already an empty
     * list ready for readTypedList.
     */
    public EditImageHolder(Parcel in) {
        this.id = in.readLong();
        in.readTypedList(imageSizes, ImageSize.CREATOR);
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mDragAndDropId = in.readString();
        mIsFeatured = in.readInt() == 1;
        mCroppedUri = in.readParcelable(Uri.class.getClassLoader());
        float[] matrix = new float[9];
        in.readFloatArray(matrix);
        mCroppedMatrix = new Matrix();
        mCroppedMatrix.setValues(matrix);

    }

}
