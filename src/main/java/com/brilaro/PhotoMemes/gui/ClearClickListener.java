/*
 * Click handler for the chat dialog's clear icon; it empties its dialog's shared input field.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class ClearClickListener implements View.OnClickListener {
    final ChatPopupDialog dialog;

    ClearClickListener(ChatPopupDialog p) {
        this.dialog = p;
    }

    @Override
    public void onClick(View v) {
        dialog.input.setText(null);
    }
}
