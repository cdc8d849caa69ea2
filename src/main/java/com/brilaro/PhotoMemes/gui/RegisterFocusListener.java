/*
 * Click handler that moves keyboard focus from a tapped container on RegisterActivity into the
 * text field inside it.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class RegisterFocusListener implements View.OnClickListener {
	final RegisterActivity activity;
	RegisterFocusListener(RegisterActivity activity) {
		super();
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		// Compares by identity, so clicks on any other view are ignored.
		if (v == activity.usernameContainer) {
			activity.usernameField.requestFocus();
		} else if (v == activity.passwordContainer)
			activity.passwordField.requestFocus();
	}
}
