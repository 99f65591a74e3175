/*
 * Gives clients typed access to a printer notification that Gson fills from JSON. The annotated
 * public fields hold the raw machine data, and the methods turn the nested current process into
 * enum values, flags and messages. Most queries read the process through getCurrentProcess() and
 * fall back to a fixed default (kIdle, kStepInvalid, -1, null or true) when it is missing.
 * getPrinterStatus() maps the process name to a PrinterStatus, and getProcessStep() maps the step
 * string to a ProcessStep; for steps used by both downloads and firmware updates, getProcessStep()
 * asks getPrinterStatus() which one applies. getProcessSetupStep() maps a separate setup step
 * string, while the authentication and connection-error flags are set through their setters.
 */
package com.quadanor.api.printing.model;

import android.util.Log;

import com.quadanor.api.printing.model.Printer.*;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper to parse a subclass of PrinterResponse notification data for easier parsing in clients
 */

public class PrinterNotification extends PrinterResponse {
    /**
     * Log tag for the warning that getProcessStep() writes when a step string matches none of its
     * cases.
     */
    private static final String TAG = PrinterNotification.class.getSimpleName();

    @SerializedName("machine_name")
    public String machineName;

    @SerializedName("machine_type")
    public String machineType;

    @SerializedName("disabled_errors")
    public ArrayList<String> disabledErrors;

    @SerializedName("api_version")
    public String apiVersion;

    public String version;

    @SerializedName("firmware_version")
    public FirmwareVersion firmwareVersion;

    public String ip;

    /**
     * Gson fills this single Toolhead from the JSON key "toolheads". The temperature and
     * tool-presence getters read its extruder and return defaults when the toolhead or the
     * extruder is missing.
     */
    @SerializedName("toolheads")
    public Toolhead toolhead;

    @SerializedName("current_process")
    public Process currentProcess;

    /**
     * A primitive, so it stays false when the JSON has no such key.
     */
    @SerializedName("has_been_connected_to")
    public boolean hasBeenConnectedTo;

    /**
     * Starts as true, so a notification counts as authenticated until setAuthenticatedState(false)
     * is called. It has no annotation, so Gson with default settings maps it by its field name.
     */
    private boolean authenticated = true;

    /**
     * Package-private flag that is false unless setIsConnectionError(true) is called;
     * isConnectionError() only reads it back.
     */
    boolean connectionError;

    /**
     * Overwrites the code inside the existing error object, so it needs both a current process and
     * a non-null error on it; if either is missing, the dereference throws NullPointerException.
     * getErrorId() and getErrorMessage() then report the new code.
     */
    public void setError(int code) {
        getCurrentProcess().error.code = code;
    }

    /**
     * Replacing the process changes the result of every process-based query below, because none of
     * them caches a value.
     */
    public void setCurrentProcess(Process currentProcess) {
        this.currentProcess = currentProcess;
    }

