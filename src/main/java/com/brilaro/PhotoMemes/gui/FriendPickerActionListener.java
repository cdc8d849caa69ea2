/*
 * Click handler for the friend picker that opens the owning activity's add menu on every click.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class FriendPickerActionListener implements View.OnClickListener {
    final FriendPickerActivity owner;

    FriendPickerActionListener(FriendPickerActivity frag) {
        this.owner = frag;
    }

    @Override
    public void onClick(View v) {
        owner.openAddMenu();
    }
}
