/*
 * Runs a panel search when the keyboard submits the input. That happens either on a key-down with
 * IME_NULL or on one of several IME actions.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
	
	final SearchPanel panel;
	
	SearchEditorActionListener(SearchPanel panel){
		this.panel = panel;
	}
	
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if ((actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)
				|| actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_PREVIOUS
				|| actionId == EditorInfo.IME_ACTION_NEXT
				|| actionId == EditorInfo.IME_ACTION_SEARCH) {
			String q = panel.searchInput.getText().toString().trim();
			// Blank input after trimming starts no search and leaves the keyboard up.
			if (q != null && q.length() > 0) {
				panel.inputMethodManager.hideSoftInputFromWindow(
						panel.searchInput.getWindowToken(), 0);
				panel.startSearch(q);
			}
		}
		// Every editor action is reported as handled, whether or not it matched.
		return true;
	}
	
}
