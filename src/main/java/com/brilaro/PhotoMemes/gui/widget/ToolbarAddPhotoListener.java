/*
 * Click handler that calls openSettings on the owning toolbar's observer, without playing a sound.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.view.View;

class ToolbarAddPhotoListener implements android.view.View.OnClickListener
{
	final ToolbarView owner;

	ToolbarAddPhotoListener(ToolbarView owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		owner.observer.get().openSettings();
	}
}
