/*
 * Handles the friend request list's popup menu: one item accepts all requests, another declines
 * them, and the return value tells whether the item was handled.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;

class FriendRequestMenuListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {
    final FriendRequestListActivity owner;

    FriendRequestMenuListener(FriendRequestListActivity act) {
        this.owner = act;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_accept_all:
                owner.acceptRequests();
                break;
            case R.id.menu_block_all:
                owner.declineRequests();
                break;
            // Unrecognised items return false, leaving them for other handlers.
            default:
                retVal = false;
        }
        return retVal;
    }
}
