/*
 * Runs each touch event on a month page through a GestureDetector and turns its down,
 * single-tap-up and long-press callbacks into observer calls that carry the touch position,
 * truncated to whole pixels. A lifted finger is reported separately on every ACTION_UP, whether or
 * not a gesture was recognized.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports presses, taps and holds on a month page to its observer, with the touched position. The
 * events still reach the page's view, so its own dragging goes on as before.
 */
class DayTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	interface DayTouchObserver {
		boolean onTouchDay(int xPos, int yPos);

		boolean onDayPressed(int xPos, int yPos);

		boolean onDayHold(int xPos, int yPos);

		void onTouchReleased();
	}

	private final DayTouchObserver observer;
	private final GestureDetector detector;

	DayTouchListener(Context context, DayTouchObserver observer) {
		this.observer = observer;
		this.detector = new GestureDetector(context, this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector sees every event, the up included, before the release is reported, so on a
		// tap onTouchDay always runs before onTouchReleased.
		this.detector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			this.observer.onTouchReleased();
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		this.observer.onDayPressed((int) e.getX(), (int) e.getY());
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return this.observer.onTouchDay((int) e.getX(), (int) e.getY());
	}

	@Override
	public void onLongPress(MotionEvent e) {
		this.observer.onDayHold((int) e.getX(), (int) e.getY());
	}
}
