/*
 * Forwards touches on the note style bar to the owner's gesture detector.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {
	final NoteStyleView owner;

	GestureTouchListener(NoteStyleView noteStyleView) {
		owner = noteStyleView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false when no detector exists leaves the event to the touched view.
		if (owner.gestureDetector != null) {
			return owner.gestureDetector.onTouchEvent(event);
		}
		return false;
	}
}
