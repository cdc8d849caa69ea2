/*
 * On a click, gets the owner's observer and asks it to refresh the calendar. The clicked view is
 * not used.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

/**
 * Button 2 (the microphone) adds an audio note, as the add menu's audio item does.
 */
class ToolbarButton2Listener implements View.OnClickListener
{
	final ToolbarView owner;

	ToolbarButton2Listener(ToolbarView owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		owner.observer.get().refreshCalendar();
	}
}
