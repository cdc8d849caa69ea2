/*
 * Feeds touches to a pinch detector and a tap-and-drag detector and turns them into zoomTo and
 * panBy calls on the base view, which clamps and recentres the image. Single taps go only to the
 * SingleTapListener, and touch handling can be switched off entirely.
 */
package com.brilaro.PhotoMemes.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The zoomable image of the photo viewer: pinch to zoom, double tap to zoom in or back out, drag
 * to move a zoomed image; a single tap is handed to the listener.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	static final float DOUBLE_TAP_ZOOM = 2.0f;

	public interface SingleTapListener {
		void onSingleTap();
	}

	/**
	 * Taps, double taps and drags.
	 */
	private static class GestureListener extends GestureDetector.SimpleOnGestureListener {
		final ImageViewTouch view;

		GestureListener(ImageViewTouch view) {
			this.view = view;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (view.singleTapListener != null) {
				view.singleTapListener.onSingleTap();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Toggles the zoom: any zoom above 1 returns to 1, otherwise it zooms to 2 around the
			// tapped point.
			view.zoomTo(view.getScale() > 1.0f ? 1.0f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (view.getScale() > 1.0f) {
				// The distances are the old position minus the new, so they are negated to move
				// the image with the finger. At scale 1, drags are ignored.
				view.panBy(-distanceX, -distanceY);
			}
			return true;
		}
	}

	/**
	 * Pinch zoom around the fingers' focus.
	 */
	private static class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		final ImageViewTouch view;

		ScaleListener(ImageViewTouch view) {
			this.view = view;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Multiplies the current zoom by this step's factor; zoomTo clamps the result to the
			// range 1 to 4.
			view.zoomTo(view.getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}
	}

	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	SingleTapListener singleTapListener;
	private boolean touchEnabled = true;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureListener(this));
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
	}

	public void setSingleTapListener(SingleTapListener listener) {
		singleTapListener = listener;
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While touch is disabled the events are not consumed, so they reach the parent.
		if (!touchEnabled) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		// Taps and drags are skipped while a pinch is in progress, so two fingers neither pan nor
		// count as taps.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Every event is consumed while touch is enabled.
		return true;
	}
}
