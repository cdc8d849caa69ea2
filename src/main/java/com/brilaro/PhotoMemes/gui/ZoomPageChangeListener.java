package com.brilaro.PhotoMemes.gui;

import android.support.v4.view.CalendarHolder;

/**
 * Handler for page changes
 * 
 */
class ZoomPageChangeListener extends CalendarHolder.SimpleOnPageChangeListener
{
	final ZoomActivity	activity;

	ZoomPageChangeListener(ZoomActivity zoomActivity)
	{
		super();

		activity = zoomActivity;
	}

	@Override
	public void onPageSelected(int position)
	{
		// The previous page is deactivated and released only when the position really changes and
		// one was set. The timeout and showPage still run when the same page is selected again.
		if ( position != activity.currentPosition )
		{
			// deactivate the previous page
			if ( activity.currentPosition >= 0 )
			{
				activity.adapter.setPrimaryItemStub(activity.currentPosition, false );
				
				activity.adapter.notifyFragmentDetached(activity.currentPosition );
			}
		}
		
		activity.showItemInfo(position );

		activity.adapter.prepareFragment(position );
	}
	
	/**
	 * Forward clicks on the pager to the activity.
	 * 
	 * @param x x position in pager
	 * @param y the y position in pager
	 */
	@Override
	public void onPageClicked(float x, float y)
	{
		activity.onTap();
	}
}
