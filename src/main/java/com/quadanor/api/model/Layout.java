/*
 * Describes a print layout received as JSON: name, printer, image, timings, file ids, a purchase
 * flag, and a print_data string that itself holds JSON of numeric slicer settings. That string is
 * decoded lazily into a map and cached. The *Text getters turn settings, print time and mass into
 * display strings, each showing a dash when the value is missing or unusable. The object
 * round-trips through a Parcel, but status and the decoded map are not written. A copy read from a
 * parcel therefore has a null status and decodes print_data again when asked.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

public class Layout implements Parcelable {
    private static final String TAG = Layout.class.getSimpleName();
    public static final String COMPLETE = "complete";

    private long id;
    private String name;
    private String url;
    @SerializedName("printer_id")
    private int printerId;
    @SerializedName("printer_name")
    private String printerName;
    @SerializedName("default_image")
    private ImageHolder imageHolder;
    @SerializedName("added")
    private Date addedDate;
    @SerializedName("printing_time")
    private int printingTime;
    @SerializedName("printing_mass")
    private float printMass;
    @SerializedName("s3_slice_file_id")
    private long s3SliceFileId;
    @SerializedName("s3_plating_file_id")
    private long s3PlatingFileId;
    @SerializedName("object_file_id")
    private long objectFileId;
    @SerializedName("print_data")
    private String printData;
    @SerializedName("is_purchased")
    private boolean isPurchased;
    private String status;

    /**
     * Cache of the decoded print_data; null until the first successful decode.
     */
    private LinkedTreeMap<String, Float> printDataMap;

    private static final String SUPPORT_KEY = "support";
    private static final String RAFT_KEY = "raft";
    private static final String INFILL_KEY = "infill";
    private static final String SHELLS_KEY = "numberOfShells";
    private static final String TEMP_KEY = "extruderTemp0";
    private static final String LAYERHEIGHT_KEY = "layerHeight";

    /**
     * Field order here must match writeToParcel exactly, since a Parcel is read positionally.
     */
    protected Layout(Parcel in) {
        id = in.readLong();
        name = in.readString();
        url = in.readString();
        addedDate = (Date) in.readSerializable();
        imageHolder = in.readParcelable(ImageHolder.class.getClassLoader());
        printerId = in.readInt();
        printerName = in.readString();
        printingTime = in.readInt();
        printMass = in.readFloat();
        s3SliceFileId = in.readLong();
        s3PlatingFileId = in.readLong();
        objectFileId = in.readLong();
        printData = in.readString();
        isPurchased = in.readInt() != 0;
    }

    /**
     * Decodes once and caches the map. If print_data is not valid JSON, the failure is logged and
     * the cache stays null, so each later call tries again. A null print_data also decodes to
     * null, and callers then see a null map.
     */
    private LinkedTreeMap<String, Float> getPrintDataMap() {
        if (printDataMap == null) {
            Gson gson = new Gson();
            try {
                printDataMap = gson.fromJson(printData, new TypeToken<LinkedTreeMap<String, Float>>() {
                }.getType());
            } catch (JsonSyntaxException ex) {
                Log.w(TAG, "couldn't decode " + printData + "\n" + ex);
            }
        }
        return printDataMap;
    }

    /**
     * A value of exactly 1 shows On, and any other number shows Off. A missing key or map makes
     * the Float unboxing throw, which the catch turns into a dash.
     */
    public String getSupportsText() {
        String supportsText = "-";
        try {
            Float f = getPrintDataMap().get(SUPPORT_KEY);
            if (f == 1.0f) {
                supportsText = "On";
            } else {
                supportsText = "Off";
            }
        } catch (Exception ex) {
            supportsText = "-";
        }
        return supportsText;
    }

    public String getRaftsText() {
        String raftsText = "-";
        try {
            Float f = getPrintDataMap().get(RAFT_KEY);
            if (f == 1.0f) {
                raftsText = "On";
            } else {
                raftsText = "Off";
            }
        } catch (Exception ex) {
            raftsText = "-";
        }
        return raftsText;
    }

    /**
     * Infill is stored as a fraction and truncated to a whole percent, e.g. 0.157 gives 15%.
     */
    public String getInfillText() {
        String infillText = "-";
        try {
            if (getPrintDataMap().get(INFILL_KEY) != null) {
                infillText = (int) (getPrintDataMap().get(INFILL_KEY) * 100) + "%";
            }
        } catch (Exception ex) {
            infillText = "-";
        }
        return infillText;
    }

    /**
     * Example: 3.0 gives "3"; any fraction is dropped.
     */
    public String getShellsText() {
        String shellsText = "-";
        try {
            if (getPrintDataMap().get(SHELLS_KEY) != null) {
                shellsText = getPrintDataMap().get(SHELLS_KEY).intValue() + "";
            }
        } catch (Exception ex) {
            shellsText = "-";
        }
        return shellsText;
    }

    /**
     * Example: 215.0 gives "215 C".
     */
    public String getTempText() {
        String tempText = "-";
        try {
            if (getPrintDataMap().get(TEMP_KEY) != null) {
                tempText = getPrintDataMap().get(TEMP_KEY).intValue() + " C";
            }
        } catch (Exception ex) {
            tempText = "-";
        }
        return tempText;
    }

    /**
     * Uses the Float's own string form, so 0.2 shows as 0.2mm.
     */
    public String getLayerHeightText() {
        String layerHeightText = "-";
        try {
            if (getPrintDataMap().get(LAYERHEIGHT_KEY) != null) {
                layerHeightText = String.valueOf(getPrintDataMap().get(LAYERHEIGHT_KEY)) + "mm";
            }
        } catch (Exception ex) {
            layerHeightText = "-";
        }

        return layerHeightText;
    }

    /**
     * printingTime is in seconds. 3725 gives 1 h, 2 min and 5 s, shown as 01:02:05. Zero or a
     * negative value shows a dash, and hours past 99 just print more digits.
     */
    public String getPrintingTimeText() {
        if (printingTime < 1) {
            return "-";
        }
        int hours = printingTime / 3600;
        int minutes = (printingTime % 3600) / 60;
        int seconds = printingTime % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Values of 0.009 or less show a dash. Larger values get two decimals in the default locale,
     * e.g. 3.5 gives 3.50g.
     */
    public String getPrintMassText() {
        if (printMass > 0.009) {
            return String.format("%.2fg", printMass);
        } else {
            return "-";
        }
    }

    /**
     * Building this string decodes print_data through the rafts and supports getters.
     */
    @Override
    public String toString() {
        return name + " " + id + " rafts: " + getRaftsText() + ", supports " + getSupportsText();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Date getAddedDate() {
        return addedDate;
    }

    public ImageHolder getImageHolder() {
        return imageHolder;
    }

    public int getPrinterId() {
        return printerId;
    }

    public String getPrinterName() {
        return printerName;
    }

    public int getPrintingTime() {
        return printingTime;
    }

    public float getPrintMass() {
        return printMass;
    }

    public long getS3SliceFileId() {
        return s3SliceFileId;
    }

    public long getS3PlatingFileId() {
        return s3PlatingFileId;
    }

    public long getObjectFileId() {
        return objectFileId;
    }

    public String getPrintData() {
        return printData;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public static final Creator<Layout> CREATOR = new Creator<Layout>() {
        @Override
        public Layout createFromParcel(Parcel in) {
            return new Layout(in);
        }

        @Override
        public Layout[] newArray(int size) {
            return new Layout[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeSerializable(addedDate);
        dest.writeParcelable(imageHolder, flags);
        dest.writeInt(printerId);
        dest.writeString(printerName);
        dest.writeInt(printingTime);
        dest.writeFloat(printMass);
        dest.writeLong(s3SliceFileId);
        dest.writeLong(s3PlatingFileId);
        dest.writeLong(objectFileId);
        dest.writeString(printData);
        dest.writeInt(isPurchased ? 1 : 0);
    }

    public String getStatus() {
        return status;
    }
}
