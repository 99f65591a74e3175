/*
 * Gson model of a printer as reported by a remote reflector service, which can be turned into an
 * ordinary Printer. getType maps the raw type string onto Printer.PrinterType, and getMachineId
 * derives the matching Printer.PrinterTypeID from that result, so the two always agree.
 * convertToPrinter copies identity fields and, when a status is present, the network, firmware and
 * process data from that status.
 */
package com.quadanor.api.printing.model;

import com.google.gson.annotations.SerializedName;

public class ReflectorPrinter {
    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("status")
    private PrinterNotification status;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    /**
     * The JSON key "printer_id" is kept as serial and later becomes the Printer's serial number.
     */
    @SerializedName("printer_id")
    private String serial;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public PrinterNotification getStatus() {
        return status;
    }

    public void setStatus(PrinterNotification status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Printer.PrinterType getType() {
        // Each of the five known types accepts two exact, case-sensitive strings; any other string
        // yields kInvalidType.
        switch (type) {
            case "tinkerbell":
            case "mini_4":
                return Printer.PrinterType.kReplicatorMini;
            case "quack_quack":
            case "mini_8":
                return Printer.PrinterType.kReplicatorMini2;
            case "platypus":
            case "replicator_5":
                return Printer.PrinterType.kReplicator;
            case "horseshoe":
            case "replicator_b":
                return Printer.PrinterType.kReplicatorPlus;
            case "moose":
            case "z18_6":
                return Printer.PrinterType.kReplicatorZ18;
            default:
                return Printer.PrinterType.kInvalidType;
        }
    }

    public Printer.PrinterTypeID getMachineId() {
        // Going through getType means a new type string has to be added only in the switch above
        // for both enums to follow, as long as the PrinterType case exists here.
        Printer.PrinterType printerType = getType();
        switch (printerType) {
            case kReplicatorMini:
                return Printer.PrinterTypeID.kReplicatorMini;
            case kReplicatorMini2:
                return Printer.PrinterTypeID.kReplicatorMini2;
            case kReplicator:
                return Printer.PrinterTypeID.kReplicator;
            case kReplicatorPlus:
                return Printer.PrinterTypeID.kReplicatorPlus;
            case kReplicatorZ18:
                return Printer.PrinterTypeID.kReplicatorZ18;
            default:
                return Printer.PrinterTypeID.kInvalidType;
        }
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Printer convertToPrinter(){
        Printer printer = new Printer();
        printer.setSerialNumber(this.getSerial());
        // IP address, API version, firmware, reflector status and current process are copied only
        // when a status exists; otherwise the Printer keeps its defaults for them.
        if (this.getStatus() != null) {
            printer.setIpAddress(this.getStatus().getIpAddress());
            printer.setApiVersion(this.getStatus().getApiVersion());
        }
        printer.setMachineType(this.getType());
        printer.setMachineName(this.getName());
        if (this.getStatus() != null) {
            printer.setFirmwareVersion(this.getStatus().getFirmwareVersion());
        }
        // Set to true for every converted printer, whether or not a status was present.
        printer.setIsOnReflector(true);
        printer.setMachineId(this.getMachineId());
        if (this.getStatus() != null){
            printer.setReflectorStatus(this.getStatus());
            printer.setReflectorProcess(this.getStatus().getCurrentProcess());
        }
        return printer;
    }

    @Override
    public String toString() {
        return "ReflectorPrinter [" +
                "imageUrl = " + imageUrl +
                ", status = " + status +
                ", name = " + name +
                ", type = " + type +
                ", serial = " + serial +
                "]";
    }
}
