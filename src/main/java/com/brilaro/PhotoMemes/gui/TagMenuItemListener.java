/*
 * Dispatches swipe menu clicks by item index, matching the order the menu creator adds them: 0
 * edits and 1 deletes the tag at that row, other indexes do nothing, and the result is always
 * false.
 */
package com.brilaro.PhotoMemes.gui;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;

class TagMenuItemListener implements SwipeMenuListView.OnMenuItemClickListener {
  final TagView owner;

  TagMenuItemListener(TagView tagView) {
    this.owner = tagView;
  }
  
  @Override
  public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
    switch(index) {
      case 0:
        owner.editTagAt(position);
        break;
      case 1:
        owner.deleteTagAt(position);
        break;
      default:
        break;
    }
    return false;
  }
}
