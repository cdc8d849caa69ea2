/*
 * Refills the note style bar when a toggle button becomes checked: the style button shows
 * backgrounds, and any other button shows colors.
 */
package com.brilaro.PhotoMemes.gui;

import android.widget.CompoundButton;

import com.brilaro.PhotoMemes.R;

class StyleToggleListener implements CompoundButton.OnCheckedChangeListener {
	final NoteStyleView owner;

	StyleToggleListener(NoteStyleView noteStyleView) {
		owner = noteStyleView;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean selected) {
		// Unchecked events are ignored, so switching tabs triggers only one fill.
		if (selected) {
			if (button.getId() == R.id.button_style) {
				owner.fillStyleBar(0);
			} else {
				owner.fillColorBar(1);
			}
		}
	}
}
