/*
 * Extends the thing row with creator and maker avatars and like, collect and share buttons, and
 * routes their taps to a ThingViewHolderListener. updateFromThing runs the base class binding with
 * Mode.IGNORE, then fills in creator and maker details. A ThingCopy shows the maker and takes its
 * name and creator from the wrapped original thing; a plain thing hides the maker. Click handlers
 * are rebuilt on every bind and look up the listener only when tapped, so the listener can be set
 * before or after binding.
 */
package com.renvetia.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.R;

public class LargeThingViewHolder extends ThingViewHolder {
    private static final String TAG = LargeThingViewHolder.class.getSimpleName();

    public ImageView creatorImageView;
    public View shareButton;
    public View likeButton;
    public TextView likeTextView;
    public View collectionButton;
    public TextView collectionTextView;
    public ImageView makerImageView;

    /**
     * Read through getThingViewHolderListener at tap time; a null listener makes every tap a
     * no-op.
     */
    protected ThingViewHolderListener thingViewHolderListener;

    public static abstract class ThingViewHolderListener {
        public abstract void onLikeClicked(Thing thing);
        public abstract void onCollectClicked(Thing thing);
        public abstract void onShareClicked(Thing thing);
        public abstract void onUsernameClicked(String username);
    }

    public LargeThingViewHolder(View convertView) {

        super(convertView);

        //TODO: look into moving this to CollectionThingViewHolder
        creatorImageView = (ImageView) convertView.findViewById(R.id.creatorImageView);
        makerImageView = (ImageView) convertView.findViewById(R.id.makerImageView);
        collectionButton = convertView.findViewById(R.id.thing_collection);
        collectionTextView = (TextView) convertView.findViewById(R.id.thing_collection_text);
        likeButton = convertView.findViewById(R.id.thing_like);
        likeTextView = (TextView) convertView.findViewById(R.id.thing_like_text);
        shareButton = convertView.findViewById(R.id.thing_share);

    }

    /**
     * Can be called alone to refresh the like and collect counts and their selected states after a
     * like or collect, without rebinding the whole row.
     */
    public void updateButtonsFromThing(final Thing thing) {
        likeTextView.setText(String.valueOf(thing.getLikeCount()));
        likeButton.setSelected(thing.isLiked());

        collectionTextView.setText("" + thing.getCollectCount());
        collectionButton.setSelected(thing.isCollected());
    }

    @Override
    public void updateFromThing(View convertView, final Thing thing, Mode mode) {
        // Mode.IGNORE is passed to the base class whatever mode this method is given.
        super.updateFromThing(convertView, thing, Mode.IGNORE);

        if (convertView != null && thing != null) {
            String creatorName = null;
            String creatorImageUrl = null;

            final Context context = convertView.getContext();

            // A ThingCopy is a made copy: the title and creator come from the original thing, and
            // the subtitle names the maker, or "unknown" when there is none.
            if(thing instanceof ThingCopy) {
                // If anything in the copy branch throws, the error is logged with the copy id. The
                // creator fields may then still be null, so the creator avatar falls back to
                // bg_avatar.
                try {
                    final ThingCopy copy = (ThingCopy) thing;
                    nameTextView.setText(copy.getThing().getName());
                    designedByTextView.setText("made by " + (copy.getMaker() != null ? copy.getMaker().getName() : "unknown"));
                    if (copy.getThing().getCreator() != null) {
                        creatorImageUrl = copy.getThing().getCreator().getThumbnailURL();
                        creatorName = copy.getThing().getCreator().getName();
                    } else {
                        creatorName = null;
                    }

                    // A null maker gives a null URL, which safeLoadBitmap turns into the bg_avatar
                    // placeholder.
                    safeLoadBitmap(context, copy.getMaker() != null ? copy.getMaker().getThumbnail() : null, makerImageView, R.drawable.bg_avatar);
                    makerImageView.setVisibility(View.VISIBLE);
                    makerImageView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // The maker is checked again at tap time, and the tap is ignored when
                            // there is none.
                            if (copy.getMaker() != null && getThingViewHolderListener() != null) {
                                getThingViewHolderListener().onUsernameClicked(copy.getMaker().getName());
                            }
                        }
                    });
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, TAG + "_updateFromThing", "copy id: " + thing.getId() );
                }
            } else {
                if (thing.getCreator() != null) {
                    creatorImageUrl = thing.getCreator().getThumbnailURL();
                    creatorName = thing.getCreator().getName();
                } else {
                    creatorName = null;
                }
                // Plain things have no maker, so the maker avatar is removed from layout.
                makerImageView.setVisibility(View.GONE);
            }

            // When the creator is missing, creatorImageUrl is still null here and the default
            // avatar is shown.
            safeLoadBitmap(context, creatorImageUrl, creatorImageView, R.drawable.bg_avatar);

            updateButtonsFromThing(thing);

            // Each listener captures the thing bound now, so a recycled row reports the newly
            // bound thing and not the one it held before.
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getThingViewHolderListener() != null){
                        getThingViewHolderListener().onLikeClicked(thing);
                    }
                }
            });

            collectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getThingViewHolderListener() != null){
                        getThingViewHolderListener().onCollectClicked(thing);
                    }
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getThingViewHolderListener() != null){
                        getThingViewHolderListener().onShareClicked(thing);
                    }
                }
            });

            // The anonymous listener needs an effectively final copy, because creatorName is
            // reassigned above.
            final String finalCreatorName = creatorName;
            creatorImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null creator name turns the avatar tap into a no-op.
                    if (finalCreatorName != null && getThingViewHolderListener() != null) {
                        getThingViewHolderListener().onUsernameClicked(finalCreatorName);
                    }
                }
            });

        } else {
            // Reached when either convertView or thing is null; only the base class binding has
            // run then.
            Crashlytics.log(Log.ERROR, TAG, "Error in LargeThingViewHolder#updateFromThing - convertview is null");
        }
    }

    public ThingViewHolderListener getThingViewHolderListener() {
        return thingViewHolderListener;
    }

    public void setThingViewHolderListener(ThingViewHolderListener listener) {
        this.thingViewHolderListener = listener;
    }

}
