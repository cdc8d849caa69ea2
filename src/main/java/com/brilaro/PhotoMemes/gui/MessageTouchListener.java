package com.brilaro.PhotoMemes.gui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sends every touch to the activity's gesture detector, if there is one. Without a detector it
 * returns false, leaving the event unconsumed.
 */
class MessageTouchListener implements View.OnTouchListener
{
	final MessageActivity activity;
	
	MessageTouchListener(MessageActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Will detect gestures on view and send them to the gesture detector. 
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (activity.gestureDetector != null)
			return activity.gestureDetector.onTouchEvent(event);
		return false;
	}

} // end class MessageTouchListener
