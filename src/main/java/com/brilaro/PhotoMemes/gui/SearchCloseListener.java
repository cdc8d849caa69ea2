/*
 * Starts hiding the search panel when its close button is clicked.
 */
package com.brilaro.PhotoMemes.gui;

import android.view.View;

class SearchCloseListener implements View.OnClickListener {
	final SearchPanel panel;
	SearchCloseListener(SearchPanel panel){
		this.panel = panel;
	}
	@Override
	public void onClick(View v) {
		panel.hideSearch();
	}
}
