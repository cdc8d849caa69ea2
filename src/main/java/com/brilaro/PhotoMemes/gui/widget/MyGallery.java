/*
 * Extends the gallery so that it reports taps on child items, records where the last touch was
 * released, and turns two-finger pinches into a single scale callback per gesture. setObserver
 * picks the gesture backend: the platform ScaleGestureDetector when the application flag allows it
 * and the SDK level is above 8, otherwise MultiTouchDetector. onTouchEvent feeds every event to
 * that detector before the gallery's own handling. The detector's listener calls back into the
 * observer held by the outer view when the pinch ends.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.util.MultiTouchDetector;

public class MyGallery extends Gallery {

	private GalleryObserver observer = null;
	private ScaleGestureDetector scaleDetector = null;
	private ScaleGestureListener scaleListener = null;
	/**
	 * At most one of scaleDetector and gestureDetector is non-null at a time, as chosen by
	 * setObserver; the matching listener field holds its callbacks.
	 */
	private MultiTouchDetector gestureDetector = null;
	private GestureScaleListener gestureListener = null;
	private boolean scaling = false;
	private int lastTouchX = 0;
	private int lastTouchY = 0;
	
	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyGallery(Context context) {
		super(context);
	}

	public int getLastTouchX() {
		return lastTouchX;
	}

	public int getLastTouchY() {
		return lastTouchY;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = pointToPosition((int) e.getX(), (int) e.getY());
		if (position != INVALID_POSITION && observer != null) {
			// The adapter position is turned into a child index by subtracting the first visible
			// position, so position 12 with first visible position 10 reads child 2.
			View v = getChildAt(position - getFirstVisiblePosition());
			int startX = v.getLeft();
			int startY = v.getTop();
			// The reported x and y are offsets from the tapped child's top-left corner rather than
			// from the gallery.
			observer.onItemTap(v, position, (int) (e.getX() - startX), (int) (e.getY() - startY));
		}
		// Returns true even when nothing was hit or no observer is set, so the tap is always
		// consumed.
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index bits, and ACTION_UP arrives only when the last finger
		// lifts, so this records the final release point.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			// Adding 0.5 before truncating rounds non-negative coordinates to the nearest pixel,
			// so 10.6 becomes 11.
			lastTouchX = (int) (event.getX() + 0.5);
			lastTouchY = (int) (event.getY() + 0.5);
		}
		// Only one detector is fed, and the platform one takes precedence; super always runs
		// afterwards, so scrolling and flinging keep working during pinches.
		if (scaleDetector != null)
			scaleDetector.onTouchEvent(event);
		else if (gestureDetector != null)
			gestureDetector.onTouchEvent(event); 
		return super.onTouchEvent(event);
	}

	public void setObserver(GalleryObserver galleryObserver) {
		observer = galleryObserver;
		if (galleryObserver != null) {
			if (PhotoCalendarApplication.hasGestureSupport && Build.VERSION.SDK_INT > 8) { 
				scaleListener = new ScaleGestureListener();
				// A new detector is built on every non-null call, using the application context.
				scaleDetector = new ScaleGestureDetector(getContext().getApplicationContext(), scaleListener);
			} else {
				gestureListener = new GestureScaleListener();
				gestureDetector = new MultiTouchDetector(getContext().getApplicationContext(), gestureListener);
			}
		} else {
			// Clearing the observer also drops both detectors, so onTouchEvent stops feeding
			// gesture input to either of them.
			scaleListener = null;
			scaleDetector = null;
			gestureListener = null;
			gestureDetector = null;
		}
	}

	final class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private int focusX;
		private int focusY;
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// The focus point is captured once, at the start of the gesture, and is reported
			// unchanged when the gesture ends.
			focusX = (int) detector.getFocusX();
			focusY = (int) detector.getFocusY();			
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (observer != null) { 
				scaling = true;
				// Sends one callback per pinch, at its end, with the detector's scale factor and
				// the focus point taken at the start.
				observer.onScaleChanged(detector.getScaleFactor(), focusX, focusY);
			}
		}
	}
	
	final class GestureScaleListener extends MultiTouchDetector.MultiTouchListener {

		private int focusX;
		private int focusY;
		
		@Override
		public boolean onScaleBegin(MultiTouchDetector detector) {
			return true;
		}

		@Override
		public boolean onScale(MultiTouchDetector detector) {
			// Unlike the platform listener, this one refreshes the focus on every scale step, so
			// onScaleEnd reports the last focus point seen.
			focusX = (int) detector.getFocusX();
			focusY = (int) detector.getFocusY();
			return true;
		}

		@Override
		public void onScaleEnd(MultiTouchDetector detector) {
			if (observer != null) { 
				scaling = true;
				observer.onScaleChanged(detector.getScaleFactor(), focusX, focusY);
			}
		}
	}
	
	public interface GalleryObserver {
		/**
		 * Notify when the user taps a child item
		 * @param tappedView
		 * @param position of item in data model
		 * @param x relative left of the tapped view
		 * @param y relative top of the tapped view
		 */
		public boolean onItemTap(View tappedView, int position, int x, int y);
		
		/**
		 * Notify when the user pinches the gallery view (to resize the item)
		 * @param scaleFactor delta to be applied
		 * @param x left offset when the gesture started
		 * @param y top offset when the gesture started
		 */
		public void onScaleChanged(float scaleFactor, int x, int y);
	}
}
