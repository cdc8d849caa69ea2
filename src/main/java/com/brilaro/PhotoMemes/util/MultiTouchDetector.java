/*
 * onTouchEvent must receive every event of the touch stream. Each call works out the focus and
 * span from the fingers that are still down, then ends, begins or steps the pinch. The getters
 * return the values from the latest call, so a listener reads them inside its callbacks.
 */
package com.brilaro.PhotoMemes.util;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Two-finger pinch detector for devices where the platform ScaleGestureDetector is not used. It
 * reports the start, each step and the end of a pinch to its MultiTouchListener. The scale factor
 * is the current finger span over the span at the last step the listener accepted.
 */
public class MultiTouchDetector {

	/**
	 * Callbacks of one pinch. A listener that returns false from onScaleBegin gets no further calls
	 * for that pinch; one that returns false from onScale keeps the factor growing from the last
	 * accepted span.
	 */
	public static class MultiTouchListener {
		public boolean onScaleBegin(MultiTouchDetector detector) {
			return true;
		}

		public boolean onScale(MultiTouchDetector detector) {
			return false;
		}

		public void onScaleEnd(MultiTouchDetector detector) {
		}
	}

	private final MultiTouchListener listener;
	private boolean inProgress = false;
	private float focusX;
	private float focusY;
	private float currentSpan;
	private float previousSpan;

	public MultiTouchDetector(Context context, MultiTouchListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// A lifted finger still appears in its ACTION_POINTER_UP event and is left out here.
		int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int count = 0;
		float sumX = 0;
		float sumY = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skipIndex) {
				sumX += event.getX(i);
				sumY += event.getY(i);
				count++;
			}
		}
		// Fewer than two fingers, the last finger lifting or a cancel ends any pinch. It also
		// returns before the focus is computed, so count is never 0 in the divisions below.
		boolean ending = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || count < 2;
		// A finger going down or up also ends the current pinch, and the code below starts a new
		// one with the new set of fingers. This keeps the factor from jumping when the span
		// changes with the finger count.
		if (ending || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			if (inProgress) {
				listener.onScaleEnd(this);
				inProgress = false;
			}
			if (ending) {
				return true;
			}
		}
		focusX = sumX / count;
		focusY = sumY / count;
		float deviationX = 0;
		float deviationY = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skipIndex) {
				deviationX += Math.abs(event.getX(i) - focusX);
				deviationY += Math.abs(event.getY(i) - focusY);
			}
		}
		// Twice the mean distance from the focus: the distance between the fingers for two.
		currentSpan = (float) Math.hypot(deviationX * 2 / count, deviationY * 2 / count);
		if (!inProgress) {
			// A new pinch starts with equal spans, so its first factor is 1.
			previousSpan = currentSpan;
			inProgress = listener.onScaleBegin(this);
		} else if (action == MotionEvent.ACTION_MOVE && listener.onScale(this)) {
			previousSpan = currentSpan;
		}
		return true;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public float getScaleFactor() {
		// A zero starting span gives 1 instead of a division by zero; spans of 50 and then 100
		// give a factor of 2.
		return previousSpan > 0 ? currentSpan / previousSpan : 1.0f;
	}

	public float getFocusX() {
		return focusX;
	}

	public float getFocusY() {
		return focusY;
	}
}
