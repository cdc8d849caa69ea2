package com.brilaro.PhotoMemes.gui;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class SettingSharedCalendarController$1$1 extends MyJob<Object>{
	final SettingSharedCalendarController$1 owner;

	SettingSharedCalendarController$1$1(SettingSharedCalendarController$1 job, Object ... params) {
		super(params);
		this.owner = job;
	}

	@Override
	public void run() {
		// The first argument is the list posted from the background load; reusing the existing
		// list keeps references held elsewhere valid.
		ArrayList calendars = (ArrayList)this.args[0];
		if(this.owner.controller.sharedCalendars == null) {
			this.owner.controller.sharedCalendars = calendars;
		} else {
			this.owner.controller.sharedCalendars.clear();
			this.owner.controller.sharedCalendars.addAll(calendars);
		}

		this.owner.controller.items.clear();
		this.owner.controller.buildItems(this.owner.controller.items);
		if(this.owner.controller.listener != null) {
			this.owner.controller.listener.onDataReady();
		}

	}
}
