/*
 * Click handler that puts the host into selection mode by calling setSelectionMode(true) on the
 * owning bar's observer.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

class Button4Listener implements android.view.View.OnClickListener
{
	final DayMenuBar owner;

	Button4Listener(DayMenuBar owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		owner.observer.get().setSelectionMode(true);
	}
}
