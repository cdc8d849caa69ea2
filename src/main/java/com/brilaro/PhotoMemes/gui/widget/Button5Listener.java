/*
 * Click handler that calls openMap on the owning bar's host through its weak observer reference.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

class Button5Listener implements android.view.View.OnClickListener
{
	final DayMenuBar owner;

	Button5Listener(DayMenuBar owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		owner.observer.get().openMap();
	}
}
