package com.quadanor.api;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Creates the files that the camera writes its pictures to.
 */
public class FileSystemUtils {

    /**
     * Creates an empty JPEG file for a camera picture and returns its URI: in the public
     * pictures folder under albumName when saveToPublicPictures is set, else in the app's own
     * pictures folder.
     */
    public static Uri getImageUri(Context context, boolean saveToPublicPictures, String albumName) throws IOException {
        File dir;
        if (saveToPublicPictures) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        } else {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
            }
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = File.createTempFile(name, ".jpg", dir);
        return Uri.fromFile(file);
    }
}
