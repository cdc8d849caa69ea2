/*
 * Turns add-menu choices into SingleCalendarActivity calls that add a note, pick a photo, capture
 * a camera photo or record audio for the owner's selectedDay. Every call passes -1 as its second
 * argument. Unrecognised item ids are ignored.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;

class SingleMenuListener implements PopupMenuWindow.MenuItemSelectListener {
    final SingleCalendarActivity owner;
    
    SingleMenuListener(SingleCalendarActivity owner){
        this.owner = owner;
    }

    @Override
    public void onItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_note:
                this.owner.addNoteEntry(this.owner.selectedDay, -1);
                break;
            case R.id.menu_add_photo:
                this.owner.addPhoto(this.owner.selectedDay, -1);
                break;
            case R.id.menu_add_camera:
                this.owner.capturePhoto(this.owner.selectedDay, -1);
                break;
            case R.id.menu_add_audio:
                this.owner.recordAudio(this.owner.selectedDay, -1);
                break;
        }
    }
}
