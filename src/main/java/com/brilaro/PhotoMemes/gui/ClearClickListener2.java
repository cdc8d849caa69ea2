/*
 * Click handler that empties the owning tag view's text input by setting its text to null.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class ClearClickListener2 implements View.OnClickListener {
  final TagView owner;

  ClearClickListener2(TagView tagView) {
    this.owner = tagView;
  }
  
  @Override
  public void onClick(View v) {
    owner.tagInput.setText(null);
  }
}
