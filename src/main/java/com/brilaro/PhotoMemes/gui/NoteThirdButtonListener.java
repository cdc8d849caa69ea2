/*
 * Routes a click on its view to the note activity's showTagDialog. The clicked view itself is not
 * used.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class NoteThirdButtonListener implements View.OnClickListener
{
	final NoteActivity activity;
	
	NoteThirdButtonListener(NoteActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		activity.showTagDialog();
	}
	
} // end class NoteThirdButtonListener
