/*
 * Click handler that opens the owning friend profile screen's add menu on each click.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class FriendProfileThirdActionListener implements View.OnClickListener {
    final FriendProfileActivity owner;

    FriendProfileThirdActionListener(FriendProfileActivity act) {
        this.owner = act;
    }

    @Override
    public void onClick(View v) {
        owner.openAddMenu();
    }
}
