/*
 * Gson model of a printer's JSON-RPC result, in which nested static classes map snake_case keys
 * through @SerializedName onto machine, toolhead, extruder, process, access point and error data.
 * Process is the only type with custom parsing: ExtruderMassDeserializer first lets a plain Gson
 * fill every field, then overwrites extrusionMassGrams from the first element of the
 * "extrusion_mass_g" array. Process also derives its status answers from the raw step string and
 * the methods list.
 */
package com.quadanor.api.printing.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class PrinterResponse {

    /**
     * Holds -1 until setResponseError stores a code.
     */
    private int errorId = -1;

    public void setResponseError(int errorId) {
        this.errorId = errorId;
    }

    /**
     * Per-toolhead sensor readings; toString reports only the jam flag, so the other fields are
     * not visible in logs.
     */
    public static class ToolheadStatus {
        public int error;
        @SerializedName("encoder_adc")
        public int encoderAdc;
        @SerializedName("extrusion_percent")
        public float extrusionPercent;
        @SerializedName("current_mag")
        public int currentMag;
        @SerializedName("filament_presence")
        public boolean filamentPresence;
        @SerializedName("filament_jam")
        public boolean filamentJam;
        @SerializedName("tool_id")
        public int toolId;
        @SerializedName("filament_fan_running")
        public boolean filamentFanRunning;


        @Override
        public String toString() {
            return "filamentJam: " + filamentJam;
        }
    }

    public static class ToolheadHeatingStatus {
        @SerializedName("target_temperature")
        public int targetTemperature;
        @SerializedName("current_temperature")
        public int currentTemperature;
        public int preheating;
    }

    public static class StateChange {
        @SerializedName("object_id")
        public int objectId;
        public String state;
    }

    /**
     * Machine-wide state, with the status and heating status of toolhead 0 nested under their own
     * JSON objects.
     */
    public static class Machine {
        public String state;
        public String step;
        @SerializedName("extruder_temp")
        public float extruderTemp;
        @SerializedName("machine_error")
        public int machineError;
        @SerializedName("preheat_percent")
        public int preheatPercent;
        @SerializedName("toolhead_0_status")
        public ToolheadStatus toolheadStatus0;
        @SerializedName("toolhead_0_heating_status")
        public ToolheadHeatingStatus toolhead0HeatingStatus;
        @SerializedName("move_buffer_available_state")
        public int moveBufferAvailableState;

        @Override
        public String toString() {
            // For example, step "printing", state "running", 210.0 and error 0 give
            // "printing/running, 210.0°; error 0".
            return step + "/" + state + ", " + extruderTemp + "°; error " + machineError;
        }

    }

    public static class Extruder {
        public int index;
        @SerializedName("tool_id")
        public int toolId;
        @SerializedName("tool_present")
        public boolean toolPresent;
        public boolean preheating;
        @SerializedName("target_temperature")
        public float targetTemperature;
        @SerializedName("current_temperature")
        public float currentTemperature;
        /**
         * The JSON key "error" lands in errCode, and toString shows it only when toolPresent is
         * false.
         */
        @SerializedName("error")
        public int errCode;

        @Override
        public String toString() {
            return index + "." + toolId + ": target/current: " + targetTemperature + "/" + currentTemperature + ", "
                    + (preheating ? "preheating" : "")
                    + ", "
                    + (toolPresent ? "present" : "absent, Error: " + errCode);
        }
    }

    /**
     * Wraps the JSON array under "extruder".
     */
    public static class Toolhead {

        @SerializedName("extruder")
        public List<Extruder> extruders;

        /**
         * Gives the first extruder, or null when the list is null or empty, so callers must check
         * for null.
         */
        public Extruder getExtruder() {
            if (extruders != null && extruders.size() > 0) {
                return extruders.get(0);
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            // Puts each extruder on its own line, with a newline after the last one as well.
            String allStr = "";
            for (Extruder e:extruders) {
                allStr += e.toString() + "\n";
            }
            return allStr;
        }
    }

    public static class AccessPoint {
        public String name;
        public String password;
        public String path;
        public int strength;

        /**
         * The password field holds a status string rather than a secret; this is true only when it
         * equals "required" exactly.
         */
        public boolean isPasswordRequired() {
            return password.equals("required");
        }

        public String getPath() {
            return path;
        }

        public String getSsid() {
            return name;
        }

        public int getSignalStrength() {
            return strength;
        }

    }

    public static class Process {
        @SerializedName("aps")
        public ArrayList<AccessPoint> accessPoints;
        public int id;
        public String username;
        public String name;
        public float extrusionMassGrams;
        public String step;
        @SerializedName("setup_step")
        public String setupStep;
        public float progress;
        @SerializedName("time_remaining")
        public int timeRemaining;
        @SerializedName("elapsed_time")
        public int elapsedTime;
        public String filepath;
        /**
         * Names the actions the printer currently accepts for this process; isResumable looks for
         * "resume".
         */
        public List<String> methods;
        @SerializedName("can_print_again")
        public boolean canPrintAgain;
        public boolean cancellable;
        public boolean cancelled;
        public boolean complete;
        public String reason;

        public Error error;

        @SerializedName("thing_id")
        public int thingId;

        @SerializedName("time_estimation")
        public float timeEstimation;


        @SerializedName("extrusion_distance_a_mm")
        public float extrusionDistanceAMM;

        @SerializedName("filament_extruded")
        public int filamentExtruded;

        @SerializedName("print_temperatures")
        public PrintTemperatures printTemperatures;

        /**
         * Maps a JSON object whose keys are the strings "0" and "1" to one temperature per
         * toolhead.
         */
        public static class PrintTemperatures {
            @SerializedName("0")
            public float toolhead0Temperature;
            @SerializedName("1")
            public float toolhead1Temperature;
        }

        public boolean isSuspended() {
            // Compares the raw lowercase step exactly, not the capitalized text that getStep
            // returns.
            return "suspended".equals(step);
        }

        public boolean isSuspending() {
            return "suspending".equals(step);
        }

        public boolean isResumable() {
            // A null methods list gives false rather than an exception.
            return methods != null && methods.contains("resume");
        }

        public String getName() {
            return name;
        }

        public void setExtrusionMassGrams(float extrusionMassGrams) {
            this.extrusionMassGrams = extrusionMassGrams;
        }

        public String getStep() {
            // The underscore counts as a word boundary, so "waiting_for_file" becomes
            // "Waiting_For_File" and then "Waiting For File".
            return step == null ? null : WordUtils.capitalize(step, new char[]{'_'}).replace("_", " ");
        }

        /**
         * Takes effect only when registered for Process on a GsonBuilder. It uses a new Gson
         * rather than the context, because deserializing Process through the context would call
         * this deserializer again.
         */
        public static class ExtruderMassDeserializer implements JsonDeserializer<Process> {
            @Override
            public Process deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                // from default deserializer
                Gson gson = new Gson();
                Process process  = gson.fromJson(json, Process.class);

                JsonObject jsonObject = json.getAsJsonObject();
                // If the key is missing or JSON null, the value from default mapping stays, which
                // is 0 when "extrusionMassGrams" was also absent.
                if (jsonObject.has("extrusion_mass_g")) {
                    JsonElement extrusionMassElm = jsonObject.get("extrusion_mass_g");
                    if (extrusionMassElm != null && !extrusionMassElm.isJsonNull()) {
                        JsonArray jsonArray = extrusionMassElm.getAsJsonArray();
                        // Only the first array element is used; for example, [12.5, 3.0] sets
                        // 12.5.
                        process.setExtrusionMassGrams(jsonArray.get(0).getAsFloat());
                    }
                }
                return process;
            }
        }

        /**
         * Returns the text after the last '/'; "/jobs/cube.quadanor" gives "cube.quadanor", and a
         * path with no slash comes back whole because lastIndexOf gives -1.
         */
        public String getFilename() {
            if (filepath == null) {
                return null;
            }
            int lastIndex = filepath.lastIndexOf('/');
            return filepath.substring(lastIndex + 1);
        }

        @Override
        public String toString() {
            return name + "#" + id + ": "
                    + step + ", " +
                    ", " + progress + "%" + (complete ? "complete" : "") + ((cancelled ? "cancelled" : ""))
                    + "\nerror: " + error;
        }
    }

    /**
     * Error code with an optional source; toString prints an empty type when source is null.
     */
    public static class Error {
        @SerializedName("code")
        public int code;
        public Source source;

        public static class Source {
            public int index;
            public String type;

        }

        @Override
        public String toString() {
            return code + ", source: " + (source != null ? source.type : "");
        }
    }

}
