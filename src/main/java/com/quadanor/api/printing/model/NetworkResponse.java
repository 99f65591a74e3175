/*
 * Carries a device's network settings as Gson reads them from JSON: the DNS list, the static flag,
 * address, netmask, gateway, connection state, network name and Wi-Fi state. It passes them
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must use
 * the same field order and types, or values land in the wrong fields on a round trip.
 */
package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NetworkResponse implements Parcelable{

    @SerializedName("dns")
    public String[] dns;
    @SerializedName("static")
    public boolean hasStaticIP;
    @SerializedName("ip")
    public String ipAddress;
    @SerializedName("state")
    public String connectionType;
    @SerializedName("netmask")
    public String subnetMask;
    @SerializedName("name")
    public String networkName;
    @SerializedName("wifi")
    public String wifiState;
    @SerializedName("gateway")
    public String gateway;

    protected NetworkResponse(Parcel in) {
        // createStringArray reads back the array that writeStringArray wrote first, together with
        // its length.
        dns = in.createStringArray();
        // The boolean travels as one byte, 1 for true and 0 for false, matching how writeToParcel
        // stores it.
        hasStaticIP = in.readByte() != 0;
        ipAddress = in.readString();
        connectionType = in.readString();
        subnetMask = in.readString();
        networkName = in.readString();
        wifiState = in.readString();
        gateway = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ipAddress="+ipAddress;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(dns);
        dest.writeByte((byte) (hasStaticIP ? 1 : 0));
        dest.writeString(ipAddress);
        dest.writeString(connectionType);
        dest.writeString(subnetMask);
        dest.writeString(networkName);
        dest.writeString(wifiState);
        dest.writeString(gateway);
    }

    /**
     * Builds instances through the protected Parcel constructor when a NetworkResponse is read
     * back from a Parcel, and makes typed arrays on request.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public NetworkResponse createFromParcel(Parcel in) {
            return new NetworkResponse(in);
        }

        @Override
        public NetworkResponse[] newArray(int size) {
            return new NetworkResponse[size];
        }
    };

    public String[] getDns() {
        return dns;
    }
    public boolean isStatic() {
        return hasStaticIP;
    }
    public String getIpAddress() {
        return ipAddress;
    }
    public String getSubnetMask() {
        return subnetMask;
    }

    public String getNetworkName() {
        return networkName;
    }
    public String getWifiState() {
        return wifiState;
    }
    public String getGateway() {
        return gateway;
    }
    public String getConnectionType() {
        return connectionType;
    }

}
