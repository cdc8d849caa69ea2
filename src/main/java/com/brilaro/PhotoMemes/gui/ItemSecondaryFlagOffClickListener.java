/*
 * Reports a tap on a row's secondary control to the activity: the ContentValues held in the view's
 * tag go to acceptOrDeclineFriend with the flag false.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.ContentValues;
import android.view.View;

class ItemSecondaryFlagOffClickListener implements View.OnClickListener
{
	final MessageActivity.AlertAdapter holder;

	ItemSecondaryFlagOffClickListener(MessageActivity.AlertAdapter holder)
	{
		this.holder = holder;
	}
	
	@Override
	public void onClick(View v) 
	{
		// The view's tag must hold the row's ContentValues, or the cast fails.
		ContentValues message = (ContentValues)v.getTag();
		MessageActivity activity = (MessageActivity)holder.activityRef.get();
		activity.acceptOrDeclineFriend(message, false);
	}
	
} // end class ItemSecondaryFlagOffClickListener
