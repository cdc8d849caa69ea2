/*
 * Clicking the clear icon empties the password field and hides the icon.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class PasswordClearListener implements View.OnClickListener {
	final PasswordScreen owner;

	PasswordClearListener(PasswordScreen screen) {
		owner = screen;
	}

	@Override
	public void onClick(View v) {
		owner.passwordField.setText(null);
		owner.clearButton.setVisibility(View.INVISIBLE);
	}
}
