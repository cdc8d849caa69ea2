/*
 * Any click on the view this is attached to makes the activity run refreshMenuHelper.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class MessageClickListener implements View.OnClickListener
{
	final MessageActivity activity;
	
	MessageClickListener(MessageActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		activity.refreshMenuHelper();
	}
	
} // end class MessageClickListener
