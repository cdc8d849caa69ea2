/*
 * Ends text entry in the owning CalendarListView's edit field when the keyboard reports Done or
 * Next: it hides the soft keyboard, drops focus and hides the clear button.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Handler for field completion
 * 
 */
class SearchEditorActionListener2 implements TextView.OnEditorActionListener
{
	final CalendarListView owner;

	SearchEditorActionListener2(CalendarListView outer)
	{
		super();
		this.owner = outer;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean done = false;

		
		if ( actionId == EditorInfo.IME_ACTION_DONE 
				||
				actionId == EditorInfo.IME_ACTION_NEXT )
		{
			// hide keyboard 
			this.owner.inputMethodManager.hideSoftInputFromWindow(this.owner.editText.getWindowToken(), 0);
		    
			// remove focus from edit
			this.owner.editText.clearFocus();
			// hide cancel button 
			this.owner.clearButton.setVisibility(View.INVISIBLE );
		
			done = true;
		}
		
		// True only for Done or Next, so the editor skips its default handling of those actions;
		// any other action falls through to it.
		return done;
	}
}
