/*
 * Click handler that forwards a tap to the owning bar's host by calling openAddMenu.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

class Button1Listener implements android.view.View.OnClickListener
{
	final DayMenuBar owner;

	Button1Listener(DayMenuBar owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		owner.observer.get().openAddMenu();
	}
}
