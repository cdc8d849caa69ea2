/*
 * Handles share-action menu clicks for the entry at the owner's current position, read from
 * owner.onDataReady(). Unshare sets share state 0. Block either opens the map or applies value 0.
 * Unblock applies 1 and accept applies 2 to the current entry. Only unrecognised items return
 * false.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.CalendarInfo;

class SharedActionListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {
    final SharedCalendarBrowser owner;
    SharedActionListener(SharedCalendarBrowser owner){
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean bInvoked = true;
        // The entry is looked up before the switch, so the lookup also runs for items that end up
        // unhandled.
        CalendarInfo calendarInfo = owner.onDataReady().getEntryAt(this.owner.position);
        switch (item.getItemId())
        {
            case R.id.menu_unshare:
                this.owner.setShareState(calendarInfo, 0);
                break;
                
            case R.id.menu_block:
                // Block opens the map only when neither 0x200 nor 0x100 is set in shareStatus. For
                // example, a shareStatus of 0x100 skips the map and applies 0 directly.
                if ((calendarInfo.shareStatus & 0x200) <= 0 && (calendarInfo.shareStatus & 0x100) <= 0)
                {
                    this.owner.openMap();
                    break;
                }
                this.owner.applyValueToCurrent(0);
                break;
                
            case R.id.menu_unblock:
                this.owner.applyValueToCurrent(1);
                break;
            case R.id.menu_accept:
                this.owner.applyValueToCurrent(2);
                break;
                
            default:
                bInvoked = false;
                break;
        }

        return bInvoked;
    }
}
