/*
 * Base holder for list rows that fake a rounded grouped list with separate top and bottom corner
 * views. The constructor stores the holder in the row view's tag and works out padding in pixels.
 * updateView shows or hides the corners and sets padding from the row's Mode. safeLoadBitmap loads
 * an image in the background and drops the result if the holder's position has changed since the
 * request, so the adapter must set position on each bind before loading.
 */
package com.renvetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.renvetia.R;
import com.renvetia.Util;

/**
 * Used to organize data held in a row item in a list
 * when the row wrapper is used to simulate
 * rounded corners of a grouped list layout
 *
 */
public class RoundedRowViewHolder {

    private static final String TAG = RoundedRowViewHolder.class.getSimpleName();
    public View topCorners;
    public View bottomCorners;
    /**
     * Compared by the load callbacks against the position captured when each request started; the
     * adapter has to keep it current.
     */
    public int position;

    public enum Mode {IGNORE, SINGLE_ROW, TOP_ROW, MIDDLE_ROW, BOTTOM_ROW}

    /**
     * Subclasses may overwrite these after super() returns; EventViewHolder sets the top padding
     * to 0.
     */
    protected int mTopPadding;
    protected int mSidePadding;

    public RoundedRowViewHolder(View convertView) {
        topCorners = convertView.findViewById(R.id.topCorners);
        bottomCorners = convertView.findViewById(R.id.bottomCorners);

        // Saving the holder as the view's tag lets an adapter get it back from a recycled view
        // instead of looking the child views up again.
        convertView.setTag(this);

        final Context context = convertView.getContext();
        // 13dp of top and bottom padding and 5dp of side padding, turned into pixels for this
        // screen's density.
        mTopPadding = Util.dpToPx(context, 13);
        mSidePadding = Util.dpToPx(context, 5);
    }

    public void updateView(View convertView, Mode mode) {
        // With IGNORE, or in a layout with no topCorners view, nothing changes. When topCorners
        // exists, bottomCorners is expected to exist too.
        if (mode != Mode.IGNORE && topCorners != null) {
            if (mode == Mode.TOP_ROW) {
                topCorners.setVisibility(View.VISIBLE);
                bottomCorners.setVisibility(View.GONE);
                convertView.setPadding(mSidePadding, mTopPadding, mSidePadding, 0);
            } else if (mode == Mode.MIDDLE_ROW) {
                topCorners.setVisibility(View.GONE);
                bottomCorners.setVisibility(View.GONE);
                convertView.setPadding(mSidePadding, 0, mSidePadding, 0);
            } else if (mode == Mode.BOTTOM_ROW) {
                topCorners.setVisibility(View.GONE);
                bottomCorners.setVisibility(View.VISIBLE);
                convertView.setPadding(mSidePadding, 0, mSidePadding, mTopPadding);
            } else {
                topCorners.setVisibility(View.VISIBLE);
                bottomCorners.setVisibility(View.VISIBLE);
                convertView.setPadding(mSidePadding, mTopPadding, mSidePadding, mTopPadding);
            }
        }
    }

    /**
     * Safe load, because list views re-use views
     * the future callback can display the image in the wrong cell
     */
    protected void safeLoadBitmap(Context context,
                                  String thumbnailUrl,
                                  final ImageView imageView,
                                  final int defaultImageResource) {

        Log.i(TAG, "safeLoadBitmap " + thumbnailUrl);
        // A null or empty URL starts no request and shows the placeholder at once.
        if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
            Ion.with(context)
                    .load(thumbnailUrl)
                    .asBitmap()
                    .setCallback(new ViewHolderFutureCallback<Bitmap>(position, this) {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            // Stale result: if a request is made at position 3 and the view is
                            // rebound to position 7 before it finishes, 7 != 3 and the bitmap is
                            // dropped.
                            if (!isPositionMatched()) {
                                return;
                            }

                            if (result != null) {
                                imageView.setImageBitmap(result);
                            } else {
                                // A failed load gives a null result, so the placeholder is shown.
                                imageView.setImageResource(defaultImageResource);
                            }
                        }
                    });
        } else {
            imageView.setImageResource(defaultImageResource);
        }

    }

    /**
     * Pairs a holder with the position it had when a request started, so completion code can tell
     * whether the row still shows the same item.
     */
    protected abstract class ViewHolderFutureCallback<T> implements FutureCallback<T> {

        final RoundedRowViewHolder viewHolder;

        int position;

        public ViewHolderFutureCallback(int item, final RoundedRowViewHolder viewHolder) {
            this.position = item;
            this.viewHolder = viewHolder;
        }

        boolean isPositionMatched() {
            return viewHolder.position == position;
        }

    }


}
