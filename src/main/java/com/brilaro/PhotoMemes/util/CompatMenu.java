/*
 * Adds nothing to MenuBuilder; the class and its constructor are package-private, so only code in
 * this package can create one.
 */
package com.brilaro.PhotoMemes.util;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;

/**
 * The menu that ActionBarCompat asks the activity to fill (onCreatePanelMenu) before it makes a
 * bar button of each item. The support library's menu holds the items, icons and states.
 */
class CompatMenu extends MenuBuilder
{
    CompatMenu(Context context)
    {
        super(context);
    }
}
