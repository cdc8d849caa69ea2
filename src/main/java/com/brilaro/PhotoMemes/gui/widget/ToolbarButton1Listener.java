/*
 * On a click, plays sound 0 through the shared SoundPlayer, then asks the owning ToolbarView to
 * show its action menu.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

import com.brilaro.PhotoMemes.util.SoundPlayer;

/**
 * Button 1 opens the calendar's action menu.
 */
class ToolbarButton1Listener implements View.OnClickListener
{
	final ToolbarView owner;

	ToolbarButton1Listener(ToolbarView owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		SoundPlayer.getInstance().playSound(0);
		owner.showActionMenu();
	}
}
