/*
 * Turns keyboard actions in the chat input into a send on its ChatPopupDialog.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EditorActionListener implements TextView.OnEditorActionListener {
    final ChatPopupDialog dialog;

    EditorActionListener(ChatPopupDialog p) {
        this.dialog = p;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // A hardware Enter arrives as IME_NULL with a key event. Only the key-down is taken, so
        // one press sends once; the listed IME actions need no such check.
        if((actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN) || // ENTER
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_PREVIOUS) {
            dialog.send();

            // True consumes the action; for anything else false is returned and the editor handles
            // it as usual.
            result = true;
        }
        return result;
    }
}
