/*
 * Reports a tap on an alert row to the activity: the ContentValues stored as the tapped view's tag
 * go to respondToAlert with the flag true.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.ContentValues;
import android.view.View;

class ItemFlagOnClickListener implements View.OnClickListener
{
	final MessageActivity.AlertAdapter holder;

	ItemFlagOnClickListener(MessageActivity.AlertAdapter holder)
	{
		this.holder = holder;
	}
	
	@Override
	public void onClick(View v) 
	{
		// The tapped view must carry the alert's ContentValues as its tag, or the cast fails.
		ContentValues message = (ContentValues)v.getTag();
		MessageActivity activity = (MessageActivity)holder.activityRef.get();
		activity.respondToAlert(message, true);
	}
	
} // end class ItemFlagOnClickListener
