/*
 * Offers a picker dialog that lists the user's collections by name, reports the chosen one to a
 * listener, and lets the user create a new collection from a header button. The collection list is
 * read from the app's user manager when the dialog is built and read again after a successful
 * creation. An adapter of names mirrors that list index for index, so a tapped row maps straight
 * back to a collection. The listener must be set with setDialogListener; while it is unset,
 * choices are ignored.
 */
package com.renvetia.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ArrayAdapter;

import com.quadanor.api.UserManager;
import com.quadanor.api.model.Collection;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;

import java.util.ArrayList;
import java.util.List;

public class CollectThingDialogFragment extends DialogFragment {
    protected CollectThingDialogInterface mDialogListener;
    protected Thing mThing;
    /**
     * Kept in the same order as the adapter's names, which is what lets row i be looked up as
     * element i here.
     */
    private List<Collection> mCollections;
    protected ArrayAdapter<String> mArrayAdapter;


    public static CollectThingDialogFragment newInstance(Thing thing) {
        CollectThingDialogFragment dialog = new CollectThingDialogFragment();
        dialog.mThing = thing;
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        UserManager userManager = ((RenvetiaApp)getActivity().getApplication()).getUserManager();
        mCollections = userManager.getUserCollections();

        final List<String> names = new ArrayList<>();

        // A null or empty list leaves names empty, so the dialog shows only its header and no row
        // click can reach mCollections.get.
        if (mCollections != null && !mCollections.isEmpty()) {
            for (Collection c : mCollections) {
                names.add(c.getName());
            }
        }

        mArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.collection_dialog_row, R.id.nameTextView, names);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setAdapter(mArrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (mDialogListener != null) {
                        Collection c = mCollections.get(i);
                        mDialogListener.onCollectionChosen(c);
                    }
                }
            });

        View customBar = getActivity().getLayoutInflater().inflate(R.layout.header_collect_dialog, null);
        customBar.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CreateCollectionDialogFragment createCollectionDialogFragment = new CreateCollectionDialogFragment();
                // The creation dialog reports back here. On failure an alert is shown and the
                // current list is left as it is; on success the list is fetched again and the
                // adapter refilled.
                createCollectionDialogFragment.setDialogListener(new CreateCollectionDialogFragment.CreateCollectionDialogInterface() {

                    @Override
                    public void onCollectionCreated(Exception exception, Collection collection) {

                        if (exception != null) {
                            // Handle error
                            new AlertDialog.Builder(getActivity())
                                .setTitle("Error Creating Collection")
                                .setMessage("Please make sure you have entered a title and that you are online.")
                                .setPositiveButton("OK", null)
                                .show();

                        } else {
                            // Reload the user's collections into the list
                            mCollections = ((RenvetiaApp) getActivity().getApplication()).getUserManager().getUserCollections();
                            // Clearing before addAll, and rebuilding names from the refreshed
                            // mCollections, keeps adapter positions aligned with the list the row
                            // click handler reads.
                            mArrayAdapter.clear();
                            List<String> names = new ArrayList<>(mCollections.size());
                            for (Collection c : mCollections) {
                                names.add(c.getName());
                            }
                            mArrayAdapter.addAll(names);
                            mArrayAdapter.notifyDataSetChanged();
                        }
                    }
                });


                createCollectionDialogFragment.show(getFragmentManager(), "CREATE_COLLECTION_DIALOG");



            }
        });

        builder.setCustomTitle(customBar);

        return builder.create();
    }

    public void setDialogListener(CollectThingDialogInterface dialogListener) {
        mDialogListener = dialogListener;
    }

    public interface CollectThingDialogInterface {
        public void onCollectionChosen(Collection collection);
    }
}