    public void setIsConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public void setAuthenticatedState(boolean value) {
        authenticated = value;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Returns the deserialized list itself, so changes the caller makes show up in this
     * notification; it is null when the JSON had no such key.
     */
    public ArrayList<String> getDisabledErrors() {
        return disabledErrors;
    }

    /**
     * @return true if filament is loadable and false otherwise.
     */
    public boolean isFilamentLoadable() {
        // With no current process the filament counts as loadable. Otherwise the process must list
        // "load_filament" among its methods, and a null methods list gives false.
        Process currentProcess = getCurrentProcess();
        if (currentProcess == null) {
            return true;
        }

        List<String> methods = getCurrentProcess().methods;
        return methods != null && methods.contains("load_filament");
    }

    /**
     * @return true if the filament unloading process is done
     */
    public boolean isFilamentUnloadingDone() {
        // True only when the process name maps to kUnloadingFilament and its step string is
        // "done". A "done" step in any other process gives false, and so does an "error" step,
        // because getPrinterStatus() returns kError for it.
        return getPrinterStatus() == PrinterStatus.kUnloadingFilament && getProcessStep() == ProcessStep.kStepDone;
    }

    /** @return the IP address of the machine. */
    public String getIpAddress() {
        return ip;
    }

    /** @return the API version of the machine. */
    public String getApiVersion() {
        return apiVersion;
    }

    /** @return the Instance of FirmwareVersion. */
    public FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * @return true if filament is unloadable and false otherwise.
     */
    public boolean isFilamentUnloadable() {
        // Uses the same rule as isFilamentLoadable(), with "unload_filament" as the method name:
        // true without a process, false when methods is null or lacks the entry.
        Process currentProcess = getCurrentProcess();
        if (currentProcess == null) {
            return true;
        }

        List<String> methods = getCurrentProcess().methods;
        return methods != null && methods.contains("unload_filament");
    }

    /**
     * @return true if the z calibration process is done
     */
    public boolean isZCalibrationComplete() {
        // Needs a ZCalibrationProcess whose step is exactly "done". The step
        // "z_calibration_complete" maps to kZCalibrationComplete instead, so it does not satisfy
        // this check.
        return getPrinterStatus() == PrinterStatus.kZCalibrationProcess && getProcessStep() == ProcessStep.kStepDone;
    }

    /**
     * The simplified machine error message
     *
     * @return the error reported by the machine in a simplified string format
     */
    public String getErrorMessage() {
        // The checks run in order: a missing process, then a missing error object, each with its
        // own fixed text, before the code itself is looked up.
        final Process currentProcess = getCurrentProcess();
        if (currentProcess == null) {
            return "Unknown error (no current process)";
        }

        final Error error = currentProcess.error;
        if (error == null) {
            return "Unknown error (no current process error)";
        }

        // Known codes get fixed texts, and several of them append error.code. For example, 903
        // gives "The specified wireless network requires a password (Error 903)."
        switch (error.code) {
            case 80:
                return "No Filament (Error 80)";
            case 81:
                return "Filament jam detected (Error 81)";
            case 54:
                return "Your Smart Extruder is not connected (Error 54). Please reconnect your Smart Extruder.";
            case 1014:
                return "Smart Extruder Connect Failed (Error " + error.code + ").  Please disconnect your Smart Extruder and try again.";
            case 1057:
                return "Clearing extruder to resolve temporary filament jam.";
            case 1042:
                return "There was a problem communicating with QuadaNor Cloud Services. Please try your print again later. (Warning 1042)";
            case 900:
                return "There was a problem connecting to the network  (Error " + error.code + ").";
            case 901:
                return "The SSID of the wireless network must be specified  (Error " + error.code + ").";
            case 902:
                return "The password specified for the wireless network is invalid (Error " + error.code + ").";
            case 903:
                return "The specified wireless network requires a password (Error " + error.code + ").";
            case 904:
                return "The specified wireless network could not be found (Error " + error.code + ").";
            case 905:
                return "Wireless configuration cannot proceed while a network cable is plugged in.";
            default:
                // Any other code gets a generic line naming the source type, or "Unknown" when
                // there is no source object. For example, code 7 with no source gives "Error code:
                // 7, source: Unknown".
                final String errorSource = error.source != null ? error.source.type : "Unknown";
                return String.format("Error code: " + error.code + ", source: " + errorSource);
        }
    }

    /**
     * @return the error code if an error occurred or -1 otherwise
     */
    public int getErrorId() {
        // Returns -1 both when there is no process and when the process has no error object, so
        // the value alone does not tell these two cases apart.
        final Process currentProcess = getCurrentProcess();
        if (currentProcess == null) {
            return -1;
        }

        final Error error = currentProcess.error;
        if (error == null) {
            return -1;
        }

        return error.code;
    }

    public ArrayList<AccessPoint> getAccessPoints() {
        final Process currentProcess = getCurrentProcess();
        // Returns null in three cases: no process, no access point list, or an empty list.
        if (currentProcess == null || currentProcess.accessPoints == null) {
            return null;
        }
        // A non-empty list is returned as the process's own instance, so callers share it with
        // this notification.
        ArrayList<AccessPoint> accessPoints = currentProcess.accessPoints;
        if (accessPoints.size() > 0) {
            return currentProcess.accessPoints;
        }

        return null;
    }

    /**
     * @return the status stored in the current process or PrinterStatus::Idle if currentProcess is null
     */
    public PrinterStatus getPrinterStatus() {
        Process currentProcess = getCurrentProcess();

        // With no process the printer is reported as idle rather than unknown.
        if (currentProcess == null) {
            return PrinterStatus.kIdle;
        } else {
            // Suspension is read up front but only matters for PrintProcess, where it decides
            // between kPaused and kPrinting.
            boolean pause = currentProcess.isSuspended();

            // The step is tested before the name, so a PrintProcess in its "error" step reports
            // kError rather than kPaused or kPrinting.
            if (currentProcess.step.equals("error")) {
                return PrinterStatus.kError;
            } else if (currentProcess.name.equals("PrintProcess")) {
                if (pause) {
                    return PrinterStatus.kPaused;
                } else {
                    return PrinterStatus.kPrinting;
                }
            } else if (currentProcess.name.equals("UnloadFilamentProcess")) {
                return PrinterStatus.kUnloadingFilament;
            } else if (currentProcess.name.equals("LoadFilamentProcess")) {
                return PrinterStatus.kLoadingFilament;
            } else if (currentProcess.name.equals("LoadPrintTool")) {
                return PrinterStatus.kLoadingPrintTool;
            } else if (currentProcess.name.equals("ZCalibrationProcess")) {
                return PrinterStatus.kZCalibrationProcess;
            } else if (currentProcess.name.equals("WifiSetupProcess")) {
                return PrinterStatus.kWifiSetup;
            } else if (currentProcess.name.equals("SetupProcess")) {
                return PrinterStatus.kSetupProcess;
            } else if (currentProcess.name.equals("FirmwareBurningProcess")) {
                return PrinterStatus.kFirmwareUpdate;
            } else {
                // Any process name not matched above gives kUnknown.
                return PrinterStatus.kUnknown;
            }
        }
    }

    /**
     * True whenever a setup step string is present, even one such as "client_connected" that
     * getProcessSetupStep() maps to kSetupStepInvalid.
     */
    public boolean hasSetupStep() {
        return getCurrentProcess() != null && getCurrentProcess().setupStep != null;
    }

    public ProcessSetupStep getProcessSetupStep() {

        Process currentProcess = getCurrentProcess();

        // A missing process and a missing setup step both give kSetupStepInvalid, and so does any
        // string not matched below. Several of these strings also appear as step strings in
        // getProcessStep(), but here they map to the separate ProcessSetupStep values.
        if (currentProcess == null || currentProcess.setupStep == null) {
            return ProcessSetupStep.kSetupStepInvalid;
        } else if (currentProcess.setupStep.equals("cleaning_up")) {
            return ProcessSetupStep.kSetupStepCleaningUp;
        } else if (currentProcess.setupStep.equals("metadone")) {
            return ProcessSetupStep.kSetupStepMetadone;
        } else if (currentProcess.setupStep.equals("wifi_setup")) {
            return ProcessSetupStep.kSetupStepSetupWifi;
        } else if (currentProcess.setupStep.equals("client_specific_configuration")) {
            return ProcessSetupStep.kSetupStepClientSpecificConfiguration;
        } else if (currentProcess.setupStep.equals("wifi_setup_ethernet_connected")) {
            return ProcessSetupStep.kSetupStepWifiSetupEthernetConnected;
        } else if (currentProcess.setupStep.equals("loading_print_tool_intro")) {
            return ProcessSetupStep.kSetupStepLoadingPrintToolIntro;
        } else if (currentProcess.setupStep.equals("loading_print_tool")) {
            return ProcessSetupStep.kSetupStepLoadingPrintTool;
        } else if (currentProcess.setupStep.equals("loading_print_tool_error")) {
            return ProcessSetupStep.kSetupStepLoadingPrintToolError;
        } else if (currentProcess.setupStep.equals("loading_print_tool_complete")) {
            return ProcessSetupStep.kSetupStepLoadingPrintToolComplete;
        } else if (currentProcess.setupStep.equals("z_calibration_intro")) {
            return ProcessSetupStep.kSetupStepZCalibrationIntro;
        } else if (currentProcess.setupStep.equals("z_calibration")) {
            return ProcessSetupStep.kSetupStepZCalibration;
        } else if (currentProcess.setupStep.equals("z_calibration_complete")) {
            return ProcessSetupStep.kSetupStepZCalibrationComplete;
        } else if (currentProcess.setupStep.equals("load_filament_intro")) {
            return ProcessSetupStep.kSetupStepLoadFilamentIntro;
        } else if (currentProcess.setupStep.equals("load_filament")) {
            return ProcessSetupStep.kSetupStepLoadFilament;
        } else if (currentProcess.setupStep.equals("load_filament_timeout")) {
            return ProcessSetupStep.kSetupStepLoadFilamentTimeout;
        } else if (currentProcess.setupStep.equals("load_filament_complete")) {
            return ProcessSetupStep.kSetupStepLoadFilamentComplete;
        } else if (currentProcess.setupStep.equals("test_print_intro")) {
            return ProcessSetupStep.kSetupStepTestPrintIntro;
        } else if (currentProcess.setupStep.equals("test_print")) {
            return ProcessSetupStep.kSetupStepTestPrint;
        } else if (currentProcess.setupStep.equals("test_print_complete")) {
            return ProcessSetupStep.kSetupStepTestPrintComplete;
        } else {
            // This includes "client_connected"
            return ProcessSetupStep.kSetupStepInvalid;
        }
    }

    /**
     * @return the process step from the current process.
     */
    public ProcessStep getProcessStep() {
        // Matches the step string through a chain of exact, case-sensitive comparisons, and
        // several strings share one result. For example, "error" and "failed" both give
        // kStepError, "cleaning_up" and "stopping_filament" both give kStepCleaningUp, and
        // "setup_complete" and "firmware_updates_checked" both give kSetupComplete.
        final Process currentProcess = getCurrentProcess();

        if (currentProcess == null) {
            // No process gives kStepInvalid without writing the warning at the end.
            return ProcessStep.kStepInvalid;
        } else if (currentProcess.step.equals("error")) {
            return ProcessStep.kStepError;
        } else if (currentProcess.step.equals("initial_heating")) {
            return ProcessStep.kStepPreheating;
        } else if (currentProcess.step.equals("initializing")) {
            return ProcessStep.kStepStartSequence;
        } else if (currentProcess.step.equals("slice_queued")) {
            return ProcessStep.kStepSliceQueue;
        } else if (currentProcess.step.equals("slicing")) {
            return ProcessStep.kStepSlicing;
        } else if (currentProcess.step.equals("downloading")) {
            // The "downloading" step is shared, so getPrinterStatus() decides: inside a
            // FirmwareBurningProcess it is a firmware download, elsewhere a plain download.
            if (this.getPrinterStatus() == PrinterStatus.kFirmwareUpdate) {
                return ProcessStep.kFirmwareUpdateDownload;
            } else {
                return ProcessStep.kStepDownloading;
            }
        } else if (currentProcess.step.equals("metadone")) {
            return ProcessStep.kMetadone;
        } else if (currentProcess.step.equals("done")) {
            return ProcessStep.kStepDone;
        } else if (currentProcess.step.equals("cleaning_up")) {
            return ProcessStep.kStepCleaningUp;
        } else if (currentProcess.step.equals("stopping_filament")) {
            return ProcessStep.kStepCleaningUp;
        } else if (currentProcess.step.equals("cooling")) {
            return ProcessStep.kStepCooling;
        } else if (currentProcess.step.equals("homing")) {
            return ProcessStep.kStepHoming;
        } else if (currentProcess.step.equals("position_found")) {
            return ProcessStep.kStepPositionFound;
        } else if (currentProcess.step.equals("calibrating")) {
            return ProcessStep.kStepCalibrating;
        } else if (currentProcess.step.equals("final_heating")) {
            return ProcessStep.kStepFinalHeating;
        } else if (currentProcess.step.equals("printing")) {
            return ProcessStep.kStepPrinting;
        } else if (currentProcess.step.equals("suspending")) {
            return ProcessStep.kStepSuspending;
        } else if (currentProcess.step.equals("suspended")) {
            return ProcessStep.kStepSuspended;
        } else if (currentProcess.step.equals("unsuspending")) {
            return ProcessStep.kStepUnSuspending;
        } else if (currentProcess.step.equals("end_sequence")) {
            return ProcessStep.kStepEndSequence;
        } else if (currentProcess.step.equals("running")) {
            return ProcessStep.kStepRunning;
        } else if (currentProcess.step.equals("cancelling")) {
            return ProcessStep.kStepCancelling;
        } else if (currentProcess.step.equals("clear_build_plate")) {
            return ProcessStep.kStepClearBuildPlate;
        } else if (currentProcess.step.equals("preheating_loading") ||
                currentProcess.step.equals("preheating_resuming") ||
                currentProcess.step.equals("preheating_unloading") ||
                currentProcess.step.equals("preheating")) {
            // All four preheating strings reach this point. A ZCalibrationProcess gives
            // kZCalibrationPreheating for every one of them except "preheating_unloading", which
            // gives kStepPreheatingFilament, as the preheating strings do in any other process.
            if (currentProcess.name.equals("ZCalibrationProcess")
                    && !currentProcess.step.equals("preheating_unloading")) {
                return ProcessStep.kZCalibrationPreheating;
            }
            return ProcessStep.kStepPreheatingFilament;
        } else if(currentProcess.step.equals("unloading_filament")) {
            return ProcessStep.kStepUnloading;
        } else if (currentProcess.step.equals("extrusion") ||
                currentProcess.step.equals("loading_filament")) {
            if (currentProcess.name.equals("UnloadFilamentProcess")) {
                // Side effect: reading the step of an UnloadFilamentProcess during extrusion or
                // loading marks that process as not cancellable. The flag stays set on the shared
                // process object after the call returns.
                currentProcess.cancellable = false;
            }
            return ProcessStep.kStepExtrusion;
        } else if (currentProcess.step.equals("failed")) {
            return ProcessStep.kStepError;
        } else if (currentProcess.step.equals("completed")) {
            return ProcessStep.kStepPrintComplete;
        } else if (currentProcess.step.equals("awaiting_client")) {
            return ProcessStep.kAwaitingClient;
        } else if (currentProcess.step.equals("client_connected")) {
            return ProcessStep.kClientConnected;
        } else if (currentProcess.step.equals("wifi_setup_ethernet_connected")) {
            return ProcessStep.kWifiSetupEthernetConnected;
        } else if (currentProcess.step.equals("name_machine")) {
            return ProcessStep.kNameMachine;
        } else if (currentProcess.step.equals("configure")) {
            return ProcessStep.kConfigureHotspot;
        } else if (currentProcess.step.equals("connecting")) {
            return ProcessStep.kConnectingHotspot;
        } else if (currentProcess.step.equals("connect_error")) {
            return ProcessStep.kConnectError;
        } else if (currentProcess.step.equals("connected")) {
            return ProcessStep.kConnectedHotspot;
        } else if (currentProcess.step.equals("loading_print_tool_intro")) {
            return ProcessStep.kLoadingPrintToolIntro;
        } else if (currentProcess.step.equals("loading_print_tool")) {
            return ProcessStep.kLoadingPrintTool;
        } else if (currentProcess.step.equals("loading_print_tool_error")) {
            return ProcessStep.kLoadingPrintToolError;
        } else if (currentProcess.step.equals("loading_print_tool_complete")) {
            return ProcessStep.kLoadingPrintToolComplete;
        } else if (currentProcess.step.equals("z_calibration_intro")) {
            return ProcessStep.kZCalibrationIntro;
        } else if (currentProcess.step.equals("clear_filament")) {
            return ProcessStep.kZCalibrationClearFilament;
        } else if (currentProcess.step.equals("remove_filament")) {
            return ProcessStep.kZCalibrationRemoveFilament;
        } else if (currentProcess.step.equals("calibrate_z_cancelled")) {
            return ProcessStep.kCalibrateZCancelled;
        } else if (currentProcess.step.equals("calibrate_z_error")) {
            return ProcessStep.kCalibrateZError;
        } else if (currentProcess.step.equals("z_calibration_complete")) {
            return ProcessStep.kZCalibrationComplete;
        } else if (currentProcess.step.equals("load_filament_intro")) {
            return ProcessStep.kLoadFilamentIntro;
        } else if (currentProcess.step.equals("load_filament_timeout")) {
            return ProcessStep.kLoadFilamentTimeout;
        } else if (currentProcess.step.equals("load_filament_cancelled")) {
            return ProcessStep.kLoadingFilamentCancelled;
        } else if (currentProcess.step.equals("load_filament_error")) {
            return ProcessStep.kLoadingFilamentError;
        } else if (currentProcess.step.equals("load_filament_complete")) {
            return ProcessStep.kLoadFilamentComplete;
        } else if (currentProcess.step.equals("test_print_intro")) {
            return ProcessStep.kTestPrintIntro;
        } else if (currentProcess.step.equals("test_print_cancelled")) {
            return ProcessStep.kTestPrintCancelled;
        } else if (currentProcess.step.equals("test_print_error")) {
            return ProcessStep.kTestPrintError;
        } else if (currentProcess.step.equals("test_print_complete")) {
            return ProcessStep.kTestPrintComplete;
        } else if (currentProcess.step.equals("setup_complete")) {
            return ProcessStep.kSetupComplete;
        } else if (currentProcess.step.equals("firmware_updates_checked")) {
            return ProcessStep.kSetupComplete;
        } else if (currentProcess.step.equals("firmware_update_intro")) {
            return ProcessStep.kFirmwareUpdateIntro;
        } else if (currentProcess.step.equals("firmware_update_ReleaseNotes")) {
            return ProcessStep.kFirmwareUpdateReleaseNotes;
        } else if (currentProcess.step.equals("transfer")) {
            // "transfer" maps to kFirmwareUpdateDownload only inside a firmware update. In any
            // other process this branch returns nothing, so control falls through to the warning
            // and kStepInvalid.
            if (this.getPrinterStatus() == PrinterStatus.kFirmwareUpdate) {
                return ProcessStep.kFirmwareUpdateDownload;
            }
        } else if (currentProcess.step.equals("verify_firmware")) {
            return ProcessStep.kFirmwareUpdateVerify;
        } else if (currentProcess.step.equals("writing")) {
            return ProcessStep.kFirmwareUpdateInstalling;
        } else if (currentProcess.step.equals("firmware_update_complete")) {
            return ProcessStep.kFirmwareUpdateComplete;
        } else if (currentProcess.step.equals("firmware_download_error")) {
            return ProcessStep.kFirmwareUpdateError;
        }

        // Reached for unmatched step strings and for a "transfer" step outside a firmware update;
        // the warning names both the step and the process.
        Log.w(TAG, "UNKNOWN STEP: " + currentProcess.step + " for " + currentProcess.name);
        return ProcessStep.kStepInvalid;
    }

    /**
     * Every method here that reads the process goes through this getter, so it returns whatever
     * Gson or setCurrentProcess() stored last.
     */
    public Process getCurrentProcess() {
        return currentProcess;
    }

    public float getTemperature() {
        // A missing toolhead or extruder gives 0, the same value a real zero reading would give.
        if (this.toolhead != null && this.toolhead.getExtruder() != null) {
            return this.toolhead.getExtruder().currentTemperature;
        } else {
            return 0;
        }
    }

    public float getTargetTemperature() {
        // Uses the same fallback as getTemperature(), but reads the extruder's target temperature
        // instead of its current one.
        if (this.toolhead != null && this.toolhead.getExtruder() != null) {
            return this.toolhead.getExtruder().targetTemperature;
        } else {
            return 0;
        }
    }

    public boolean isToolheadPresent() {
        // False when the toolhead or extruder is absent; otherwise it returns the extruder's own
        // toolPresent flag.
        if (this.toolhead != null && this.toolhead.getExtruder() != null) {
            return this.toolhead.getExtruder().toolPresent;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        String ret = "";

        // Null fields print as "null" through string concatenation, so a notification with no name
        // gives a first line such as "null is a <type>@<ip>".
        ret += machineName + " is a " + machineType + "@" + ip + "\n";
        ret += "toolhead: " + toolhead;

        // No newline follows the toolhead, so with no process the text ends in "toolhead:
        // <toolhead>current: none".
        ret += "current: ";
        ret += (getCurrentProcess() == null) ? "none" : getCurrentProcess().toString();

        return ret;
    }

}
