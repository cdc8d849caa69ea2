/*
 * Builds the swipe menu for each tag row with a grey edit item at index 0 and a red delete item at
 * index 1. The menu item listener relies on this order to map index 0 to editing and index 1 to
 * deleting.
 */
package com.brilaro.PhotoMemes.gui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.brilaro.PhotoMemes.util.ScreenLayout;

class TagMenuCreator implements SwipeMenuCreator {
  final TagView owner;

  TagMenuCreator(TagView tagView) {
    this.owner = tagView;
  }
  
  @Override
  public void create(SwipeMenu menu) {
    // Converts 90 density-independent units to pixels, rounded to nearest: with a density factor
    // of 2.0 that is 180.5, cast to 180.
    int size = (int)(ScreenLayout.densityFactor * 90 + 0.5);
    SwipeMenuItem item;

    item = new SwipeMenuItem(owner.context.getApplicationContext());
    item.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
          0xCE)));
    item.setWidth(size);
    item.setIcon(android.R.drawable.ic_menu_edit);
    item.setTitleSize(18);
    item.setTitleColor(Color.WHITE);
    menu.addMenuItem(item);

    item = new SwipeMenuItem(owner.context.getApplicationContext());
    item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
          0x25)));
    item.setWidth(size);
    item.setIcon(android.R.drawable.ic_menu_delete);
    menu.addMenuItem(item);
  }
}
