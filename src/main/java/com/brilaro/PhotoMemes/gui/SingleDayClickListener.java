/*
 * Forwards any click to the host's onDayChanged, but only when the view's hostRef is set and still
 * refers to a live object.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class SingleDayClickListener implements View.OnClickListener {

	final SingleDayView view;

	SingleDayClickListener(SingleDayView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		if (view.hostRef != null && view.hostRef.get() != null) {
			view.hostRef.get().onDayChanged();
		}
	}
}
