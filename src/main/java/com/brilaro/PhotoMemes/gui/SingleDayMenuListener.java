/*
 * Maps each PopupMenuWindow item id to an activity call. menu_add_camera calls openPhotoPicker,
 * menu_add_note calls addPhoto, menu_add_audio calls addNote, and menu_add_photo calls
 * closeMenuAndOpenPicker; other ids do nothing.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;

class SingleDayMenuListener implements PopupMenuWindow.MenuItemSelectListener {

	final SingleDayActivity activity;
	
	SingleDayMenuListener(SingleDayActivity activity) {
		this.activity = activity;	
	}

    @Override
	public void onItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.menu_add_camera:
    		activity.openPhotoPicker();
    		break;
    		
    	case R.id.menu_add_note:
    		activity.addPhoto();
    		break;
    		
    	case R.id.menu_add_audio:
    		activity.addNote();
    		break;
    		
    	case R.id.menu_add_photo:
    		activity.closeMenuAndOpenPicker();
    		break;
    	}
	}
    
}
