/*
 * Click handler that shows the bar's full popup menu (tag, photo or note, copy and move) anchored
 * at extraButton.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

class ButtonExtraListener implements android.view.View.OnClickListener
{
	final DayMenuBar owner;

	ButtonExtraListener(DayMenuBar owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		owner.showFullMenu(owner.extraButton);
	}
}
