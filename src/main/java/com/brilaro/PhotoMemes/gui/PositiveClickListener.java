/*
 * Click handler that reports a true choice to its confirm dialog through notifyResult.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class PositiveClickListener implements View.OnClickListener {
    final ConfirmDialogFragment owner;

    PositiveClickListener(ConfirmDialogFragment frag) {
        this.owner = frag;
    }

    @Override
    public void onClick(View view) {
        owner.notifyResult(true);
    }
}
