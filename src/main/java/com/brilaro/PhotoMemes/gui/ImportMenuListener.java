/*
 * Routes import popup-menu clicks to the owning SingleCalendarActivity's activityHelper. The album
 * and photo items start the import picker, and the copy and move items start the album chooser.
 * Each call passes the owner's calendarId, calendarName and skinName. An unmatched item id leaves
 * bInvoked false, so the menu treats the click as unhandled.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;

class ImportMenuListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener
{
    final SingleCalendarActivity owner;
    ImportMenuListener(SingleCalendarActivity singleCalendarActivity){
        this.owner = singleCalendarActivity;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem paramMenuItem)
    {
        boolean bInvoked = false;
        switch (paramMenuItem.getItemId())
        {
            case R.id.menu_import_album:
            {
                bInvoked = true;
                // The last argument is the only difference between the two picker calls: the album
                // item passes 0 and the photo item passes 1.
                this.owner.activityHelper.startImportPicker(this.owner.calendarId, this.owner.calendarName, this.owner.skinName, 0);
                break;
            }
            case R.id.menu_import_photo:
            {
                bInvoked = true;
                this.owner.activityHelper.startImportPicker(this.owner.calendarId, this.owner.calendarName, this.owner.skinName, 1);
                break;
            }
            case R.id.menu_import_copy:
            {
                bInvoked = true;
                // The copy item passes 21 and the move item passes 22; the chooser calls differ in
                // nothing else.
                this.owner.activityHelper.startAlbumChooser(this.owner.calendarId, this.owner.calendarName, 21, this.owner.skinName);
                break;
            }
            case R.id.menu_import_move:
            {
                bInvoked = true;
                // This case has no break because it is the last one; a case added after it would
                // receive move clicks by fall-through.
                this.owner.activityHelper.startAlbumChooser(this.owner.calendarId, this.owner.calendarName, 22, this.owner.skinName);
            }
        }
        return bInvoked;
    }
}
