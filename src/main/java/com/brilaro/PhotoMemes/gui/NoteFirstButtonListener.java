/*
 * Routes a click on its view to the note activity's clearAlarm. The clicked view itself is not
 * used.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class NoteFirstButtonListener implements View.OnClickListener
{
	final NoteActivity activity;
	
	NoteFirstButtonListener(NoteActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		activity.clearAlarm();
	}
	
} // end class NoteFirstButtonListener
