/*
 * Click handler that empties the single input field of the owning one-field edit screen on each
 * click.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class ClearOneFieldListener implements View.OnClickListener {
    final EditOneFieldActivity owner;

    ClearOneFieldListener(EditOneFieldActivity act) {
        this.owner = act;
    }

    @Override
    public void onClick(View v) {
        owner.inputField.setText(null);
    }
}
