/*
 * Shows an image in a zoomable viewport so the user can pick a crop, and returns the cropped
 * result to the calling activity. onCreate reads an EditImageHolder from the arguments, taking its
 * image uri and any earlier crop matrix, which onCreateView restores on the view.
 * cropBitmapAndFinishActivity runs cropBitmap on a worker thread: it decodes the image again,
 * encodes it to JPEG in memory, decodes only the viewport's crop rectangle, saves that bitmap and
 * stores its uri and matrix in the holder. The holder is then posted back through a Handler and
 * set as the activity result before the activity finishes.
 */
package com.renvetia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.quadanor.api.BitmapUtils;
import com.quadanor.api.model.EditImageHolder;
import com.renvetia.R;
import com.renvetia.util.CropUtil;
import com.renvetia.widget.ZoomableViewportImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageCropFragment extends Fragment {

    private static final String TAG = ImageCropFragment.class.getSimpleName();
    private ZoomableViewportImageView imageView;
    private Uri imageUri;
    private Matrix matrix;
    private EditImageHolder editImageHolder;
    /**
     * Created with the fragment, so it posts to the thread that constructed it; the worker uses it
     * to get back to that thread.
     */
    private Handler mHandler = new Handler();
    private Animation mRotateAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("com.renvetia.EXTRA_IMAGE")) {
                this.editImageHolder = getArguments().getParcelable("com.renvetia.EXTRA_IMAGE");
                // The matrix is copied so that zooming in the view does not change the holder's
                // stored matrix.
                this.matrix = new Matrix(editImageHolder.getCroppedMatrix());
                this.imageUri = this.editImageHolder.getUri();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_image_crop, container, false);

        TextView description = (TextView) view.findViewById(R.id.progress_loading_title);
        description.setText(getResources().getString(R.string.progress_cropping_image));
        mRotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotate);
        view.findViewById(R.id.progress_loading).startAnimation(mRotateAnimation);

        Bitmap b = null;
        try {
            // If the file cannot be opened, the stack trace is printed and the view gets a null
            // bitmap.
            b = BitmapUtils.downSampleBitmap(getActivity(), this.imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        imageView = (ZoomableViewportImageView) view.findViewById(R.id.imageview);
        imageView.setImageBitmap(b);
        if (matrix != null) {
            imageView.restoreMatrix(matrix);
        }
        return view;
    }

    /**
     * Decodes just the rectangle from the stream and closes the stream in every case; an I/O error
     * yields null, and a rectangle outside the image is rethrown with the image's size in the
     * message.
     */
    private Bitmap decodeRegionCrop(InputStream is, Rect rect) {

        // Decode region
        Bitmap croppedImage = null;

        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            int width = decoder.getWidth();
            int height = decoder.getHeight();
            try {

                croppedImage = decoder.decodeRegion(rect, new BitmapFactory.Options());

            } catch (IllegalArgumentException e) {
                // Rethrow with some extra information
                throw new IllegalArgumentException("Rectangle " + rect
                        + " is outside of the image ("
                        + width + "," + height + ",0)", e);
            }

        } catch (IOException e) {
            Log.e(TAG, "Error cropping picture: " + e.getMessage(), e);
            croppedImage = null;
        } finally {
            CropUtil.closeSilently(is);
        }

        return croppedImage;
    }

    private EditImageHolder cropBitmap() {
        Rect crop = imageView.getCropRect();
        InputStream imis = null;
        try {
            // The same downsampling call as onCreateView is used, so the view's crop rectangle is
            // applied to the bitmap it was drawn over.
            Bitmap b = BitmapUtils.downSampleBitmap(getActivity(), this.imageUri);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting; the bytes exist only to give
            // BitmapRegionDecoder a stream.
            b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            imis = new ByteArrayInputStream(baos.toByteArray());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Without a readable image there is no crop, and the holder keeps its uncropped image.
        Bitmap resultBitmap = imis == null ? null : decodeRegionCrop(imis, crop);
        // File names come from the current time in milliseconds with a .jpg suffix.
        Uri uri = CropUtil.saveToCropDirectory(getActivity(), resultBitmap, System.currentTimeMillis() + ".jpg");
        editImageHolder.setCroppedUri(uri);
        editImageHolder.setCroppedMatrix(imageView.getCroppedMatrix());
        return editImageHolder;
    }

    public void cropBitmapAndFinishActivity() {

        // The progress layout in the activity's view is shown before the crop, since decoding and
        // saving run on the worker thread.
        getActivity().findViewById(R.id.progress_loading_layout).setVisibility(View.VISIBLE);
        Thread worker = new Thread() {
            public void run() {

                final EditImageHolder imageHolder = cropBitmap();

                mHandler.post(new Runnable() {
                    public void run() {
                        // By the time the result arrives, the fragment may be detached or the
                        // activity finishing, and in that case no result is set.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("com.renvetia.EXTRA_IMAGE", imageHolder);
                            getActivity().setResult(Activity.RESULT_OK, returnIntent);
                            getActivity().finish();
                        }
                    }
                });
            }
        };

        worker.start();
    }
}
