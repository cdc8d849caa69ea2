/*
 * Handles a click by clearing the selection held by the album picker activity.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class AlbumPickerButtonListener implements View.OnClickListener {
	final AlbumPickerActivity activity;
	AlbumPickerButtonListener(AlbumPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.clearSelection();
	}
}
