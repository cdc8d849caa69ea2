/*
 * Plays sound 0, then tells the observer to enter selection mode when the owner's viewMode is 0,
 * and to leave it for any other viewMode.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

import com.brilaro.PhotoMemes.util.SoundPlayer;

class ToolbarToggleListener implements android.view.View.OnClickListener
{
	final ToolbarView owner;

	ToolbarToggleListener(ToolbarView owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		SoundPlayer.getInstance().playSound(0);
		if (owner.viewMode == 0)
		{
			owner.observer.get().setSelectionMode(true);
		}
		else
		{
			owner.observer.get().setSelectionMode(false);
		}
	}
}
