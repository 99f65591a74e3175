/*
 * Presents a form for a new collection's name and description. The create button checks the
 * trimmed name against the user's cached collections, ignoring case, before asking the API client
 * to create the collection. A duplicate name only raises a toast; otherwise the API result, error
 * or new collection, is passed to the listener set through setDialogListener. The cancel button
 * just closes the dialog.
 */
package com.renvetia.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;

public class CreateCollectionDialogFragment extends DialogFragment {

    protected EditText mNameEditText;
    protected EditText mDescriptionEditText;
    protected CreateCollectionDialogFragment.CreateCollectionDialogInterface mDialogListener;
    protected Thing mThing;

    public static CreateCollectionDialogFragment newInstance(Thing thing) {
        CreateCollectionDialogFragment dialog = new CreateCollectionDialogFragment();
        dialog.mThing = thing;
        return dialog;
    }

    public void setDialogListener(CreateCollectionDialogFragment.CreateCollectionDialogInterface dialogListener) {
        mDialogListener = dialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_collection, null);
        mNameEditText = (EditText) view.findViewById(R.id.nameEditText);
        mDescriptionEditText = (EditText) view.findViewById(R.id.descriptionEditText);
        builder.setTitle(getActivity().getString(R.string.dialog_create_collection_title));
        builder.setView(view);



        builder.setNeutralButton(getActivity().getString(R.string.dialog_create_collection_create), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                RenvetiaClient apiClient = ((RenvetiaApp) getActivity().getApplication()).getApiClient();
                // Only the name is trimmed, so leading or trailing spaces cannot make a duplicate
                // look unique; the description is sent as typed.
                String name = mNameEditText.getText().toString().trim();
                String description = mDescriptionEditText.getText().toString();
                // On a duplicate, no request is made and the listener is not called, so the toast
                // is the only feedback.
                if (!isCollectionNameUnique(name)) {
                    Toast toast = Toast.makeText(getActivity(), "Collection already exists! Please use a unique name.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                } else {


                    // The listener receives exactly what the client reports, so it must check the
                    // exception before using the collection. With no listener set, the result is
                    // dropped.
                    apiClient.createCollection(name, description, new FutureCallback<Collection>() {
                        @Override
                        public void onCompleted(Exception e, Collection collection) {
                            if (mDialogListener != null) {
                                mDialogListener.onCollectionCreated(e, collection);
                            }
                        }
                    });
                }
            }
        });

        builder.setNegativeButton(getActivity().getString(R.string.dialog_create_collection_cancel), null);

        return builder.create();

    }

    /**
     * Scans the user manager's cached collections with equalsIgnoreCase, so "Books" and "books"
     * clash. A null list counts as no clash and lets the name through.
     */
    private boolean isCollectionNameUnique(String testCollectionName) {
        boolean wasNotFound = true;
        UserManager userManager = ((RenvetiaApp)getActivity().getApplication()).getUserManager();
        if (userManager.getUserCollections() != null) {
            for (Collection collection : userManager.getUserCollections()) {
                if (testCollectionName.equalsIgnoreCase(collection.getName())) {
                    wasNotFound = false;
                    break;
                }
            }
        }
        return wasNotFound;
    }

    public interface CreateCollectionDialogInterface {
        public void onCollectionCreated(Exception e, Collection collection);
    }
}
