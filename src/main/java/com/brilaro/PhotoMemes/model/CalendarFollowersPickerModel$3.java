/*
 * Takes a follower list in args[0] and registers in the model's usersById each follower that is
 * not already selected, marking it with selectionType 2. It then gathers the selected users and
 * posts them to the model's handler for the list rebuild.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class CalendarFollowersPickerModel$3 extends MyJob<Object> {
    final FollowerPickerModel model;

    CalendarFollowersPickerModel$3(final FollowerPickerModel owner, final Object... objects) {
        super(objects);
        this.model = owner;
    }

    @Override
    public void run() {
        final ArrayList<ApusUser> followers = (ArrayList<ApusUser>)args[0];
        for (final ApusUser follower : followers) {
            // Followers whose serverId is already in selectedIds are skipped, so their existing
            // entry and selectionType stay as they were.
            if (!model.selectedIds.contains(follower.serverId)) {
                follower.selectionType = 2;
                model.usersById.put(follower.serverId, follower);
            }
        }
        // Read after the loop, so the new entries in usersById are already in place.
        final ArrayList<ApusUser> selected = model.getSelectedUsers();
        model.handler.post(new CalendarFollowersPickerModel$3$1(this, selected));
    }
}
