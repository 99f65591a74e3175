/*
 * Models one printer as reported by discovery or a network API and carries it between Android
 * components. Gson fills the annotated fields from JSON keys, and the Parcelable methods copy a
 * subset of those fields in a fixed order. The accessors derive display names, a numeric type
 * code, a registration type string, authorization state and a numeric API version from the machine
 * ID, machine type and API version strings. Three availability flags record how the printer can be
 * reached, ranked LAN over REFLECTOR over DEVICE_REG. An optional timer-driven poller fetches
 * remote status into reflectorStatus; pollReflector starts it and stopReflectorPoll ends it.
 */
package com.quadanor.api.printing.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Printer implements Parcelable {

    /**
     * Exact version strings checked by isApi17AndBelow and isApi250AndHigher; any version not
     * listed, such as "2.0.0", counts as neither.
     */
    public final static String API_Version_001 = "0.0.1";
    public final static String API_Version_100 = "1.0.0";
    public final static String API_Version_110 = "1.1.0";
    public final static String API_Version_120 = "1.2.0";
    public final static String API_Version_130 = "1.3.0";
    public final static String API_Version_140 = "1.4.0";
    public final static String API_Version_150 = "1.5.0";
    public final static String API_Version_160 = "1.6.0";
    public final static String API_Version_170 = "1.7.0";
    public final static String API_Version_250 = "2.5.0";
    public final static String TAG = "Printer";

    @SerializedName("ip")
    protected String ipAddress;
    protected Date   lastConnectedTo;
    @SerializedName("iserial")
    protected String serialNumber;
    protected String oneTimeToken;
    protected String localWifiSSID;

    @SerializedName("machine_name")
    protected String machineName;

    @SerializedName("pid")
    protected PrinterTypeID machineID;

    @SerializedName("api_version")
    protected String apiVersion;

    @SerializedName("machine_type")
    protected PrinterType machineType;

    @SerializedName("firmware_version")
    public FirmwareVersion firmwareVersion;

    protected PrinterStatus status;
    /**
     * The preferred reachability channel, kept by the setIsOn* methods; it is not parceled, so a
     * copy rebuilt from a Parcel starts with null here and all three flags false.
     */
    private PrinterAvailability isAvailableOn;
    private boolean isOnLAN = false;
    private boolean isOnReflector = false;
    private boolean isOnDeviceReg = false;
    /**
     * Volatile because the Timer thread reads it on every tick while stopReflectorPoll writes it
     * from the caller's thread.
     */
    private volatile boolean pollReflector = false;
    /**
     * Period in milliseconds, read only when scheduleAtFixedRate is called, so a later change does
     * not affect a poller that is already running.
     */
    private int reflectorPollInterval = 30000; // default to 30 seconds

    protected String birdwingCode;

    // fields for reflector integration
    protected PrinterNotification reflectorStatus;
    protected int toolID;

    public enum PrinterAvailability {
        LAN,
        REFLECTOR,
        DEVICE_REG
    }

    public Printer() {
        //NO-OP;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one method's order
     * or field list must be copied to the other, or values shift into the wrong fields.
     * lastConnectedTo, oneTimeToken, reflectorStatus, toolID and the availability state are not
     * carried across.
     */
    protected Printer(Parcel in) {
        ipAddress = in.readString();
        serialNumber = in.readString();
        apiVersion = in.readString();
        localWifiSSID = in.readString();
        machineType = (PrinterType) in.readSerializable();
        machineID = (PrinterTypeID) in.readSerializable();
        machineName = in.readString();
        birdwingCode = in.readString();
        status = (PrinterStatus) in.readSerializable();
        firmwareVersion = in.readParcelable(FirmwareVersion.class.getClassLoader());
    }

    public void setAvailabilityMethod(PrinterAvailability isAvailableOn) {
        this.isAvailableOn = isAvailableOn;
    }

    public PrinterAvailability getAvailabilityMethod() { return this.isAvailableOn; }

    public boolean isOnLAN() {
        return isOnLAN;
    }

    public boolean isOnReflector() {
        return isOnReflector;
    }

    public boolean isOnDeviceReg() {
        return isOnDeviceReg;
    }

    /**
     * Sets LAN as the channel even when the flag passed is false, because LAN has top priority.
     */
    public void setIsOnLAN(boolean isOnLAN) {
        this.isOnLAN = isOnLAN;
        this.isAvailableOn = PrinterAvailability.LAN;
    }

    /**
     * Reflector becomes the channel only if LAN is not already flagged. With LAN true, the channel
     * stays LAN.
     */
    public void setIsOnReflector(boolean isOnReflector) {
        this.isOnReflector = isOnReflector;
        if(!isOnLAN()) {
            this.isAvailableOn = PrinterAvailability.REFLECTOR;
        }
    }

    /**
     * Device registration is the lowest priority and wins only when neither LAN nor reflector is
     * flagged.
     */
    public void setIsOnDeviceReg(boolean isOnDeviceReg) {
        this.isOnDeviceReg = isOnDeviceReg;
        if(!isOnLAN() && !isOnReflector()) {
            this.isAvailableOn = PrinterAvailability.DEVICE_REG;
        }
    }

    public PrinterNotification getReflectorStatus() {
        return reflectorStatus;
    }

    public void setReflectorStatus(PrinterNotification status) {
        this.reflectorStatus = status;
    }

    /**
     * Requires setReflectorStatus or a completed poll to have stored a non-null status first;
     * otherwise this throws NullPointerException.
     */
    public void setReflectorProcess(PrinterResponse.Process process) {
        this.reflectorStatus.setCurrentProcess(process);
    }

    public int getToolID() {
        return toolID;
    }

    public void setToolID(int toolID) {
        this.toolID = toolID;
    }

    public String getLocalWifiSSID() {
        return localWifiSSID;
    }

    public void setLocalWifiSSID(String wifiSSID) {
        localWifiSSID = wifiSSID;
    }

    public FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(FirmwareVersion firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * machineID takes precedence over machineType: when machineID is non-null, machineType is
     * never consulted, so kInvalidType there yields 0 even if machineType is known. For example,
     * machineID kReplicatorPlus returns 5, and a null machineID with type kReplicatorZ18 returns
     * 7.
     */
    public int getMachineRenvetiaId(){
        if (machineID != null) {
            switch (machineID) {
                case kReplicatorMini:
                case kReplicatorMini2:
                    return 6;
                case kReplicatorPlus:
                case kReplicator:
                    return 5;
                case kReplicatorZ18:
                    return 7;
            }
        } else if (machineType != null) {
            switch (machineType) {
                case kReplicatorMini:
                case kReplicatorMini2:
                    return 6;
                case kReplicatorPlus:
                case kReplicator:
                    return 5;
                case kReplicatorZ18:
                    return 7;
            }
        }
        return 0;
    }

    public Date getLastConnectedTo() {
        return lastConnectedTo ;
    }

    public void setLastConnectedTo(Date lastConnectedTo) {
        this.lastConnectedTo = lastConnectedTo;
    }

    /**
     * True when a non-empty birdwingCode is held or the API version is outside the 0.0.1–1.7.0
     * list. With a code present the version check is skipped; without one, apiVersion must be
     * non-null.
     */
    public boolean isAuthorized(){
        return (((birdwingCode != null) && birdwingCode.length() > 0) || !isApi17AndBelow());
    }

    /**
     * Only a non-empty serial number is needed, and it is also the key that matches uses.
     */
    public boolean isAuthorizable(){
        return ((serialNumber != null) && serialNumber.length() > 0);
    }

    public String longDescription(){
        return machineName + "@" + ipAddress + "\nSerial: " + serialNumber +
                "\nAuthorization: " + (isAuthorized() ? birdwingCode : "<none>") + " " + lastConnectedTo;
    }

    /**
     * Identity is the serial number alone. A null or empty serial on either side never matches, so
     * two printers that both lack serials count as different.
     */
    public boolean matches(Printer printer) {
        if (printer == null || printer.getSerialNumber() == null || getSerialNumber() == null) {
            return false;
        }

        if (printer.getSerialNumber().length() <= 0 || getSerialNumber().length() <= 0) {
            return false;
        }

        return printer.getSerialNumber().equals(getSerialNumber());
    }

    @Override
    public String toString() {
        String authorizedString = (isAuthorized() ? "Authorized" : "Unauthorized");
        String reflectorString = (isOnReflector() ? "Reflector" : "No Reflector");
        return machineName + "@" + ipAddress + "; " + authorizedString + ", " + reflectorString + ", " +
                machineType + " " + serialNumber + " fw " + firmwareVersion + ", api " +
                apiVersion + ", wifi " + localWifiSSID;
    }

    public String getBirdwingCode() {
        return birdwingCode;
    }

    public void setBirdwingCode(String birdwingCode) {
        this.birdwingCode = birdwingCode;
    }

    public void setOneTimeToken(String token) {
        oneTimeToken = token;
    }

    public String getOneTimeToken() {
        return oneTimeToken;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public void setMachineId(PrinterTypeID typeID) {
        this.machineID = typeID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * Joins the first two dotted parts into one decimal, with the second part scaled by its digit
     * count. "1.7.0" gives 1 + 7/10 = 1.7, and "2.50.0" gives 2 + 50/100 = 2.5. apiVersion must be
     * non-null, and each of the first two parts must be an integer, or parseInt throws
     * NumberFormatException.
     */
    public float getApiVersionFloat() {
        List<String> split = Arrays.asList(apiVersion.split("\\."));

        if (split.size() < 1) {
            return 0;
        }
        if (split.size() < 2) {
            return Integer.parseInt(split.get(0)) * 1.0f;
        }

        return Integer.parseInt(split.get(0)) * 1.0f +
                Integer.parseInt(split.get(1)) * 1.0f / (float) Math.pow(10, split.get(1).length());
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    /**
     * Returns the display name rather than the enum constant name, falling back from machineType
     * to machineID to the kInvalidType name "invalid".
     */
    public String getMachineType() {
        if (machineType == null) {
            return machineID == null ? PrinterType.kInvalidType.toString() : getMachineTypeById().toString();
        }
        return machineType.toString();
    }

    /**
     * Compares whole strings, so a version such as "1.7.1" or "1.8.0" returns false; apiVersion
     * must be non-null.
     */
    public boolean isApi17AndBelow() {
        return (apiVersion.equals(API_Version_001) ||
                apiVersion.equals(API_Version_100) ||
                apiVersion.equals(API_Version_110) ||
                apiVersion.equals(API_Version_120) ||
                apiVersion.equals(API_Version_130) ||
                apiVersion.equals(API_Version_140) ||
                apiVersion.equals(API_Version_150) ||
                apiVersion.equals(API_Version_160) ||
                apiVersion.equals(API_Version_170));
    }

    /**
     * Compares against the single string "2.5.0" only, so "2.6.0" returns false despite the method
     * name.
     */
    public boolean isApi250AndHigher() {
        return apiVersion.equals(API_Version_250);
    }

    public PrinterTypeID getMachineTypeById() {
        return machineID;
    }

    public void setMachineType(PrinterType printerType) {
        this.machineType = printerType;
    }

    public PrinterStatus getStatus() {
        return status;
    }

    public void setStatus(PrinterStatus status) {
        this.status = status;
    }

    public enum PrinterTypeID {
        @SerializedName("invalid")
        kInvalidType ("invalid"),
        @SerializedName("4")
        kReplicatorMini ("QuadaNor Replicator Mini"),
        @SerializedName("8")
        kReplicatorMini2 ("QuadaNor Replicator Mini+"),
        @SerializedName("5")
        kReplicator ("QuadaNor Replicator"),
        @SerializedName("11")
        kReplicatorPlus ("QuadaNor Replicator+"),
        @SerializedName("6")
        kReplicatorZ18 ("QuadaNor Replicator Z18");

        private final String printerTypeID;

        private PrinterTypeID (String printerTypeID){
            this.printerTypeID = printerTypeID;
        }

        public String toString(){
            return printerTypeID;
        }
    }

    /**
     * Same constants as PrinterTypeID, keyed by JSON name strings instead of numbers. Both enums
     * are written to a Parcel with writeSerializable, which uses the constant name, so renaming a
     * constant breaks reading Parcels written before the rename.
     */
    public enum PrinterType {
        @SerializedName("invalid")
        kInvalidType ("invalid"),
        @SerializedName("tinkerbell")
        kReplicatorMini ("QuadaNor Replicator Mini"),
        @SerializedName("quack_quack")
        kReplicatorMini2 ("QuadaNor Replicator Mini+"),
        @SerializedName("platypus")
        kReplicator ("QuadaNor Replicator"),
        @SerializedName("horseshoe")
        kReplicatorPlus ("QuadaNor Replicator+"),
        @SerializedName("moose")
        kReplicatorZ18 ("QuadaNor Replicator Z18");

        private final String printerType;

        PrinterType (String printerType){
            this.printerType = printerType;
        }

        public String toString(){
            return printerType;
        }
    }

    // Enum for setup.
    public enum ProcessSetupStep{
        kSetupStepInvalid,
        kSetupStepCleaningUp,
        kSetupStepMetadone,
        kSetupStepSetupWifi,
        kSetupStepClientSpecificConfiguration,
        kSetupStepWifiSetupEthernetConnected,
        kSetupStepLoadingPrintToolIntro,
        kSetupStepLoadingPrintTool,
        kSetupStepLoadingPrintToolError,
        kSetupStepLoadingPrintToolComplete,
        kSetupStepZCalibrationIntro,
        kSetupStepZCalibration,
        kSetupStepZCalibrationComplete,
        kSetupStepLoadFilamentIntro,
        kSetupStepLoadFilament,
        kSetupStepLoadFilamentTimeout,
        kSetupStepLoadFilamentComplete,
        kSetupStepTestPrintIntro,
        kSetupStepTestPrint,
        kSetupStepTestPrintComplete,
    }

    // Enum for steps.
    public enum ProcessStep {
        kStepInvalid,
        kStepIdle,
        kStepError,
        kStepSuspending,
        kStepSuspended,
        kStepUnSuspending,
        kStepDownloading,
        kStepUploading,
        kStepProcessingStl,
        kStepSliceQueue,
        kStepSlicing,
        kStepRunning,
        kStepClearBuildPlate,
        kStepStartSequence,
        kStepCooling,
        kStepPreheating,
        kStepExtrusion,
        kStepUnloading,
        kStepHoming,
        kStepPositionFound,
        kStepCalibrating,
        kStepFinalHeating,
        kStepPrinting,
        kStepCancelling,
        kStepCancelled,
        kStepCleaningUp,
        kStepEndSequence,
        kStepPrintComplete,
        kStepFilamentUnloaded,
        kStepPreheatingFilament,
        kAwaitingClient,
        kClientConnected,
        kNameMachine,
        kConfigureHotspot,
        kConnectingHotspot,
        kConnectError,
        kConnectedHotspot,
        kClientSpecificConfiguration,
        kWifiSetupEthernetConnected,
        kLoadingPrintToolIntro,
        kLoadingPrintTool,
        kLoadingPrintToolError,
        kLoadingPrintToolComplete,
        kZCalibrationIntro,
        kZCalibrationClearFilament,
        kZCalibrationPreheating,
        kZCalibrationRemoveFilament,
        kCalibrateZCancelled,
        kCalibrateZError,
        kZCalibrationComplete,
        kAssistedLevelingIntro,
        kAssistedLeveling,
        kAssistedLevelingCancelled,
        kAssistedLevelingError,
        kAssistedLevelingComplete,
        kLoadFilamentIntro,
        kLoadingFilament,
        kLoadFilamentTimeout,
        kLoadingFilamentCancelled,
        kLoadingFilamentError,
        kLoadFilamentComplete,
        kTestPrintIntro,
        kTestPrintThingPage,
        kTestPrintPrinting,
        kTestPrintCancelled,
        kTestPrintError,
        kTestPrintComplete,
        kSetupComplete,
        kFirmwareUpdateIntro,
        kFirmwareUpdateReleaseNotes,
        kFirmwareUpdateDownload,
        kFirmwareUpdateVerify,
        kFirmwareUpdateInstalling,
        kFirmwareUpdateComplete,
        kFirmwareUpdateError,
        kMetadone,
        kStepDone

    }

    public enum PrinterStatus {
        kIdle,
        kPaused,
        kPrinting,
        kLoadingFilament,
        kUnloadingFilament,
        kLoadingPrintTool,
        kZCalibrationProcess,
        kWifiSetup,
        kSetupProcess,
        kFirmwareUpdate,
        kError,
        kUnknown
    }

    /**
     * Must mirror Printer(Parcel) field for field; firmwareVersion is written last through its own
     * Parcelable code.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ipAddress);
        out.writeString(serialNumber);
        out.writeString(apiVersion);
        out.writeString(localWifiSSID);
        out.writeSerializable(machineType);
        out.writeSerializable(machineID);
        out.writeString(machineName);
        out.writeString(birdwingCode);
        out.writeSerializable(status);
        out.writeParcelable(firmwareVersion, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Printer> CREATOR = new Creator<Printer>() {
        @Override
        public Printer createFromParcel(Parcel in) {
            return new Printer(in);
        }

        @Override
        public Printer[] newArray(int size) {
            return new Printer[size];
        }
    };

    /******************** TIMER LOGIC ************************/
    private class ReflectorPoller {
        /**
         * Parses the relay response and converts its "status" object into a PrinterNotification.
         */
        private Gson gson = new Gson();
        private static final String REFLECTOR_PRINTER_STATUS = "/printers/%s";
        /**
         * Each poller owns one Timer, and each pollReflector call creates a new poller, so
         * repeated calls run parallel timers that all stop once the shared flag is cleared.
         */
        final Timer timer = new Timer();
        Context context;
        String renvetiaToken;

        public ReflectorPoller(Context context, String token) {
            this.context = context;
            this.renvetiaToken = token;
        }

        public void run() {
            // The first tick runs immediately (delay 0), and later ticks follow every
            // reflectorPollInterval milliseconds on the Timer's thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Asynchronous GET for this printer's serial; the callback runs later on Ion's
                    // thread while the Timer continues on its own schedule.
                    Ion.with(context)
                            .load("https://status-relay.example" +
                                    String.format(REFLECTOR_PRINTER_STATUS,
                                    getSerialNumber()))
                            .addHeader("Authorization", "Bearer: " + renvetiaToken)
                            .addHeader("Content-Type", "application/json")
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The whole response is read as a map of JSON objects so that only the
                            // "status" entry is kept. A null result gives a null map, and that
                            // poll stores nothing.
                            Map<String, JsonObject> responseMap = gson.fromJson(result,
                                    new TypeToken<HashMap<String, JsonObject>>(){}.getType());

                            if (responseMap != null) {
                                JsonObject returnedObject = responseMap.get("status");
                                if (returnedObject != null && !returnedObject.equals("")) {
                                    PrinterNotification jsonResult = gson.fromJson(responseMap.get("status"),
                                            new TypeToken<PrinterNotification>() {
                                            }.getType());
                                    // Replaces the stored status object each time, so
                                    // getReflectorStatus always returns the latest parsed poll.
                                    setReflectorStatus(jsonResult);
                                }
                            }
                        }
                    });
                    // Checked after the request is sent, so a stop request takes effect on the
                    // next tick, and that tick still issues one more request before the timer is
                    // cancelled.
                    if (!pollReflector) {
                        timer.cancel();
                        timer.purge();
                    }
                }

            }, 0, reflectorPollInterval);
        }


    }

    /**
     * Sets the flag before scheduling so that the immediate first tick does not cancel the timer.
     */
    public void pollReflector(Context context, String token) {
        this.pollReflector = true;
        ReflectorPoller poller = new ReflectorPoller(context, token);
        poller.run();
    }

    /**
     * Only clears the flag; the poller notices it on its next tick rather than stopping at once.
     */
    public void stopReflectorPoll() {
        pollReflector = false;
    }

    /*************************** FIRMWARE VERSION PART ************************/
    /**
     * Internal Class for firmware version
     */
    public static class FirmwareVersion implements Parcelable {

        public String major;
        public String minor;
        public String bugfix;
        public String build;

        /**
         * Field order is minor, bugfix, build, major, and writeToParcel uses the same order; the
         * two must stay in step.
         */
        protected FirmwareVersion(Parcel in) {
            minor = in.readString();
            bugfix = in.readString();
            build = in.readString();
            major = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(minor);
            dest.writeString(bugfix);
            dest.writeString(build);
            dest.writeString(major);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<FirmwareVersion> CREATOR = new Creator<FirmwareVersion>() {
            @Override
            public FirmwareVersion createFromParcel(Parcel in) {
                return new FirmwareVersion(in);
            }

            @Override
            public FirmwareVersion[] newArray(int size) {
                return new FirmwareVersion[size];
            }
        };

        public String toString() {
            return major + "." + minor + "." + bugfix + "." + build;
        }

    }

    /**
     * Switches on machineID only, not machineType. A missing or unmapped ID returns "invalid".
     */
    public String getDevRegType() {
        if (this.getMachineTypeById() == null) {
            return "invalid";
        }
        // Uses the same PrinterTypeID constants as getMachineRenvetiaId but returns registration
        // strings. A null ID is caught above, because switching on null would throw.
        switch(this.getMachineTypeById()) {
            case kReplicatorMini:
                return "mini_4";
            case kReplicatorMini2:
                return "mini_8";
            case kReplicatorZ18:
                return "z18_6";
            case kReplicator:
                return "replicator_5";
            case kReplicatorPlus:
                return "replicator_b";
            default:
                return "invalid";
        }
    }
}
