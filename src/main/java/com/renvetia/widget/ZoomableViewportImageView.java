/*
 * Keeps one Matrix that maps bitmap pixels to view pixels. Two-finger scaling changes it around
 * the gesture's focus point, and one-finger drags move it. A new bitmap or a size change refits
 * the matrix so the bitmap covers the view, unless a matrix from an earlier crop was restored.
 * getCropRect inverts the matrix to find which bitmap pixels the view shows.
 */
package com.renvetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap that the user pans with one finger and zooms with two; the part of the bitmap
 * inside the view is the crop.
 */
public class ZoomableViewportImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    /**
     * Set once a non-identity matrix is restored; from then on, a size change no longer refits the
     * bitmap.
     */
    private Matrix mRestoredMatrix;
    private Bitmap mBitmap;
    private float mLastX;
    private float mLastY;
    private final ScaleGestureDetector mScaleDetector;

    public ZoomableViewportImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        mBitmap = bitmap;
        // Does nothing until the view has a size; onSizeChanged fits the bitmap once it has one.
        fitToView();
    }

    /**
     * Shows the bitmap as an earlier crop left it. An identity matrix means not cropped yet, so
     * the bitmap stays fitted to the view.
     */
    public void restoreMatrix(Matrix matrix) {
        if (matrix.isIdentity()) {
            return;
        }
        mRestoredMatrix = new Matrix(matrix);
        mMatrix.set(matrix);
        setImageMatrix(mMatrix);
    }

    public Matrix getCroppedMatrix() {
        return new Matrix(mMatrix);
    }

    /**
     * The part of the bitmap that the view shows, in bitmap pixels.
     */
    public Rect getCropRect() {
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(rect);
        Rect crop = new Rect(Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.right), Math.round(rect.bottom));
        // intersect clips the rect to the bitmap's bounds and returns false when there is no
        // overlap, and in that case the rect is emptied.
        if (mBitmap != null && !crop.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
            crop.setEmpty();
        }
        return crop;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mRestoredMatrix == null) {
            fitToView();
        }
    }

    /**
     * Scales the bitmap to cover the whole view, centred.
     */
    private void fitToView() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The larger ratio makes the bitmap cover the view with no gap. For a 1000 by 500 bitmap
        // in a 400 by 400 view, the ratios are 0.4 and 0.8, so scale is 0.8. That gives 800 by
        // 400, shifted by (400 - 800) / 2 = -200 to centre it.
        float scale = Math.max((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2,
                (getHeight() - mBitmap.getHeight() * scale) / 2);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so isInProgress below reflects the current
        // event.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with a single pointer and no scale in progress, so a pinch does not
                // also move the image.
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                // The last position is updated even when nothing was panned, so the first drag
                // after a pinch does not jump.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        // Returning true claims the whole gesture, so the later move events arrive here.
        return true;
    }
}
