/*
 * Opens a friend request's profile when its list row is tapped, reading the user at that position
 * from the owner's adapter.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.widget.AdapterView;

import com.brilaro.PhotoMemes.model.ApusUser;

class FriendRequestItemClickListener implements AdapterView.OnItemClickListener {
    final FriendRequestListActivity owner;

    FriendRequestItemClickListener(FriendRequestListActivity act) {
        this.owner = act;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item at that position must be an ApusUser, or the cast throws ClassCastException.
        ApusUser user = (ApusUser) owner.adapter.getItem(position);
        owner.openProfile(user);
    }
}
