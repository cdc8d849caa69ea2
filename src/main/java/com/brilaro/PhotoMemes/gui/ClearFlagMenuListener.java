/*
 * Handles item picks from a popup menu for a calendar month activity: the clear-flag item calls
 * the activity's openAddMenu and counts as handled, while any other item returns false.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;

class ClearFlagMenuListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {
    final CalendarMonthActivity activity;

    ClearFlagMenuListener(CalendarMonthActivity activity) {
        this.activity = activity;
    }

    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_clear_flag:
            activity.openAddMenu();
            break;
        default:
            return false;
        }
         
        return true;
    }
}
