/*
 * Holds a horizontal row of thumbnails and reorders them while one is being dragged. On drag start
 * it finds the child whose tag equals the clip label and swaps it for an empty placeholder in the
 * same slot. On each drag move it shifts the placeholder before or after the child under the
 * pointer, and on drag end it puts the dragged child back where the placeholder sits. Placeholder
 * moves animate through a 150 ms layout transition, while the swaps at start and end switch the
 * transition off.
 */
package com.renvetia.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvetia.R;

public class EditThingScrollViewContainer extends LinearLayout {

	private static final String TAG					= EditThingScrollViewContainer.class.getSimpleName();

	/**
	 * Empty square that stands in for the dragged child during a drag.
	 */
	private View					mPlaceholderView;
	/**
	 * Child removed at drag start and re-added at drag end.
	 */
	private View					mDragView;
	private int 					mRightMargin;
	private LayoutTransition 	mLayoutTransition;

	public EditThingScrollViewContainer(Context context) {
		super(context);
		init();
	}

	public EditThingScrollViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditThingScrollViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		mRightMargin = getResources().getDimensionPixelOffset(R.dimen.edit_thing_iamgeview_right_margin);
		mLayoutTransition = new LayoutTransition();
		mLayoutTransition.setDuration(150);
		// The listener only logs, telling the dragged child apart from the other children.
		mLayoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
			@Override
			public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
				if (view != mDragView) {
					Log.d(TAG, "Start child animation");

				} else {
					Log.d(TAG, "Start dragview animation");
				}
			}
			@Override
			public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
				if (view != mDragView) {
					Log.d(TAG, "End child animation");
				} else {
					Log.d(TAG, "End dragview animation");
				}
			}
		});
		setLayoutTransition(mLayoutTransition);
	}

	private View generatePlaceholderView() {
		View view = new View(getContext());
		// The placeholder is a square whose side is the row's measured height, with the
		// thumbnails' right margin added.
		LayoutParams layoutParams =new LayoutParams(getMeasuredHeight(), getMeasuredHeight());
		layoutParams.setMargins(0, 0, mRightMargin, 0);
		view.setLayoutParams(layoutParams);
		return view;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				Log.i(TAG, "ACTION_DRAG_STARTED");
				// Returns false when no child carries the clip label, which declines the rest of
				// this drag.
				return findDragView(event);
			case DragEvent.ACTION_DRAG_ENTERED:
				Log.i(TAG, "ACTION_DRAG_ENTERED");
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				Log.i(TAG, "ACTION_DRAG_EXITED");
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				Log.i(TAG, "ACTION_DRAG_ENDED");
					// The index is read before the placeholder is removed: with A, P, B it is 1,
					// and once P is gone the dragged view D is added at 1, giving A, D, B.
					int targetIndex = indexOfChild(mPlaceholderView);
					// The transition is off so the swap is instant, and D is made visible only
					// after the transition is back, so the row can animate its appearance.
					setLayoutTransition(null);
					removeView(mPlaceholderView);
					addView(mDragView, targetIndex);
					mDragView.setVisibility(View.INVISIBLE);
					setLayoutTransition(mLayoutTransition);
					mDragView.setVisibility(View.VISIBLE);
				break;
			case DragEvent.ACTION_DROP:
				Log.i(TAG, "ACTION_DROP");
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				animateChildren(event);
				// Returning true keeps location events coming.
				return true;
		}
		return super.onDragEvent(event);
	}

	private void animateChildren(DragEvent event) {
		float dragViewX = event.getX();
		View currentView;
		for (int i = 0; i < getChildCount(); i++) {
			currentView = getChildAt(i);
			// Example: with children A and B and the pointer on A's left half, the placeholder
			// goes to index 0; getChildAt(-1) returns null, so the first child needs no special
			// case.
			if (!currentView.equals(mPlaceholderView)) {
				if (dragViewX > currentView.getLeft() && dragViewX < currentView.getRight()) {
					if (dragViewX > currentView.getLeft() && (dragViewX < (currentView.getLeft() + (currentView.getWidth() / 2)))) {
						// Skipped when the placeholder already sits on the needed side, so moving
						// within one half does not rebuild it.
						if (getChildAt(i - 1) != mPlaceholderView) {
							try {
								removeView(mPlaceholderView);
								// A fresh placeholder is built each time, sized from the current
								// row height.
								mPlaceholderView = generatePlaceholderView();
								addView(mPlaceholderView, indexOfChild(currentView));
							} catch (IllegalStateException err) {
								Log.e(TAG, err.getMessage());
							}
							break;
						}
					} else if ((dragViewX < currentView.getRight()) && (dragViewX > (currentView.getLeft() + (currentView.getWidth() / 2)))) {
						if (getChildAt(i + 1) != mPlaceholderView) {
							try {
								removeView(mPlaceholderView);
								mPlaceholderView = generatePlaceholderView();
								// The child's index is read after the removal, which may have
								// shifted it. For example, A, P, B with the pointer on B's right
								// half gives A, B, P.
								addView(mPlaceholderView, indexOfChild(currentView) + 1);
							} catch (IllegalStateException err) {
								Log.e(TAG, err.getMessage());
							}
							break;
						}
					}
					// Only the first child under the pointer is handled.
					break;
				}
			}
		}
	}

	private boolean findDragView(DragEvent event) {
		for (int i = 0; i < getChildCount(); i++) {
			View dragView = getChildAt(i);
			if (dragView.getTag().toString().equals(
					event.getClipDescription().getLabel().toString())) {
				mDragView = dragView;
				// The placeholder is added at i before the drag view is removed, so it lands on
				// the drag view's old index, and with the transition off the row does not jump at
				// drag start.
				setLayoutTransition(null);
				mPlaceholderView = generatePlaceholderView();
				addView(mPlaceholderView, i);
				removeView(mDragView);
				setLayoutTransition(mLayoutTransition);
				return true;
			}
		}
		return false;
	}

}
