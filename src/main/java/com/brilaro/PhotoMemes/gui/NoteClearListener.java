package com.brilaro.PhotoMemes.gui;

import android.view.View;

class NoteClearListener implements View.OnClickListener
{
	final NoteActivity activity;
	
	NoteClearListener(NoteActivity activity)
	{
		this.activity = activity;
	}
	
	/** Clears the note text. */
	@Override
	public void onClick(View v) 
	{
		// Clears the text and resets the counter.
		activity.editor.setText(null);
		activity.updateCounter(null);
	}
	
} // end class NoteClearListener
