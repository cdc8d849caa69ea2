/*
 * Opens the profile of a tapped friend-search row. It looks the user up by list position in the
 * activity's friends list, so that list must match the rows one to one.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;
import android.widget.AdapterView;

import com.brilaro.PhotoMemes.model.ApusUser;

class FriendResultClickListener implements AdapterView.OnItemClickListener {
	final SearchFriendActivity activity;
	FriendResultClickListener(SearchFriendActivity activity){
		this.activity=activity;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ApusUser user = (ApusUser) activity.friends.get(position);
		activity.showProfile(user);
	}
}
