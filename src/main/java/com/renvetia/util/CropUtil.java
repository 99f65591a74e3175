package com.renvetia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps cropped images in a folder of the app's cache until the edit is done.
 */
public class CropUtil {
    private static final String TAG = CropUtil.class.getSimpleName();

    private static final String CROP_DIRECTORY = "crop";

    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }

    /**
     * Writes the bitmap as a JPEG named fileName to the crop folder; null when it can't.
     */
    public static Uri saveToCropDirectory(Context context, Bitmap bitmap, String fileName) {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), CROP_DIRECTORY);
        dir.mkdirs();
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.e(TAG, "Could not save crop: " + e);
            return null;
        } finally {
            closeSilently(out);
        }
    }

    public static void deleteCropDirectory(Context context) {
        File dir = new File(context.getCacheDir(), CROP_DIRECTORY);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
