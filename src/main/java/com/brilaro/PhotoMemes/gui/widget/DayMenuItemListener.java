/*
 * Routes clicks on DayMenuBar's popup items to the matching host method through the bar's
 * observer. One instance is shared by every popup the bar creates.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;

class DayMenuItemListener implements PopupMenu.OnMenuItemClickListener
{

	final DayMenuBar owner;

	DayMenuItemListener(DayMenuBar owner)
	{
		this.owner = owner;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// The cases cover every id that the bar's three popup builders add. Each listed id
		// triggers one host call and returns true, marking the click handled; any other id returns
		// false and calls nothing.
		switch (item.getItemId())
		{
		case R.id.day_change_tag:
			owner.observer.get().onTag();
			return true;
		case R.id.day_change_photo:
			owner.observer.get().onEditPhoto();
			return true;
		case R.id.day_change_restore_photo:
			owner.observer.get().onRestorePhoto();
			return true;
		case R.id.day_change_note:
			owner.observer.get().onEditNote();
			return true;
		case R.id.day_change_note_layout:
			owner.observer.get().onEditNoteLayout();
			return true;
		case R.id.day_change_date:
			owner.observer.get().onDate();
			return true;
		case R.id.day_change_alert:
			owner.observer.get().onSetAlert();
			return true;
		case R.id.day_change_remove_alert:
			owner.observer.get().onRemoveAlert();
			return true;
		case R.id.day_change_time:
			owner.observer.get().onTime();
			return true;
		case R.id.day_change_export:
			owner.observer.get().onExport();
			return true;
		case R.id.day_change_copy:
			owner.observer.get().onCopy();
			return true;
		case R.id.day_change_move:
			owner.observer.get().onMove();
			return true;
		case R.id.day_delete_from_album:
			owner.observer.get().onDeleteFromAlbum();
			return true;
		}
		return false;
	}
}
