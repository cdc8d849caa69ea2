/*
 * Forwards each finished edit of the password field to its owning screen, which decides whether
 * the clear button shows; the before and during callbacks do nothing.
 */
package com.brilaro.PhotoMemes.gui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows the password screen's clear button while the field holds text.
 */
class PasswordTextWatcher implements TextWatcher {
	final PasswordScreen owner;

	PasswordTextWatcher(PasswordScreen screen) {
		owner = screen;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		owner.updateClearButton();
	}
}
