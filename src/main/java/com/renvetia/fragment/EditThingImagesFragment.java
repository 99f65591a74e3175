/*
 * Lets the user edit a Thing's images and description, either starting a new copy from one
 * captured image or editing an existing Thing whose images are loaded from the server. Pressing
 * upload starts a chain of asynchronous steps, each launched from the previous step's callback:
 * upload new images one by one, then send a rank for every image in strip order, then delete the
 * marked images, then save the description. That last step opens the confirmation screen and
 * finishes the host. For a new copy, the first image goes through uploadMadeOne, and the newest
 * copy found for the user becomes the target of the rest of the chain. The progress views belong
 * to the host activity and are shared by every step.
 */
package com.renvetia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;
import com.quadanor.api.BitmapUtils;
import com.quadanor.api.RenvetiaClient;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.EditImageHolder;
import com.quadanor.api.model.ImageHolder;
import com.quadanor.api.model.Ok;
import com.quadanor.api.model.Thing;
import com.quadanor.api.model.ThingCopy;
import com.renvetia.R;
import com.renvetia.RenvetiaApp;
import com.renvetia.activity.BaseActivity;
import com.renvetia.activity.PostThingConfirmationActivity;
import com.renvetia.util.CropUtil;
import com.renvetia.widget.EditThingImagesWidget;
import com.renvetia.widget.Notification;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Needs an arguments bundle holding EXTRA_THING, and a BaseActivity host whose layout contains the
 * uploading progress views.
 */
public class EditThingImagesFragment extends Fragment {

