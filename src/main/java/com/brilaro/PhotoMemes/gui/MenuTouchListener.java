/*
 * Forwards every touch on the settings menu view to that menu's gesture detector, and reports the
 * event as consumed only when the detector handles it.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MotionEvent;
import android.view.View;

class MenuTouchListener implements View.OnTouchListener {

	final SettingsMenuView menu;
	
	MenuTouchListener(SettingsMenuView menu) {
		this.menu = menu;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return menu.gestureDetector != null
				&& menu.gestureDetector.onTouchEvent(event);
	}

}
