/*
 * Gson model of the "reflector_enabled" flag that also implements Parcelable. The boolean travels
 * as one byte: writeToParcel writes 1 for true and 0 for false, and the Parcel constructor treats
 * any nonzero byte as true. The read and the write must stay paired byte for byte.
 */
package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ReflectorResponse implements Parcelable {
    @SerializedName("reflector_enabled")
    public boolean reflectorEnabled;

    protected ReflectorResponse(Parcel in) {
        reflectorEnabled = in.readByte() != 0;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ReflectorResponse createFromParcel(Parcel in) {
            return new ReflectorResponse(in);
        }

        @Override
        public ReflectorResponse[] newArray(int size) {
            return new ReflectorResponse[size];
        }
    };

    public boolean getReflectorEnabled(){
        return reflectorEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (reflectorEnabled ? 1 : 0));
    }
}
