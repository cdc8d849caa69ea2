package com.brilaro.PhotoMemes.gui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Listener for touches in scroller. Touches are forwarded to the scroller's
 * gesture detector which can fire "long click" events.
 * 
 * @see TodayScroller.GestureHandler
 * 
 */
class TodayTouchListener implements View.OnTouchListener
{
	final TodayScroller	scroller;
	
	TodayTouchListener(TodayScroller childListView)
	{
		super();
		
		scroller = childListView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if ( scroller.gestureDetector != null )
			return scroller.gestureDetector.onTouchEvent(event  );
		
		return false;
	}
}
