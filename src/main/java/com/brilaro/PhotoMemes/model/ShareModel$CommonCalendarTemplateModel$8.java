/*
 * Job that applies a finished calendar load: it clears loading, stamps a new request id, and
 * rebuilds the entries and id map with positions in list order.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class ShareModel$CommonCalendarTemplateModel$8 extends MyJob<ArrayList<CalendarInfo>> {
    final ShareModel.CommonCalendarTemplateModel model;

    ShareModel$CommonCalendarTemplateModel$8(ShareModel.CommonCalendarTemplateModel model, ArrayList... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        ArrayList<CalendarInfo> list = args[0];
        model.loading = false;
        // Whole seconds since the epoch, cast to int.
        model.requestId = (int) (System.currentTimeMillis() / 1000);
        model.entries.clear();
        model.entriesById.clear();
        model.entries.addAll(list);
        // Positions start at zero in list order, e.g. three calendars get 0, 1 and 2; selection
        // flags stay as they were loaded.
        int i = 0;
        for (CalendarInfo info : list) {
            model.entriesById.put(info.calendarId,info);
            info.position = i++;
        }
        model.finish(true);
    }

}
