/*
 * Fills a large collection card: a main image, three thumbnails, the creator avatar, the name, a
 * "by" line and the age. Each image goes through the base class safeLoadBitmap, so a missing URL
 * shows the placeholder and a late result for a recycled row is dropped. Any exception during
 * binding is logged to Crashlytics instead of being thrown, which can leave the row only partly
 * updated.
 */
package com.renvetia.widget;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quadanor.api.model.Collection;
import com.renvetia.R;

public class LargeCollectionViewHolder extends CollectionViewHolder {

    private static final String TAG = LargeCollectionViewHolder.class.getSimpleName();

    public ImageView mainImageView;
    public ImageView thumbImageView1;
    public ImageView thumbImageView2;
    public ImageView thumbImageView3;
    public TextView designedByTextView;
    public TextView nameTextView;
    public TextView timeTextView;
    public ImageView creatorImageView;
    public ImageView makerImageView;

    public LargeCollectionViewHolder(View convertView) {
        super(convertView);
        mainImageView = (ImageView) convertView.findViewById(R.id.mainImageView);
        thumbImageView1 = (ImageView) convertView.findViewById(R.id.thumbImageView1);
        thumbImageView2 = (ImageView) convertView.findViewById(R.id.thumbImageView2);
        thumbImageView3 = (ImageView) convertView.findViewById(R.id.thumbImageView3);
        designedByTextView = (TextView) convertView.findViewById(R.id.designedByTextView);
        nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
        timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
        creatorImageView = (ImageView) convertView.findViewById(R.id.creatorImageView);
        makerImageView = (ImageView) convertView.findViewById(R.id.makerImageView);
    }

    @Override
    public void updateFromCollection(Collection collection, View convertView, Mode mode) {
        // A null view only logs an error, and no field is touched.
        if (convertView != null) {
            try {
                final Context context = convertView.getContext();
                // A null or empty thumbnail URL shows bg_thing_large right away instead of waiting
                // on a network load.
                safeLoadBitmap(context, collection.getThumbnail(), mainImageView, R.drawable.bg_thing_large);

                safeLoadBitmap(context, collection.getThumbnail1(), thumbImageView1, R.drawable.bg_thing_large);
                safeLoadBitmap(context, collection.getThumbnail2(), thumbImageView2, R.drawable.bg_thing_large);
                safeLoadBitmap(context, collection.getThumbnail3(), thumbImageView3, R.drawable.bg_thing_large);
                // With no creator, creatorImageView is not touched, so a recycled row keeps
                // whatever avatar it showed before.
                if(collection.getCreator() != null){
                    safeLoadBitmap(context, collection.getCreator().getThumbnailURL(), creatorImageView, R.drawable.bg_avatar);
                }
                //TODO: this should probably be collections last maker.
                makerImageView.setVisibility(View.GONE);

                // The name is parsed as HTML so entities and markup in it render as text.
                nameTextView.setText(Html.fromHtml(collection.getName()));
                // A missing creator gives "by unknown".
                designedByTextView.setText("by " + (collection.getCreator() != null ? collection.getCreator().getName() : "unknown"));
                timeTextView.setText(collection.getAge(context));
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, TAG, "Error in updateFromThing " + e.getMessage());
            }
        } else {
            Crashlytics.log(Log.ERROR, TAG, "Error in ThingViewHolder#updateFromThing - convertview is null");

        }
    }
}
