package com.brilaro.PhotoMemes.model;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

class CalendarPickerModel$1 extends AsyncTask {
    final CalendarPickerModel model;

    CalendarPickerModel$1(final CalendarPickerModel owner) {
        super();
        this.model = owner;
    }

    /**
     * Expects array[0] a calendar sid, array[1] the calendar bundles, and an optional list at
     * array[2].
     */
    protected Boolean loadEvents(final Object... array) {
        final String calendarSid = (String)array[0];
        final ArrayList<Bundle> calendars = (ArrayList<Bundle>)array[1];
        ArrayList optionalList = null;
        if (array.length > 2) {
            optionalList = (ArrayList)array[2];
        }
        try {
            for (final Bundle bundle : calendars) {
                final long id = bundle.getLong("id");
                final boolean isOwn = bundle.getBoolean("is_own");
                // Events of others are passed as flagged only when the calendar is not owned and
                // others are included.
                model.queryDays(bundle, calendarSid, optionalList, id, isOwn, !isOwn && model.showOthers, model.active, model.showOthers);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    protected void onLoadFinished(final Boolean b) {
        // Every listener of the picker is told; the model may have none set as its own listener.
        model.finish(true);
        model.loading = false;
        model.valid = false;
    }

    @Override
    protected Object doInBackground(final Object... array) {
        return loadEvents(array);
    }

    @Override
    protected void onPostExecute(final Object o) {
        onLoadFinished((Boolean)o);
    }

    @Override
    protected void onPreExecute() {
    }
}
