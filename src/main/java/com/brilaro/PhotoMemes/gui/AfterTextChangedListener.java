/*
 * Forwards each edit of the calendar name field to CalendarEditor.updateNameCounter. The
 * before-change and on-change callbacks are left empty.
 */
package com.brilaro.PhotoMemes.gui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Refreshes the calendar editor's name counter after each change of the name.
 */
class AfterTextChangedListener implements TextWatcher {

	final CalendarEditFragment.CalendarEditor editor;

	AfterTextChangedListener(CalendarEditFragment.CalendarEditor calendarEditor) {
		editor = calendarEditor;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Passes the whole current text rather than the changed range, so the counter is worked
		// out again from the full name on every edit.
		editor.updateNameCounter(s.toString());
	}
}
