/*
 * Job that removes users whose server id is in the given set from the first two sorted friend
 * groups, keeps the rest in order, then resets the model.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;
import java.util.HashSet;

class ShareModel$FriendModel$7 extends MyJob<HashSet<String>> {
	final ShareModel.FriendModel model;

	ShareModel$FriendModel$7(ShareModel.FriendModel model, HashSet... params) {
		super(params);
		this.model = model;
	}
	
	@Override
	public void run() {
		HashSet<String> sharedUsers = args[0];
		
		//remove shared user from list
		ArrayList<ApusUser> sugguestGroup = (ArrayList<ApusUser>) model.sortedGroups.get(0);
		ArrayList<ApusUser> nameGroup = (ArrayList<ApusUser>) model.sortedGroups.get(1);
		
		// The loop rotates exactly size times, so it visits each user once: it takes each from the
		// front and re-adds it at the back unless shared, e.g. [a,b,c] with b shared becomes
		// [a,c].
		int count = sugguestGroup.size();
		while(count > 0) {
			ApusUser user = sugguestGroup.get(0);
			sugguestGroup.remove(0);
			if(!sharedUsers.contains(user.serverId)) {
				sugguestGroup.add(user);
			}
			--count;
		}
		
		count = nameGroup.size();
		while(count > 0) {
			ApusUser user = nameGroup.get(0);
			nameGroup.remove(0);
			if(!sharedUsers.contains(user.serverId)) {
				nameGroup.add(user);
			}
			--count;
		}
		
		model.reset(true);
	}

}
