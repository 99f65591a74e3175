/*
 * Lists the entries of the photo_options array and starts a chooser activity for the one tapped;
 * nothing is passed back to the dialog's host.
 */
package com.renvetia.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvetia.R;
import com.renvetia.activity.ThingCopyChooserActivity;
import com.renvetia.activity.ThingEditChooserActivity;

/**
 * Offers posting a made one or updating a thing, and opens the chooser for the one picked.
 */
public class PhotoOptionsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(R.array.photo_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only index 0 opens ThingCopyChooserActivity; every other index opens
                        // ThingEditChooserActivity.
                        Class<?> chooser = which == 0 ? ThingCopyChooserActivity.class : ThingEditChooserActivity.class;
                        startActivity(new Intent(getActivity(), chooser));
                    }
                })
                .create();
    }
}
