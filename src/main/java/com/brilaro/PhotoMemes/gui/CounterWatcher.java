/*
 * Feeds the note editor's character counter: after every edit the whole current text goes to the
 * activity's updateCounter, while the before and during callbacks do nothing.
 */
package com.brilaro.PhotoMemes.gui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Updates the note editor's remaining-characters counter as the text changes.
 */
class CounterWatcher implements TextWatcher {
	final NoteActivity activity;

	CounterWatcher(NoteActivity noteActivity) {
		activity = noteActivity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		activity.updateCounter(s.toString());
	}
}
