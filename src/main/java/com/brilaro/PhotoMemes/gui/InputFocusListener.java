/*
 * Shows the chat input's clear icon only while the field is focused and holds text; it runs on
 * focus changes alone, so typing into an already focused field does not update it.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class InputFocusListener implements View.OnFocusChangeListener {
    final ChatPopupDialog dialog;

    InputFocusListener(ChatPopupDialog p) {
        this.dialog = p;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
            String txt = dialog.input.getText().toString();
            if(txt != null && txt.length() > 0) {
                dialog.clearButton.setVisibility(View.VISIBLE);
            } else {
                dialog.clearButton.setVisibility(View.INVISIBLE);
            }
        } else {
            dialog.clearButton.setVisibility(View.INVISIBLE);
        }
    }
}
