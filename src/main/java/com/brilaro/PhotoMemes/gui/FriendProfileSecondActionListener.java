/*
 * Click handler that asks the owning friend profile screen to open its map on each click.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class FriendProfileSecondActionListener implements View.OnClickListener {
    final FriendProfileActivity owner;

    FriendProfileSecondActionListener(FriendProfileActivity act) {
        this.owner = act;
    }

    @Override
    public void onClick(View v) {
        owner.openMap();
    }
}
