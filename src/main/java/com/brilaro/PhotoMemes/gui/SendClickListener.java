package com.brilaro.PhotoMemes.gui;

import android.view.View;

/**
 * Click handler for the chat dialog's send button, running the same send path as keyboard actions.
 */
class SendClickListener implements View.OnClickListener {
    final ChatPopupDialog dialog;

    SendClickListener(ChatPopupDialog p) {
        this.dialog = p;
    }

    @Override
    public void onClick(View v) {
        dialog.send();
    }
}
