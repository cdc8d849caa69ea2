/*
 * Routes a chosen item of the add popup menu to one of four actions on the owning screen, matched
 * by item id; any other id does nothing.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;

class AddMenuItemListener implements PopupMenuWindow.MenuItemSelectListener {
	final PhotoCalendarMain owner;

	AddMenuItemListener(PhotoCalendarMain main) {
		owner = main;
	}

	@Override
	public void onItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_photo:
			owner.openSettings();
			break;

		case R.id.menu_add_camera:
			owner.openMap();
			break;

		case R.id.menu_add_note:
			owner.clearSelection();
			break;

		case R.id.menu_add_audio:
			owner.refreshCalendar();
			break;
		default :
			break;
			
		}
	}
}
