package com.brilaro.PhotoMemes.gui;

import android.view.View;

class MainClickListener implements View.OnClickListener {
	final PhotoCalendarMain owner;

	MainClickListener(PhotoCalendarMain main) {
		owner = main;
	}

	@Override
	public void onClick(View v) {
		// Any click on the help overlay hides it.
		owner.hideHelp();
	}
}
