/*
 * Click handler that plays sound 0, then asks the owning toolbar to show its edit menu anchored at
 * button7.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

import com.brilaro.PhotoMemes.util.SoundPlayer;

class ToolbarPanelListener implements android.view.View.OnClickListener
{
	final ToolbarView owner;

	ToolbarPanelListener(ToolbarView owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		SoundPlayer.getInstance().playSound(0);
		owner.showEditMenu(owner.button7);
	}
}
