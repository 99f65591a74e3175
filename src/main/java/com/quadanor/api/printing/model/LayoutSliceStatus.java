/*
 * Holds a slice job's status, warnings and errors as Gson reads them. It returns the download link
 * from the "s3_slice_download_url" field as a Uri, or null when that field is absent or null.
 */
package com.quadanor.api.printing.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

public class LayoutSliceStatus {
    public static final String ERROR = "error";

    public String status;
    public String warnings;
    public String errors;

    @SerializedName("s3_slice_download_url")
    private String s3SliceDownloadUrl;

    public Uri getSliceDownloadUri() {
        if (s3SliceDownloadUrl == null) {
            return null;
        } else {
            return Uri.parse(s3SliceDownloadUrl);
        }
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return status + ", "
                + warnings + ", "
                + errors + " "
                + s3SliceDownloadUrl;
    }
}
