/*
 * Job that removes each given calendar id from the common model's entry list and id map, then
 * calls finish(true).
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.HashSet;

class ShareModel$CommonCalendarTemplateModel$4 extends MyJob<HashSet<String>> {
    final ShareModel.CommonCalendarTemplateModel model;

    ShareModel$CommonCalendarTemplateModel$4(ShareModel.CommonCalendarTemplateModel model, HashSet... params) {
        super(params);
        this.model = model;
    }

    @Override
    public void run() {
        HashSet<String> calendarIds = args[0];

        for (String removeCalendarId : calendarIds) {
            // An id that is not in the map yields null, so entries is searched for null, which
            // changes nothing unless the list holds a null element.
            CalendarInfo info = model.entriesById.get(removeCalendarId);
            model.entries.remove(info);
            model.entriesById.remove(removeCalendarId);
        }

        model.finish(true);
    }
}
