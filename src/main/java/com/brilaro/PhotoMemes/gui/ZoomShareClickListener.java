package com.brilaro.PhotoMemes.gui;

import android.view.View;

/**
 * Click listener toggling the selection of the shown item in the zoom activity.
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
		activity.toggleCheck();
	}
}