    public static final String TAG = "EditThingImagesFragment";
	private RenvetiaClient mRenvetiaClient;
	private UserManager mUserManager;
	private Thing mThing;
	/**
	 * Stays false when the arguments lack the flag; it picks createCopy over updateThing and skips
	 * prefilling the description.
	 */
	private boolean mIsNewCopy;
	private Uri mImageUri;
	private EditThingImagesWidget editThingImagesWidget;
    /**
     * The fragment's own model of the strip; camera results are inserted at index 0, and the
     * server load replaces the whole list.
     */
    private List<EditImageHolder> editImageHolders = new ArrayList<>();
    /**
     * Holders the user removed; they are filtered out of the widget's list and only deleted on the
     * server at the end of publishing.
     */
    private List<EditImageHolder> markedForDeleteList = new ArrayList<>();
    private ProgressBar mProgressBar;	
    private View mProgressLayout;
    private View mProgressAnimation;
    private TextView mProgressMessage;
    private EditText mDescEditText;
	/**
	 * Set once the newest copy has been found after the first upload of a new copy.
	 */
	private ThingCopy mCreatedThingCopy;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRenvetiaClient = ((RenvetiaApp)getActivity().getApplication()).getApiClient();
		mUserManager = ((RenvetiaApp)getActivity().getApplication()).getUserManager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_edit_thing, container, false);
		// These lookups go through the activity, not the inflated view, so they return null unless
		// the host layout provides these ids.
		mProgressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar);        
		mProgressLayout = getActivity().findViewById(R.id.progress_uploading_layout);
		mProgressAnimation = getActivity().findViewById(R.id.progress_uploading);
		mProgressMessage = (TextView) getActivity().findViewById(R.id.progress_uploading_message);
		mDescEditText = (EditText) v.findViewById(R.id.widget_edit_thing_edittext);
		editThingImagesWidget = (EditThingImagesWidget) v.findViewById(R.id.widget_edit_thing_images);
		v.findViewById(R.id.edit_thing_add_photo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 4000 is matched again in onActivityResult; nothing is launched when
				// the host returns no intent.
				Intent intent = ((BaseActivity)getActivity()).getImageCaptureIntent(4000);
				if(intent != null) {
					startActivityForResult(intent, 4000); 
				}
			}
		});
		v.findViewById(R.id.widget_order_images_upload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Publishing uses the widget's current list, so the order the user arranged
				// becomes the rank order.
				List<EditImageHolder> imageHolders = editThingImagesWidget.getImageHolders();
				publishThing(mThing, imageHolders);
			}
		});
		Bundle extras = getArguments();
		// getArguments must not be null here, and every later step dereferences mThing.
		mThing = extras.getParcelable("com.renvetia.EXTRA_THING");
		if(extras.containsKey("com.renvetia.EXTRA_IS_NEW_THING_COPY")){
			mIsNewCopy = extras.getBoolean("com.renvetia.EXTRA_IS_NEW_THING_COPY");
		}
		// The views are filled only when there is no saved state.
		if(savedInstanceState == null) {
			if(mIsNewCopy) {
				// For a new copy, the passed image is both the feature image and the only entry in
				// the list.
				mImageUri = extras.getParcelable("com.renvetia.EXTRA_IMAGE_FILE_URI");
				editThingImagesWidget.setFeatureImage(mImageUri);
				EditImageHolder editImageHolder = new EditImageHolder();
				editImageHolder.setUri(mImageUri);
				editImageHolders.add(editImageHolder);
				editThingImagesWidget.setImages(editImageHolders);
            } else {
            	// Loads asynchronously; only the holder whose id equals the Thing's main image id
            	// is flagged featured, e.g. ids 5, 7, 9 with main id 7 marks just 7.
            	mRenvetiaClient.getThingImages(mThing, new FutureCallback<List<ImageHolder>>() {
                    @Override
                    public void onCompleted(Exception e, List<ImageHolder> imageHolders) {
                        // An empty list is handled like a failure and shows the error toast.
                        if ((e == null) && (imageHolders != null) && (imageHolders.size() > 0)) {
                            editImageHolders = new ArrayList<EditImageHolder>();
                            for (ImageHolder iter: imageHolders) {
                                EditImageHolder holder = new EditImageHolder(iter);
                                if (holder.getId() == mThing.getImageHolder().getId()) {
                                    holder.setFeatured(true);
                                }
                                editImageHolders.add(holder);
                            }
                            editThingImagesWidget.setImages(editImageHolders);
                        } else {
                            // The callback may arrive after the fragment has left its activity, so
                            // the toast is shown only while one is attached and not finishing.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Toast.makeText(getActivity(), "Error Loading Thing", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                // Runs before the load completes, so the thumbnail appears at once.
                editThingImagesWidget.setFeatureImage(mThing.getThumbnail());
            }
			((TextView)v.findViewById(R.id.edit_thing_name)).setText(mThing.getName());
			((TextView)v.findViewById(R.id.edit_thing_created_by)).setText("Created by "+mUserManager.getUsername());
			// Shows the current time, not a date taken from the Thing.
			long date = System.currentTimeMillis();
			((TextView)v.findViewById(R.id.edit_thing_created_date)).setText(DateUtils.getRelativeTimeSpanString(date));
			if(!mIsNewCopy) {
				mDescEditText.setText(mThing.getDescription());
			}
		}
		return v;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Only the capture request is handled here; other codes fall through to the superclass.
        if (requestCode == 4000) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImageUri = ((BaseActivity)getActivity()).locateImageUri(returnedIntent); 
                EditImageHolder addedImageHolder = new EditImageHolder();
                addedImageHolder.setUri(selectedImageUri);
                // The new image goes first, and the widget receives the list minus anything marked
                // for deletion.
                editImageHolders.add(0, addedImageHolder);
                editThingImagesWidget.setImages(createImageListWithoutDeletedImages());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, returnedIntent);
        }
    }
	
	/**
	 * Only the view and the mark change here; the server delete waits for the publish chain.
	 */
	public void addImageToDelete(EditImageHolder imageHolder) {
        editThingImagesWidget.deleteImageView(imageHolder);
        markedForDeleteList.add(imageHolder);
    }

	/**
	 * Matches holders by drag-and-drop id, e.g. A, B, C with B marked yields A, C.
	 */
	private List<EditImageHolder> createImageListWithoutDeletedImages() {
        List<EditImageHolder> imageHolders = new ArrayList<EditImageHolder>();
        for (EditImageHolder iter: editImageHolders) {
            boolean toBeDeleted = false;
            for (EditImageHolder delImageHolder: markedForDeleteList) {
                if (iter.getDragAndDropId().equals(delImageHolder.getDragAndDropId())) {
                    toBeDeleted = true;
                    break;
                }
            }
            if (!toBeDeleted) {
                imageHolders.add(iter);
            }
        }
        return imageHolders;
    }
	
	private void publishThing(Thing thing, List<EditImageHolder> copyImageList) {
		if(mIsNewCopy) {
			createCopy(thing, copyImageList);
		} else {
			updateThing(copyImageList);
		}
	}
	
	/**
	 * Only holders with an upload URI are sent; with four images, one of them new, the message
	 * reads "Uploading image 1 of 1 images". With none new, the chain goes straight to ranking.
	 */
	private void updateThing(List<EditImageHolder> copyImageList) {
		if(copyImageList.size() > 0) {
			List<EditImageHolder> imagesToUpload = new ArrayList<EditImageHolder>();
            for (EditImageHolder holder : copyImageList) {
                if (holder.getUploadUri() != null) {
                    imagesToUpload.add(holder);
                }
            }
			showProgressBar();
			setProgressMessage(String.format("Uploading image 1 of %d images",imagesToUpload.size()));
			final int startingImagesToUpload = imagesToUpload.size();
			uploadNextImage(mThing, imagesToUpload, startingImagesToUpload);
		} else {
			Toast.makeText(getActivity(), "Add at least one photo.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Works on a copy of the list so removing the head leaves the caller's list intact; the
	 * starting count includes the first image.
	 */
	private void createCopy(final Thing thing, final List<EditImageHolder> imagesToUploadStart){
		if(imagesToUploadStart.size() < 1) {
			Toast.makeText(getActivity(), "Add at least one photo.", Toast.LENGTH_LONG).show();
		} else {
			final List<EditImageHolder> imagesToUpload = new ArrayList<EditImageHolder>(imagesToUploadStart);
			final int startingImagesToUpload = imagesToUploadStart.size();
			showProgressBar();
			setProgressMessage(String.format("Uploading image 1 of %d images",imagesToUpload.size()));
			final EditImageHolder firstImage = imagesToUpload.get(0);
			imagesToUpload.remove(0);
			// uploadMadeOne creates the copy from the first image; its progress drives the bar
			// until the remaining images start.
			mRenvetiaClient.uploadMadeOne(thing, getScaledBitmap(firstImage.getUploadUri()), new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception e, JsonObject jsonObject) {
					// If the first upload fails, there is no copy for the remaining images, so the
					// publish stops there.
					if((e != null) || !jsonObject.has("id")) {
						if (getActivity() != null && !getActivity().isFinishing()) {
							Toast.makeText(getActivity(), "Error creating new Made One!", Toast.LENGTH_LONG).show();
						}
						hideProgressBar();
					} else {
						// The id returned for the new copy is stored on the first image's holder.
						long thingCopyId = jsonObject.get("id").getAsLong();
						firstImage.setId(thingCopyId);
						// Fetches all of the user's copies in one page and keeps the one with the
						// latest added date; the callback's exception is not inspected, and a null
						// list leads to the error toast.
						mRenvetiaClient.getThingCopiesByUser(mUserManager.getUsername(), 1, Integer.MAX_VALUE, new FutureCallback<List<ThingCopy>>() {
							@Override
							public void onCompleted(Exception e, List<ThingCopy> thingCopies) {
								ThingCopy mostRecentThingCopy = null;
								if(thingCopies != null) {
									for(int i = 0; i < thingCopies.size(); i++) {
										if(mostRecentThingCopy == null) {
											mostRecentThingCopy = thingCopies.get(i);
										} else {
											ThingCopy temp = thingCopies.get(i);
											Date created = temp.getAddedDate();
											// The comparison is strict, so on equal dates the
											// earlier entry in the list is kept.
											if(created.after(mostRecentThingCopy.getAddedDate())) {
												mostRecentThingCopy = temp;
											}
										}
									}
								}
								if(mostRecentThingCopy == null) {
									Toast.makeText(getActivity(), "Error uploading your new made. Please try again.", Toast.LENGTH_LONG).show();
									hideProgressBar();
								} else {
									mCreatedThingCopy = mostRecentThingCopy;
									// The copy is passed on as the Thing target, so the remaining
									// images attach to it, e.g. with 3 images the messages read
									// "Uploading 2 of 3", then "3 of 3".
									uploadNextImage(mCreatedThingCopy, imagesToUpload, startingImagesToUpload);
								}
								
							}
						});
					}
				}
			}, new ProgressCallback() {
				
				@Override
				public void onProgress(long uploaded, long amountToUpload) {
					updateProgressBar(uploaded, amountToUpload);
				}
			}, null);
		}
	}

	/**
	 * Pops the head each call; holders without an upload URI are skipped at once, and a failed
	 * upload is only logged before the next one starts, so one failure does not stop publishing.
	 */
	private void uploadNextImage(final Thing thing, final List<EditImageHolder> imagesToUpload, final int startingImagesToUpload) {
		if(imagesToUpload.size() > 0) {
			final EditImageHolder imageHolder = imagesToUpload.get(0);
			imagesToUpload.remove(0);
			if(imageHolder.getUploadUri() == null) {
				uploadNextImage(thing, imagesToUpload, startingImagesToUpload);
			} else {
				mRenvetiaClient.uploadThingImage(thing, getScaledBitmap(imageHolder.getUploadUri()), new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject jsonObject) {
						if((e != null) || !jsonObject.has("id")) {
							Log.e(TAG, "error uploading image");
						} else {
							long imageId = jsonObject.get("id").getAsLong();
							imageHolder.setId(imageId);
						}
						uploadNextImage(thing, imagesToUpload, startingImagesToUpload);	
					}
				}, new ProgressCallback() {
					
					@Override
					public void onProgress(long uploaded, long amountToUpload) {
					    try {
                            // The current number is the starting count minus what is left after
                            // the pop.
                            setProgressMessage(String.format("Uploading %d of %d", (startingImagesToUpload - imagesToUpload.size()), startingImagesToUpload));
                            updateProgressBar(uploaded, amountToUpload);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
					}
				}, null);	
			}
		} else {
		    // Ranks follow the strip's order, as the upload button handed it to publishThing.
		    updateImageRanks(thing, editThingImagesWidget.getImageHolders());
		}
	}
	
	/**
	 * Copies the list so popping during ranking does not change the widget's list.
	 */
	private void updateImageRanks(Thing thing, List<EditImageHolder> imagesToUpdate){
		List<EditImageHolder> images = new ArrayList<EditImageHolder>(imagesToUpdate);
		int imageCount = images.size();
		setProgressMessage("Updating image order");
		updateProgressBar(1, images.size());
		updateRank(thing, images, 1, imageCount);
	}
	
	/**
	 * The rank sent is always rank + 1; starting from 1, images get 2, 3, … up to count + 1, each
	 * with its featured flag.
	 */
	private void updateRank(final Thing thing, final List<EditImageHolder> imagesToUpdate, final int rank, final int totalImages) {
		if(imagesToUpdate.size() > 0) {
			EditImageHolder imageHolder = imagesToUpdate.get(0);
			imagesToUpdate.remove(0);
			final int finalRank = rank + 1;
			mRenvetiaClient.updateThingImage(thing, imageHolder, rank+1, imageHolder.isFeatured(), new FutureCallback<Ok>() {
				
				@Override
				public void onCompleted(Exception e, Ok ok) {
					// Errors are logged and the next image is still ranked, so every image gets a
					// request.
					if(e != null) {
						Log.e(TAG, e.getMessage());
					} else {
						Log.i(TAG, "successfully updated rank for image at index " + finalRank);
					}
					updateProgressBar(finalRank, totalImages);
					updateRank(thing, imagesToUpdate, finalRank, totalImages);
				}
			});
		} else {
			// Deletion starts only after every rank request has returned.
			deleteImages(thing);
		}
	}

	private void deleteImages(Thing thing) {
		// Copies the marks so popping does not empty markedForDeleteList; the bar starts at 0 of
		// the total.
		List<EditImageHolder> imagesLeftToDelete = new ArrayList<EditImageHolder>(markedForDeleteList);
		int totalImagesToDelete = imagesLeftToDelete.size();
		setProgressMessage("Deleting old images");
		updateProgressBar(totalImagesToDelete-imagesLeftToDelete.size(), totalImagesToDelete);
		deleteImage(thing, imagesLeftToDelete, totalImagesToDelete);
	}

	private void deleteImage(final Thing thing, final List<EditImageHolder> imagesLeftToDelete, final int totalImagesToDelete) {
		if(imagesLeftToDelete.size() > 0) {
			final EditImageHolder imageHolder = imagesLeftToDelete.get(0);
			imagesLeftToDelete.remove(0);
			// A positive id means the image exists on the server; otherwise only the local file is
			// removed.
			if(imageHolder.getId() > 0) {
				mRenvetiaClient.deleteThingImage(thing, imageHolder, new FutureCallback<Ok>() {
					@Override
					public void onCompleted(Exception e, Ok ok) {
						if(e != null) {
							Log.e(TAG, e.getMessage());
						} else {
							Log.i(TAG, "successfully deleted image");
						}
						// The local file is removed whether or not the server delete succeeded;
						// any error doing so is ignored.
						if(imageHolder.getUri() != null) {
							try{
								File image = new File(imageHolder.getUri().getPath());
								image.delete();
							} catch (Exception err) {
								//ignore
							}
						}
						updateProgressBar(totalImagesToDelete - imagesLeftToDelete.size(), totalImagesToDelete);
						deleteImage(thing, imagesLeftToDelete, totalImagesToDelete);
					}
				});
			} else {
				if(imageHolder.getUri() != null) {
					try{
						File image = new File(imageHolder.getUri().getPath());
						image.delete();
					} catch (Exception err) {
						//ignore
					}
				}
				deleteImage(thing, imagesLeftToDelete, totalImagesToDelete);
			}
		} else {
			// Once the list is empty, the description step follows.
			updateDescription(thing);
		}
	}

	private void updateDescription(final Thing thing) {
		setProgressMessage("Updating Description");
		// The callback ignores both the exception and the result: it always hides progress,
		// finishes the host and opens the confirmation screen with the Thing or copy the chain
		// worked on.
		mRenvetiaClient.thingUpdate(thing, mDescEditText.getText().toString(), new FutureCallback<JsonObject>() {
			
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				hideProgressBar();
				Intent i = new Intent(getActivity(), PostThingConfirmationActivity.class);
				i.putExtra("com.renvetia.EXTRA_THING", thing);
				
				getActivity().finish();
				startActivity(i);
			}
		});
		// Runs right after the request is sent, without waiting for its callback.
		CropUtil.deleteCropDirectory(getActivity());
	}
	
	/**
	 * Returns null after showing a notification when the file cannot be opened, and that null is
	 * passed on to the upload call.
	 */
	private Bitmap getScaledBitmap(Uri imageUri) {
		try {
			return BitmapUtils.downSampleBitmap(getActivity(), imageUri);
		} catch (FileNotFoundException e) {
			((BaseActivity)getActivity()).showNotification(new Notification(new Exception("Error Image file not found.")));
			e.printStackTrace();
		}
		return null;
	}
	
	private void showProgressBar(){
		mProgressLayout.setVisibility(View.VISIBLE);
		Animation rotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotate);
		mProgressAnimation.startAnimation(rotateAnim);
	}
	
	private void hideProgressBar(){
		mProgressLayout.setVisibility(View.GONE);
	}
	
	private void updateProgressBar(long value, long max) {
	    // Resets the maximum only when it differs, and casts both values to int.
	    if (mProgressBar.getMax() != (int)max) {
	        mProgressBar.setMax((int)max);
	    }
        mProgressBar.setProgress((int)value);
	}
	
	private void setProgressMessage(String message) {
		mProgressMessage.setText(message);
	}

    public void updateCroppedImage(EditImageHolder previousEditImageHolder) {
        editThingImagesWidget.updateCroppedImage(previousEditImageHolder);
    }
}
