/*
 * Click handler whose action depends on the toolbar's mode. Mode 0 plays a sound and opens the add
 * popup; any other mode asks the observer to open the map.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.Gravity;
import android.view.View;

import com.brilaro.PhotoMemes.util.SoundPlayer;

class ToolbarModeClickListener implements View.OnClickListener {
   final ToolbarView toolbar;
   ToolbarModeClickListener(ToolbarView bar) {
      this.toolbar = bar;
   }

   @Override
   public void onClick(View v) {
      if (toolbar.mode == 0) {
         SoundPlayer.getInstance().playSound(7);
         // The popup is anchored to button4 with top gravity, whichever view was clicked.
         toolbar.showAddPopup(toolbar.button4, Gravity.TOP);
      } else {
         toolbar.observer.get().openMap();
      }
   }
}
