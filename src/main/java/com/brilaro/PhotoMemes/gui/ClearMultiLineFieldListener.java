/*
 * Click handler that empties the owning multi-line edit screen's first input field by passing null
 * to setText.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class ClearMultiLineFieldListener implements View.OnClickListener {
    final EditMultipleLineActivity owner;

    ClearMultiLineFieldListener(EditMultipleLineActivity act) {
        this.owner = act;
    }

    @Override
    public void onClick(View v) {
        owner.inputField.setText(null);
    }
}
