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
		// Clears the text, then saves and closes the note.
		activity.editor.setText(null);
		activity.saveAndClose(null);
	}
	
} // end class NoteClearListener
