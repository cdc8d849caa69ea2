/*
 * Handles keys typed into the friend search field. Enter runs a search on the trimmed text, and
 * each key release shows the clear button only while the field holds non-blank text.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.KeyEvent;
import android.view.View;

class FriendSearchKeyListener implements android.view.View.OnKeyListener {

	final SearchFriendActivity activity;
	FriendSearchKeyListener(SearchFriendActivity activity){
		this.activity = activity;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			String s = activity.searchField.getText().toString().trim();
			if (s != null && s.length() > 0) {
				activity.inputMethodManager.hideSoftInputFromWindow(
						activity.searchField.getWindowToken(), 0);
				activity.searchFriend(s);
			}
			// Enter key-down is consumed even when the text is blank, so nothing else acts on it.
			return true;
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			String s = activity.searchField.getText().toString().trim();
			if (s.length() > 0) {
				activity.clearButton.setVisibility(View.VISIBLE);
			} else {
				activity.clearButton.setVisibility(View.INVISIBLE);
			}
		}
		return false;
	}

}
