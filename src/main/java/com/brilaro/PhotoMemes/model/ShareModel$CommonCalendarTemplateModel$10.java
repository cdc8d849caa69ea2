/*
 * Job that replaces the common model's entries with a loaded calendar list and rebuilds the id
 * map, leaving positions, selection and the request id as they were.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class ShareModel$CommonCalendarTemplateModel$10 extends MyJob<ArrayList<CalendarInfo>> {
    final ShareModel.CommonCalendarTemplateModel model;

    ShareModel$CommonCalendarTemplateModel$10(ShareModel.CommonCalendarTemplateModel model, ArrayList... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        ArrayList<CalendarInfo> list = args[0];

        model.entries.clear();
        model.entriesById.clear();
        model.entries.addAll(list);
        // A calendar id seen twice maps to the later entry, while entries keeps both.
        for (CalendarInfo entery : list) {
            model.entriesById.put(entery.calendarId,entery);
        }
        model.finish(true);
    }
}
