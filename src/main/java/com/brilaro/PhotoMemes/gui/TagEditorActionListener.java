/*
 * Handles the keyboard action key on the tag input by hiding the soft keyboard, then either saving
 * the tag being renamed (editingTag set) or adding the typed text as a new tag.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class TagEditorActionListener implements TextView.OnEditorActionListener {
  final TagView owner;

  TagEditorActionListener(TagView owner) {
    this.owner = owner;
  }

  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;

    // A raw enter key (IME_NULL) counts only on its key-down event, so its key-up falls through
    // and returns false; each listed IME action submits directly.
    if ((actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)
        || actionId == EditorInfo.IME_ACTION_DONE
        || actionId == EditorInfo.IME_ACTION_NEXT
        || actionId == EditorInfo.IME_ACTION_SEARCH
        || actionId == EditorInfo.IME_ACTION_PREVIOUS
        || actionId == EditorInfo.IME_ACTION_GO) {
      owner.inputMethod.hideSoftInputFromWindow(owner.tagInput.getWindowToken(), 0);
      if (owner.editingTag != null) {
        owner.saveEditedTag();
      } else {
        owner.submitNewTag();
      }
      handled = true;
    }

    return handled;
  }
}
