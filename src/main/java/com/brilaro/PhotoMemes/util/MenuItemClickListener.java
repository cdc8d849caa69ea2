/*
 * Forwards a tool-button click to the activity as a selection of its menu item with feature id 0,
 * the options panel; disabled items are ignored.
 */
package com.brilaro.PhotoMemes.util;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

class MenuItemClickListener
    implements android.view.View.OnClickListener
{

    public void onClick(View v)
    {
        if (menuItem.isEnabled())
        {
            ((Activity)actionbar.activityRef.get()).onMenuItemSelected(0, menuItem);
        }
    }

    ActionBarCompat actionbar;
    MenuItem menuItem;

    MenuItemClickListener(ActionBarCompat actionbar, MenuItem menuItem)
    {
        this.actionbar = actionbar;
        this.menuItem = menuItem;
    }
}
