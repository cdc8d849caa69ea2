/*
 * Click handler for the third button. When showRestore or showEdit is set, it opens the full day
 * popup anchored at thirdButton; otherwise it opens the minimal time, date and alert popup.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

class Button3Listener implements android.view.View.OnClickListener
{
	final DayMenuBar owner;

	Button3Listener(DayMenuBar owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		if (owner.showRestore)
		{
			owner.showDayMenu(owner.thirdButton);
		}
		else if (owner.showEdit)
		{
			owner.showDayMenu(owner.thirdButton);
		}
		else
		{
			owner.showMinimalMenu(owner.thirdButton);
		}
	}
}
