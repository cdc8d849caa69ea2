/*
 * Sets the owner's menu field to null when its popup is dismissed, so the toolbar no longer holds
 * that popup.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.support.v7.widget.PopupMenu;

class ToolbarDismissListener implements PopupMenu.OnDismissListener
{
	final ToolbarView owner;

	ToolbarDismissListener(ToolbarView owner)
	{
		this.owner = owner;
	}

	@Override
	public void onDismiss(PopupMenu popup)
	{
		owner.menu = null;
	}
}
