/*
 * Gson model of the "all_stats" print counters that also implements Parcelable, so it can be
 * passed between Android components. The outer object writes its AllStats as a nested Parcelable,
 * and AllStats writes its three fields in a fixed order that its Parcel constructor reads back in
 * the same order.
 */
package com.quadanor.api.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PrinterStatsResponse implements Parcelable {

    @SerializedName("all_stats")
    public AllStats allStats;

    protected PrinterStatsResponse(Parcel in) {
        // readParcelable uses this class loader to find AllStats.CREATOR from the class name that
        // writeParcelable stored.
        allStats = in.readParcelable(AllStats.class.getClassLoader());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PrinterStatsResponse createFromParcel(Parcel in) {
            return new PrinterStatsResponse(in);
        }

        @Override
        public PrinterStatsResponse[] newArray(int size) {
            return new PrinterStatsResponse[size];
        }
    };

    @Override
    public String toString() {
        return "ALL STATS: " + allStats;
    }

    public static class AllStats implements Parcelable {
        /**
         * "prints_started" maps to totalPrints and "succeeded_prints" to completedPrints.
         */
        @SerializedName("prints_started")
        public int totalPrints;

        @SerializedName("succeeded_prints")
        public int completedPrints;

        @SerializedName("print_seconds")
        public float printTimeInSeconds;

        protected AllStats(Parcel in) {
            // The read order must mirror writeToParcel (int, int, float); changing one without the
            // other would put values into the wrong fields.
            totalPrints = in.readInt();
            completedPrints = in.readInt();
            printTimeInSeconds = in.readFloat();
        }

        public static final Creator CREATOR = new Creator() {
            @Override
            public AllStats createFromParcel(Parcel in) {
                return new AllStats(in);
            }

            @Override
            public AllStats[] newArray(int size) {
                return new AllStats[size];
            }
        };

        public String toString() {
            return "!!!!!STATS RESPONSE: " + totalPrints + "   " + completedPrints + "   " + printTimeInSeconds;
        }

        public int getTotalPrints() {
            return totalPrints;
        }

        public int getCompletedPrints() {
            return completedPrints;
        }

        public float getPrintTimeInSeconds() {
            return printTimeInSeconds;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(totalPrints);
            dest.writeInt(completedPrints);
            dest.writeFloat(printTimeInSeconds);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the class name and then the AllStats contents, which the Parcel constructor
        // restores with readParcelable.
        dest.writeParcelable(allStats, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AllStats getAllStats() {
        return allStats;
    }
}
