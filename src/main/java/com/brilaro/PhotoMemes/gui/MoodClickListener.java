/*
 * Opens the search panel's tag dialog when the mood button is clicked.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class MoodClickListener implements View.OnClickListener {
	final SearchPanel panel;
	MoodClickListener(SearchPanel panel){
		this.panel = panel;
	}
	@Override
	public void onClick(View v) {
		panel.showSearchTagDialog();
	}
}
