/*
 * Click handler that reports a false choice to its confirm dialog through notifyResult.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class NegativeClickListener implements View.OnClickListener {
    final ConfirmDialogFragment owner;

    NegativeClickListener(ConfirmDialogFragment frag) {
        this.owner = frag;
    }

    @Override
    public void onClick(View view) {
        owner.notifyResult(false);
    }
}
