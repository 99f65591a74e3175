/*
 * Gson model of a Wi-Fi scan reply, a list of SsidScanResults under "result", that also implements
 * Parcelable. Rather than writing each entry, writeToParcel stores the whole list as one JSON
 * string, and the Parcel constructor parses that string back with Gson. A field added to
 * SsidScanResults therefore survives parceling as long as Gson can map it.
 */
package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ScanSsidsResponse implements Parcelable {

    @SerializedName("result")
    public List<SsidScanResults> result;

    protected ScanSsidsResponse(Parcel in) {
        // The TypeToken keeps the generic element type; with a plain List class Gson would build
        // maps instead of SsidScanResults.
        result = new Gson().fromJson(in.readString(), new TypeToken<List<SsidScanResults>>() {}.getType());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ScanSsidsResponse createFromParcel(Parcel in) {
            return new ScanSsidsResponse(in);
        }

        @Override
        public ScanSsidsResponse[] newArray(int size) {
            return new ScanSsidsResponse[size];
        }
    };

    public List<SsidScanResults> getScanResults() {
        return result;
    }

    public String toString() {
        return result.toString();
    }

    public static class SsidScanResults {
        @SerializedName("strength")
        public int signalStrength;
        @SerializedName("password")
        public String password;
        @SerializedName("name")
        public String ssid;
        @SerializedName("path")
        public String path;

        public int getStrength() {
            return signalStrength;
        }

        public boolean hasPassword() {
            // True only when the password field holds the exact string "required".
            return password.equals("required");
        }

        public String getPath() {
            return path;
        }

        public String getSsid() {
            return ssid;
        }

        public String toString() {
            return "SSID: " + ssid;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(result));
    }
}
