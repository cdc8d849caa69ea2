package com.brilaro.PhotoMemes.gui;

import android.view.View;

/**
 * Click listener clearing the selection of the zoom activity.
 * 
 */
class ZoomShareClickListener implements View.OnClickListener
{
	final ZoomActivity	activity;

	ZoomShareClickListener(ZoomActivity zoomActivity)
	{
		super();
		activity = zoomActivity;
	}

	@Override
	public void onClick(View v)
	{
		activity.clearSelection();
	}
}
