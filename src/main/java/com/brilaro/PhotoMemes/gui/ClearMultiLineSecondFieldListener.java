/*
 * Click handler that empties the owning multi-line edit screen's confirmation input field by
 * setting its text to null.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class ClearMultiLineSecondFieldListener implements View.OnClickListener {
    final EditMultipleLineActivity owner;

    ClearMultiLineSecondFieldListener(EditMultipleLineActivity act) {
        this.owner = act;
    }

    @Override
    public void onClick(View v) {
        owner.confirmInputField.setText(null);
    }
}
