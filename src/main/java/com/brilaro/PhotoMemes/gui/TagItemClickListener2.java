/*
 * Passes a tap on a tag list row to the owner, which moves that tag between the selected and
 * suggested lists.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.widget.AdapterView;

class TagItemClickListener2 implements AdapterView.OnItemClickListener {
  final TagView owner;

  TagItemClickListener2(TagView owner) {
    this.owner = owner;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
    owner.toggleTagAt(position);
  }
}
