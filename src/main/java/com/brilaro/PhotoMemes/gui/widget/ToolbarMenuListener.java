/*
 * Maps selections from a PopupMenuWindow to calls on the owning toolbar's observer, one host call
 * per known item id.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.gui.PopupMenuWindow;
import com.brilaro.PhotoMemes.util.SoundPlayer;

class ToolbarMenuListener implements PopupMenuWindow.MenuItemSelectListener
{
	final ToolbarView owner;

	ToolbarMenuListener(ToolbarView owner)
	{
		this.owner = owner;
	}

	@Override
	public void onItemSelected(MenuItem item)
	{
		// Ids not listed fall through without any call. Only the calendar item plays a sound (11)
		// before calling the host.
		switch (item.getItemId())
		{
		case R.id.menu_add_camera:
			owner.observer.get().openMap();
			break;
		case R.id.menu_add_note:
			owner.observer.get().clearSelection();
			break;
		case R.id.menu_add_audio:
			owner.observer.get().refreshCalendar();
			break;
		case R.id.menu_add_photo:
			owner.observer.get().openSettings();
			break;
		case R.id.menu_add_calendar:
			SoundPlayer.getInstance().playSound(11);
			owner.observer.get().openAddMenu();
			break;
		}
	}
}
