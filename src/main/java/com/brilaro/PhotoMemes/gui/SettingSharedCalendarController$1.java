package com.brilaro.PhotoMemes.gui;

import com.brilaro.PhotoMemes.sync.MyJob;

import java.util.ArrayList;

class SettingSharedCalendarController$1 extends MyJob<Void>{
	final SettingSharedCalendarController controller;

	SettingSharedCalendarController$1(SettingSharedCalendarController controller, Void ... params) {
		super(params);
		this.controller = controller;
	}

	@Override
	public void run() {
		// The load runs on the worker thread; only a non-null result is posted to the activity's
		// handler so the UI update happens on its thread.
		ArrayList calendars = this.controller.getSharedCalendars();
		if(calendars != null) {
			this.controller.activityRef.get().getHandler().post(new SettingSharedCalendarController$1$1(this, calendars));
		}

	}
}
