/*
 * Click handler that plays sound 0, then asks the owning toolbar to show its share menu anchored
 * at button9.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

import com.brilaro.PhotoMemes.util.SoundPlayer;

class ToolbarSubmenuListener implements android.view.View.OnClickListener
{
	final ToolbarView owner;

	ToolbarSubmenuListener(ToolbarView owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		SoundPlayer.getInstance().playSound(0);
		owner.showShareMenu(owner.button9);
	}
}
