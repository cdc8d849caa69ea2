/*
 * Routes a click on its view to the note activity's openMap. The clicked view itself is not used.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class NoteSecondButtonListener implements View.OnClickListener
{
	final NoteActivity activity;
	
	NoteSecondButtonListener(NoteActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		activity.openMap();
	}
	
} // end class NoteSecondButtonListener
