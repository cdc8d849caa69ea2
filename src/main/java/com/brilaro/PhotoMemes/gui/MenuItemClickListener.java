/*
 * Turns a tap on a row of the popup's list into a menu selection: it looks up the MenuItem at that
 * row, closes the window and notifies the select listener.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

class MenuItemClickListener implements AdapterView.OnItemClickListener
{
	final PopupMenuWindow owner;

	MenuItemClickListener(PopupMenuWindow owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		MenuItem item = (MenuItem)owner.adapter.getItem(position);
		// Closing the window first means the listener may open a new menu without this one still
		// showing.
		owner.popupWindow.dismiss();
		owner.selectListener.onItemSelected(item);
		// Cleared so that this selection reaches the listener only once.
		owner.selectListener = null;
	}

} // end class MenuItemClickListener
