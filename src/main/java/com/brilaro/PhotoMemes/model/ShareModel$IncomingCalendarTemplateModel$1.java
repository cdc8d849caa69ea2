/*
 * Job that replaces the incoming model's entries with a loaded calendar list: it clears selection,
 * indexes entries by calendar id and numbers positions from zero.
 */
package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class ShareModel$IncomingCalendarTemplateModel$1 extends MyJob<ArrayList<CalendarInfo>> {
	final ShareModel.IncomingCalendarTemplateModel model;

	ShareModel$IncomingCalendarTemplateModel$1(ShareModel.IncomingCalendarTemplateModel model, ArrayList... params) {
		super(params);
		this.model = model;
	}

	@Override
	public void run() {
		// The request id is taken before the lists change, in whole seconds since the epoch, cast
		// to int.
		model.requestId = (int) (System.currentTimeMillis() / 1000);
		ArrayList<CalendarInfo> list = args[0];

		model.entries.clear();
		model.entriesById.clear();

		model.entries.addAll(list);
		int i = 0;
		// A repeated calendar id keeps only the later entry in the map, while entries keeps both.
		for (CalendarInfo entry : list) {
			entry.selected = false;
			model.entriesById.put(entry.calendarId, entry);
			entry.position = i++;
		}

		model.finish(true);
	}

}
