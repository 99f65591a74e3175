/*
 * Fills one rounded list row from a Thing or a ThingCopy. The constructor looks up the row's image
 * and text views once, and updateFromThing refills them on each bind after the base class has
 * updated the row for the given mode. The thumbnail shows a placeholder drawable, then Ion loads
 * the large image URL as a bitmap in the background. The callback carries the holder's position
 * from when the load began and changes the image only while isPositionMatched() holds, so a reused
 * row is not overwritten by an older load. Exceptions during binding are logged to Crashlytics
 * instead of being thrown.
 */
package com.renvetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.koushikdutta.ion.Ion;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.R;

public class ThingViewHolder extends RoundedRowViewHolder{

    /**
     * Tag attached to every Crashlytics log line written by this holder.
     */
    private static final String TAG = ThingViewHolder.class.getSimpleName();
    public ImageView thingImageView;
    public TextView designedByTextView;
    public TextView nameTextView;
    public TextView timeTextView;

    public ThingViewHolder(View view) {
        super(view);

        // Looked up once per row view, so later binds reuse these references. Only thingImageView
        // is null-checked before use; the text views are assumed to exist in the layout.
        thingImageView = (ImageView) view.findViewById(R.id.thingImageView);
        designedByTextView = (TextView) view.findViewById(R.id.designedByTextView);
        nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        timeTextView = (TextView) view.findViewById(R.id.timeTextView);

    }

    public void updateFromThing(final View convertView, final Thing thing, Mode mode) {
        // Runs before the null check, so the base class also receives a null convertView.
        super.updateView(convertView, mode);
        if (convertView == null) {
            Crashlytics.log(Log.ERROR, TAG, "Error in ThingViewHolder#updateFromThing - convertview is null");
        } else {
            // A null thing matches neither branch and leaves the row unchanged. Because thing is
            // declared as Thing, the second test is true for every other non-null value, so
            // testing ThingCopy first is what routes copies to this branch.
            if (thing instanceof ThingCopy) {
                try {
                    ThingCopy thingCopy = (ThingCopy) thing;
                    // The view's own context, which the age text and the Ion load both use.
                    final Context themedContext = convertView.getContext();
                    // setup our display thumbnail
                    if (thingImageView != null) {
                        // Load Thing Image with Ion
                        thingImageView.setImageResource(R.drawable.bg_thing_small);
                        // The placeholder set just above stays when there is no image holder or
                        // URL; otherwise it shows until the download finishes.
                        if (thingCopy.getImageHolder() != null && thingCopy.getImageHolder().getLargeImageURL() != null) {
                            Ion
                                    .with(themedContext)
                                    .load(thingCopy.getImageHolder().getLargeImageURL())
                                    .asBitmap()
                                    .setCallback(new ViewHolderFutureCallback<Bitmap>(position, this) {
                                        @Override
                                        public void onCompleted(Exception e, Bitmap result) {
                                            // A stale result for a row that now shows another item
                                            // is dropped without touching the image.
                                            if (!isPositionMatched()) {
                                                return;
                                            } else if (result != null) {
                                                thingImageView.setImageBitmap(result);
                                            } else {
                                                // A null bitmap, as when the load fails with e set,
                                                // restores the placeholder.
                                                thingImageView.setImageResource(R.drawable.bg_thing_small);
                                            }
                                        }
                                    });
                        } else {
                            thingImageView.setImageResource(R.drawable.bg_thing_small);
                        }
                    }
                    // The name comes from the wrapped thing, while the credit line uses the copy's
                    // own maker.
                    nameTextView.setText(thingCopy.getThing().getName());
                    // With no maker, the credit reads "by unknown".
                    designedByTextView.setText("by " + ((thingCopy.getMaker() != null) ? thingCopy.getMaker().getName() : "unknown"));
                    timeTextView.setText(thingCopy.getAge(themedContext));

                } catch (Exception e) {
                    // Views set before the failure keep their new values, while the views after it
                    // keep whatever this row showed before. For example, a null getThing() throws
                    // on the name, so the credit and age are not updated.
                    Crashlytics.log(Log.ERROR, TAG, "Error in updateFromThing " + e.getMessage());
                }
            } else if (thing instanceof Thing) {
                try {
                    final Context themedContext = convertView.getContext();

                    //setup our display thumbnail
                    if (thingImageView != null) {
                        // Load Thing Image with Ion
                        thingImageView.setImageResource(R.drawable.bg_thing_small);
                        if (thing.getImageHolder() != null && thing.getImageHolder().getLargeImageURL() != null) {
                            Ion
                                    .with(themedContext)
                                    .load(thing.getImageHolder().getLargeImageURL())
                                    .asBitmap()
                                    .setCallback(new ViewHolderFutureCallback<Bitmap>(position, this) {
                                        @Override
                                        public void onCompleted(Exception e, Bitmap result) {
                                            if(!isPositionMatched()){
                                                return;
                                            } else if (result != null) {
                                                thingImageView.setImageBitmap(result);
                                            } else {
                                                thingImageView.setImageResource(R.drawable.bg_thing_small);
                                            }
                                        }
                                    });
                        } else {
                            thingImageView.setImageResource(R.drawable.bg_thing_small);
                        }
                    }

                    nameTextView.setText(thing.getName());
                    // Plain things credit their creator instead of a maker and take the name and
                    // age from the thing itself.
                    designedByTextView.setText("by " + ((thing.getCreator() != null) ? thing.getCreator().getName() : "unknown"));
                    timeTextView.setText(thing.getAge(themedContext));
                } catch (Exception e) {
                    // Same handling as for copies: a failure leaves the row partly updated and is
                    // only logged.
                    Crashlytics.log(Log.ERROR, TAG, "Error in updateFromThing " + e.getMessage());
                }
            }
        }
    }
    
    
}
