/*
 * Click handler that calls the host's onDataReady through the owning bar's weak observer
 * reference.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

class Button2Listener implements android.view.View.OnClickListener
{
	final DayMenuBar owner;

	Button2Listener(DayMenuBar owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		owner.observer.get().onDataReady();
	}
}
