/*
 * Holds a printer registration record and turns it into a Printer. The record is filled by Gson
 * from snake_case JSON fields, built from a string map, or restored from a Parcel. The type string
 * drives every derived value: getType maps it to a PrinterType, getMachineId maps that PrinterType
 * to the matching PrinterTypeID, and convertToPrinter copies both, plus the name, onto a new
 * Printer. The Parcel constructor and writeToParcel must keep the same field order, or fields come
 * back shifted.
 */
package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DeviceRegPrinter implements Parcelable {

    private final String TAG = DeviceRegPrinter.class.getSimpleName();

    @SerializedName("role")
    String role;
    @SerializedName("serial_no")
    String serialNumber;
    @SerializedName("updated_dt")
    String updatedDate;
    @SerializedName("email")
    String email;
    @SerializedName("mb_id")
    int mbID;
    @SerializedName("type")
    String type;
    @SerializedName("name")
    String name;

    /**
     * The read order must match writeToParcel: role, serial, updated date, email, mbID, type, name.
     */
    protected DeviceRegPrinter(Parcel in) {
        role = in.readString();
        serialNumber = in.readString();
        updatedDate = in.readString();
        email = in.readString();
        mbID = in.readInt();
        type = in.readString();
        name = in.readString();
    }

    /**
     * Only type, serial and name are read from the map, under the keys "type", "iserial_no" and
     * "name". Role, updatedDate and email stay null, and mbID stays 0. A missing key yields null,
     * which the setters replace with "Unknown".
     */
    public DeviceRegPrinter(Map<String, String> content) {
        setType(content.get("type"));
        setSerial(content.get("iserial_no"));
        setName(content.get("name"));
    }

    @Override
    public String toString() {
        return "[name = " + name + ", type = " + type + ", serial = " + serialNumber + "]";
    }

    /**
     * A null argument becomes "Unknown", so this setter itself never stores null.
     */
    public void setSerial(String serialNumber) {
        if(serialNumber != null) {
            this.serialNumber = serialNumber;
        }
        else {
            this.serialNumber = "Unknown";
        }
    }

    public void setName(String name) {
        if(name != null) {
            this.name = name;
        }
        else {
            this.name = "Unknown";
        }
    }

    public void setType(String type) {
        if(type != null) {
            this.type = type;
        }
        else {
            this.type = "Unknown";
        }
    }

    /*
     * Maps the registered machine type name (code name or model name) to a printer type.
     */
    public Printer.PrinterType getType() {
        Printer.PrinterType retVal = Printer.PrinterType.kInvalidType;

        // Each branch accepts two spellings of one model; for example, "tinkerbell" and "mini_4"
        // both give kReplicatorMini. The "Unknown" placeholder from setType matches no branch and
        // falls through to kInvalidType.
        if(this.type.equals("replicator_5") || this.type.equals("platypus")) {
            retVal = Printer.PrinterType.kReplicator;
        }
        else if(this.type.equals("mini_4") || this.type.equals("tinkerbell")) {
            retVal = Printer.PrinterType.kReplicatorMini;
        }
        else if(this.type.equals("mini_8")|| this.type.equals("quack_quack")) {
            retVal = Printer.PrinterType.kReplicatorMini2;
        }
        else if(this.type.equals("replicator_b") || this.type.equals("horseshoe")) {
            retVal = Printer.PrinterType.kReplicatorPlus;
        }
        else if(this.type.equals("z18_6") || this.type.equals("moose")) {
            retVal = Printer.PrinterType.kReplicatorZ18;
        }
        else {
            //printer not supported yet
            retVal = Printer.PrinterType.kInvalidType;
        }

        return retVal;
    }

    public Printer.PrinterTypeID getMachineId() {
        Printer.PrinterTypeID retVal = Printer.PrinterTypeID.kInvalidType;

        // Going through getType keeps the ID in step with the type. Any type getType rejects ends
        // in the default branch as PrinterTypeID.kInvalidType.
        Printer.PrinterType pType = getType();
        switch (pType){
            case kReplicator:
                retVal = Printer.PrinterTypeID.kReplicator;
                break;
            case kReplicatorMini:
                retVal = Printer.PrinterTypeID.kReplicatorMini;
                break;
            case kReplicatorMini2:
                retVal = Printer.PrinterTypeID.kReplicatorMini2;
                break;
            case kReplicatorPlus:
                retVal = Printer.PrinterTypeID.kReplicatorPlus;
                break;
            case kReplicatorZ18:
                retVal = Printer.PrinterTypeID.kReplicatorZ18;
                break;
            default:
                retVal = Printer.PrinterTypeID.kInvalidType;
        }
        return retVal;
    }

    public String getName() { return this.name; }
    public String getSerial() { return this.serialNumber; }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(role);
        dest.writeString(serialNumber);
        dest.writeString(updatedDate);
        dest.writeString(email);
        dest.writeInt(mbID);
        dest.writeString(type);
        dest.writeString(name);
    }

    /**
     * Lets Android rebuild records from a Parcel through the protected constructor.
     */
    public static final Creator<DeviceRegPrinter> CREATOR = new Creator<DeviceRegPrinter>() {
        @Override
        public DeviceRegPrinter createFromParcel(Parcel in) {
            return new DeviceRegPrinter(in);
        }

        @Override
        public DeviceRegPrinter[] newArray(int size) {
            return new DeviceRegPrinter[size];
        }
    };

    /**
     * The API version is always set to the fixed string 1.8.0 rather than taken from the record.
     * The serial number is not copied onto the Printer.
     */
    public Printer convertToPrinter() {
        Printer p = new Printer();
        p.setMachineType(this.getType());
        p.setMachineName(this.getName());
        p.setMachineId(this.getMachineId());
        p.setApiVersion("1.8.0");
        return p;
    }

}
