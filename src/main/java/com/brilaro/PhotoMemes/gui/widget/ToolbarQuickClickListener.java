/*
 * Click handler that asks the toolbar's current observer to clear its selection, whichever view
 * was clicked.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

class ToolbarQuickClickListener implements View.OnClickListener {
   final ToolbarView toolbar;
   ToolbarQuickClickListener(ToolbarView bar) {
      this.toolbar = bar;
   }

   @Override
   public void onClick(View v) {
      ToolbarView.ToolbarListener obs = toolbar.observer.get();
      obs.clearSelection();
   }
}
