/*
 * Hides the soft keyboard when the name field reports Done, Next, Go, Search or Previous, or a
 * key-down with no specific action.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class KeyboardDoneListener implements TextView.OnEditorActionListener {
 	final CalendarEditFragment.CalendarEditor editor;
 	KeyboardDoneListener(CalendarEditFragment.CalendarEditor calendarEditor) {
		editor = calendarEditor;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// With action 0, only a non-null key-down event hides the keyboard.
		if ((actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)
				|| actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_NEXT
				|| actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_PREVIOUS) {
			editor.imm.hideSoftInputFromWindow(editor.nameInput.getWindowToken(), 0);
		}
		// Returning true marks every editor action as handled, so the field takes no default step
		// such as moving focus on Next.
		return true;
	}
}
