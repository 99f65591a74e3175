/*
 * Shows a yes/no dialog for one EditImageHolder passed in the arguments. On yes it calls
 * deleteImage on the host activity, which has to be an EditThingActivity.
 */
package com.renvetia.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.quadanor.api.model.EditImageHolder;
import com.renvetia.R;
import com.renvetia.activity.EditThingActivity;

/**
 * Asks before an image is taken off the thing being edited.
 */
public class DeleteImageDialogFragment extends DialogFragment {

    /**
     * The holder goes in the arguments rather than a field, so it is still there when the fragment
     * is recreated.
     */
    public static DeleteImageDialogFragment newInstance(EditImageHolder imageHolder) {
        DeleteImageDialogFragment fragment = new DeleteImageDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.renvetia.EXTRA_IMAGE", imageHolder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditImageHolder imageHolder = getArguments().getParcelable("com.renvetia.EXTRA_IMAGE");
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_image_message)
                .setPositiveButton(R.string.delete_image_confirm, new DialogInterface.OnClickListener() {
                    // The cast assumes an EditThingActivity host; any other host throws a
                    // ClassCastException when the button is tapped.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((EditThingActivity) getActivity()).deleteImage(imageHolder);
                    }
                })
                .setNegativeButton(R.string.profile_cancel, null)
                .create();
    }
}
