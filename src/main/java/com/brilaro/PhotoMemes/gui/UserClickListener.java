/*
 * Takes the ApusUser stored as the tapped view's tag and passes it to shareCalendarWith on the
 * alert adapter's activity.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

import com.brilaro.PhotoMemes.model.ApusUser;

class UserClickListener implements View.OnClickListener
{
	final MessageActivity.AlertAdapter holder;

	UserClickListener(MessageActivity.AlertAdapter holder)
	{
		this.holder = holder;
	}
	
	@Override
	public void onClick(View v) 
	{
		// The tapped view's tag must hold an ApusUser, or the cast fails.
		ApusUser user = (ApusUser)v.getTag();
		MessageActivity activity= (MessageActivity)holder.activityRef.get();
		activity.shareCalendarWith(user);
	}

} // end class UserClickListener
