/*
 * Maps the set-alert and remove-alert popup items to the activity's onSetAlert and onRemoveAlert,
 * returning true for those two ids and false for any other item.
 */
package com.brilaro.PhotoMemes.gui;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.brilaro.PhotoMemes.R;

class SingleDayMenuItemListener implements PopupMenu.OnMenuItemClickListener {

	final SingleDayActivity activity;

	SingleDayMenuItemListener(SingleDayActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.day_change_alert:
			activity.onSetAlert();
			return true;
			
		case R.id.day_change_remove_alert:
			activity.onRemoveAlert();
			return true;
		}

		return false;
	}

}
