/*
 * Hides the soft keyboard when Enter goes down in the name field and consumes that event; every
 * other key, and the Enter key-up, are passed on by returning false.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.KeyEvent;
import android.view.View;

class HideKeyboardKeyListener implements View.OnKeyListener {
 	final CalendarEditFragment.CalendarEditor editor;
	HideKeyboardKeyListener(CalendarEditFragment.CalendarEditor calendarEditor) {
		editor = calendarEditor;
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			editor. imm.hideSoftInputFromWindow(editor.nameInput.getWindowToken(), 0);
			return true;
		}
		return false;
	}
}
