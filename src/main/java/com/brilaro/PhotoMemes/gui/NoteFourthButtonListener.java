/*
 * Routes a click on its view to the note activity's openAddMenu. The clicked view itself is not
 * used.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class NoteFourthButtonListener implements View.OnClickListener
{
	final NoteActivity activity;
	
	NoteFourthButtonListener(NoteActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		activity.openAddMenu();
	}
	
} // end class NoteFourthButtonListener
