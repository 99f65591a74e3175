/*
 * Confirms sign-out in an AlertDialog. Yes hands the host activity to LogoutReceiver.signOut.
 * Cancel has no listener, so it only closes the dialog.
 */
package com.renvetia.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvetia.R;
import com.renvetia.receiver.LogoutReceiver;

/**
 * Asks before signing out; a yes sends the sign-out broadcast that LogoutReceiver handles.
 */
public class SignoutDialog extends DialogFragment {
    /**
     * Tag under which callers can show and later find this dialog in a fragment manager.
     */
    public static String TAG = "SignoutDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.signout_message)
                .setPositiveButton(R.string.signout_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The sign-out itself is left to LogoutReceiver; this dialog keeps no
                        // state of its own.
                        LogoutReceiver.signOut(getActivity());
                    }
                })
                .setNegativeButton(R.string.profile_cancel, null)
                .create();
    }
}
