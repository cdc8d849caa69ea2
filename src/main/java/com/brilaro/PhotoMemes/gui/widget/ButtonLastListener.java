/*
 * Click handler that shows the bar's full popup menu (tag, photo or note, copy and move) anchored
 * at lastButton.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

class ButtonLastListener implements android.view.View.OnClickListener
{
	final DayMenuBar owner;

	ButtonLastListener(DayMenuBar owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		owner.showFullMenu(owner.lastButton);
	}
}
