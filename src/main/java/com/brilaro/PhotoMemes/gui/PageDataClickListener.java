/*
 * Reports a click on the page data area to the fragment's host, with the fragment's calendar id.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class PageDataClickListener implements View.OnClickListener {
	final MonthCalendarFragment fragment;

	PageDataClickListener(MonthCalendarFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(View v) {
		fragment.listener.onPageDataClicked(fragment.calendarId);
	}

}
