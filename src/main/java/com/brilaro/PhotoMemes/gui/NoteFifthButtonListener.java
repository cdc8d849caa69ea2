/*
 * Routes a click on its view to the note activity's showTimeDialog. The clicked view itself is not
 * used.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class NoteFifthButtonListener implements View.OnClickListener
{
	final NoteActivity activity;
	
	NoteFifthButtonListener(NoteActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		activity.showTimeDialog();
	}
	
} // end class NoteFifthButtonListener
