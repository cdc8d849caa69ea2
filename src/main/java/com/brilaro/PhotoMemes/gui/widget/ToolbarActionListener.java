/*
 * Click handler that plays sound 0 through SoundPlayer, then calls playSlideshow on the owning
 * toolbar's observer.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

import com.brilaro.PhotoMemes.util.SoundPlayer;

class ToolbarActionListener implements android.view.View.OnClickListener
{
	final ToolbarView owner;

	ToolbarActionListener(ToolbarView owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		SoundPlayer.getInstance().playSound(0);
		owner.observer.get().playSlideshow();
	}
}
