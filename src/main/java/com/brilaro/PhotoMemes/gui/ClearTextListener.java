/*
 * Empties the editor's name field on click, then refreshes the counter with no text, so it shows
 * the full allowance and hides the clear button.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class ClearTextListener implements View.OnClickListener {

	final CalendarEditFragment.CalendarEditor editor;
	ClearTextListener(CalendarEditFragment.CalendarEditor calendarEditor) {
		editor = calendarEditor;
	}
	
	@Override
	public void onClick(View v) {
		editor.nameInput.setText(null);
		editor.updateNameCounter((String) null);
	}
}
