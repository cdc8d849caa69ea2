package com.brilaro.PhotoMemes.gui;

import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;

class AddMenuItemListener implements MenuPopup.MenuItemSelectListener {
	final PhotoCalendarMain owner;

	AddMenuItemListener(PhotoCalendarMain main) {
		owner = main;
	}

	@Override
	public void onItemSelected(MenuItem item) {
		// Unknown item ids are ignored.
		switch (item.getItemId()) {
		case R.id.menu_add_photo:
			owner.addFromPhotos();
			break;

		case R.id.menu_add_camera:
			owner.addFromCamera();
			break;

		case R.id.menu_add_note:
			owner.addNewNote();
			break;

		case R.id.menu_add_audio:
			owner.addNewAudio();
			break;
		default :
			break;
			
		}
	}
}
