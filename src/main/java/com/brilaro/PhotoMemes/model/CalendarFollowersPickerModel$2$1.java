/*
 * Posted to the model's handler with the selected users. It replaces the model's items with that
 * list, exposes it as one untitled section, and then reports completion.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class CalendarFollowersPickerModel$2$1 extends MyJob<Object> {
    final CalendarFollowersPickerModel$2 parent;

    CalendarFollowersPickerModel$2$1(final CalendarFollowersPickerModel$2 owner, final Object... objects) {
        super(objects);
        this.parent = owner;
    }

    @Override
    public void run() {
        // args[0] must be the ArrayList of selected users passed in by the posting job.
        final ArrayList<ApusUser> selected = (ArrayList<ApusUser>)args[0];
        parent.model.items.clear();
        parent.model.items.addAll(selected);
        parent.model.sections.clear();
        // The section is the items list itself, so items and the only section stay the same list.
        parent.model.sections.add(parent.model.items);
        parent.model.sectionTitles.clear();
        // The empty title keeps one title per section.
        parent.model.sectionTitles.add("");
        parent.model.finish(true);
    }
}
