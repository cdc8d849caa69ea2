/*
 * Shows the clear button only while the tag input has focus; INVISIBLE keeps its layout space, so
 * the row does not shift.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class TagFocusListener implements View.OnFocusChangeListener {
  final TagView owner;

  TagFocusListener(TagView owner) {
    this.owner = owner;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      owner.clearButton.setVisibility(View.VISIBLE);
    } else {
      owner.clearButton.setVisibility(View.INVISIBLE);
    }
  }
}
