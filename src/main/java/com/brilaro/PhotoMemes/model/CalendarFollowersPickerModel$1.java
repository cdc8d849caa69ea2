/*
 * Collects the model's selected users and hands them to a nested job posted on the model's
 * handler, so the list rebuild runs there and not on the thread running this job.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class CalendarFollowersPickerModel$1 extends MyJob<Void> {
    final FollowerPickerModel model;

    CalendarFollowersPickerModel$1(final FollowerPickerModel owner, final Void... objects) {
        super(objects);
        this.model = owner;
    }

    @Override
    public void run() {
        final ArrayList<ApusUser> selected = model.getSelectedUsers();
        model.handler.post(new CalendarFollowersPickerModel$1$1(this, selected));
    }
}
