/*
 * Forwards every click on its view to the zoom activity's menu refresh, which ignores the clicked
 * view.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

/**
 * Click listener forwarding to the zoom activity.
 * 
 */
class ZoomBackClickListener implements View.OnClickListener
{
	final ZoomActivity	activity;

	ZoomBackClickListener(ZoomActivity zoomActivity)
	{
		super();
		activity = zoomActivity;
	}

	@Override
	public void onClick(View v)
	{
		activity.refreshMenuHelper();
	}
}
