/*
 * Maps items chosen in the shared-calendar PopupMenuWindow to SharedCalendarBrowser actions. Value
 * 0 blocks, 1 unblocks and 2 accepts. Plain items pass the value to applyValueToCurrent, and the
 * _all variants pass it to applyValueToAll. Unknown ids do nothing, because this callback returns
 * no result.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.model.CalendarInfo;

class SharedMenuListener implements PopupMenuWindow.MenuItemSelectListener {
    final SharedCalendarBrowser owner;
    SharedMenuListener(SharedCalendarBrowser owner){
        this.owner = owner;
    }

    @Override
    public void onItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menu_unshare:
                // Unlike SharedActionListener, this reads the entry from owner.calendars rather
                // than from onDataReady().
                CalendarInfo info = owner.calendars.getEntryAt(owner.position);
                owner.setShareState(info, 0);
                break;
            case R.id.menu_block:
                // Block always opens the map here; shareStatus is not consulted as it is in
                // SharedActionListener.
                owner.openMap();
                break;
            case R.id.menu_block_all:
                this.owner.applyValueToAll(0);
                break;
            case R.id.menu_unblock:
                this.owner.applyValueToCurrent(1);
                break;
            case R.id.menu_unblock_all:
                this.owner.applyValueToAll(1);
                break;
            case R.id.menu_accept:
                this.owner.applyValueToCurrent(2);
                break;
            case R.id.menu_accept_all:
                this.owner.applyValueToAll(2);
                break;
        }
    }
}
