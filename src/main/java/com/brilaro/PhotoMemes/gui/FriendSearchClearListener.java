/*
 * Clears both the friend search text and the message view when the clear button is clicked,
 * setting each to null text.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class FriendSearchClearListener implements View.OnClickListener {
	
	final SearchFriendActivity activity;
	FriendSearchClearListener(SearchFriendActivity activity){
		this.activity=activity;
	}
	@Override
	public void onClick(View v) {
		activity.searchField.setText(null);
		activity.messageView.setText(null);
	}

}
