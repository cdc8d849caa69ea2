/*
 * Reports a click on the calendar page to the host as a cell click, but only while the fragment's
 * horizontal scale is below 1.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class CalendarClickListener implements View.OnClickListener {
	final MonthCalendarFragment fragment;

	CalendarClickListener(MonthCalendarFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(View v) {
		if (fragment.scaleX < 1.0 ) {
			fragment.listener.onCellClicked(fragment.calendarId, fragment.itemIndex, fragment.cellContent);
		}
	}
    
}
