/*
 * Job that replaces the blocked model's entries with a freshly loaded calendar list, indexes them
 * by calendar id and numbers their positions.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class ShareModel$BlockedCalendarTemplateModel$1 extends MyJob<ArrayList<CalendarInfo>> {
    final ShareModel.BlockedCalendarTemplateModel model;

    ShareModel$BlockedCalendarTemplateModel$1(ShareModel.BlockedCalendarTemplateModel model, ArrayList... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        // Whole seconds since the epoch, cast to int, so two loads within the same second get the
        // same id.
        model.requestId = (int) (System.currentTimeMillis() / 1000);
        ArrayList<CalendarInfo> list = args[0];

        // Both collections are cleared before refilling so the list and the id map describe the
        // same entries.
        model.entries.clear();
        model.entriesById.clear();

        model.entries.addAll(list);
        int i = 0;
        // Each entry is unselected and takes its list index as position, e.g. the third gets 2; a
        // repeated calendar id keeps only the later entry in the map.
        for (CalendarInfo entry : list) {
            entry.selected = false;
            model.entriesById.put(entry.calendarId, entry);
            entry.position = i++;
        }

        model.finish(true);
    }
}
