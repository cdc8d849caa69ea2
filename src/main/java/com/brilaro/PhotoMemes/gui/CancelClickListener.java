/*
 * Click handler that closes its ChatPopupDialog without sending, through the dialog's cancel path.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final ChatPopupDialog dialog;

    CancelClickListener(ChatPopupDialog p) {
        this.dialog = p;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
