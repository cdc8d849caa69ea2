/*
 * Forwards popup item clicks to the owner's handleMenuItem, whose boolean result tells the popup
 * whether the click was consumed.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

class ToolbarMenuItemListener implements PopupMenu.OnMenuItemClickListener
{
	final ToolbarView owner;

	ToolbarMenuItemListener(ToolbarView owner)
	{
		this.owner = owner;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		return owner.handleMenuItem(item);
	}
}
