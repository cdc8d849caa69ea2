/*
 * Flips the bar's mode between 0 and 1. Entering 1 clears the host's selection, returning to 0
 * refreshes the calendar, and either way updateIcons redraws the bar.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

class Button6ToggleListener implements android.view.View.OnClickListener
{
	final DayMenuBar owner;

	Button6ToggleListener(DayMenuBar owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		if (owner.mode == 0)
		{
			owner.mode = 1;
			owner.observer.get().clearSelection();
		}
		else
		{
			owner.mode = 0;
			owner.observer.get().refreshCalendar();
		}
		owner.updateIcons();
	}
}
