/*
 * Click handler that asks the owning friend profile screen to show its shared calendars on each
 * click.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class FriendProfileFirstActionListener implements View.OnClickListener {
    final FriendProfileActivity owner;

    FriendProfileFirstActionListener(FriendProfileActivity act) {
        this.owner = act;
    }

    @Override
    public void onClick(View v) {
        owner.showSharedCalendars();
    }
}
