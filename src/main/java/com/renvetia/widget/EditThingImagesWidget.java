/*
 * Shows an item's images as a horizontal strip of thumbnails beside one large featured image, and
 * lets the user reorder, feature or delete them by drag and drop. Each thumbnail's plain tag holds
 * its holder's drag-and-drop id, and a long press copies that id into the drag's clip label, which
 * is how every drag handler finds the dragged image. The strip's drag listener and this layout's
 * own onDragEvent share mDropState. Leaving the strip arms STATE_FEATURED, leaving this layout
 * arms STATE_DELETE, a drop under STATE_FEATURED moves the featured flag, and the strip listener's
 * drag-ended step opens the delete dialog under STATE_DELETE. Clicking a thumbnail that has a uri
 * asks the activity to crop it, and updateCroppedImage copies crop data back into the matching
 * thumbnail's holder.
 */
package com.renvetia.widget;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.quadanor.api.model.EditImageHolder;
import com.quadanor.api.model.Thing;
import com.renvetia.R;
import com.renvetia.activity.EditThingActivity;
import com.renvetia.widget.dialog.DeleteImageDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class EditThingImagesWidget extends RelativeLayout {

	private static final String TAG						= EditThingImagesWidget.class.getSimpleName();

	/**
	 * What a release of the current drag should do: nothing, make the dragged image featured, or
	 * ask to delete it.
	 */
	private static final int STATE_NONE 				= 0;
	private static final int STATE_FEATURED 			= 1;
	private static final int STATE_DELETE 				= 2;

	private Thing mThing;
	private List<EditImageHolder> mImages;

	private HorizontalScrollView	mScrollView;
	private EditThingScrollViewContainer mScrollViewContainer;
	private View					mDragHereView;
	private View					mDropHereView;
	private View					mDeleteImageView;
	private ImageView				mFeaturedImageView;

	/**
	 * Written by both the strip's drag listener and onDragEvent, and reset to STATE_NONE on every
	 * drop and drag end so each drag starts clean.
	 */
	private int						mDropState = STATE_NONE;
	/**
	 * Drag-and-drop id taken from the clip label when the drag leaves this layout; read and
	 * cleared in the strip listener's drag-ended step.
	 */
	private String 					mDeleteImageId;
	/**
	 * Thumbnail edge in pixels, used both as the thumbnail layout size and as the decode size.
	 */
	private int dragImageSize;

	public EditThingImagesWidget(Context context) {
		super(context);
		init();
	}

	public EditThingImagesWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditThingImagesWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressWarnings("deprecation")
	protected void init() {
		dragImageSize = getResources().getDimensionPixelSize(R.dimen.edit_thing_iamgeview_size);
		LayoutInflater layoutInflater = (LayoutInflater)
				getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View editThingImagesWidgetView = layoutInflater.inflate(R.layout.widget_edit_thing_images, this);
		mDragHereView = editThingImagesWidgetView.findViewById(R.id.edit_thing_drag_here);
		mDropHereView = editThingImagesWidgetView.findViewById(R.id.edit_thing_set_cover);
		mDeleteImageView = editThingImagesWidgetView.findViewById(R.id.edit_thing_delete);
		mFeaturedImageView = (ImageView)editThingImagesWidgetView.findViewById(R.id.edit_thing_featured_image);
		mScrollView = (HorizontalScrollView) editThingImagesWidgetView.findViewById(R.id.edit_thing_scrollview);
		mScrollViewContainer = (EditThingScrollViewContainer) editThingImagesWidgetView
				.findViewById(R.id.edit_thing_scrollview_container);

		// The listener runs before the strip's own onDragEvent and always returns false, so the
		// strip's reordering code still gets every event.
		mScrollViewContainer.setOnDragListener(new OnDragListener() {

			@Override
			public boolean onDrag(View view, DragEvent event) {
				switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						Log.i(TAG, "scroll ACTION_DRAG_STARTED");
						// The drag-here hint stays up for the whole drag and is hidden at drag
						// end.
						mDragHereView.setVisibility(View.VISIBLE);
						mDropState = STATE_NONE;
						break;
					case DragEvent.ACTION_DRAG_ENTERED:
						Log.i(TAG, "scroll ACTION_DRAG_ENTERED");
						mDropHereView.setVisibility(View.GONE);
						mDropState = STATE_NONE;
						break;
					case DragEvent.ACTION_DRAG_EXITED:
						Log.i(TAG, "scroll ACTION_DRAG_EXITED");
						// Leaving the strip means a drop elsewhere in this layout should feature
						// the image, and the drop-here hint signals that.
						mDropHereView.setVisibility(View.VISIBLE);
						mDropState = STATE_FEATURED;
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						Log.i(TAG, "scroll ACTION_DRAG_ENDED");
						mDragHereView.setVisibility(View.GONE);
						mDropHereView.setVisibility(View.GONE);
						mDeleteImageView.setVisibility(View.GONE);
						// Deletion is only offered once the drag has ended: the dialog gets the
						// holder whose id matches the one recorded on exit, and if none matches no
						// dialog is shown.
						if (mDropState == STATE_DELETE) {
							for (int i = 0; i < mImages.size(); i++) {
								EditImageHolder imageHolder = mImages.get(i);
								if (imageHolder.getDragAndDropId().equals(mDeleteImageId)) {
									DeleteImageDialogFragment deleteImageDialog = DeleteImageDialogFragment
											.newInstance(imageHolder);
									// Needs the context to be a FragmentActivity; any other
									// context makes this cast throw ClassCastException.
									deleteImageDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "DeleteImageDialog");
									break;
								}
							}
						}
						// Cleared on every drag end so a later drag cannot act on a stale id.
						mDeleteImageId = null;
						mDropState = STATE_NONE;
						break;
					case DragEvent.ACTION_DROP:
						Log.i(TAG, "scroll ACTION_DROP");
						break;
				}
				return false;
			}
		});
	}

	public Thing getThing() {
		return mThing;
	}

	public void setThing(Thing thing) {
		this.mThing = thing;
	}

	public List<EditImageHolder> getImages() {
		return mImages;
	}

	public void setImages(List<EditImageHolder> images) {
		this.mImages = images;
		// Rebuilds every thumbnail from the given list, so any reorder made in the strip is
		// replaced.
		refreshScrollView();
	}

	/**
	 * Loads the image into the featured view at the thumbnail size, center-cropped to fill it.
	 */
	public void setFeatureImage(String url) {
		Ion.with(getContext())
				.load(url)
				.withBitmap()
				.resize(dragImageSize, dragImageSize)
				.centerCrop()
				.intoImageView(mFeaturedImageView);
	}

	/**
	 * Same as the url overload, loading the uri's string form.
	 */
	public void setFeatureImage(Uri uri) {
		Ion.with(getContext())
				.load(uri.toString())
				.withBitmap()
				.resize(dragImageSize, dragImageSize)
				.centerCrop()
				.intoImageView(mFeaturedImageView);
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				Log.i(TAG, "ACTION_DRAG_STARTED");
				// Accepting the drag start is what lets this layout receive the later enter, exit
				// and drop events of the same drag.
				return true;
			case DragEvent.ACTION_DRAG_ENTERED:
				Log.i(TAG, "ACTION_DRAG_ENTERED");
				mDeleteImageView.setVisibility(View.GONE);
				mDropState = STATE_NONE;
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				Log.i(TAG, "ACTION_DRAG_EXITED");
				mDropHereView.setVisibility(View.GONE);
				// Leaving this layout arms deletion and stores the dragged id from the clip label,
				// which the long press filled with the thumbnail's tag.
				mDeleteImageView.setVisibility(View.VISIBLE);
				mDropState = STATE_DELETE;
				mDeleteImageId = event.getClipDescription().getLabel().toString();
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				Log.i(TAG, "ACTION_DRAG_ENDED");
				break;
			case DragEvent.ACTION_DROP:
				Log.i(TAG, "ACTION_DROP");
				// Example: with three holders and a label matching the second, the second is
				// flagged and drawn in the featured view, and the first and third are cleared.
				if (mDropState == STATE_FEATURED) {
					String dragAndDropId = event.getClipDescription().getLabel().toString();
					for (int i = 0; i < mImages.size(); i++) {
						EditImageHolder imageHolder = mImages.get(i);
						if (imageHolder.getDragAndDropId().equals(dragAndDropId)) {
							setFeaturedImageView(imageHolder);
							imageHolder.setFeatured(true);
						} else {
							imageHolder.setFeatured(false);
						}
					}
				}
				mDeleteImageView.setVisibility(View.GONE);
				mDropState = STATE_NONE;
				// Returning true reports the drop as handled; deletion is left to the drag-ended
				// step.
				return true;
		}
		return super.onDragEvent(event);
	}

	/**
	 * Decodes at the featured view's current size instead of the thumbnail size used by
	 * setFeatureImage.
	 */
	private void setFeaturedImageView(EditImageHolder imageHolder) {
		Ion.with(getContext())
				.load(imageHolder.getImageForDisplay())
				.withBitmap()
				.resize(mFeaturedImageView.getMeasuredWidth(), mFeaturedImageView.getHeight())
				.centerCrop()
				.intoImageView(mFeaturedImageView);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Rebuilding from the strip's own holders keeps any reordering or removal done in it.
			mImages = getImageHolders();
			refreshScrollView();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void displayDeleteImageView() {
		mDeleteImageView.setVisibility(View.VISIBLE);
	}

	public void hideDeleteImageView() {
		mDeleteImageView.setVisibility(View.GONE);
	}

	private void refreshScrollView() {
		mScrollViewContainer.removeAllViews();
		if (mImages != null && mImages.size() > 0) {
			// Each thumbnail gets the same right margin that the strip gives its placeholder.
			int marginRight = getResources().getDimensionPixelOffset(R.dimen.edit_thing_iamgeview_right_margin);
			for (int i = 0; i < mImages.size(); i++) {
				final EditImageHolder imageHolder = mImages.get(i);
				ImageView imageView = new EditThingImageView(getContext());
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only holders with a uri can be cropped, and clicks on the others do
						// nothing. The result returns to the activity's onActivityResult under
						// request code 4001, and the context must be an EditThingActivity.
						if (imageHolder.getUri() != null) {
							Intent intent = new Intent("com.renvetia.action.ACTION_CROP_IMAGE");
							intent.putExtra("com.renvetia.EXTRA_IMAGE", imageHolder);
							((EditThingActivity)getContext()).startActivityForResult(intent, 4001);
						}
					}
				});
				LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(dragImageSize, dragImageSize);
				lps.setMargins(0, 0, marginRight, 0);
				imageView.setLayoutParams(lps);
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// There are two tags: the plain one is the id that the strip compares with the
				// clip label, and the keyed one is the holder that later lookups read back.
				imageView.setTag(imageHolder.getDragAndDropId());
				imageView.setTag(R.id.tag_image_holder, imageHolder);
				Ion.with(getContext())
						.load(imageHolder.getImageForDisplay())
						.withBitmap()
						.resize(dragImageSize, dragImageSize)
						.centerCrop()
						.intoImageView(imageView);
				imageView.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Both the clip label and the item carry the id, but the receivers only
						// read the label. No local state is passed, so every handler resolves the
						// image by id.
						ClipData.Item item = new ClipData.Item(v.getTag().toString());
						String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
						ClipData dragData = new ClipData(v.getTag().toString(), clipDescription, item);
						DragShadowBuilder myShadow = new ThingDragShadowBuilder(v);
						v.startDrag(dragData, myShadow, null, 0);
						return true;
					}
				});
				mScrollViewContainer.addView(imageView);
			}
		}
	}

	/**
	 * Removes each strip thumbnail whose id matches; mImages is not changed here.
	 */
	public void deleteImageView(EditImageHolder imageHolder) {
		for (int i = 0; i < mScrollViewContainer.getChildCount(); i++) {
			View imageEditView = mScrollViewContainer.getChildAt(i);
			if (imageEditView instanceof EditThingImageView) {
				EditImageHolder holder = (EditImageHolder) imageEditView.getTag(R.id.tag_image_holder);
				if (holder.getDragAndDropId().equals(imageHolder.getDragAndDropId())) {
					mScrollViewContainer.removeView(imageEditView);
					// Only when the removed thumbnail was featured does the first remaining one
					// become featured.
					if (holder.isFeatured()) {
						resetFeaturedImage();
					}
				}
			}
		}
	}

	/**
	 * Example: a strip of B and C, left after removing a featured A, ends with B flagged and shown
	 * large and C cleared. On an empty strip nothing changes and the featured view keeps its
	 * image.
	 */
	private void resetFeaturedImage() {
		boolean firstFeatured = true;
		for (int i = 0; i < mScrollViewContainer.getChildCount(); i++) {
			if (mScrollViewContainer.getChildAt(i) instanceof EditThingImageView) {

				EditImageHolder holder = (EditImageHolder) mScrollViewContainer.getChildAt(i).getTag(R.id.tag_image_holder);
				if (firstFeatured) {
					holder.setFeatured(true);
					firstFeatured = false;
					setFeaturedImageView(holder);
				} else {
					holder.setFeatured(false);
				}
			}
		}
	}

	/**
	 * Returns holders in current strip order, skipping the placeholder and any other child that is
	 * not a thumbnail.
	 */
	public List<EditImageHolder> getImageHolders() {
		List<EditImageHolder> imageHolders = new ArrayList<EditImageHolder>();
		for (int i = 0; i < mScrollViewContainer.getChildCount(); i++) {
			if (mScrollViewContainer.getChildAt(i) instanceof EditThingImageView) {
				EditImageHolder holder = (EditImageHolder) mScrollViewContainer.getChildAt(i).getTag(R.id.tag_image_holder);
				imageHolders.add(holder);
			}
		}
		return imageHolders;
	}

	/**
	 * Only the crop uri and matrix are copied into the strip's own holder, and the thumbnail
	 * reloads from the argument's display image. resetFeaturedImage then features the first
	 * thumbnail even if another one was featured before.
	 */
	public void updateCroppedImage(EditImageHolder imageHolder) {
		for (int i = 0; i < mScrollViewContainer.getChildCount(); i++) {
			View imageEditView = mScrollViewContainer.getChildAt(i);
			if (imageEditView instanceof EditThingImageView) {
				EditImageHolder holder = (EditImageHolder) mScrollViewContainer.getChildAt(i).getTag(R.id.tag_image_holder);
				if (holder.getDragAndDropId().equals(imageHolder.getDragAndDropId())) {
					holder.setCroppedUri(imageHolder.getCroppedUri());
					holder.setCroppedMatrix(imageHolder.getCroppedMatrix());
					Ion.with(getContext())
							.load(imageHolder.getImageForDisplay())
							.withBitmap()
							.resize(dragImageSize, dragImageSize)
							.centerCrop()
							.intoImageView((ImageView)imageEditView);
					break;
				}
			}
		}
		resetFeaturedImage();
	}

	/**
	 * Marks thumbnails so the strip lookups can tell them from the placeholder view with
	 * instanceof.
	 */
	public class EditThingImageView extends ImageView {
		private final String TAG = EditThingImageView.class.getSimpleName();

		private boolean mIsDragging;

		public EditThingImageView(Context context) {
			super(context);
		}

		public EditThingImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public EditThingImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
	}
	
	/**
	 * Defers entirely to the default shadow, which is drawn from the dragged view at its own size
	 * with the touch point at its center.
	 */
	public static class ThingDragShadowBuilder extends DragShadowBuilder 
	{ 
	    public ThingDragShadowBuilder( View view ) 
	    { 
	        super( view ); 
	    } 
	
	    @Override 
	    public void onProvideShadowMetrics( Point size, Point touch ) 
	    { 
	        // Set the width and height of the shadow 
	        super.onProvideShadowMetrics( size, touch ); 
	    } 
	
	    @Override 
	    public void onDrawShadow( Canvas canvas ) 
	    { 
	        super.onDrawShadow( canvas ); 
	    } 
	} 
}
