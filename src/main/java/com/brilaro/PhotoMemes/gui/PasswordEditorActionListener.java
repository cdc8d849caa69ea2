/*
 * Treats an Enter key-down event (IME_NULL) or a done, go, search, previous or next action as
 * submitting the password. On submit it hides the soft keyboard, then clicks the enter button, and
 * returns true to consume the action. Any other action returns false and is left to the default
 * handling.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class PasswordEditorActionListener implements TextView.OnEditorActionListener {
	final PasswordScreen owner;

	PasswordEditorActionListener(PasswordScreen screen) {
		owner = screen;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if ((actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)
				|| actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_ACTION_PREVIOUS
				|| actionId == EditorInfo.IME_ACTION_NEXT) {
			owner.inputManager.hideSoftInputFromWindow(
					owner.passwordField.getWindowToken(), 0);				
			owner.enterButton.performClick();
			return true;
		}
		return false;
	}
}
